package com.zm.aee;

import android.app.Activity;
import android.content.Context;
import android.widget.AbsoluteLayout;

/**
 * Java side of the engine. The library itself is loaded by AEESoLoader.loadPreferedSo.
 */
public class AEEJNIBridge {
	private static Context mAppCtx = null;
	private static AbsoluteLayout mLayout = null;
	private static AEEWebView mWebView = null;

	public static void setAppContext(Context ctx) {
		mAppCtx = ctx;
	}

	/** The game activity that gameOnCreate handed in. */
	public static Context getAppContext() {
		return mAppCtx;
	}

	public static Context getActivityCtx() {
		return mAppCtx;
	}

	public static void saveLayout(AbsoluteLayout layout) {
		mLayout = layout;
	}

	public static void HideMsgDialog() {
		AEEPayDialogHelper.dismissDialog();
	}

	/** Puts one page over the game at x,y; a page already shown is taken out first. */
	public static void showWebView(final String url, final int x, final int y, final int width, final int height) {
		final Activity activity = (Activity) mAppCtx;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mWebView != null) {
					mLayout.removeView(mWebView);
				}
				mWebView = new AEEWebView(activity);
				mWebView.setWebViewClient(new AEEWebViewClient(activity));
				mWebView.setWebChromeClient(new AEEWebChromeClient(activity));
				mLayout.addView(mWebView, new AbsoluteLayout.LayoutParams(width, height, x, y));
				mWebView.requestFocus();
				mWebView.loadUrl(url);
			}
		});
	}

	/** Takes the page out and gives the focus back to the engine view. */
	public static void closeWebView() {
		((Activity) mAppCtx).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mWebView != null) {
					mLayout.removeView(mWebView);
					mWebView = null;
				}
				AEEView.screenView.requestFocus();
			}
		});
	}

	public static native void onPause();

	public static native void onResume();

	public static native void onActivityDestroy();

	public static native void sendMessage(int msg, int param, Object obj);
}
