/*
 * Logs at info level under the tag "push". The two-argument form joins the label and the message
 * with a space.
 */
package com.zm.push.util;

import android.util.Log;

public class LogUtil {
	private static final String TAG = "push";

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void i(String label, String msg) {
		Log.i(TAG, label + " " + msg);
	}
}
