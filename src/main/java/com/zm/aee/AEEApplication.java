/*
 * Stores itself as a static context in onCreate, after super.onCreate has run, then loads the
 * preferred native library through AEESoLoader. getAppCtx returns null until onCreate has run.
 */
package com.zm.aee;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import com.evletix.mzsdk.MZApplication;

public class AEEApplication extends MZApplication {

    private static final String TAG = "GB" + AEEApplication.class.getSimpleName();
    
    private static Context mAppCtx;
    
    public static Context getAppCtx() {
        return mAppCtx;
    }
    @Override
    public void attachBaseContext(Context base) {    	
        super.attachBaseContext(base);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public void onCreate() {
        Log.d(TAG, "APPAplication onProxyCreate");
        super.onCreate();
        mAppCtx = this;
        AEESoLoader.loadPreferedSo(this);
    }
}
