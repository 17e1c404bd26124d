/*
 * Drives the game activity's services through Robolectric and checks what they do. Services
 * covered are handler messages for window mode, the network-loss broadcast, lifecycle calls passed
 * on to the engine, the stand-alone web page activity, the web view laid over the game, and toast
 * reuse. Most tests start the game through game() and run posted work with idle(). A custom
 * WebView shadow lets the overlay web view actually take focus.
 */
package com.zm.aee;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zm.qyhjfkb.GameServicesTest;
import com.zm.qyhjfkb.OlrpgActivity;
import com.zm.qyhjfkb.StartTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@RunWith(RobolectricTestRunner.class)
public class AEEServicesTest {
	/**
	 * Clears the static screen view before starting, so a view left by an earlier test cannot be
	 * reused. The log is reset after start, so later "told" checks see only messages from the test
	 * itself.
	 */
	private static OlrpgActivity game() throws Exception {
		StartTest.serveVersion("1.0.0|0");
		AEEView.screenView = null;
		OlrpgActivity game = StartTest.startGame();
		ShadowLog.reset();
		return game;
	}

	/**
	 * Handler messages, broadcasts and posted view work reach their code only when the main looper
	 * runs its queue, so tests call this after each trigger.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void windowControlThroughHandler() throws Exception {
		OlrpgActivity game = game();
		// code, full screen (2: not checked), requested orientation
		int[][] steps = {{3, 2, 1}, {0, 0, 1}, {1, 1, 1}, {2, 1, 0}, {8000, 1, 0}, {5, 1, 0}};
		// Each code is sent and the looper idled before checking. For example, {3, 2, 1} skips the
		// full-screen check and expects orientation 1, while {0, 0, 1} expects full screen off.
		for (int[] s : steps) {
			game.getMessageHandler().sendEmptyMessage(s[0]);
			idle();
			int flags = game.getWindow().getAttributes().flags;
			if (s[1] < 2) assertEquals("" + s[0], s[1] == 1, (flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
			assertEquals("" + s[0], s[2], game.getRequestedOrientation());
		}
	}

	@Test
	public void networkLossTellsTheEngine() throws Exception {
		OlrpgActivity game = game();
		ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Each string gives the wifi state and then the mobile state. Only "00", with both down,
		// is expected to send the engine message. A single network still up must not send it.
		for (String up : new String[] {"10", "01", "00"}) {
			shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, net(ConnectivityManager.TYPE_WIFI, up.charAt(0) == '1'));
			shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, net(ConnectivityManager.TYPE_MOBILE, up.charAt(1) == '1'));
			game.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			idle();
			assertEquals(up, up.equals("00"), GameServicesTest.told("sendMessage 27 -1 null"));
		}
	}

	private static NetworkInfo net(int type, boolean up) {
		return ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	@Test
	public void engineLifecycle() throws Exception {
		OlrpgActivity game = game();
		Instrumentation ins = ((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
		ins.callActivityOnPause(game);
		assertTrue(GameServicesTest.told("onPause"));
		// System UI flags are cleared first, so the assertion proves that resume itself sets
		// hide-navigation and full screen again.
		game.getWindow().getDecorView().setSystemUiVisibility(0);
		ins.callActivityOnResume(game);
		assertTrue(GameServicesTest.told("onResume"));
		assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN,
				game.getWindow().getDecorView().getSystemUiVisibility()
						& (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN));
		// Pause and stop come before destroy to keep the order a real activity passes through.
		ins.callActivityOnPause(game);
		ins.callActivityOnStop(game);
		ins.callActivityOnDestroy(game);
		assertTrue(GameServicesTest.told("onActivityDestroy"));
	}

	@Test
	public void webPageLoadsAndExits() throws Exception {
		String url = "http://sdk.example/page";
		AEEWebViewActivity a = Robolectric.buildActivity(AEEWebViewActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), AEEWebViewActivity.class).putExtra("url", url)).setup().get();
		// The activity's root holds the web view at index 0 and the progress bar at index 1.
		ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		WebView wv = (WebView) root.getChildAt(0);
		ProgressBar bar = (ProgressBar) root.getChildAt(1);
		assertEquals(url, shadowOf(wv).getLastLoadedUrl());
		assertTrue(wv.getSettings().getJavaScriptEnabled());
		// Progress 40 should show the bar at 40. At 100 the bar becomes INVISIBLE rather than
		// GONE.
		shadowOf(wv).getWebChromeClient().onProgressChanged(wv, 40);
		idle();
		assertTrue(bar.getVisibility() == View.VISIBLE && bar.getProgress() == 40);
		shadowOf(wv).getWebChromeClient().onProgressChanged(wv, 100);
		idle();
		assertEquals(View.INVISIBLE, bar.getVisibility());
		// A download is expected to start an ACTION_VIEW activity for the download URL.
		shadowOf(wv).getDownloadListener().onDownloadStart(url + ".apk", "", "", "application/octet-stream", 1);
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(url + ".apk", view.getDataString());
		Object js = shadowOf(wv).getJavascriptInterface("ZMWebview");
		// The bridge object is found by its registered name "ZMWebview". setAccessible lets the
		// reflective call work even when that object's class is not public.
		java.lang.reflect.Method exit = js.getClass().getMethod("exit");
		exit.setAccessible(true);
		exit.invoke(js);
		assertTrue(a.isFinishing());
	}

	/** Robolectric's WebView has no engine behind it to take the focus: here it takes it as a view group does. */
	@Implements(WebView.class)
	public static class FocusingWebView extends ShadowWebView {
		/**
		 * The WebView this shadow stands for, injected by Robolectric.
		 */
		@RealObject WebView real;

