/*
 * Singleton that builds the user plugin by reflection from MZ_USER_PLUGIN. It forwards login, exit
 * and role reports to that plugin, and each call does nothing when no plugin was made.
 */
package com.evletix.mzsdk.plugin;

import android.app.Activity;
import android.util.Log;

import com.evletix.mzsdk.MZSDK;
import com.evletix.mzsdk.MZUserAdapter;
import com.evletix.mzsdk.UserExtraData;
import com.evletix.mzsdk.data.MZSDKData;

public class MZUser {
	private static MZUser mInstance;
	private MZUserAdapter mPlugin;

	public static MZUser getInstance() {
		if (mInstance == null) {
			mInstance = new MZUser();
		}
		return mInstance;
	}

	// Called by MZSDK.init: makes the user plugin named by MZ_USER_PLUGIN, given the activity.
	public void init(Activity activity) {
		String name = MZSDK.getInstance().getSDKParams().getString("MZ_USER_PLUGIN");
		try {
			// The class must extend MZUserAdapter and have a public constructor taking an
			// Activity. Any failure only logs and leaves mPlugin null.
			mPlugin = (MZUserAdapter) Class.forName(name).getConstructor(Activity.class).newInstance(activity);
		} catch (Exception e) {
			Log.e("aee", "user plugin " + name + " not made: " + e);
		}
	}

	public boolean isSupport(String methodName) {
		// Returns false when there is no plugin. Otherwise the plugin decides, and the adapter's
		// default answer is false.
		return mPlugin != null && mPlugin.isSupportMethod(methodName);
	}

	public void login() {
		if (mPlugin != null) {
			mPlugin.login();
		}
	}

	public void exit() {
		if (mPlugin != null) {
			mPlugin.exit();
		}
	}

	public void submitExtraData(UserExtraData data) {
		// The report goes to MZSDKData first, even when no plugin exists.
		MZSDKData.SubmitRoleInfo(data);
		if (mPlugin != null) {
			mPlugin.submitExtraData(data);
		}
	}
}
