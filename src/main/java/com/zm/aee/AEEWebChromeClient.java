/*
 * WebChromeClient that passes page-load progress, 0 to 100, to mloadingProgress whenever that
 * dialog is set.
 */
package com.zm.aee;

import android.app.ProgressDialog;
import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

class AEEWebChromeClient extends WebChromeClient {
	private ProgressDialog mloadingProgress = null;
	public AEEWebChromeClient(Context ctx){
		
	}
	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		if(mloadingProgress != null)
			mloadingProgress.setProgress(newProgress);
	}
}
