/*
 * Reuses one shared Toast, updating its text and duration, while the same Context is passed. A
 * different Context cancels the old Toast and makes a new one.
 */
package com.zm.aee;

import android.content.Context;
import android.widget.Toast;

public class AEEToast {

	private static Toast toast = null;
	private static Context context = null;

	public static Toast getToast(Context cxt, String text, int duration) {
		if (context == cxt) {
			toast.setText(text);
			toast.setDuration(duration);
		} else {
			context = cxt;
			if (null != toast) {
				toast.cancel();
			}
			toast = Toast.makeText(context, text, duration);
		}

		return toast;
	}
}
