package com.evletix.mzsdk;

// Base of a user plugin: supports nothing and does nothing until a plugin overrides it.
public abstract class MZUserAdapter {
	public boolean isSupportMethod(String methodName) {
		return false;
	}

	public void login() {
	}

	public void exit() {
	}

	public void submitExtraData(UserExtraData data) {
	}
}
