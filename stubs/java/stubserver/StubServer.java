// Stand-in for the servers the game names: it replaces the game's resource-update server
// (res-host.example), the SDK login, auth and data servers (sdk.example, cn.auth.example,
// cn.sdkserver.example) and the push server (push.example). One plain JDK HTTP server on
// the address the hosts file gives (127.0.0.1), port 80, that dispatches on the Host header; the names reach it through the hosts file
// stubs/hosts (-Djdk.net.hosts.file). Accounts, codes, reports and push messages live in memory,
// update files are served from updateDir. The H5 pay page (h5pay.example) is billing: not served.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubServer {

	private static StubServer sRunning;

	/** Folder served as http://res-host.example/qyhjfkb/update/<file>. */
	public volatile File updateDir;
	/** While set, a Range request gets the whole file (200), as from a server without ranges. */
	public volatile boolean ignoreRange;
	/** Account name -> password (regi, login). */
	public final Map<String, String> accounts = new ConcurrentHashMap<String, String>();
	/** Phone -> the verification code getvcode issued (quicklogin). */
	public final Map<String, String> vcodes = new ConcurrentHashMap<String, String>();
	/** Issued openid -> account name or phone it was issued to. */
	public final Map<String, String> openids = new ConcurrentHashMap<String, String>();
	/** Parsed "data" of each /sdkdata/userinfo and /sdkdata/roleinfo report. */
	public final List<JSONObject> userReports = new CopyOnWriteArrayList<JSONObject>();
	public final List<JSONObject> roleReports = new CopyOnWriteArrayList<JSONObject>();
	/** Messages the next pushMsg call answers (then cleared), each as NoticeService reads a pushList entry. */
	public final List<JSONObject> pushMessages = new CopyOnWriteArrayList<JSONObject>();
	/** Parsed JSON-RPC request of each push call. */
	public final List<JSONObject> pushRequests = new CopyOnWriteArrayList<JSONObject>();
	/** "host path?query" (raw query) of every request, in order. */
	public final List<String> requests = new CopyOnWriteArrayList<String>();

	private HttpServer mServer;
	private ExecutorService mExecutor;
	private final Random mRandom = new Random();

	public static synchronized StubServer start() {
		if (sRunning == null) {
			StubServer s = new StubServer();
			try {
				s.mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("res-host.example"), 80), 50);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			s.mExecutor = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stubserver");
				t.setDaemon(true);
				return t;
			});
			s.mServer.setExecutor(s.mExecutor);
			s.mServer.createContext("/", s::handle);
			s.mServer.start();
			sRunning = s;
		}
		return sRunning;
	}

	public void stop() {
		synchronized (StubServer.class) {
			mServer.stop(0);
			mExecutor.shutdownNow();
			if (sRunning == this) {
				sRunning = null;
			}
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String host = ex.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
			String path = ex.getRequestURI().getRawPath();
			String query = ex.getRequestURI().getRawQuery();
			requests.add(host + " " + path + (query != null ? "?" + query : ""));
			Map<String, String> q = parseQuery(query);
			String answer = null;
			if (host.equals("res-host.example")) {
				resource(ex, path);
				return;
			} else if (host.equals("sdk.example") && path.startsWith("/openuser/")) {
				answer = openUser(path.substring("/openuser/".length()), q);
			} else if (host.equals("cn.auth.example") && path.equals("/authserver/auth")) {
				answer = auth(q.get("data"));
			} else if (host.equals("cn.sdkserver.example") && path.equals("/ipserver/get")) {
				InetAddress a = ex.getRemoteAddress().getAddress();
				String area = a.isLoopbackAddress() ? "本机" : "未知";
				answer = new JSONObject().put("ip", a.getHostAddress()).put("country", area)
						.put("province", area).put("city", area).toString();
			} else if (host.equals("cn.sdkserver.example") && path.equals("/sdkdata/userinfo")) {
				userReports.add(new JSONObject(q.get("data")));
				answer = "{\"code\":\"0\"}";
			} else if (host.equals("cn.sdkserver.example") && path.equals("/sdkdata/roleinfo")) {
				roleReports.add(new JSONObject(q.get("data")));
				answer = "{\"code\":\"0\"}";
			} else if (host.equals("push.example") && path.equals("/jsonrpc")
					&& ex.getRequestMethod().equals("POST")) {
				answer = push(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			}
			send(ex, answer == null ? 404 : 200, answer);
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, null);
		}
	}

	// res-host.example: /qyhjfkb/update/<file> from updateDir ("bytes=N-" ranges), /redirect/<path> -> 302
	private void resource(HttpExchange ex, String path) throws IOException {
		if (path.startsWith("/redirect/")) {
			ex.getResponseHeaders().set("Location", "http://res-host.example" + path.substring("/redirect".length()));
			send(ex, 302, null);
			return;
		}
		String prefix = "/qyhjfkb/update/";
		File dir = updateDir;
		File f = dir != null && path.startsWith(prefix)
				? new File(dir, URLDecoder.decode(path.substring(prefix.length()), "UTF-8")) : null;
		if (f == null || !f.isFile()) {
			send(ex, 404, "not found");
			return;
		}
		long len = f.length();
		long from = 0;
		String range = ex.getRequestHeaders().getFirst("Range");
		if (!ignoreRange && range != null && range.startsWith("bytes=") && range.indexOf('-') > 6) {
			from = Long.parseLong(range.substring(6, range.indexOf('-')).trim());
			if (from >= len) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
				send(ex, 416, null);
				return;
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (len - 1) + "/" + len);
		} else {
			range = null;
		}
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		ex.sendResponseHeaders(range != null ? 206 : 200, len - from == 0 ? -1 : len - from);
		try (FileInputStream in = new FileInputStream(f); OutputStream out = ex.getResponseBody()) {
			in.getChannel().position(from);
			in.transferTo(out);
		} catch (IOException e) {
			// the client stopped reading (a size request that reads only the headers)
		}
	}

	// sdk.example/openuser/*: answers {"code":"0","openid":...,"msg":...}, or a non-0 code with msg
	private String openUser(String name, Map<String, String> q) throws Exception {
		String user = q.get("username");
		String pwd = q.get("pwd");
		String phone = q.get("phone");
		JSONObject r = new JSONObject();
		if (name.equals("getvcode")) {
			if (phone == null) {
				return r.put("code", "1").put("msg", "缺少手机号码").toString();
			}
			int digits = 4 + mRandom.nextInt(3);
			String code = String.valueOf((int) Math.pow(10, digits - 1) + mRandom.nextInt(9 * (int) Math.pow(10, digits - 1)));
			vcodes.put(phone, code);
			return r.put("code", "0").put("msg", "验证码已发送").toString();
		} else if (name.equals("regi")) {
			if (user == null || pwd == null) {
				return r.put("code", "1").put("msg", "缺少账号或密码").toString();
			}
			if (accounts.putIfAbsent(user, pwd) != null) {
				return r.put("code", "2").put("msg", "账号已存在").toString();
			}
			return r.put("code", "0").put("openid", issueOpenid(user)).put("msg", "注册成功").toString();
		} else if (name.equals("login")) {
			if (user == null || pwd == null || !pwd.equals(accounts.get(user))) {
				return r.put("code", "3").put("msg", "账号或密码错误").toString();
			}
			return r.put("code", "0").put("openid", issueOpenid(user)).put("msg", "登陆成功").toString();
		} else if (name.equals("quicklogin")) {
			String vcode = q.get("vcode");
			if (phone == null || vcode == null || !vcode.equals(vcodes.get(phone))) {
				return r.put("code", "4").put("msg", "验证码错误").toString();
			}
			return r.put("code", "0").put("openid", issueOpenid(phone)).put("msg", "登陆成功").toString();
		}
		return null;
	}

	// the same openid every time for one account or phone
	private String issueOpenid(String who) throws Exception {
		String openid = md5("openid:" + who).substring(0, 16);
		openids.put(openid, who);
		return openid;
	}

	// cn.auth.example/authserver/auth?data=<Base64 of {"app":{appid,appkey,sdkid,zmuid},"sdk":{channlesdkver,openid}}>
	private String auth(String data) throws Exception {
		JSONObject r = new JSONObject();
		JSONObject app;
		JSONObject sdk;
		try {
			JSONObject req = new JSONObject(new String(Base64.getMimeDecoder().decode(data), StandardCharsets.UTF_8));
			app = req.getJSONObject("app");
			sdk = req.getJSONObject("sdk");
		} catch (Exception e) {
			return r.put("status", "1").put("msg", "认证数据错误").toString();
		}
		Properties p = new Properties();
		try (InputStreamReader in = new InputStreamReader(new FileInputStream("src/main/assets/mzsdk.properties"),
				StandardCharsets.UTF_8)) {
			p.load(in);
		}
		String appkey = p.getProperty("MZ_APPKEY", "");
		if (!app.optString("appid").equals(p.getProperty("MZ_APPID")) || !app.optString("appkey").equals(appkey)) {
			return r.put("status", "1").put("msg", "应用认证失败").toString();
		}
		String openid = sdk.optString("openid");
		String name = openids.get(openid);
		if (name == null) {
			return r.put("status", "1").put("msg", "用户认证失败").toString();
		}
		String uid = String.valueOf(Long.parseLong(openid.substring(0, 8), 16));
		String t = String.valueOf(Instant.now().getEpochSecond());
		JSONObject user = new JSONObject().put("uid", uid).put("name", name).put("t", t)
				.put("sign", md5(uid + t + appkey));
		return r.put("status", "0").put("userdata", user)
				.put("common", new JSONObject().put("sdkindx", app.optString("sdkid"))).toString();
	}

	// push.example/jsonrpc: JSON-RPC 2.0 request {"jsonrpc","method","params","id"}
	private String push(String body) throws Exception {
		JSONObject req = new JSONObject(body);
		pushRequests.add(req);
		JSONObject r = new JSONObject().put("jsonrpc", "2.0").put("id", req.opt("id"));
		if (!"pushMsg".equals(req.optString("method"))) {
			return r.put("error", new JSONObject().put("code", -32601).put("message", "Method not found")).toString();
		}
		// the result's members sit at the top level, where NoticeService.addPushTask reads them
		List<JSONObject> taken = new ArrayList<JSONObject>(pushMessages);
		pushMessages.removeAll(taken);
		return r.put("lastUpdate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
				.put("req_interval", 0).put("show_interval", 0).put("pushList", new JSONArray(taken)).toString();
	}

	private static Map<String, String> parseQuery(String query) throws IOException {
		Map<String, String> m = new HashMap<String, String>();
		if (query != null) {
			for (String kv : query.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) {
					m.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
				}
			}
		}
		return m;
	}

	private static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	// JSON with non-ASCII as \\uXXXX, so the answer reads the same in any ASCII-based charset
	private static void send(HttpExchange ex, int code, String body) throws IOException {
		byte[] b = new byte[0];
		if (body != null) {
			StringBuilder sb = new StringBuilder();
			for (char c : body.toCharArray()) {
				sb.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
			}
			b = sb.toString().getBytes(StandardCharsets.US_ASCII);
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		}
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		if (b.length > 0) {
			ex.getResponseBody().write(b);
		}
		ex.close();
	}
}
