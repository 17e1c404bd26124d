/*
 * Background task that turns the first role it is given into report text with
 * MZSDKData.makeRoleInfoEx and sends it as the "data" query parameter. The answer is only logged.
 */
package com.evletix.mzsdk.data;

import android.os.AsyncTask;
import android.util.Log;

import com.evletix.mzsdk.UserExtraData;
import com.evletix.mzsdk.utils.MZHttpUtils;

import java.util.HashMap;
import java.util.Map;

// Sends one role report to the SDK data server.
public class RoleInfoTask extends AsyncTask<UserExtraData, Void, Void> {
	@Override
	protected Void doInBackground(UserExtraData... roles) {
		Map<String, String> params = new HashMap<String, String>();
		// Only roles[0] is read. execute must get at least one role, or this throws
		// ArrayIndexOutOfBoundsException.
		params.put("data", MZSDKData.makeRoleInfoEx(roles[0]));
		String answer = MZHttpUtils.httpGet("http://cn.sdkserver.example/sdkdata/roleinfo", params);
		Log.i("aee", "roleinfo answer: " + answer);
		return null;
	}
}
