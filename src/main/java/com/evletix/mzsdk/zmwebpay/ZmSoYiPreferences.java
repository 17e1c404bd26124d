/*
 * Stores and reads an account name and password in the app's default shared preferences through
 * one lazily created shared instance. getInstance must be called before any read or write, because
 * it sets the static context that those calls use.
 */
package com.evletix.mzsdk.zmwebpay;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class ZmSoYiPreferences {
	private static ZmSoYiPreferences instance;
	private static Context mContext;
	private ZmSoYiPreferences() {
	}
	public static synchronized ZmSoYiPreferences getInstance(Context context) {
		// The context is replaced on every call, even once the instance exists, so later reads and
		// writes use the most recently passed context.
		mContext = context;
		if (instance == null) {
			instance = new ZmSoYiPreferences();
		}
		return instance;
	}

	private SharedPreferences.Editor getEditor() {
		return getSharedPreferences().edit();
	}

	private static SharedPreferences getSharedPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(mContext);
	}
	public String getUserAcc() {
		String userAcc = getSharedPreferences().getString("ZMSOEASYSDK_ACCN",
				"");
		return userAcc;
	}

	public String getUserPwd() {
		String userPwd = getSharedPreferences().getString("ZMSOEASYSDK_PWD",
				"");
		return userPwd;
	}

	public boolean setUserInfo(String accname, String pwd) {
        Log.i("GFMSDK","acc="+accname+" ctx="+mContext);
		SharedPreferences.Editor editor = getEditor();
		editor.putString("ZMSOEASYSDK_ACCN",accname);
		editor.putString("ZMSOEASYSDK_PWD", pwd);
		// commit writes both values together and synchronously, and returns whether the write
		// succeeded.
		return editor.commit();

	}

}
