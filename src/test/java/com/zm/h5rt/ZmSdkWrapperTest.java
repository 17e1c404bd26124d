/*
 * Robolectric tests that drive the SDK wrapper through the running game activity and the stub
 * server. They cover init and the area lookup, account registration and login, phone-code login,
 * input checks, the branches of the auth answer, role reports, back-key exit and lifecycle
 * forwarding. Helpers find the login dialog fragment by its "logindialog" tag, type into and tap
 * its views, and idle the main looper after each tap. Results that reach the engine are read back
 * from log lines under the "aee" tag, so tests reset ShadowLog just before the action they check.
 */
package com.zm.h5rt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.widget.TextView;

import com.evletix.mzsdk.IMZSDKUserListener;
import com.evletix.mzsdk.MZSDK;
import com.evletix.mzsdk.UserExtraData;
import com.evletix.mzsdk.data.MZSDKData;
import com.evletix.mzsdk.zmwebpay.ZmSoYiPreferences;
import com.zm.aee.AEEView;
import com.zm.qyhjfkb.OlrpgActivity;
import com.zm.qyhjfkb.R;
import com.zm.qyhjfkb.StartTest;

import java.lang.reflect.Field;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ZmSdkWrapperTest {
	private StubServer mServer;
	private OlrpgActivity mGame;
	/**
	 * The last login dialog fragment seen. opened() compares against it to tell a newly shown
	 * dialog from the old one.
	 */
	private Fragment mDialog;

	/**
	 * Serves version "1.0.0|0" and empties the stub's report lists. It also clears the static
	 * engine view, because statics survive from an earlier test, before starting the game.
	 */
	private void start() throws Exception {
		mServer = StartTest.serveVersion("1.0.0|0");
		mServer.userReports.clear();
		mServer.roleReports.clear();
		AEEView.screenView = null;
		mGame = StartTest.startGame();
	}

	private Dialog login() throws Exception {
		// Saved before asking for login, because the new dialog is only recognised by being a
		// different object.
		Fragment old = mDialog;
		ZmSdkWrapper.zmsdk_login();
		return opened(old);
	}

	private Dialog opened(Fragment old) throws Exception {
		// Assigns mDialog as a side effect, and waits until the fragment has created its Dialog,
		// not merely been added.
		StartTest.waitFor("a new login dialog", 10, () -> (mDialog = mGame.getFragmentManager().findFragmentByTag("logindialog")) != old
				&& mDialog != null && ((DialogFragment) mDialog).getDialog() != null);
		return ((DialogFragment) mDialog).getDialog();
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	private static void type(Dialog d, int id, String s) {
		((TextView) d.findViewById(id)).setText(s);
	}

	private static void tap(Dialog d, int id) {
		d.findViewById(id).performClick();
		// Click handlers may post work to the main looper, and idling runs it before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String engineGot(String prefix) throws Exception {
		// A one-element array, because the lambda cannot assign a local variable.
		String[] got = new String[1];
		StartTest.waitFor(prefix, 15, () -> ShadowLog.getLogsForTag("aee").stream().filter(l -> l.msg.startsWith(prefix))
				.findFirst().map(l -> got[0] = l.msg).isPresent());
		return got[0];
	}

	/**
	 * Maps a stub openid back to the uid the engine receives: its first 8 hex digits read as a
	 * number. For example, "0000001f..." gives "31". Returns null if no account matches.
	 */
	private static String uidOf(StubServer s, String who) {
		for (String openid : s.openids.keySet()) {
			if (s.openids.get(openid).equals(who)) {
				return "" + Long.parseLong(openid.substring(0, 8), 16);
			}
		}
		return null;
	}

	@Test
	public void initAsksAreaReportsUserAndMakesPlugins() throws Exception {
		// Blanks the area fields so the check below sees values filled in by this run.
		MZSDKData.ip = MZSDKData.country = MZSDKData.province = MZSDKData.city = "";
		start();
		StartTest.waitFor("the user report and area", 10, () -> !mServer.userReports.isEmpty() && "127.0.0.1".equals(MZSDKData.ip));
		assertTrue(mServer.requests.contains("cn.sdkserver.example /ipserver/get?fm=json"));
		// Country, province and city each come back as the same stub value.
		assertEquals("本机本机本机", MZSDKData.country + MZSDKData.province + MZSDKData.city);
		JSONObject u = mServer.userReports.get(0);
		assertEquals("1001|9", u.getString("appid") + "|" + u.getString("sdkindx"));
		assertEquals(32, u.getString("zmuid").length());
		assertEquals(2, ShadowLog.getLogsForTag("GBOlrpgActivity").stream().filter(l -> l.msg.equals("init succ...")).count());
		assertEquals(1, shadowOf(mGame).getAllStartedServices().size());
		assertTrue(ZmSdkWrapper.zmsdk_isSupportMethod("init") && ZmSdkWrapper.zmsdk_isSupportMethod("pay"));
		assertTrue(ZmSdkWrapper.zmsdk_isSupportMethod("login"));
		assertFalse(ZmSdkWrapper.zmsdk_isSupportMethod("share") || ZmSdkWrapper.zmsdk_isSupportMethod("reportRoleStatus")
				|| ZmSdkWrapper.zmsdk_isSupportMethod("exit"));
	}

	@Test
	public void registerThenAccountLogin() throws Exception {
		start();
		// The time-based name is new on each run.
		String name = "u" + System.nanoTime() % 1000000000L;
		Dialog d = login();
		// Switches the dialog to the register form before filling it in.
		tap(d, R.id.soeasy_accregistetv);
		type(d, R.id.soeasy_accnameet, name);
		type(d, R.id.soeasy_acccodepwd, "p&ss#12345");
		// Clears the logs so that engineGot finds this login's message, not an earlier one.
		ShadowLog.reset();
		tap(d, R.id.soeasy_accsurebtn);
		String got = engineGot("engine sendMessage 32 1 ");
		assertEquals("p&ss#12345", mServer.accounts.get(name));
		assertTrue(ShadowToast.showedToast("注册成功"));
		assertFalse(d.isShowing());
		// The engine message is the uid, a number, 32 hex characters and 9. These are uid, t and
		// sign from the login answer, followed by the sdkindx, as "7,1,s,9" in the auth test
		// shows.
		assertTrue(got.matches("engine sendMessage 32 1 " + uidOf(mServer, name) + ",\\d+,[0-9a-f]{32},9"));

		d = login();
		// The reopened dialog is pre-filled with the saved name and password.
		assertEquals(name + "/p&ss#12345", text(d, R.id.soeasy_accnameet) + "/" + text(d, R.id.soeasy_acccodepwd));
		ShadowLog.reset();
		tap(d, R.id.soeasy_accsurebtn);
		assertTrue(engineGot("engine sendMessage 32 1 ").startsWith("engine sendMessage 32 1 " + uidOf(mServer, name) + ","));
		assertTrue(mServer.requests.stream().anyMatch(r -> r.startsWith("sdk.example /openuser/login?") && r.contains(name)));
		assertEquals(name, ZmSoYiPreferences.getInstance(mGame).getUserAcc());
	}

	@Test
	public void phoneLoginWithCode() throws Exception {
		start();
		Dialog d = login();
		// Switches to phone mode. Tapping the tip view requests a code, and the view then counts
		// down.
		tap(d, R.id.soeasy_accswitchtypetv);
		type(d, R.id.soeasy_accnameet, "13800138000");
		tap(d, R.id.soeasy_acccodetiptv);
		StartTest.waitFor("the code", 10, () -> ShadowToast.showedToast("验证码已发送，请注意查收"));
		String code = mServer.vcodes.get("13800138000");
		// idleFor advances the looper clock: one second later the tip reads 59s, and after another
		// second 58s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("59s", text(d, R.id.soeasy_acccodetiptv));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("58s", text(d, R.id.soeasy_acccodetiptv));
		// A wrong code makes the login fail, and a new dialog replaces the old one, hence
		// opened(mDialog).
		type(d, R.id.soeasy_acccodepwd, "0");
		tap(d, R.id.soeasy_accsurebtn);
		d = opened(mDialog);
		assertTrue(ShadowToast.showedToast("验证码错误") && ShadowToast.showedToast("登陆失败[-1]"));
		// The fresh dialog needs the mode switch again before the phone login.
		tap(d, R.id.soeasy_accswitchtypetv);
		type(d, R.id.soeasy_accnameet, "13800138000");
		type(d, R.id.soeasy_acccodepwd, code);
		ShadowLog.reset();
		tap(d, R.id.soeasy_accsurebtn);
		assertTrue(engineGot("engine sendMessage 32 1 ").startsWith("engine sendMessage 32 1 " + uidOf(mServer, "13800138000") + ","));
	}

	@Test
	public void loginFailsAndInputChecks() throws Exception {
		start();
		Dialog d = login();
		// The stub does not know this account, so it refuses the login and the dialog is replaced.
		type(d, R.id.soeasy_accnameet, "nobody12");
		type(d, R.id.soeasy_acccodepwd, "wrong1234");
		tap(d, R.id.soeasy_accsurebtn);
		d = opened(mDialog);
		assertTrue(ShadowToast.showedToast("账号或密码错误") && ShadowToast.showedToast("登陆失败[-1]"));

		// Counts requests so the end of the test can show that none of the local checks below
		// reached the server.
		int asked = mServer.requests.size();
		// Each row is an account, a password and the toast expected for them. The account must
		// start with a letter, and the passwords here have 7 and 13 characters, just outside the
		// 8-12 range.
		String[][] bad = {{"1abcdef", "pass12345", "请输入首位为字母的6-16位账号"}, {"abcdefg", "pass123", "请输入8-12位密码"},
				{"abcdefg", "pass123456789", "请输入8-12位密码"}};
		for (String[] b : bad) {
			type(d, R.id.soeasy_accnameet, b[0]);
			type(d, R.id.soeasy_acccodepwd, b[1]);
			tap(d, R.id.soeasy_accsurebtn);
			assertEquals(b[2], ShadowToast.getTextOfLatestToast());
		}
		// Tapping soeasy_accclose empties the name field, and the dialog stays in use.
		tap(d, R.id.soeasy_accclose);
		assertEquals("", text(d, R.id.soeasy_accnameet));
		tap(d, R.id.soeasy_accregistetv);
		TextView pwd = d.findViewById(R.id.soeasy_acccodepwd);
		// In the register form the first tap hides the password and the second shows it again, so
		// the form starts with the password visible.
		tap(d, R.id.soeasy_accpwdstatus);
		assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
		tap(d, R.id.soeasy_accpwdstatus);
		assertFalse(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
		tap(d, R.id.soeasy_accswitchtypetv);
		tap(d, R.id.soeasy_accswitchtypetv);
		// Ten digits, one short of the number used below, so no code is requested.
		type(d, R.id.soeasy_accnameet, "1380013800");
		tap(d, R.id.soeasy_acccodetiptv);
		assertEquals("手机号码输入有误", ShadowToast.getTextOfLatestToast());
		type(d, R.id.soeasy_accnameet, "13800138000");
		type(d, R.id.soeasy_acccodepwd, "");
		tap(d, R.id.soeasy_accsurebtn);
		assertEquals("验证码输入有误", ShadowToast.getTextOfLatestToast());
		// Gives any stray background request time to reach the stub before the request count is
		// compared.
		Thread.sleep(300);
		assertEquals(asked, mServer.requests.size());
	}

	@Test
	public void authRefusedAndItsAnswerBranches() throws Exception {
		start();
		// Passes a base64 login answer with openid "0" straight to the SDK. The stub refuses it,
		// which gives code -2, an "auth failed" log line and a fresh dialog.
		MZSDK.getInstance().onLoginSuccess(com.evletix.mzsdk.utils.Base64.encode(("{\"app\":{\"appid\":1001,\"appkey\":\""
				+ MZSDK.getInstance().getAppKey() + "\"},\"sdk\":{\"openid\":\"0\"}}").getBytes()));
		opened(null);
		assertTrue(ShadowToast.showedToast("登陆失败[-2]"));
		assertTrue(ShadowLog.getLogsForTag("aee").stream().anyMatch(m -> m.msg.equals("auth failed: 用户认证失败")));

		// The private listener is read by reflection, so the wrapper's answer branches can be
		// driven without the server.
		Field f = MZSDK.class.getDeclaredField("mUserListener");
		f.setAccessible(true);
		IMZSDKUserListener l = (IMZSDKUserListener) f.get(MZSDK.getInstance());
		ShadowLog.reset();
		// Status 0 with uid 7, t 1 and sign s is sent on as "7,1,s,9", and the uid is also copied
		// into userdata.name.
		l.onLoginSuccess("{\"status\":\"0\",\"userdata\":{\"uid\":\"7\",\"t\":\"1\",\"sign\":\"s\"}}");
		assertEquals("engine sendMessage 32 1 7,1,s,9", engineGot("engine sendMessage 32"));
		Field u = ZmSdkWrapper.class.getDeclaredField("userJson");
		u.setAccessible(true);
		assertEquals("7", ((JSONObject) u.get(null)).getJSONObject("userdata").getString("name"));
		// An empty uid gives -9 and a missing status gives -10, and each reopens the dialog.
		l.onLoginSuccess("{\"status\":\"0\",\"userdata\":{\"uid\":\"\",\"t\":\"1\"}}");
		opened(mDialog);
		assertTrue(ShadowToast.showedToast("登陆失败[-9]"));
		l.onLoginSuccess("{\"userdata\":{\"uid\":\"7\"}}");
		opened(mDialog);
		assertTrue(ShadowToast.showedToast("登陆失败[-10]"));
		// With the stub stopped, the auth request gets no answer and the wrapper logs the "did not
		// answer" branch.
		mServer.stop();
		MZSDK.getInstance().onLoginSuccess("x");
		opened(mDialog);
		assertTrue(ShadowLog.getLogsForTag("aee").stream().anyMatch(m -> m.msg.equals("auth failed: auth server did not answer")));
	}

	@Test
	public void roleReportReachesDataServer() throws Exception {
		start();
		UserExtraData r = new UserExtraData();
		r.setDataType(2);
		r.setServerID(3);
		r.setRoleID("r1");
		r.setRoleName("hero");
		r.setRoleLevel(12);
		ZmSdkWrapper.zmsdk_submitExtraData(r);
		// Data type 2, server 3, role r1 "hero" and level 12 must arrive unchanged, with appid
		// 1001, sdkindx 9, a 32-character zmuid and the device model added.
		StartTest.waitFor("the role report", 10, () -> !mServer.roleReports.isEmpty());
		JSONObject j = mServer.roleReports.get(0);
		assertEquals("2|3|r1|hero|12|1001|9", j.getString("datatype") + "|" + j.getString("serverid") + "|" + j.getString("roleid") + "|"
				+ j.getString("rolename") + "|" + j.getString("rolelevel") + "|" + j.getString("appid") + "|" + j.getString("sdkindx"));
		assertEquals(32, j.getString("zmuid").length());
		assertEquals("robolectric", j.getJSONObject("device").getString("model"));
	}

	@Test
	public void backKeyTwiceWithin2sExits() throws Exception {
		Activity game = Robolectric.buildActivity(OlrpgActivity.class).setup().get();
		// currtime holds the time of the last back press. Zeroing it makes the next press count as
		// a first press.
		Field f = ZmSdkWrapper.class.getDeclaredField("currtime");
		f.setAccessible(true);
		f.setLong(null, 0);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// A first press only shows the toast. After 2.1 s the window has passed, so the second
		// press toasts again, and the third press, within 2 s, kills the process.
		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals("再按一次退出游戏", ShadowToast.getTextOfLatestToast());
		Thread.sleep(2100);
		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		// Keys other than back are also reported as handled.
		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
	}

	@Test
	public void lifecycleAndActivityResult() throws Exception {
		StartTest.serveVersion("1.0.0|0");
		AEEView.screenView = null;
		ActivityController<OlrpgActivity> c = Robolectric.buildActivity(OlrpgActivity.class).setup();
		OlrpgActivity game = c.get();
		// Grants whatever the activity asked for, then replays the result with 0, which is
		// PERMISSION_GRANTED, for two entries.
		String[] asked = shadowOf(game).getLastRequestedPermission().requestedPermissions;
		shadowOf(game.getApplication()).grantPermissions(asked);
		game.onRequestPermissionsResult(shadowOf(game).getLastRequestedPermission().requestCode, asked, new int[] {0, 0});
		StartTest.waitFor("the engine view", 60, () -> AEEView.screenView != null && AEEView.screenView.getParent() != null);
		ShadowLog.reset();
		// Runs a full stop, restart and new-intent cycle while the logs collect what reaches the
		// engine.
		c.pause().stop().restart().start().resume().newIntent(new Intent());
		Intent pick = new Intent(Intent.ACTION_PICK);
		game.startActivityForResult(pick, 11);
		shadowOf(game).receiveResult(pick, Activity.RESULT_OK, new Intent());
		c.pause().stop().destroy();
		// Keeps the "engine on..." messages and drops their first 7 characters, "engine ", so they
		// join as "onPause;onResume;...".
		String engine = ShadowLog.getLogsForTag("aee").stream().map(l -> l.msg).filter(m -> m.startsWith("engine on"))
				.reduce("", (a, b) -> a + b.substring(7) + ";");
		// Only pause, resume and destroy produce such a line. Restart, start, new intent and the
		// activity result produce none.
		assertEquals("onPause;onResume;onPause;onActivityDestroy;", engine);
	}
}
