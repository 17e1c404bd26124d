/*
 * Callback for the outcome of a share, with its success flag and params.
 */
package com.evletix.mzsdk;

public interface IMZSDKShareListener {
	void onShareResult(boolean isSuccessful, ShareParams shareParams);
}
