/*
 * Bridges the MZSDK channel SDK and the native game engine through static state. initMZSDK must
 * run first: it stores the activity that later toasts use, registers the user, share and payment
 * listeners, then initialises the SDK. Login results flow from the user listener through
 * parseAuthResult and loginSuccCallback, which send the uid, token, sign and channel index to
 * native code as message 32; failures show a toast and restart login. Payment results go to native
 * code as message 33, and logout and account switches as message 35. The game calls the zmsdk_
 * methods to query support, log in, pay and submit role data.
 */
package com.zm.h5rt;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.zm.aee.AEEApplication;
import com.zm.aee.AEEJNIBridge;
import com.zm.qyhjfkb.OlrpgActivity;
import com.evletix.mzsdk.IMZSDKInitListener;
import com.evletix.mzsdk.IMZSDKPayListener;
import com.evletix.mzsdk.IMZSDKShareListener;
import com.evletix.mzsdk.IMZSDKUserListener;
import com.evletix.mzsdk.MZSDK;
import com.evletix.mzsdk.PayParams;
import com.evletix.mzsdk.PayResult;
import com.evletix.mzsdk.ShareParams;
import com.evletix.mzsdk.UserExtraData;
import com.evletix.mzsdk.plugin.MZPay;
import com.evletix.mzsdk.plugin.MZUser;
import com.evletix.mzsdk.utils.Base64;
import com.evletix.mzsdk.utils.MZHttpUtils;
import com.evletix.mzsdk.verify.MZToken;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ZmSdkWrapper
{

	public static final String AUTH_URL = "http://cn.auth.example/authserver/auth";
	public static String TAG = "h5rt";

	/**
	 * Set by initMZSDK and used by loginFail as the toast context, so it must be set before any
	 * login failure is handled.
	 */
	private static Activity mAct;

	/**
	 * Rebuilt by each accepted parseAuthResult with a userdata object and a common object, then
	 * handed to loginSuccCallback.
	 */
	private static JSONObject userJson = null;// 登录用户信息
	private static int loginOrInit = -1;
	private static Object lockobj = new Object();

	private static JSONObject userInfo = null;
	private static Map<String, String> channelDataMap = null;
	
	/**
	 * Time in milliseconds of the last back press that showed the exit hint; a second press within
	 * 2000 ms of it ends the process.
	 */
	private static long currtime = 0;// 返回键退出用的

	private static  int checksign(String sdkIndex, String uid, String t, String sign) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("uid", uid);
			params.put("t", t);
			params.put("sign", sign);
			params.put("sdkindx", sdkIndex);
			MZHttpUtils.httpGet("", params);
			return 1;
	}

	/**
	 * Uses the device-derived zmuid, with an empty name and avatar.
	 */
	private static String encodeLoginResult() {
		return encodeLoginResult(MZSDK.getInstance().getPhoneUtils().makeZmUid(),"","");
	}

	/**
	 * Builds the app and sdk objects described below from MZSDK's app id, channel, key and SDK
	 * version, and returns the JSON text Base64-encoded. Both app.zmuid and sdk.uid are filled
	 * from makeZmUid. If a JSONException interrupts building, the empty string is encoded instead.
	 */
	private static String encodeLoginResult(String userId, String userName,
			String userAvatar) {
		/**
		 * JSON { app:{ appid:AppID, sdkid:SDkID, appkey:appkey,
		 * zmuid:zmuid },
		 *
		 * sdk:{ channlesdkver:SDK-Ver, uid:zmuid,
		 * name:name, avatar:avatar } }
		 */

		int channel = MZSDK.getInstance().getSDKChannel();
		int appId = MZSDK.getInstance().getAppID();
		String appKey = MZSDK.getInstance().getAppKey();

		String accountID = MZSDK.getInstance().getPhoneUtils().makeZmUid();

		String _out = "";
		try {

			JSONObject jsonObj = new JSONObject();
			JSONObject appObj = new JSONObject();
			appObj.put("appid", appId);
			appObj.put("sdkid", channel);
			appObj.put("appkey", appKey);
			appObj.put("zmuid", accountID);
			jsonObj.put("app", appObj);

			JSONObject sdkObj = new JSONObject();
			sdkObj.put("channlesdkver", MZSDK.getInstance().getSDKVersionCode());
			sdkObj.put("uid", accountID);
			sdkObj.put("name", userName);
			sdkObj.put("avatar", userAvatar);
			jsonObj.put("sdk", sdkObj);

			_out = jsonObj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return Base64.encode(_out.getBytes());
	}

	/**
	 * Returns the channel number as a decimal string, for example channel 12 gives "12".
	 */
	public static String getSdkIndex() {
		Log.i(TAG,"GETCHANNEL="+MZSDK.getInstance().getSDKChannel());
		return "" + MZSDK.getInstance().getSDKChannel();
	}

	/**
	 * Listeners are registered before init and onCreate, so they are in place when the SDK starts
	 * reporting.
	 */
	public static void initMZSDK(OlrpgActivity activity, IMZSDKInitListener callback) {
		//入口 启动sdk
		mAct = activity;
		MZSDK.getInstance().setSDKInitListener(callback);
		//设置登录回调
		MZSDK.getInstance().setSDKUserListener(new IMZSDKUserListener() {
			@Override
			public void onLoginSuccess(String data) {
				Log.d("mzsdk","onLoginSuccess");
				// A payload rejected by parseAuthResult is reported with code -10, which shows a
				// toast and retries login.
				if(!parseAuthResult(data)){
					Log.d("mzsdk","auth fail");
					loginFail(-10, "auth fail");
				}
			}

			@Override
			public void onLoginFail(int stateCode_, String msg) {
				Log.d(ZmSdkWrapper.TAG,"login fail...");

				loginFail(stateCode_, msg);
			}

			@Override
			@Deprecated
			public void onAuthResult(MZToken token) {
				Log.d(ZmSdkWrapper.TAG,"账号认证回调");
			}

			@Override
			public void onLogout() {
				Log.d(ZmSdkWrapper.TAG,"账号注销回调");
				// Logout and both account-switch callbacks send message 35 to native code with
				// code 0 and no text.
				AEEJNIBridge.sendMessage(35, 0,"");
			}

			@Override
			public void onSwitchAccount(String data) {
				AEEJNIBridge.sendMessage(35, 0,"");
			}

			@Override
			public void onSwitchAccount() {
				// The no-argument switch delegates to the one-argument version with null, so both
				// paths behave the same.
				onSwitchAccount(null);
			}

			@Override
			public void onQueryAntiAddiction(int code) {
				Log.d(ZmSdkWrapper.TAG,"防沉迷返回:"+code);
			}

			@Override
			public void onRealNameRegister(boolean isSuccess) {
				Log.d(ZmSdkWrapper.TAG,"实名认证返回 :"+isSuccess);
			}
		});
		//设置分享回调
		MZSDK.getInstance().setSDKShareListener(new IMZSDKShareListener() {

			@Override
			public void onShareResult(boolean isSuccessful, ShareParams sharePars) {
			}
		});
		//设置支付回调
		MZSDK.getInstance().setSDKPayListener(new IMZSDKPayListener() {
			@Override
			public void onPayFail(int stateCode_, String msg_) {
				Log.d("zmsdktest", "onPayFail msg_:"+msg_+" code_:"+stateCode_);
				// A failure passes the SDK's own state code and message straight through.
				AEEJNIBridge.sendMessage(33, stateCode_,msg_);

			}

			@Override
			public void onPaySuccess(PayResult payResult) {
				Log.d("zmsdktest", "onPaySuccess:"+payResult.getProductID()+" "+payResult.getProductName()+" "+payResult.getExtension());
				// Success always uses code 100 and carries the order's extension string, not the
				// product fields.
				AEEJNIBridge.sendMessage(33, 100,payResult.getExtension());
			}
		});
		MZSDK.getInstance().init(activity,channelDataMap);
		MZSDK.getInstance().onCreate();
	}

	/**
	 * Runs on the main thread because it shows a Toast. After showing the state code it calls
	 * zmsdk_login again, so the user is prompted to log in again until login succeeds or the
	 * channel lacks login support.
	 */
	private static void loginFail(final int stateCode_, String msg_) {
		Log.e(TAG, "login fail...");
		MZSDK.getInstance().runOnMainThread(new Runnable(){

			@Override
			public void run() {
				Toast.makeText(mAct, "登陆失败["+stateCode_+"]", Toast.LENGTH_LONG).show();
				zmsdk_login();
			}});
	}



    /**
     * Unpacks the object built by parseAuthResult on a new thread and sends message 32 with code 1
     * and the array uid, token, sign, sdk index, in that order. Missing fields become empty
     * strings.
     */
    public static void loginSuccCallback(final JSONObject userInfoObj) {
		if (userInfoObj != null) {
			Log.i(TAG, "LOGINSUCC");
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						String token = "";
						String username = "";
						String uid = "";
						int sdkindex = -1;
						String sign = "";
						JSONObject commonObj = userInfoObj.optJSONObject("common");
						if(commonObj != null){
							try {
								// sdkindx stays -1 when the value is absent or not numeric: an
								// empty string such as "" makes parseInt throw, the exception is
								// caught here, and the login still proceeds.
								sdkindex = Integer.parseInt(commonObj.optString("sdkindx",""));
							} catch (Exception e) {
								e.printStackTrace();
								Log.e(TAG, "SDKINDEX 转int异常 e="+e.getMessage());
							}
						}
						JSONObject userDataObj = userInfoObj.optJSONObject("userdata");
						if(userDataObj != null){
							username = userDataObj.optString("name", "");
							uid = userDataObj.optString("uid", "");
							token = userDataObj.optString("t", "");
							sign = userDataObj.optString("sign", "");
						}

						AEEJNIBridge.sendMessage(32, 1, new String[]{uid,token,sign,sdkindex+""});

					} catch (Exception e) {
						e.printStackTrace();
						Log.e(TAG, "登陆解析异常="+e.getMessage());
						Log.e(TAG, "CALLLOGINSUCC BUT USEROBJ IS NULL");
						// Any other exception during unpacking is treated as a login failure with
						// code -10.
						loginFail(-10, "");
					}
				}
			}).start();
			
		}else{
			Log.e(TAG, "CALLLOGINSUCC BUT USEROBJ IS NULL");
			loginFail(-10, "");
		}
	}


	/**
	 * Always returns true, so the back key is consumed whichever branch runs.
	 */
	public static boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 渠道不支持退出时双击退出游戏
			if(MZUser.getInstance().isSupport("exit")){
				MZUser.getInstance().exit();
			}
			else if (System.currentTimeMillis() - currtime < 2000) {
				android.os.Process.killProcess(android.os.Process.myPid());
			} else {
				Toast.makeText(AEEApplication.getAppCtx(), "再按一次退出游戏", Toast.LENGTH_LONG).show();
				currtime = System.currentTimeMillis();
			}
		}
		return true;
	}

	/**
	 * 解析auth服务器返回的数据
	 *
	 * @param msg 登录返回的数据
	 * @return 数据有效时为true
	 */
	private static boolean parseAuthResult(String msg) {
		JSONObject muJsonObj;
		boolean isSuccess;
		try {
			if (TextUtils.isEmpty(msg)) {

				isSuccess = false;
			} else {
				muJsonObj = new JSONObject(msg);
				// Accepts the payload only when status is the string "0" and userdata has a
				// non-null uid. Every other shape, empty text or JSON error falls through to
				// false, which makes the caller report code -10.
				if("0".equals(muJsonObj.getString("status"))) {
					if(muJsonObj.has("userdata")) {
						JSONObject userData =muJsonObj.getJSONObject("userdata");
						if(userData!= null && !userData.isNull("uid")){
							userJson = new JSONObject();
							userJson.put("userdata",userData);
							// A missing name is filled with the uid, so later code always finds a
							// name.
							if(!userData.has("name")) {
								String name = userData.getString("uid");
								userJson.getJSONObject("userdata").put("name", name);
								Log.d(TAG, "Lack of username, use uid instead.");
							}

							// When the server sends no common block, one is built with sdkindx set
							// to the current channel as a string, so loginSuccCallback still finds
							// an index.
							if (!muJsonObj.isNull("common")) {
								JSONObject commonInfo =muJsonObj.getJSONObject("common");
								userJson.put("common",commonInfo);
								Log.d(TAG, "basePkt with channel sdk, use commondata=" + commonInfo.toString());
							} else {
								JSONObject commonObj = new JSONObject();
								commonObj.put("sdkindx", ""+MZSDK.getInstance().getSDKChannel());
								userJson.put("common",commonObj);
								Log.d(TAG, "basePkt without channel sdk, force sdkindex=" + 0);
							}

							// The payload counts as valid even when uid is an empty string. In
							// that case the failure is reported here with code -9 instead of
							// reaching loginSuccCallback, and the caller adds no -10 failure.
							isSuccess = true;
							if(TextUtils.isEmpty(userData.optString("uid", ""))){
								loginFail(-9, "auth uid null");
							}else{
								loginSuccCallback(userJson);
							}

							return  isSuccess;

						}
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}


	public static boolean zmsdk_isSupportMethod(String methodName) {
		//游戏想获取当前传入sdk实现的方法时调用，仅适用于init，pay, login, share, reportRoleStatus方法
		//返回true 支持登录，false 会直接走游戏原有登陆
		boolean isSupport = false;
		// init and pay are always reported as supported. login, share and reportRoleStatus depend
		// on the channel's MZUser support, and any other name gives false.
		if("init".equals(methodName) || "pay".equals(methodName)){
			isSupport = true;
		}else if("login".equals(methodName)){
			isSupport = MZUser.getInstance().isSupport("login");
		}else if("share".equals(methodName)){
			isSupport = MZUser.getInstance().isSupport("share");
		}else if("reportRoleStatus".equals(methodName)){
			isSupport = MZUser.getInstance().isSupport("report") || MZUser.getInstance().isSupport("submitExtraData");
		}

		return isSupport;
	}
	
	public static void zmsdk_login() {
		Log.e(TAG, "call MZSDK login");
		// When the channel has no login, nothing is called and the game falls back to its own
		// login.
		if (!MZUser.getInstance().isSupport("login")) {
			Log.w(TAG, "login no support!!! 调用游戏原有登陆");
		} else {//可调用
			// The login call is posted to the main thread; retries from loginFail take this same
			// path.
			MZSDK.getInstance().runOnMainThread(new Runnable(){

				public void run(){
					Log.w(TAG, "login start");
					MZUser.getInstance().login();
				}
			});
		}
	}
	
	/**
	 * Copies the game's Bundle into PayParams, converting numeric ids to strings, so fee_id 6
	 * becomes product id "6". Bundle getters return 0 or null for absent keys, except buy_num,
	 * which defaults to 1, and product_desc, which defaults to "".
	 */
	public static void zmsdk_pay(Bundle param) {
		PayParams params = new PayParams();
		params.setPrice(param.getInt("fee"));
		params.setProductId(param.getInt("fee_id") + "");
		params.setProductName(param.getString("product_name"));
		params.setProductDesc(param.getString("product_desc", ""));
		params.setServerId(param.getInt("server_id") + "");
		params.setServerName(param.getString("server_name"));
		params.setRoleId(param.getInt("role_id") + "");
		params.setRoleName(param.getString("role_name"));
		params.setRoleLevel(param.getInt("role_level"));
		params.setVip(param.getString("vip"));
		params.setBuyNum(param.getInt("buy_num",1));
		params.setOrderID(param.getString("order_id"));
		params.setExtension(param.getString("ext"));
		params.setCheck(param.getString("check"));

		Log.i(TAG, "PAYDATA="+params.toString());
		MZPay.getInstance().pay(params);
	}
	
	/**
	 * Passes role data straight to the channel user plugin after logging it.
	 */
	public static void zmsdk_submitExtraData(UserExtraData param) {
		Log.d(TAG,param.toString());
		MZUser.getInstance().submitExtraData(param);
	}
}
