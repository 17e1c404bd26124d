/*
 * WebView in which Back steps back through page history. At the first page, Back moves focus to
 * the view from AEEView.getInstance. Back is always reported as handled; other keys go to
 * WebView's own handling.
 */
package com.zm.aee;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;

public class AEEWebView extends WebView {
	public AEEWebView(Context context) {
	    super(context);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	    boolean ret = true;
	    if(keyCode == KeyEvent.KEYCODE_BACK){
	    	if(canGoBack()) {
	    		goBack();
				Log.i("aee", "onKeyUp goback");
	    	}else {
				AEEView view = AEEView.getInstance(getContext());
				view.requestFocus();				
	    	}
	    } else {
	    	ret = super.onKeyUp(keyCode,event);
	    }
	   
	    return ret;
	}
}
