/*
 * Builds one shared login listener lazily. The context argument is not used, so every caller gets
 * the same object.
 */
package com.zm.qyhjfkb.qq;

import android.content.Context;

import com.tencent.tauth.IUiListener;

// The one listener for QQ login results.
public class QQLoginUiListener implements IUiListener {
	private static QQLoginUiListener mListener;

	public static IUiListener getLoginUiListener(Context context) {
		if (mListener == null) {
			mListener = new QQLoginUiListener();
		}
		return mListener;
	}
}
