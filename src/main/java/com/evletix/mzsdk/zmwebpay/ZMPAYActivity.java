package com.evletix.mzsdk.zmwebpay;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.evletix.mzsdk.MZSDK;
import com.evletix.mzsdk.PayResult;

import java.util.HashMap;

import org.json.JSONObject;

public class ZMPAYActivity extends Activity {
	private static final String TAG = ZMPAYActivity.class.getSimpleName();

	private Context mContext;
	private WebView mWebView;
	private ProgressBar pb;
	private ZmPayInfo mPayInfo;

	/**
	 * Each field is sent as a String extra under a fixed key, and getExtra2PayInfo must read it
	 * back with the same key; wxpayrefer travels as "referer".
	 */
	public static void startPay(Context context, ZmPayInfo payInfo) {
		Intent intent = new Intent(context,ZMPAYActivity.class);
		intent.putExtra("amount", payInfo.amount);
		intent.putExtra("appcode", payInfo.appcode);
		intent.putExtra("appname", payInfo.appname);
		intent.putExtra("cpext", payInfo.cpext);
		intent.putExtra("cporderid", payInfo.cporderid);
		intent.putExtra("feename", payInfo.feename);
		intent.putExtra("uid", payInfo.uid);
		intent.putExtra("sign", payInfo.sign);
		intent.putExtra("version", payInfo.version);
		intent.putExtra("referer", payInfo.wxpayrefer);
		intent.putExtra("isSupportQQPay", payInfo.isSupportQQPay);
		context.startActivity(intent);
	}

	/**
	 * Plain holder of the order fields as strings; the empty defaults are overwritten by whatever
	 * the intent carries.
	 */
	static class ZmPayInfo {
		String amount = "";
		String appcode = "";
		String appname = "";
		String cpext = "";
		String cporderid = "";
		String feename = "";
		String uid = "";
		String sign = "";
		String version = "";
		String wxpayrefer = "";
		String isSupportQQPay = "";

		/**
		 * Only cpext, cporderid and sign are encoded here through LoginDialog.urlEncode.
		 * ZMPAYSDK.pay encodes appname and feename before they arrive, and the other fields are
		 * inserted as they are. The result starts with "?" so it can be appended straight onto the
		 * page URL; for example, amount "6" and appcode "a1" give "?amount=6&appcode=a1&...".
		 */
		public String getAsQueryString() {
			String parms = "?amount="+amount+"&appcode="+appcode+"&appname="+appname+"&cpext="+LoginDialog.urlEncode(cpext)+"&cporderid="+LoginDialog.urlEncode(cporderid)+"&feename="+feename+"&uid="+uid+"&sign="+LoginDialog.urlEncode(sign)+"&version="+version+"&sys=android&refer="+wxpayrefer+"&isSupportQQPay="+isSupportQQPay;
			return parms;
		}
	}

