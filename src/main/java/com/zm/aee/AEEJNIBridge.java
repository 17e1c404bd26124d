package com.zm.aee;

import android.content.Context;
import android.widget.AbsoluteLayout;

/**
 * Java side of the engine. The library itself is loaded by AEESoLoader.loadPreferedSo.
 */
public class AEEJNIBridge {
	private static Context mAppCtx = null;
	private static AbsoluteLayout mLayout = null;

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

	public static native void onPause();

	public static native void onResume();

	public static native void onActivityDestroy();

	public static native void sendMessage(int msg, int param, Object obj);
}
