/*
 * Central singleton of the SDK. It holds the application context, the SDK params read from assets,
 * the caller's param map and the registered listeners, and it passes results on to those
 * listeners. setContext must run before init, because the plugins built in init read their class
 * names through getSDKParams. init stores the caller's params, runs MZSDKData.initAreaInfo and
 * SubmitUserInfo, and then builds the user and pay plugins. A login result is checked with the
 * auth server on a background thread before it reaches the user listener.
 */
package com.evletix.mzsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evletix.mzsdk.data.MZSDKData;
import com.evletix.mzsdk.plugin.MZPay;
import com.evletix.mzsdk.plugin.MZUser;
import com.evletix.mzsdk.utils.MZHttpUtils;
import com.evletix.mzsdk.utils.PhoneUtils;
import com.zm.h5rt.ZmSdkWrapper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MZSDK {
	/**
	 * Same tag that the other SDK classes use in their own "aee" log calls.
	 */
	private static final String TAG = "aee";
	/**
	 * Created on first call. Every caller shares this one object, and with it the context, params
	 * and listeners.
	 */
	private static MZSDK mInstance;

	private Context mContext;
	private SDKParams mSDKParams;
	private Map<String, String> mParamsMap;
	/**
	 * Never null: it starts as an empty object, and the getter hands out this same object each
	 * time.
	 */
	private JSONObject mSdkOrderParam = new JSONObject();
	/**
	 * Built lazily by getPhoneUtils with whatever context is set at that moment.
	 */
	private PhoneUtils mPhoneUtils;
	/**
	 * Bound to the main looper, so runOnMainThread can post from any thread.
	 */
	private Handler mMainHandler = new Handler(Looper.getMainLooper());

	private IMZSDKInitListener mInitListener;
	private IMZSDKUserListener mUserListener;
	private IMZSDKPayListener mPayListener;
	private IMZSDKShareListener mShareListener;

	public static MZSDK getInstance() {
		if (mInstance == null) {
			mInstance = new MZSDK();
		}
		return mInstance;
	}

	// Called by MZApplication.onCreate: reads the SDK params once, so they answer before init too.
	void setContext(Context context) {
		mContext = context;
		// SDKParams reads the assets file in its constructor, so the params are fixed from this
		// point on.
		mSDKParams = new SDKParams(context);
	}

	public void init(Activity activity, Map<String, String> params) {
		Log.i(TAG, "MZSDK init");
		// Stored by reference. getParamsMap returns this same map, and returns null until init has
		// run.
		mParamsMap = params;
		MZSDKData.initAreaInfo();
		MZSDKData.SubmitUserInfo();
		// Both plugins take the activity and read their class names from the SDK params, so
		// mSDKParams must already be set.
		MZUser.getInstance().init(activity);
		MZPay.getInstance().init(activity);
	}

	public void onCreate() {
	}

	public Context getContext() {
		return mContext;
	}

	public SDKParams getSDKParams() {
		return mSDKParams;
	}

	public Map<String, String> getParamsMap() {
		return mParamsMap;
	}

	public JSONObject getSdkOrderParam() {
		return mSdkOrderParam;
	}

	public PhoneUtils getPhoneUtils() {
		// The context must be set before the first call, because the PhoneUtils made here keeps
		// that context for good.
		if (mPhoneUtils == null) {
			mPhoneUtils = new PhoneUtils(mContext);
		}
		return mPhoneUtils;
	}

	public int getAppID() {
		// Integer.parseInt throws NumberFormatException when MZ_APPID is missing or not a number.
		// parseInt(null) fails the same way.
		return Integer.parseInt(mSDKParams.getString("MZ_APPID"));
	}

	public String getAppKey() {
		return mSDKParams.getString("MZ_APPKEY");
	}

	public int getSDKChannel() {
		// Throws like getAppID when MZ_CHANNEL is missing or not numeric. DataMode calls this
		// inside a try block.
		return Integer.parseInt(mSDKParams.getString("MZ_CHANNEL"));
	}

	public String getSDKVersionCode() {
		return mSDKParams.getString("MZ_SDK_VERSION_CODE");
	}

	// The application meta-data ZM_SUBCHANNEL of the manifest, "" when absent.
	public String getZmSubChannelFromMeta() {
		try {
			// GET_META_DATA is needed to fill metaData. The bundle is null when the manifest
			// declares no meta-data.
			Bundle meta = mContext.getPackageManager()
					.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
			if (meta != null && meta.get("ZM_SUBCHANNEL") != null) {
				// String.valueOf covers values the platform stores as numbers. For example, a
				// manifest value of 1001 comes back as "1001".
				return String.valueOf(meta.get("ZM_SUBCHANNEL"));
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return "";
	}

	public void setSDKInitListener(IMZSDKInitListener listener) {
		mInitListener = listener;
	}

	public void setSDKUserListener(IMZSDKUserListener listener) {
		mUserListener = listener;
	}

	public void setSDKPayListener(IMZSDKPayListener listener) {
		mPayListener = listener;
	}

	public void setSDKShareListener(IMZSDKShareListener listener) {
		mShareListener = listener;
	}

	public void onInitSuccess(InitResult result) {
		// With no listener set, the result is dropped silently.
		if (mInitListener != null) {
			mInitListener.onInitSuccess(result);
		}
	}

	/**
	 * Asks the auth server with the channel's login result, off the main thread. Its JSON goes to
	 * the user listener when its status is "0"; no answer or a refusal ends in onLoginFail(-2, ...).
	 */
	public void onLoginSuccess(final String loginResult) {
		// The network call runs off the main thread. As a result, both listener callbacks below
		// also run on this background thread, not on the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("data", loginResult);
				String answer = MZHttpUtils.httpGet(ZmSdkWrapper.AUTH_URL, params);
				// This default message stays in place when httpGet returns null, which it does on
				// any failure or non-200 answer.
				String msg = "auth server did not answer";
				if (answer != null) {
					try {
						JSONObject obj = new JSONObject(answer);
						// optString turns a numeric status into text, so both {"status":0} and
						// {"status":"0"} count as success.
						if ("0".equals(obj.optString("status"))) {
							if (mUserListener != null) {
								mUserListener.onLoginSuccess(answer);
							}
							// Returning here keeps a success from falling through to onLoginFail.
							return;
						}
						// Uses the answer's own "msg" when present, otherwise "auth refused".
						msg = obj.optString("msg", "auth refused");
					} catch (JSONException e) {
						msg = "auth answer unreadable";
					}
				}
				Log.i(TAG, "auth failed: " + msg);
				// Every auth failure reaches the listener with code -2, on the background thread.
				onLoginFail(-2, msg);
			}
		}).start();
	}

	public void onLoginFail(int code, String msg) {
		if (mUserListener != null) {
			mUserListener.onLoginFail(code, msg);
		}
	}

	public void onPaySuccess(PayResult result) {
		if (mPayListener != null) {
			mPayListener.onPaySuccess(result);
		}
	}

	public void onPayFail(int code, String msg) {
		if (mPayListener != null) {
			mPayListener.onPayFail(code, msg);
		}
	}

	public void runOnMainThread(Runnable runnable) {
		mMainHandler.post(runnable);
	}

	// Activity hooks: no channel here needs them.
	public void onStart() {
	}

	public void onRestart() {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onStop() {
	}

	public void onDestroy() {
	}

	public void onNewIntent(Intent intent) {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onBackPressed() {
	}
}
