/*
 * Callback that MZSDK.onPaySuccess and onPayFail forward payment outcomes to, but only when a
 * listener is set.
 */
package com.evletix.mzsdk;

public interface IMZSDKPayListener {
	void onPaySuccess(PayResult payResult);

	void onPayFail(int code, String msg);
}
