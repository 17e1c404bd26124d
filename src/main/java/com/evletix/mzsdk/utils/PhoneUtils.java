/*
 * Reads device facts for reports and requests: a hashed device id, IMSI, IMEI, OS version, model
 * and screen size. The IMSI and IMEI reads return "" both on null and on any exception, such as a
 * missing permission, so callers never get null from them.
 */
package com.evletix.mzsdk.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PhoneUtils {
	private Context mContext;

	public PhoneUtils(Context context) {
		mContext = context;
	}

	// MD5 hex of the device's ANDROID_ID and model: the same for the device every time.
	public String makeZmUid() {
		String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		// A null ANDROID_ID falls back to "", so the hash then covers the model alone.
		String source = (androidId == null ? "" : androidId) + Build.MODEL;
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(source.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff lifts negative bytes into 0..255, so byte -1 becomes "ff". Sixteen
				// digest bytes give 32 lowercase hex characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Returns "" if the platform has no MD5 provider.
			return "";
		}
	}

	public String getImsi() {
		try {
			String imsi = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
			return imsi == null ? "" : imsi;
		} catch (Exception e) {
			return "";
		}
	}

	public String getImei() {
		try {
			String imei = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			return imei == null ? "" : imei;
		} catch (Exception e) {
			return "";
		}
	}

	public String getSystemVer() {
		return Build.VERSION.RELEASE;
	}

	public String getPhoneModel() {
		return Build.MODEL;
	}

	public int getScreenWidth() {
		// Pixel size from the current resource configuration.
		return mContext.getResources().getDisplayMetrics().widthPixels;
	}

	public int getScreenHeight() {
		return mContext.getResources().getDisplayMetrics().heightPixels;
	}
}
