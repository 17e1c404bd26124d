/*
 * Holds this channel's settings and drives login and payment as a lazily created singleton.
 * initSDK must run first: it reads the app code, name, referer and QQ settings, writes the
 * order-signing settings into MZSDK, and reports init success. pay stores the PayParams, builds a
 * ZmPayInfo and opens ZMPAYActivity. When the page asks for QQ wallet, qqPay builds a PayApi from
 * the page's JSON and hands it to the QQ app, whose answer returns in QQCallbackActivity. login
 * shows LoginDialog and encodes its result for MZSDK.
 */
package com.evletix.mzsdk.zmwebpay;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mobileqq.openpay.api.IOpenApi;
import com.tencent.mobileqq.openpay.api.OpenApiFactory;
import com.tencent.mobileqq.openpay.data.pay.PayApi;
import com.evletix.mzsdk.InitResult;
import com.evletix.mzsdk.MZSDK;
import com.evletix.mzsdk.PayParams;
import com.evletix.mzsdk.SDKParams;
import com.evletix.mzsdk.utils.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZMPAYSDK {
	private static final String TAG = ZMPAYSDK.class.getSimpleName();
	
	private static ZMPAYSDK instans;
	/**
	 * Created on first use and kept for the process, so every caller shares its fields, such as
	 * payParams, context and openApi.
	 */
	public static ZMPAYSDK getInstance(){
		if( instans == null )
			instans = new ZMPAYSDK();
		return  instans;
	}
	
	private String sdkVersion = "1";
	private String appcode = "";
	private String appname = "";
	private String referer = "";
	private String qqappid = "";
	private boolean isSupportQQPay = false; 
	private IOpenApi openApi;  //qq pay object
	/**
	 * For appcode and appname, a value in MZSDK's params map takes precedence over the SDK params.
	 * A missing or empty map entry falls back to the SDK params.
	 */
	private void parseSDKParams(SDKParams params){
		sdkVersion = params.getString("MZ_SDK_VERSION_CODE");
		
		if( MZSDK.getInstance().getParamsMap() != null 
				&& MZSDK.getInstance().getParamsMap().containsKey("appcode") ){
			appcode = MZSDK.getInstance().getParamsMap().get("appcode");
		}
		if( TextUtils.isEmpty(appcode) )
			appcode = params.getString("appcode");
		
		if( MZSDK.getInstance().getParamsMap() != null
				&& MZSDK.getInstance().getParamsMap().containsKey("appname") ){
			appname = MZSDK.getInstance().getParamsMap().get("appname");
		}
		if( TextUtils.isEmpty(appname) )
			appname = params.getString("appname");
		
		referer = params.getString("referer");
		// Only the exact string "1" turns QQ pay on; any other value, or none, leaves it off.
		isSupportQQPay = "1".equals(params.getString("isSupportQQPay"));
		qqappid  = params.getString("qqappid");
		Log.d(TAG, "parseSDKParams:sdkVersion="+sdkVersion+referer);
		Log.d(TAG, params.toString());
	}
	
	private Activity context;
	public void initSDK(Activity context,SDKParams params){
		this.context = context;
		parseSDKParams(params);
		
		try {
			// Writes the signing settings into MZSDK's shared order parameter object. Each
			// signArray element is a one-key JSON object that maps one field name to another
			// value.
			MZSDK.getInstance().getSdkOrderParam().put("arrayType", "&");
			MZSDK.getInstance().getSdkOrderParam().put("signType", "md5L");
			JSONArray jArray = new JSONArray();
			
			JSONObject orderIdField = new JSONObject("{\"cporderid\":\"orderid\"}");
			jArray.put(orderIdField);
			
			JSONObject secretField = new JSONObject("{\"secret\":\"DBkey\"}");
			jArray.put(secretField);
			
			MZSDK.getInstance().getSdkOrderParam().put("signArray", jArray);
			Log.d(TAG, MZSDK.getInstance().getSdkOrderParam().toString());
		} catch (Exception e) {
		}
		
		if( isSupportQQPay ){
			// openApi is created only here, so qqPay depends on initSDK having run with QQ pay
			// enabled.
			openApi = OpenApiFactory.getInstance(context, qqappid);
		}else{
			Log.e(TAG, "不使用QQ钱包支付");
		}
		
		// Init is reported as successful even if building the signing settings threw.
		MZSDK.getInstance().onInitSuccess(new InitResult(false));
	}
	
	protected PayParams payParams;
	public void pay(Activity context,PayParams data){
		//封装parms
		this.context = context;
		payParams = data;
		Log.d(TAG, "pay...start");
		ZMPAYActivity.ZmPayInfo mPayInfo = new ZMPAYActivity.ZmPayInfo();
		// The price is turned into text as it is; for example, 6 gives "6".
		mPayInfo.amount = ""+data.getPrice();
		mPayInfo.appcode = appcode;
		try {
		// appname and feename are URL-encoded here because getAsQueryString inserts them raw. A
		// null or empty product name becomes "".
		mPayInfo.appname = URLEncoder.encode(appname, "utf-8");
		mPayInfo.feename = URLEncoder.encode(TextUtils.isEmpty(data.getProductName()) ? "" : data.getProductName(), "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		// The order id fills both cpext and cporderid.
		mPayInfo.cpext = data.getOrderID();
		mPayInfo.cporderid = data.getOrderID();
		
		// The extension is parsed as JSON only to take its "sign" value. Non-JSON text or a
		// missing key leaves sign as "".
		String reserved = data.getExtension();
		if( !TextUtils.isEmpty(reserved) ){
			try {
				JSONObject obj = new JSONObject(reserved);
				if( obj.has("sign") ){
					mPayInfo.sign = obj.getString("sign");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		mPayInfo.uid = MZSDK.getInstance().getPhoneUtils().makeZmUid();
		mPayInfo.version = sdkVersion;
		mPayInfo.wxpayrefer = referer;
		mPayInfo.isSupportQQPay = isSupportQQPay?"1":"0";
		
		ZMPAYActivity.startPay(context, mPayInfo);
		Log.d(TAG, "pay...end");
	}
	
	/**
	 * 调起qq钱包支付sdk
	 * @param params 支付参数的JSON字符串（tokenId、pubAcc、nonce、bargainorId、sig）
	 */
	public void qqPay(final String params){
		Log.d(TAG, "QQ客户端调起支付");
		// Posted to the main thread because it shows a Toast and hands off to the QQ app.
		MZSDK.getInstance().runOnMainThread(new Runnable() {
			
			@Override
			public void run() {
		        //判断手机QQ是否支持Api以及是否已安装
		        if (openApi.isMobileQQSupportApi("pay") && openApi.isMobileQQInstalled()) {
		        	try {
						JSONObject mRetObj = new JSONObject(params);
						PayApi api = new PayApi(); 
						api.appId = qqappid;
						// serialNumber reuses the order id that pay stored, so pay must have run
						// before this.
						api.serialNumber = payParams.getOrderID();
						// For example, qqappid "123" gives the scheme "qwallet123".
						api.callbackScheme = "qwallet" + qqappid;		//系统所需的scheme
						api.tokenId = mRetObj.optString("tokenId");  // 参数值来自于服务器返回
						api.pubAcc = mRetObj.optString("pubAcc");
						api.pubAccHint = "支付成功";
						api.nonce = mRetObj.optString("nonce");
						// Unix time in seconds: milliseconds divided by 1000, with the remainder
						// dropped.
						api.timeStamp = System.currentTimeMillis() / 1000L;  //当前时间(单位：秒)
						api.bargainorId = mRetObj.optString("bargainorId");
						api.sig = mRetObj.optString("sig");
						api.sigType = "HMAC-SHA1";
		                // optString yields "" for a missing key, and checkParams decides whether
		                // the fields are usable. Its rejection, or JSON that cannot be parsed,
		                // ends in onPayFail with code 0.
		                if (api.checkParams()) {
		                    openApi.execApi(api);
		                }else{
		                	Log.e(TAG, "QQ支付异常 参数有误");
		                	MZSDK.getInstance().onPayFail(0, "pay fail");
		                }
					} catch (JSONException e) {
						e.printStackTrace();
						MZSDK.getInstance().onPayFail(0, "pay fail");
					}
	                
		        } else {
		            // When QQ is missing or lacks pay support, only a toast is shown and MZSDK
		            // gets no pay callback.
		            Toast.makeText(context, "未安装手机QQ或者不支持QQ支付", Toast.LENGTH_SHORT).show();
		        }
			}
		});
	}
	
	public void login() {
		MZSDK.getInstance().runOnMainThread(new Runnable() {
			
			@Override
			public void run() {
				LoginDialog ld = new LoginDialog();
				// The dialog cannot be dismissed by back or an outside touch, so it closes only
				// through its own login flow.
				ld.setCancelable(false);
				ld.setLoginCallback(new LoginDialog.LoginCallback(){
					
					@Override
					public void loginSucc(String openid) {
						Log.i(TAG, "loginSucc:openid = " + openid);
						MZSDK.getInstance().onLoginSuccess(encodeLoginResult(openid));
						Toast.makeText(context, "登陆成功", Toast.LENGTH_LONG).show();
					}

					@Override
					public void loginFail(String code, String msg) {
						MZSDK.getInstance().onLoginFail(-1, msg);
						Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
					}
					
				});
				// context is the Activity from the latest initSDK or pay call, and its fragment
				// manager hosts the dialog.
				ld.show(context.getFragmentManager(), "logindialog");
			}
		});
	}

	/**
	 * Builds {"app":{appid,appkey,sdkid,zmuid},"sdk":{channlesdkver,openid}} and Base64-encodes
	 * its bytes; the openid fills both zmuid and openid. If building the JSON fails, an empty
	 * string is encoded instead.
	 */
	private String encodeLoginResult(String openid){

		int sdkid = MZSDK.getInstance().getSDKChannel();
		int gameid = MZSDK.getInstance().getAppID();
		String appkey = MZSDK.getInstance().getAppKey();
		MZSDK.getInstance().getPhoneUtils().makeZmUid();
		String result = "";
		try {
			JSONObject params = new JSONObject();
			JSONObject app_param = new JSONObject();
			app_param.put("appid", gameid);
			app_param.put("appkey", appkey);
			app_param.put("sdkid", sdkid);
			app_param.put("zmuid", openid);
			params.put("app", app_param);
			JSONObject sdk_param = new JSONObject();
			sdk_param.put("channlesdkver", MZSDK.getInstance().getSDKVersionCode());
			sdk_param.put("openid", openid);
			params.put("sdk", sdk_param);
			result = params.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return Base64.encode(result.getBytes());
	}
}
