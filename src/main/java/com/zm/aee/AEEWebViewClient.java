/*
 * Keeps every link loading inside the same WebView and shows a modal progress dialog while a page
 * loads in a view that has no back history. It dismisses that dialog when the page finishes or the
 * user presses back, and shows a short toast when loading fails. The dialog and its key listener
 * are shared across these callbacks, and hideProgress is the one place the dialog is dismissed.
 */
package com.zm.aee;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

class AEEWebViewClient extends WebViewClient {
	protected Context  mContext = null;
	private ProgressDialog mProgressDialog = null;
	private OnKeyListener onKeyListener = null; 
	
	public AEEWebViewClient(Context context) {
		mContext = context;
	}

	public void hideProgress() {
		if(mProgressDialog==null) {
			return;
		}
		if(mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	@Override
	public void onPageFinished(WebView view, String url) {
		hideProgress();
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// A dialog is shown only when the view cannot go back, so pages reached through navigation
		// load without one.
		if(!view.canGoBack()) {
			// a page started again before it finished keeps one dialog
			hideProgress();
			mProgressDialog = ProgressDialog.show(mContext, "", "\ufffd\ufffd\ufffd\ufffd\u016c\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd...");
		}
		// The listener is built once and attached to each new dialog.
		if(onKeyListener==null) {
			onKeyListener = new OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if(keyCode==KeyEvent.KEYCODE_BACK && event.getAction()==KeyEvent.ACTION_DOWN) {
						hideProgress();
					}
					// Returning false lets the dialog still handle the back key normally after
					// hideProgress has run.
					return false;
				}
			};
		}
		if(mProgressDialog!=null) {
			mProgressDialog.setOnKeyListener(onKeyListener);
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		Toast.makeText(mContext, "\ufffd\ufffd\ufffd\ufffd\u02a7\ufffd\ufffd",1000).show();
	}
	
	@Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {   
		// Loading the URL here and returning true keeps navigation in this view instead of handing
		// it to another app.
		view.loadUrl(url);
        return true;
    }
}
