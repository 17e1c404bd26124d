/*
 * Robolectric tests of the push notification service and its receiver against the stub server's
 * push list. The service keeps its queue, timer, tick counters and database helper in static
 * fields, so @Before resets them and the helpers reach them by reflection. start() creates the
 * service and cancels its real timer. run() then moves both tick counters back by the given
 * milliseconds and runs one new PostInfoTask by hand, so each call is one predictable timer pass
 * with an empty tray. Stored messages are read from the pmsg table, and shown ones from the shadow
 * notification manager.
 */
package com.zm.push.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;

import com.zm.aee.AEEWebViewActivity;
import com.zm.qyhjfkb.StartTest;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NoticeServiceTest {
	/**
	 * 24 * 60 * 60 * 1000 ms, passed to run() to move both ticks a day back.
	 */
	private static final long DAY = 86400000L;
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	private final StubServer server = StubServer.start();
	private ServiceController<NoticeService> svc;

	private static Field f(String name) throws Exception {
		Field f = NoticeService.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	@Before
	public void reset() throws Exception { // NoticeService's statics outlive the test's application
		f("mShowTimeTick").setLong(null, 0);
		f("mShowListIndex").setInt(null, 0);
		// Dropping the helper keeps the service from holding a database opened for an earlier
		// test's application.
		f("mDbHelper").set(null, null);
		((List<?>) f("mPushMessageList").get(null)).clear();
		server.pushMessages.clear();
	}

	@After
	public void stop() {
		if (svc != null) svc.destroy();
	}

	/**
	 * Builds a message that passes every show rule: dates from 2000 to 2099, a whole-day window,
	 * show_times 1, and daily and monthly caps of 9. Pairs in kv override fields, for example
	 * msg("x", "show_times", 2).
	 */
	private static JSONObject msg(String ticker, Object... kv) throws Exception {
		JSONObject o = new JSONObject().put("canClear", 1).put("type", 3).put("icon", 0).put("tickerText", ticker)
				.put("contentTitle", ticker + " title").put("contentText", ticker + " text").put("contentIntent", "")
				.put("show_times", 1).put("show_begin", "2000-01-01").put("show_end", "2099-12-31").put("seqid", 0)
				.put("day_show_begin", "00:00:00").put("day_show_end", "23:59:59").put("day_show_times", 9)
				.put("month_show_times", 9);
		for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
		return o;
	}

	private void start(boolean realTimer) throws Exception {
		svc = Robolectric.buildService(NoticeService.class).create().startCommand(0, 1);
		// With the real timer, waits for its first pass to post a notification. The timer is
		// cancelled either way, so only run() drives the service afterwards.
		if (realTimer) StartTest.waitFor("the timer's first run", 20, () -> !shown().isEmpty());
		((Timer) f("mTimer").get(null)).cancel();
	}

	/** Lets ms pass since the last pull and showing, then runs the timer's task once. */
	private void run(long ms) throws Exception {
		// Subtracting ms from both ticks makes the task see ms as having passed since the last
		// pull and the last showing. run(0) therefore triggers no pull.
		for (String n : new String[] {"mReqTimeTick", "mShowTimeTick"}) f(n).setLong(null, f(n).getLong(null) - ms);
		// Clears the tray so that shown() lists only this pass's notifications.
		nm.cancelAll();
		// PostInfoTask is an inner class, so its constructor takes the enclosing service.
		Constructor<?> c = Class.forName(NoticeService.class.getName() + "$PostInfoTask").getDeclaredConstructor(NoticeService.class);
		c.setAccessible(true);
		((TimerTask) c.newInstance(svc.get())).run();
	}

	private List<String> shown() {
		List<String> l = new ArrayList<String>();
		for (Notification n : shadowOf(nm).getAllNotifications()) l.add(String.valueOf(n.tickerText));
		return l;
	}

	private String rows() {
		Cursor c = app.openOrCreateDatabase("pushmsg.db", 0, null).rawQuery("select msg_content from pmsg", null);
		StringBuilder b = new StringBuilder();
		while (c.moveToNext()) b.append(c.getString(0));
		c.close();
		return b.toString();
	}

	private void send(String action, int hash, String key, Object value) {
		Intent i = new Intent(action).putExtra("packnamehashcode", hash);
		// Integer values go in as int extras and all others as strings. Hash 0 is accepted in
		// these tests, while another package's hash is ignored.
		app.sendBroadcast(value instanceof Integer ? i.putExtra(key, (Integer) value) : i.putExtra(key, (String) value));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void receiverStartsServiceUnlessRunning() {
		// Each of these broadcasts makes the receiver start NoticeService.
		for (String a : new String[] {Intent.ACTION_BOOT_COMPLETED, "android.net.conn.CONNECTIVITY_CHANGE", Intent.ACTION_USER_PRESENT,
				"android.media.RINGER_MODE_CHANGED", "android.intent.action.PHONE_STATE", "User.action.StartService"}) {
			app.sendBroadcast(new Intent(a));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(a, NoticeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		}
		// Once the activity manager lists the service as running, a broadcast starts nothing.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, NoticeService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void pullsStoresAndReloads() throws Exception {
		// The user id is registered before the start and then appears in the pull request's
		// params.
		send("User.action.AppRegiUserid", 0, "userid", 77);
		server.pushMessages.add(msg("hello", "show_times", 2));
		start(true);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("hello", n.tickerText);
		assertEquals("hello title", shadowOf(n).getContentTitle());
		assertEquals("hello text", shadowOf(n).getContentText());
		assertEquals(app.getApplicationInfo().icon, n.icon);
		JSONObject req = server.pushRequests.get(server.pushRequests.size() - 1);
		assertEquals("pushMsg", req.getString("method"));
		assertEquals(77, req.getJSONObject("params").getInt("userid"));
		// The first pull has no earlier update, so lastUpdate is sent empty.
		assertEquals("", req.getJSONObject("params").getString("lastUpdate"));
		assertEquals(app.getPackageName(), req.getJSONObject("params").getString("package"));
		assertTrue(rows().contains("hello title"));

		int asked = server.pushRequests.size();
		// No time has passed, so no pull happens.
		run(0);
		assertEquals(asked, server.pushRequests.size());
		server.pushMessages.add(msg("error"));
		// After 5000 ms a pull does happen, and its lastUpdate is now a 19-character value.
		run(5000);
		assertEquals(asked + 1, server.pushRequests.size());
		assertEquals(19, server.pushRequests.get(asked).getJSONObject("params").getString("lastUpdate").length());
		assertTrue(shown().isEmpty());
		assertFalse(rows().contains("error"));

		svc.destroy();
		// A fresh service loads only the stored "hello" back into the queue, and since "hello" has
		// show_times 2 it is shown again a day later.
		start(false);
		svc.startCommand(0, 2);
		assertEquals(1, ((List<?>) f("mPushMessageList").get(null)).size());
		run(DAY);
		assertEquals(List.of("hello"), shown());
	}

	@Test
	public void startAfterAppMessageLoadsStoredOnce() throws Exception {
		start(false);
		// Both intervals are zero. The first message is added while the service runs, and the
		// second is sent after the service is destroyed, which makes the receiver start it with
		// that intent.
		JSONObject appMsg = new JSONObject().put("lastUpdate", "").put("req_interval", 0).put("show_interval", 0);
		NoticeService.addAppMsgPush(app, appMsg.put("pushList", new org.json.JSONArray().put(msg("Wiederkehr", "show_times", 2))).toString());
		svc.destroy();
		send("User.action.AppSendMsgEx", 0, "msgJson", appMsg.put("pushList", new org.json.JSONArray().put(msg("Heimkehr"))).toString());
		// Builds the service from the intent the receiver asked to start.
		svc = Robolectric.buildService(NoticeService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		((Timer) f("mTimer").get(null)).cancel();
		List<String> queued = new ArrayList<String>();
		for (Object m : (List<?>) f("mPushMessageList").get(null)) queued.add(((PushMessage) m).mTickerText);
		// The sent message comes first, and the stored one appears only once.
		assertEquals(List.of("Heimkehr", "Wiederkehr"), queued);
	}

	@Test
	public void showRules() throws Exception {
		// "old" has seqid 9 and a future start date, so it is stored but never shown. "new" later
		// shares seqid 9, and after the first pass "old" is gone from the table.
		server.pushMessages.add(msg("old", "seqid", 9, "show_begin", "2099-01-01"));
		start(false);
		run(0);
		assertTrue(rows().contains("old"));
		// "past" ended in 2000, and the "night" window begins after it ends, so neither one shows.
		server.pushMessages.add(msg("past", "show_end", "2000-01-02"));
		server.pushMessages.add(msg("night", "day_show_begin", "23:59:59", "day_show_end", "00:00:00"));
		server.pushMessages.add(msg("day", "show_times", 3, "day_show_times", 1));
		server.pushMessages.add(msg("month", "show_times", 3, "month_show_times", 1));
		server.pushMessages.add(msg("once"));
		server.pushMessages.add(msg("new", "seqid", 9));
		List<String> seen = new ArrayList<String>();
		// Over six passes a day apart, day, month, once and new each show exactly once, in queue
		// order, and "once" is then deleted from the table.
		for (int i = 0; i < 6; i++) {
			run(DAY);
			seen.addAll(shown());
			if (i == 0) assertFalse(rows().contains("old"));
		}
		assertEquals(List.of("day", "month", "once", "new"), seen);
		assertFalse(rows().contains("once"));
	}

	@Test
	public void tapsDoWhatTheTypeSays() throws Exception {
		// Type 1 starts an activity by class name, type 2 opens the URL in the web view activity,
		// type 3 is a tip with no action, and type 0 downloads the URL. A nonzero icon replaces
		// the app icon.
		server.pushMessages.add(msg("act", "type", 1, "contentIntent", "com.zm.qyhjfkb.OlrpgActivity"));
		server.pushMessages.add(msg("web", "type", 2, "contentIntent", "http://res-host.example/w.html"));
		server.pushMessages.add(msg("tip"));
		server.pushMessages.add(msg("dl", "type", 0, "icon", android.R.drawable.star_on, "contentIntent", "http://res-host.example/p/g.apk"));
		start(false);
		// Each pass shows the next message in the queue, so the four are tapped in the order they
		// were added.
		run(0);
		shadowOf(nm).getAllNotifications().get(0).contentIntent.send();
		assertEquals("com.zm.qyhjfkb.OlrpgActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		run(DAY);
		shadowOf(nm).getAllNotifications().get(0).contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent web = shadowOf(app).getNextStartedActivity();
		assertEquals(AEEWebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://res-host.example/w.html", web.getStringExtra("url"));
		run(DAY);
		assertEquals(List.of("tip"), shown());
		assertNull(shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent().getAction());
		run(DAY);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(android.R.drawable.star_on, n.icon);
		n.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.showedToast("加入下载队列"));
		// The type 0 tap shows a toast, creates zmaee/push on external storage and queues the URL
		// with the download manager.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "zmaee/push").isDirectory());
		assertTrue(ShadowLog.getLogsForTag("aee").stream().anyMatch(l -> l.msg.equals("AddDownload url:http://res-host.example/p/g.apk")));
	}

	@Test
	public void receiverActionsOnlyForThisPackage() throws Exception {
		// Another package's hash makes the receiver ignore the download, web view and message
		// actions.
		int other = "com.other.app".hashCode();
		send("User.action.StartDownload", other, "url", "http://res-host.example/p/x.apk");
		send("User.action.ShowWebView", other, "url", "http://res-host.example/w.html");
		send("User.action.AppSendMsgEx", other, "msgJson", "{}");
		assertFalse(ShadowLog.getLogsForTag("aee").stream().anyMatch(l -> l.msg.endsWith("x.apk")));
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(shadowOf(app).getNextStartedService());

		JSONObject own = new JSONObject().put("lastUpdate", "").put("req_interval", 0).put("show_interval", 0)
				.put("pushList", new org.json.JSONArray().put(msg("mine")));
		// With hash 0 the message is stored at once, and it shows on the first pass after the
		// start.
		send("User.action.AppSendMsgEx", 0, "msgJson", own.toString());
		assertTrue(rows().contains("mine"));
		start(false);
		run(0);
		assertEquals(List.of("mine"), shown());
	}
}
