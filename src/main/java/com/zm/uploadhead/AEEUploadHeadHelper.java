/*
 * Launches AEEUploadHead from calls that come through the JNI bridge, and relays its result.
 * takehead and takeheadex both trim the save directory, store the head size and call takeHeadFrom.
 * takeHeadFrom drops calls that come too soon after the last one and posts the activity start to
 * the main thread, passing values through static fields. The two entry points differ in the
 * sendmsgcb flag they store, which later decides whether takeHeadResultComm sends a JSON result as
 * message 27, and only takehead consults checkSpace first.
 */
package com.zm.uploadhead;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.zm.aee.AEEJNIBridge;

import org.json.JSONException;
import org.json.JSONObject;


public class AEEUploadHeadHelper {

	/**
	 * Result codes sent with message 29 and in the "ret" field of the JSON result.
	 */
	public static final int TAKE_PHOTORESULT_SUCC = 1;
	public static final int TAKE_PHOTORESULT_CANCEL = -1;
	public static final int TAKE_PHOTORESULT_NOSPACE = -2;
	
	/**
	 * Size passed to the activity as its width and height extras; setHeadSize sets it before each
	 * launch.
	 */
	private static int mHeadWidth = 64;
	private static int mHeadHeight = 64;
	public int getHeadHeight() {
		return mHeadHeight;
	}

	public int getHeadWidth() {
		return mHeadWidth;
	}

	public static void init(Context context){
		mCtx = context;
	}
	public AEEUploadHeadHelper(){
		
	}
	public static void setHeadSize(int width, int height){
		mHeadWidth = width;
		mHeadHeight = height;
	}
	/**
	 * Time of the last accepted launch in milliseconds; starting at 0 lets the first call through.
	 */
	private static long mLastActionTick = 0;
	private static Context mCtx = null;
	private static String mSaveDir = "";
	private static String mImageName = "";
	private static boolean mbCamera = false;
	/**
	 * Picks the result channel: 1 makes takeHeadResultComm send JSON, 0 sends nothing extra.
	 */
	private static int mSendmsgcb = 0;
	private static void takeHeadFrom(Context ctx, String savedir, String imagename, boolean usecamera, int sendmsgcb){
		long tick = System.currentTimeMillis();
		// The given context replaces the one from init even when it is null, in which case nothing
		// starts.
		mCtx = ctx;		
		if(mCtx == null){
			return;
		}
		// 两次调用间隔不足 2 秒时忽略
		if(tick - mLastActionTick >= 2000){
			mLastActionTick = tick;
			mSaveDir = savedir;
			mImageName = imagename;
			mbCamera = usecamera;
			mSendmsgcb = sendmsgcb;
			
			// The activity start is posted to the main looper, and the Runnable reads the static
			// fields when it runs, not when it is posted.
			Handler mainHandler = new Handler(mCtx.getMainLooper());
			mainHandler.post(new Runnable() {
				
				@Override
				public void run() {
					Bundle bundle = new Bundle();  
			        bundle.putString("savedir",mSaveDir);
			        bundle.putString("imagename",mImageName);
			        bundle.putBoolean("usecamera",mbCamera);
			        bundle.putInt("width", mHeadWidth);
			        bundle.putInt("height", mHeadHeight);
					Intent intent = new Intent(mCtx, AEEUploadHead.class);
			        intent.putExtras(bundle);
			        mCtx.startActivity(intent);
				}
			});
		}
	}
	
	private static boolean checkSpace(String path){
		return true;
	}
	/**
	 * 拍照或从相册选取头像
	 * @param szsavedir 头像保存目录
	 * @param szimagename 头像文件名
	 * @param getphototype 1：使用相机，其他：从相册选取
	 */
	public static void takehead(String szsavedir, String szimagename,int getphototype, int width, int height) {  
		boolean bcamera = false;
		if(getphototype == 1){
			bcamera = true;
		}
		// szsavedir must be non-null; one trailing slash is removed, so "/data/head/" becomes
		// "/data/head".
		String savedir = szsavedir;
		if(savedir.endsWith("/")){
			savedir = szsavedir.substring(0, szsavedir.length()-1);
		}
		Log.i("aee", "AEEUploadHeadHelper.takeHead" + savedir + "/" + szimagename);
		if(checkSpace(savedir) == false){
			AEEJNIBridge.sendMessage(29, TAKE_PHOTORESULT_NOSPACE, null);
		}else{
			setHeadSize(width, height);
			takeHeadFrom(AEEJNIBridge.getActivityCtx(), savedir, szimagename, bcamera, 0);
		}
	}
	
	/**
	 * Same launch as takehead, but without the space check and with the JSON result channel
	 * selected.
	 */
	public static void takeheadex(String szsavedir, String szimagename,int getphototype, int width, int height) {
		boolean bcamera = false;
		if(getphototype == 1){
			bcamera = true;
		}
		
		String savedir = szsavedir;
		if(savedir.endsWith("/")){
			savedir = szsavedir.substring(0, szsavedir.length()-1);
		}
		Log.i("aee", "AEEUploadHeadHelper.takeHead" + savedir + "/" + szimagename);
		setHeadSize(width, height);
		takeHeadFrom(AEEJNIBridge.getActivityCtx(), savedir, szimagename, bcamera, 1);
	}
	
	public static native boolean takeHeadResult(int ret,  Object obj);  
	
	public static boolean takeHeadResultComm(int ret,  Object obj) {
		// With the flag at 1 this sends {"ret":...,"imagepath":...} as message 27 with code 3,
		// leaving out imagepath when obj is null; it returns true in every case.
		if(mSendmsgcb == 1) {
			JSONObject jo = new JSONObject();
			try {
				jo.put("ret", ret);
				if(obj != null)jo.put("imagepath", (String)obj);
				String szjson = jo.toString();
				Log.i("aee", "AEEUploadHeadHelper.takeHeadResultComm:" + szjson);
				AEEJNIBridge.sendMessage(27, 3, szjson);
			} catch (JSONException e) {
				e.printStackTrace();
			}			
		} else if(mSendmsgcb == 0) {
			
		}
		return true;
	}
	
}
