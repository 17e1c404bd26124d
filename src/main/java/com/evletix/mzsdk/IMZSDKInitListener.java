/*
 * Callback for SDK init: success with a result, or failure with a code and message.
 */
package com.evletix.mzsdk;

public interface IMZSDKInitListener {
	void onInitSuccess(InitResult initResult);

	void onInitFail(int code, String msg);
}