		@Implementation
		protected boolean requestFocus(int direction, Rect rect) {
			// Runs ViewGroup's own requestFocus on the real object, so focus can land on the web
			// view.
			return reflector(ViewGroupFocus.class, real).requestFocus(direction, rect);
		}
	}

	@ForType(ViewGroup.class)
	interface ViewGroupFocus {
		@Direct boolean requestFocus(int direction, Rect rect);
	}

	@Test
	@Config(shadows = FocusingWebView.class)
	public void webPageOverTheGameGoesBackAndCloses() throws Exception {
		// Started only so that AEEView.screenView exists and sits in a layout.
		game();
		ViewGroup layout = (ViewGroup) AEEView.screenView.getParent();
		// The overlay is placed at x 10, y 20 with width 300 and height 200, which come back
		// unchanged as AbsoluteLayout params.
		AEEJNIBridge.showWebView("http://sdk.example/a", 10, 20, 300, 200);
		idle();
		assertEquals(2, layout.getChildCount());
		AEEWebView w = (AEEWebView) layout.getChildAt(1);
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) w.getLayoutParams();
		assertEquals("10 20 300 200", lp.x + " " + lp.y + " " + lp.width + " " + lp.height);
		assertEquals("http://sdk.example/a", shadowOf(w).getLastLoadedUrl());
		assertTrue(w.isFocused());
		WebViewClient client = shadowOf(w).getWebViewClient();
		// Two page starts and one finish must leave more than one dialog created but none still
		// showing, so a repeated start does not strand a dialog.
		client.onPageStarted(w, "http://sdk.example/a", null);
		client.onPageStarted(w, "http://sdk.example/a", null);
		client.onPageFinished(w, "http://sdk.example/a");
		assertTrue(ShadowDialog.getShownDialogs().size() > 1 && ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing()));
		// The client loads the new URL in this same view and reports the load as handled.
		assertTrue(client.shouldOverrideUrlLoading(w, "http://sdk.example/a2"));
		assertEquals("http://sdk.example/a2", shadowOf(w).getLastLoadedUrl());
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		// With history pushed, the first back goes back and keeps focus. The second back makes no
		// further goBack; instead focus returns to the game view, while the web view stays in the
		// layout.
		shadowOf(w).pushEntryToHistory("http://sdk.example/a");
		shadowOf(w).pushEntryToHistory("http://sdk.example/b");
		assertTrue(w.onKeyUp(KeyEvent.KEYCODE_BACK, back));
		assertTrue(shadowOf(w).getGoBackInvocations() == 1 && w.isFocused());
		assertTrue(w.onKeyUp(KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, shadowOf(w).getGoBackInvocations());
		assertTrue(AEEView.screenView.isFocused());
		assertSame(w, layout.getChildAt(1));

		// A second show replaces the overlay: the child count stays 2 and a new, focused view
		// holds the new URL.
		AEEJNIBridge.showWebView("http://sdk.example/c", 0, 0, 100, 100);
		idle();
		assertEquals(2, layout.getChildCount());
		AEEWebView c = (AEEWebView) layout.getChildAt(1);
		assertTrue(c != w && c.isFocused());
		assertEquals("http://sdk.example/c", shadowOf(c).getLastLoadedUrl());
		// Closing removes the overlay and hands focus back to the game view.
		AEEJNIBridge.closeWebView();
		idle();
		assertEquals(1, layout.getChildCount());
		assertTrue(AEEView.screenView.isFocused());
	}

	@Test
	public void toastReusedPerContext() {
		// One toast is kept per context: a second request reuses it with the newest text and
		// duration. A request from another context gets a new toast and cancels the old one.
		Context app = RuntimeEnvironment.getApplication();
		Toast t = AEEToast.getToast(app, "a", Toast.LENGTH_SHORT);
		assertSame(t, AEEToast.getToast(app, "b", Toast.LENGTH_LONG));
		t.show();
		assertEquals("b", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, t.getDuration());
		Toast other = AEEToast.getToast(Robolectric.setupActivity(android.app.Activity.class), "c", 0);
		assertNotSame(t, other);
		assertTrue(shadowOf(t).isCancelled());
	}
}
