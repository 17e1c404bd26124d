/*
 * Builds the base fields for push calls and posts one JSON-RPC envelope at a time, returning the
 * raw response body or null. getBaseJsonObject fills fields in order; the first exception stops it
 * and the partial object is returned. The request id counter is static, so it is shared by every
 * call.
 */
package com.zm.push.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.evletix.mzsdk.MZSDK;
import com.evletix.mzsdk.utils.PhoneUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Talks to the push server: JSON-RPC 2.0 calls posted to PUSH_URL, each carrying the base fields of
 * this app and device.
 */
public class DataMode {

	public static final String PUSH_URL = "http://push.example/jsonrpc";

	/**
	 * Incremented before use, so the first request carries id 1, the next id 2, and so on.
	 */
	private static int mRequestId = 0;

	public static JSONObject getBaseJsonObject(Context ctx) {
		JSONObject o = new JSONObject();
		// If MZ_CHANNEL is missing, getSDKChannel throws. The object then holds only package,
		// versionName and versionCode, with no channel, model, osver, zmuid or imei.
		try {
			PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			o.put("package", ctx.getPackageName());
			o.put("versionName", pi.versionName);
			o.put("versionCode", pi.versionCode);
			o.put("channel", MZSDK.getInstance().getSDKChannel());
			o.put("model", Build.MODEL);
			o.put("osver", Build.VERSION.RELEASE);
			PhoneUtils pu = MZSDK.getInstance().getPhoneUtils();
			o.put("zmuid", pu.makeZmUid());
			o.put("imei", pu.getImei());
		} catch (Exception e) {
			LogUtil.i("getBaseJsonObject error:" + e);
		}
		return o;
	}

	public static String getRequest(Context ctx, String method, JSONObject params) {
		HttpURLConnection conn = null;
		try {
			JSONObject req = new JSONObject();
			req.put("jsonrpc", "2.0");
			req.put("method", method);
			// A null params argument is sent as an empty object, so "params" is always present.
			req.put("params", params != null ? params : new JSONObject());
			req.put("id", ++mRequestId);
			// The body is encoded first so its exact byte length can be declared for fixed-length
			// streaming.
			byte[] body = req.toString().getBytes("UTF-8");
			LogUtil.i("push request:", req.toString());

			conn = (HttpURLConnection) new URL(PUSH_URL).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream os = conn.getOutputStream();
			os.write(body);
			os.close();
			// A non-200 status is logged and returns null. Exceptions also return null, through
			// the catch below.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				LogUtil.i("push response code:" + conn.getResponseCode());
				return null;
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = is.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
			is.close();
			String ret = bos.toString("UTF-8");
			LogUtil.i("push response:", ret);
			return ret;
		} catch (Exception e) {
			LogUtil.i("getRequest error:" + e);
			return null;
		} finally {
			// Runs after every path, including the early null return.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
