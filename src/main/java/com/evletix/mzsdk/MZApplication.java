package com.evletix.mzsdk;

import android.app.Application;

public class MZApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// Hands the context over before any activity, so MZSDK answers getContext() and the SDK
		// params before init.
		MZSDK.getInstance().setContext(this);
	}
}
