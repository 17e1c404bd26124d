/*
 * Callback for account events. MZSDK sends the auth server's login answer to onLoginSuccess, and
 * every auth failure to onLoginFail with code -2.
 */
package com.evletix.mzsdk;

import com.evletix.mzsdk.verify.MZToken;

public interface IMZSDKUserListener {
	void onLoginSuccess(String data);

	void onLoginFail(int code, String msg);

	@Deprecated
	void onAuthResult(MZToken token);

	void onLogout();

	void onSwitchAccount(String data);

	void onSwitchAccount();

	void onQueryAntiAddiction(int code);

	void onRealNameRegister(boolean isSuccess);
}