	/**
	 * getStringExtra returns null for a key that is not present, so a field that startPay left out
	 * becomes null and shows up as the text null in the query string.
	 */
	private void getExtra2PayInfo() {
		mPayInfo = new ZmPayInfo();
		mPayInfo.amount = getIntent().getStringExtra("amount");
		mPayInfo.appcode = getIntent().getStringExtra("appcode");
		mPayInfo.appname = getIntent().getStringExtra("appname");
		mPayInfo.cpext = getIntent().getStringExtra("cpext");
		mPayInfo.cporderid = getIntent().getStringExtra("cporderid");
		mPayInfo.feename = getIntent().getStringExtra("feename");
		mPayInfo.uid = getIntent().getStringExtra("uid");
		mPayInfo.sign = getIntent().getStringExtra("sign");
		mPayInfo.version = getIntent().getStringExtra("version");
		mPayInfo.wxpayrefer = getIntent().getStringExtra("referer");
		mPayInfo.isSupportQQPay = getIntent().getStringExtra("isSupportQQPay");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must be called before setContentView, which is why the title bar
		// and full-screen settings come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// 初始化Context
		mContext = this;
		
		//读取参数
		getExtra2PayInfo();
		super.onCreate(savedInstanceState);
		
		//加载UI
		int layoutid = getResources().getIdentifier("zmwebpayact", "layout", this.getPackageName());
		// The layout here, and the view ids in initWebView, are looked up by name at run time. The
		// host package must therefore ship a layout named zmwebpayact with views named progressbar
		// and webview; a name that is not found gives id 0.
		setContentView(layoutid);
		
		//初始化webview
		initWebView();
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void initWebView() {
		int progressResId = getResources().getIdentifier("progressbar", "id", getPackageName());
		int webviewResId = getResources().getIdentifier("webview", "id", getPackageName());
		
		pb = (ProgressBar) findViewById(progressResId);
		mWebView = (WebView) findViewById(webviewResId);
		// 设置样式
		WebSettings s = mWebView.getSettings();
		s.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		s.setUseWideViewPort(true);
		s.setLoadWithOverviewMode(true);
		s.setGeolocationEnabled(true);
		mWebView.requestFocus();
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
		// 启用local storage
		mWebView.getSettings().setDomStorageEnabled(true);
		// 1024 * 1024 * 8 = 8,388,608 bytes of app cache, stored under the application's cache
		// directory.
		mWebView.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
		String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
		mWebView.getSettings().setAppCachePath(appCachePath);
		mWebView.getSettings().setAllowFileAccess(true);
		mWebView.getSettings().setAppCacheEnabled(true);

		// 设置滚动条
		mWebView.setVerticalScrollBarEnabled(true);
		mWebView.setHorizontalScrollBarEnabled(false);
		// 启用支持javascript
		mWebView.getSettings().setJavaScriptEnabled(true);

		// android 4.4远程调试 ，chrome://inspect/#devices
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			WebView.setWebContentsDebuggingEnabled(true);
		}
		// Progress runs from 0 to 100. The bar is hidden once a load reaches 100 and is shown
		// again whenever a new load reports less.
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress_) {
				Log.e(TAG, "progress_:" + progress_);
				pb.setProgress(progress_);
				if (progress_ >= 100) {
					pb.setVisibility(View.GONE);
				} else {
					pb.setVisibility(View.VISIBLE);
				}
			}
		});
		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				Log.e(TAG, "pagefinished =============");
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
				Log.e(TAG, "loadresource url=" + url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d(TAG, "soul URL=" + url);
				boolean override = true;
				if (url.startsWith("weixin://")) {  //走微信支付
					// If no installed app handles the scheme, startActivity throws, and a dialog
					// asks the user to install the client.
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
					} catch (Exception e) {
						new AlertDialog.Builder(mContext)  
					    	.setMessage("未检测到微信户端，请安装后重试。")  
					    	.setNegativeButton("确定", null)  
					    	.show();  
					}
				}else if(url.startsWith("alipays:") || url.startsWith("alipay")){
					// A failure to open the alipay URL is swallowed, so the page stays as it is
					// with no message.
					try {
						startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));
					} catch (Exception e) {
					}
				}else if(url.startsWith("zmpay://")){
					String retJsonStr = url.replace("zmpay://", "");
					Log.d(TAG, "RET_:"+retJsonStr);
					try {
						JSONObject mRetObj = new JSONObject(retJsonStr);
						// Objects without "a", or with an "a" other than close or resPay, are
						// ignored and the activity stays open.
						if(mRetObj.has("a")){
							String optType = mRetObj.getString("a");
							if("close".equals(optType)){
								// The raw JSON is echoed to the page's resCallback function before
								// the activity closes; both close and resPay do this.
								mWebView.loadUrl("javascript:resCallback('"+retJsonStr+"');");
								ZMPAYActivity.this.finish();
							}else if("resPay".equals(optType)){
								if(mRetObj.has("code")){
									String code = mRetObj.getString("code");
									// Only code "1" counts as paid, and any other value is
									// reported as failure code 0. A resPay without "code" does
									// nothing at all.
									if("1".equals(code)){
										PayResult pr = new PayResult();
										// The success result carries cpext, which ZMPAYSDK.pay
										// sets to the order id, and the URL-encoded feename.
										pr.setExtension(mPayInfo.cpext);
										pr.setProductName(mPayInfo.feename);
										MZSDK.getInstance().onPaySuccess(pr);
										Toast.makeText(mContext, "支付成功", Toast.LENGTH_LONG).show();
									}else{
										MZSDK.getInstance().onPayFail(0, "pay fail");
										Toast.makeText(mContext, "支付失败", Toast.LENGTH_LONG).show();
									}
									mWebView.loadUrl("javascript:resCallback('"+retJsonStr+"');");
									ZMPAYActivity.this.finish();
								}
							}
							
						}
					} catch (Exception e) {
						// A malformed JSON body is only printed: no pay callback fires and the
						// page stays open.
						e.printStackTrace();
					}
				}else if(url.startsWith("qqpay://")){
					// The rest of the URL is passed unchanged to qqPay, which parses it as JSON.
					// An empty remainder is reported as a failure at once.
					String retJsonStr = url.replace("qqpay://", "");
					Log.d(TAG, "QQRET_:"+retJsonStr);
					if(!TextUtils.isEmpty(retJsonStr)){
						ZMPAYSDK.getInstance().qqPay(retJsonStr);
					}else{
						MZSDK.getInstance().onPayFail(0, "pay fail");
						Toast.makeText(mContext, "支付失败", Toast.LENGTH_LONG).show();
					}
					// The activity finishes in both branches, so the QQ wallet result later comes
					// back through QQCallbackActivity rather than here.
					ZMPAYActivity.this.finish();
				} else {
					override = super.shouldOverrideUrlLoading(view, url);
				}

				return override;
			}
		});

		String params = mPayInfo.getAsQueryString();
		// With no referer configured, the page loads plainly; otherwise the value is sent as the
		// Referer header on this request.
		if(TextUtils.isEmpty(mPayInfo.wxpayrefer)){
			mWebView.loadUrl("http://h5pay.example/app2H5pay.html"+params);
		}else{
			HashMap<String,String> headers = new HashMap<String,String>();
			headers.put("Referer", mPayInfo.wxpayrefer);
			mWebView.loadUrl("http://h5pay.example/app2H5pay.html"+params,headers);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// mWebView is null only before initWebView has run. Each time the screen is shown again,
		// the page's own onResume function is called.
		if( mWebView != null )
			mWebView.loadUrl("javascript:onResume();");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always closes the activity instead of going back inside the WebView, and no pay
		// callback fires for this exit.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
