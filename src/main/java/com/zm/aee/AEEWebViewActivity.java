/*
 * Full-screen activity that shows the page from the intent's "url" extra in a WebView, with a
 * 5-pixel progress bar laid over its top edge. WebChromeClient progress callbacks store the value
 * and post message 0 (show and update) or 1 (hide at 100) to a Handler created in onCreate, and
 * that Handler changes the bar. Page scripts can call ZMWebview.exit() to finish the activity.
 * Downloads are handed to whatever app can view the URL.
 */
package com.zm.aee;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class AEEWebViewActivity extends Activity{
	
    private RelativeLayout mLayout;
	private ProgressBar mProgressBar;
	private int mProgressBarValue = 0;
	private Handler mHandler;
	private ProgressDialog mProgress = null;
	static String TAG = "aee";
	
	private final class ZMWebviewJSInterface {
		@JavascriptInterface
		public void exit() {
			Log.i(TAG, "Js want to exit browser.");
			AEEWebViewActivity.this.finish();
		}
	}
	
    private class MyWebViewDownLoadListener implements DownloadListener {  
        @Override
        public void onDownloadStart(String url, String userAgent,String contentDisposition, String mimetype, long contentLength) {  
            Uri uri = Uri.parse(url);  
            // startActivity throws ActivityNotFoundException when no installed app can handle the
            // URL.
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);   
            startActivity(intent);   
        }   
    }
    /**
	 * 关闭ProgressDialog
	 */
	private void closeProgress(){
		try{
			if(mProgress != null){
				mProgress.dismiss();
				mProgress = null;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	private WebView mWv;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Created on the main thread, so progress updates posted from WebView callbacks run there.
		// The bar is read only when a message is handled, so it shows the latest stored value.
		mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (!Thread.currentThread().isInterrupted()) {
                    switch (msg.what) {
                        case 0:
                        	mProgressBar.setVisibility(View.VISIBLE);
                        	mProgressBar.setProgress(mProgressBarValue);
                            break;
                        case 1:
                        	mProgressBar.setVisibility(View.INVISIBLE);
                        	break;
                        default:
                            break;
                    }
                }
                super.handleMessage(msg);
            }
        };
		 
        Intent intent = getIntent();
        // The extra defaults to 1, so cleanCache runs unless the caller passes another value.
        if(intent.getIntExtra("cleanCache", 1) == 1)
        	cleanCache();
        
        mWv = new WebView(this){
    		@Override
    		public boolean onKeyUp (int keyCode, KeyEvent event){
    			boolean ret;
    			// Back is consumed only while there is history. At the first page it goes to
    			// default key handling, which reaches the activity.
    			if(keyCode == KeyEvent.KEYCODE_BACK && canGoBack()){
    				goBack();
    				ret = true;
    			}else {
    				ret = super.onKeyUp(keyCode,event);
    			}
    			return ret;
    		}
		};
		mWv.requestFocus();
		// Scripts must run for the ZMWebview bridge and its exit call to work.
		mWv.getSettings().setJavaScriptEnabled(true);
		
		mWv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		
        // Setting a WebViewClient whose shouldOverrideUrlLoading returns the default keeps link
        // navigation inside this WebView rather than opening another app.
        mWv.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view,String url){
                return super.shouldOverrideUrlLoading(view, url);
            }

        });

        mWv.setWebChromeClient(new WebChromeClient() {
	        @Override  
	        public void onProgressChanged(WebView view, int newProgress){  
	        	mProgressBarValue = newProgress;
	        	
	        	// 100 hides the bar; any lower value shows it with the stored progress.
	        	if(newProgress==100) 
		        	mHandler.sendEmptyMessage(1);
	        	else	        		
	        		mHandler.sendEmptyMessage(0);
	        	super.onProgressChanged(view, newProgress);  
	        }  
        });
        
	
	    mWv.setDownloadListener(new MyWebViewDownLoadListener()); 
	    mLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 
												RelativeLayout.LayoutParams.MATCH_PARENT);
		this.setContentView(mLayout, params);
		
		LinearLayout.LayoutParams wv_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
																		LinearLayout.LayoutParams.MATCH_PARENT);
		// The WebView is added first so the progress bar, added later, is drawn on top of it.
		mLayout.addView(mWv, wv_params);
		
		LinearLayout.LayoutParams pb_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 5);
		mProgressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		mProgressBar.setMax(100);
		mProgressBar.setProgress(0);		
		mLayout.addView(mProgressBar, pb_params);
    
        String uri = intent.getStringExtra("url");
        
        Log.i("sdk", "SDKActivity onCreate  cleancache:" + intent.getIntExtra("cleanCache", 1));
	    
		// Registered before loadUrl so the first page can already see the bridge.
		mWv.addJavascriptInterface(new ZMWebviewJSInterface(), "ZMWebview");
	    mWv.loadUrl(uri);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	private void cleanCache(){
	}
}
