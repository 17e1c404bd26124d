/*
 * Drives services the game activity offers once it has started: the text input activity and what
 * it sends to the engine, the wait dialog, named game settings, and the status notification that
 * follows the process's importance. Each test starts from a running game built by
 * StartTest.startGame. Engine traffic is checked by reading the "aee" log tag through told. setUp
 * clears that log after the start, so a test only sees messages its own steps produced.
 */
package com.zm.qyhjfkb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.zm.aee.AEEView;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameServicesTest {
	private OlrpgActivity game;

	@Before
	public void setUp() throws Exception {
		// Every game start asks for the version file, so a version answer must be served before
		// the activity is built.
		StartTest.serveVersion("1.0.0|0");
		AEEView.screenView = null;
		game = StartTest.startGame();
		// Cleared after startGame so engine messages logged during the start cannot satisfy a
		// later told check.
		ShadowLog.reset();
	}

	public static boolean told(String msg) {
		// The whole message must match: told("sendMessage 20 1 x") fails if the engine got "x1" or
		// an extra field.
		return ShadowLog.getLogsForTag("aee").stream().anyMatch(i -> i.msg.equals("engine " + msg));
	}

	private InputActivity input(String title, String init, int type, int orientation) {
		Bundle b = new Bundle();
		b.putString("title", title);
		b.putString("inittext", init);
		b.putInt("type", type);
		// Every dialog these tests open gets a limit of 5.
		b.putInt("maxlen", 5);
		b.putInt("orientation", orientation);
		game.showInputDialog(b);
		// showInputDialog only starts an activity, so its intent is popped from the game's queue
		// and built through create, start and resume, which gives it a layout and listeners.
		return Robolectric.buildActivity(InputActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
	}

	private static EditText edit(InputActivity a) {
		ViewGroup g = a.findViewById(R.id.input_layout);
		// The two layouts place the field differently: with input_layout present it is that
		// group's second child, otherwise it is the first child of edit_layout.
		return (EditText) (g != null ? g.getChildAt(1) : ((ViewGroup) a.findViewById(R.id.edit_layout)).getChildAt(0));
	}

	private static String text(InputActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void textInputReachesTheEngine() throws Exception {
		InputActivity a = input("", "12", 1, 1);
		// An empty title falls back to a fixed prompt text.
		assertEquals("请输入", text(a, R.id.myTextView));
		EditText e = edit(a);
		// The cursor is placed after the initial text, at index 2 for "12".
		assertEquals(2, e.getSelectionStart());
		assertTrue(e.getKeyListener() instanceof DigitsKeyListener);
		e.setText("123456");
		a.findViewById(R.id.myButtonOK).performClick();
		// Six digits are typed but the engine is asserted to receive only "1234"; OK both sends
		// the text and finishes the activity.
		assertTrue(told("sendMessage 20 1 1234") && a.isFinishing());

		a = input("Name", "x", 0, 1);
		assertEquals("Name", text(a, R.id.myTextView));
		a.findViewById(R.id.myButtonCancel).performClick();
		// Cancel finishes without sending the text.
		assertTrue(a.isFinishing() && !told("sendMessage 20 1 x"));

		a = input("", "pw", 2, 2);
		// Orientation 2 uses a layout with no title view and with a finish button in place of OK
		// and Cancel.
		assertNull(a.findViewById(R.id.myTextView));
		assertEquals("完成", text(a, R.id.mybuttonFinish));
		assertTrue(edit(a).getTransformationMethod() instanceof PasswordTransformationMethod);
		// After 600 ms of main-looper time the window must be fully opaque.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
		assertEquals(1f, a.getWindow().getAttributes().alpha, 0);
		a.findViewById(R.id.mybuttonFinish).performClick();
		assertTrue(told("sendMessage 20 1 pw") && a.isFinishing());

		a = input("", "done", 0, 2);
		// The keyboard's Done action sends the text and closes, like the finish button.
		edit(a).onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertTrue(told("sendMessage 20 1 done") && a.isFinishing());

		a = input("", "back", 0, 0);
		assertNotNull(a.findViewById(R.id.myButtonOK));
		// Back is caught before the keyboard handles it, and it still sends the text rather than
		// cancelling.
		edit(a).dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(told("sendMessage 20 1 back") && a.isFinishing());
	}

	@Test
	public void waitDialogIgnoresBackAndIsReplaced() {
		game.showCustomWaitDialog("t", "m");
		Dialog first = ShadowDialog.getLatestDialog();
		assertTrue(first instanceof CustomProgressDialog && first.isShowing());
		ViewGroup content = first.findViewById(android.R.id.content);
		// The dialog shows its own R.string.wait text, not the "m" message passed in.
		assertEquals(game.getString(R.string.wait),
				((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(1)).getText().toString());
		// Back leaves the dialog showing.
		first.onBackPressed();
		assertTrue(first.isShowing());
		game.showCustomWaitDialog("t", "m");
		Dialog second = ShadowDialog.getLatestDialog();
		// A second show dismisses the first dialog and shows a new one, so only one is on screen
		// at a time.
		assertTrue(second != first && !first.isShowing() && second.isShowing());
		game.hideCustomWaitDialog();
		assertFalse(second.isShowing());
	}

	@Test
	public void gameInfo() {
		String[] names = {"app_id", "screen_width", "screen_height", "screen_depth", "font_small",
				"font_normal", "font_large", "font_twenty", "price"};
		int[] values = {1001, 480, 800, 16, 16, 20, 24, 20, 10};
		for (int i = 0; i < names.length; i++)
			assertEquals(names[i], values[i], game.getInteger(names[i]));
		// An unknown name gives -1 rather than throwing.
		assertEquals(-1, game.getInteger("no_such"));
		assertEquals("qyhjfkb", game.getAppName());
		assertEquals(R.drawable.ic_launcher, game.getAppIcon(0));
	}

	@Test
	public void statusNotificationFollowsTheGame() throws Exception {
		Intent started;
		// The game starts other services too, so the queue is popped until the status service's
		// intent turns up.
		do started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		while (!started.getComponent().getClassName().equals(OlrpgStatusService.class.getName()));
		ServiceController<OlrpgStatusService> sc =
				Robolectric.buildService(OlrpgStatusService.class, started).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			process(ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
			// The service reacts on its own schedule, so the test polls for up to 5 s instead of
			// asserting at once.
			StartTest.waitFor("notification", 5, () -> shadowOf(nm).size() == 1);
			Notification n = shadowOf(nm).getAllNotifications().get(0);
			assertEquals("qyhjfkb", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
			// Tapping the notification reopens the game activity.
			assertEquals(OlrpgActivity.class.getName(),
					shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
			// Back in the foreground the notification is removed, and a second move to the
			// background brings it back.
			process(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
			StartTest.waitFor("removal", 5, () -> shadowOf(nm).size() == 0);
			process(ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
			StartTest.waitFor("notification again", 5, () -> shadowOf(nm).size() == 1);
		} finally {
			// Destroyed in finally, so a failed wait does not leave the service running into the
			// next test.
			sc.destroy();
		}
		assertEquals(0, shadowOf(nm).size());
		// Waits 1.5 s to show that the destroyed service posts nothing more.
		Thread.sleep(1500);
		assertEquals(0, shadowOf(nm).size());
	}

	private void process(int importance) {
		// One process entry with the game's package name and pid 1. setProcesses replaces the
		// whole list, so each call sets the single importance the service sees.
		ActivityManager.RunningAppProcessInfo p =
				new ActivityManager.RunningAppProcessInfo(game.getPackageName(), 1, null);
		p.importance = importance;
		shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Collections.singletonList(p));
	}
}
