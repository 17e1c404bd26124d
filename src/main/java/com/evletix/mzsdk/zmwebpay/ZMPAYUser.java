/*
 * Plugs this channel's login into MZSDK's user adapter: constructing it initializes ZMPAYSDK with
 * the SDK params, and login is forwarded there.
 */
package com.evletix.mzsdk.zmwebpay;

import android.app.Activity;

import com.evletix.mzsdk.MZSDK;
import com.evletix.mzsdk.MZUserAdapter;
import com.evletix.mzsdk.utils.Arrays;

public class ZMPAYUser extends MZUserAdapter {
	
	private Activity context;

	public ZMPAYUser(Activity context) {
		this.context = context;
		ZMPAYSDK.getInstance().initSDK(context, MZSDK.getInstance().getSDKParams());
	}
	
	private String[] supportedMethods = new String[]{"login"};
	
	@Override
	public boolean isSupportMethod(String methodName) {
		// Login counts as supported only when it is in supportedMethods and the SDK params set
		// isSupportLogin to true.
		boolean isSupportLogin = MZSDK.getInstance().getSDKParams().getBoolean("isSupportLogin");
		return Arrays.contain(supportedMethods, methodName) && isSupportLogin;
	}
	
	@Override
	public void login() {
		ZMPAYSDK.getInstance().login();
	}
}
