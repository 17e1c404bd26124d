/*
 * Hosts the game's native view in a full-window absolute layout and passes lifecycle and
 * connectivity events to the JNI bridge. onCreate only calls super, so a subclass must call
 * gameOnCreate to register the context, build the layout, create the message handler and register
 * the network receiver. onDestroy unregisters that same receiver, so the two calls must pair.
 * Native code changes window mode and orientation by posting numbered messages to the handler that
 * getMessageHandler returns. Several getters and dialog methods are stubs with fixed returns.
 */
package com.zm.aee;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;

import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

public class AEEActivity extends Activity {
	/**
	 * Handler code that passes arg1 to startBaiduPushWork; it is far above the window codes 0 to
	 * 3, so the two sets never collide.
	 */
	public static final int HANDLER_MSG_SET_USERID = 8000;

	/**
	 * Created in gameOnCreate, so messages run on the thread that called it; getMessageHandler
	 * returns null before then.
	 */
	private Handler mHandler = null;

	/**
	 * Built with the activity, registered in gameOnCreate and unregistered in onDestroy.
	 */
	private ConnectionChangeReceiver mNetworkStateReceiver = new ConnectionChangeReceiver();

	private AEEActivity mCtx = null;

	/**
	 * Holds 1 from onPause until the next onRestart or onResume, and 0 otherwise.
	 */
	public int mIsPause = 0;

	/**
	 * Undoes setFullScreen by clearing only FLAG_FULLSCREEN with an AND of its complement, so
	 * other window flags keep their values.
	 */
	private void quitFullScreen() {
		final WindowManager.LayoutParams attrs = getWindow().getAttributes();
		attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setAttributes(attrs);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
	}

	/**
	 * Empty body; sendTransParamToCApp calls it 5000 ms after each onStart.
	 */
	private void sendMsgToCpp() {
	}

	private void setFullScreen() {
		final WindowManager.LayoutParams attrs = getWindow().getAttributes();
		attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		getWindow().setAttributes(attrs);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
	}

