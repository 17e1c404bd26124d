package com.evletix.mzsdk;

public class InitResult {
	// The flag the plugin passes at init (always false here); nothing reads it.
	private boolean mFlag;

	public InitResult(boolean flag) {
		mFlag = flag;
	}
}
