/*
 * Background task that builds the device report with MZSDKData.makeUserInfo and sends it as the
 * "data" query parameter. The answer, which is null on any failure, is only logged.
 */
package com.evletix.mzsdk.data;

import android.os.AsyncTask;
import android.util.Log;

import com.evletix.mzsdk.utils.MZHttpUtils;

import java.util.HashMap;
import java.util.Map;

// Sends the user (device) report to the SDK data server.
public class UserInfoTask extends AsyncTask<Void, Void, Void> {
	@Override
	protected Void doInBackground(Void... unused) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("data", MZSDKData.makeUserInfo());
		String answer = MZHttpUtils.httpGet("http://cn.sdkserver.example/sdkdata/userinfo", params);
		Log.i("aee", "userinfo answer: " + answer);
		return null;
	}
}