	private void setLandscape() {
		Log.i("aee", "setLandscape");
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	private void setPortrait() {
		Log.i("aee", "setPortrait");
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * Creates a Handler, so it must run on a thread with a Looper. The activity is registered with
	 * the bridge before the view is built.
	 */
	protected void gameOnCreate() {
		AEEJNIBridge.setAppContext(this);
		mCtx = this;

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AbsoluteLayout layout = new AbsoluteLayout(this);
		AEEJNIBridge.saveLayout(layout);
		setContentView(layout);
		AEEView.screenView = null;
		layout.addView(AEEView.getInstance(this), new AbsoluteLayout.LayoutParams(
				AbsoluteLayout.LayoutParams.MATCH_PARENT,
				AbsoluteLayout.LayoutParams.MATCH_PARENT, 0, 0));
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// 1 enters fullscreen, 0 leaves it, 2 and 3 lock landscape and portrait, and
				// HANDLER_MSG_SET_USERID forwards arg1; any other code is only logged.
				Log.i("aee", "handleMessage" + msg.what);
				final int MSG_ENTER_FULLSCREEN = 1;
				final int MSG_QUIT_FULLSCREEN = 0;
				final int MSG_SETLANDSCAPE = 2;
				final int MSG_SETPORTRAIT = 3;
				if (msg.what == MSG_ENTER_FULLSCREEN) {
					setFullScreen();
				} else if (msg.what == MSG_QUIT_FULLSCREEN) {
					quitFullScreen();
				} else if (msg.what == MSG_SETLANDSCAPE) {
					setLandscape();
				} else if (msg.what == MSG_SETPORTRAIT) {
					setPortrait();
				} else if (msg.what == HANDLER_MSG_SET_USERID) {
					startBaiduPushWork(msg.arg1);
				}
			}
		};
		Log.i("aee", "OnCreate");

		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mNetworkStateReceiver, filter);
	}

	/**
	 * This getter and the ones below return fixed values (-1, 0, an empty string, a fixed key,
	 * null) unless a subclass overrides them.
	 */
	public int getAppIcon(int type) {
		return -1;
	}

	public int getAppIconID() {
		return 0;
	}

	public String getAppName() {
		return "";
	}

	public String getChargeCpKey() {
		return "YOUR_CHARGE_CP_KEY";
	}

	public Layout getInputLayout() {
		return null;
	}

	public int getInteger(String key) {
		return -1;
	}

	public Handler getMessageHandler() {
		return mHandler;
	}

	public void hideCustomWaitDialog() {

	}

	protected void hideSystemNavigationBar() {
		// SDK 12 to 18 hide the navigation bar until the next touch. SDK 19 and later use immersive sticky mode so
		// the bars hide again after a swipe. SDK 11 and below are left unchanged.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			View view = this.getWindow().getDecorView();
			view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			View decorView = getWindow().getDecorView();
			int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | // 隐藏虚拟按键
					View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			decorView.setSystemUiVisibility(uiOptions);
		}
	}

	/**
	 * Any exception from the superclass is printed and swallowed rather than passed up.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			super.onConfigurationChanged(newConfig);
		} catch (Exception e) {
            e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		// The receiver is unregistered before super.onDestroy, and the bridge's onActivityDestroy
		// runs only after super returns.
		unregisterReceiver(mNetworkStateReceiver);
		Log.i("aee", "onDestroy");
		AEEJNIBridge.HideMsgDialog();
		super.onDestroy();
		AEEJNIBridge.onActivityDestroy();
	}

	@Override
	protected void onPause() {
		Log.i("aee", "Activity onPause");
		// Set before super.onPause, so the flag is already 1 when the bridge and analytics pause
		// calls run.
		mIsPause = 1;
		super.onPause();

		AEEJNIBridge.onPause();
		MobclickAgent.onPause(this);
        Log.i("aee", "Activity onPause end...");
	}

	@Override
	protected void onRestart() {
		Log.i("aee", "onRestart");
		mIsPause = 0;
		super.onRestart();
	}

	@Override
	protected void onResume() {
		Log.i("aee", "onResume");
		super.onResume();
		// Clears the flag, resumes the bridge and analytics, then hides the system bars again on
		// every resume.
		mIsPause = 0;
		AEEJNIBridge.onResume();
		MobclickAgent.onResume(this);
		hideSystemNavigationBar();
	}

	@Override
	protected void onStart() {
		Log.i("aee", "OnStart");
		super.onStart();
		// Runs on every start, so each return from the background schedules one more delayed call.
		sendTransParamToCApp();
	}

	@Override
	protected void onStop() {
		Log.i("aee", "onStop");
		super.onStop();
	}

	/**
	 * Every onStart schedules a new one-shot Timer. sendMsgToCpp runs 5000 ms later on that
	 * timer's own thread, not the UI thread, and the timer then ends its thread.
	 */
	public void sendTransParamToCApp() {
		mCtx = this;
		final Timer timer = new Timer();
		TimerTask task = new TimerTask() {
			public void run() {
				sendMsgToCpp();
				timer.cancel();
			}
		};
		timer.schedule(task, 5000);
	}

	public void showCustomWaitDialog(String title, String message) {

	}

	public void showInputDialog(Bundle params) {

	}

	public void startBaiduPushWork(int ret) {

	}

	/**
	 * Static, so it holds no reference to the activity. It reports only a loss of connectivity:
	 * message 27 is sent when neither Wi-Fi nor mobile is connected.
	 */
	public static class ConnectionChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (context != null) {
				int type = -1;
				boolean connected = false;
				ConnectivityManager connectivityManager =
						(ConnectivityManager) context
								.getSystemService(Context.CONNECTIVITY_SERVICE);
				if (connectivityManager != null) {
					NetworkInfo activeNetworkInfo =
							connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					// A null Wi-Fi NetworkInfo ends the check here, and nothing is sent.
					if (activeNetworkInfo != null) {
						if (activeNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {
							type = 1;
							connected = true;
						}

						if (!connected) {
							activeNetworkInfo =
									connectivityManager
											.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
							// A null mobile NetworkInfo also ends the check without sending.
							if (activeNetworkInfo == null)
								return;
							if (activeNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {
								type = 0;
								connected = true;
							}
						}

						// Reached with connected still false only when both networks are down, so
						// type is always -1 here; a connected state sends nothing.
						if (!connected) {
							Log.i("aee", "ConnectionChangeReceiver :" + type + "connected:"
									+ connected);
							AEEJNIBridge.sendMessage(27, type, null);
						}
					}
				}
			}
		}
	}
}
