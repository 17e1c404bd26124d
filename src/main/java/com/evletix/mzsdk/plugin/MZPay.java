/*
 * Singleton that holds the pay plugin and forwards pay requests to it.
 */
package com.evletix.mzsdk.plugin;

import android.app.Activity;
import android.util.Log;

import com.evletix.mzsdk.IPay;
import com.evletix.mzsdk.MZSDK;
import com.evletix.mzsdk.PayParams;

public class MZPay {
	private static MZPay mInstance;
	private IPay mPlugin;

	public static MZPay getInstance() {
		if (mInstance == null) {
			mInstance = new MZPay();
		}
		return mInstance;
	}

	// Called by MZSDK.init: makes the pay plugin named by MZ_PAY_PLUGIN, given the activity.
	public void init(Activity activity) {
		String name = MZSDK.getInstance().getSDKParams().getString("MZ_PAY_PLUGIN");
		try {
			// The named class must implement IPay and have a public constructor taking an
			// Activity. Any failure is only logged and leaves mPlugin null. That includes a
			// missing key, where Class.forName(null) throws.
			mPlugin = (IPay) Class.forName(name).getConstructor(Activity.class).newInstance(activity);
		} catch (Exception e) {
			Log.e("aee", "pay plugin " + name + " not made: " + e);
		}
	}

	public void pay(PayParams params) {
		// Without a plugin the request is dropped, and no pay listener is called.
		if (mPlugin != null) {
			mPlugin.pay(params);
		}
	}
}
