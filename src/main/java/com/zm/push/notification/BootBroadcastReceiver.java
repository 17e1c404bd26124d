/*
 * Reacts to system broadcasts and custom "User.action" intents by making sure NoticeService runs
 * and handing work to it. System events such as boot, connectivity change or user unlock start the
 * service only when a scan of running services does not find it. Download, web-view and message
 * intents are first filtered by canDispatch against this app's package-name hash, so a broadcast
 * is acted on only by its intended app; user-id registration is not filtered.
 * NoticeService.setContent receives the context before any branch runs.
 */
package com.zm.push.notification;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import com.zm.aee.AEEWebViewActivity;

public class BootBroadcastReceiver extends BroadcastReceiver {
	private ConnectivityManager connectivityManager;
	private NetworkInfo info;
	public final static String MY_PKG_NAME = "pushMsg";
	final static String PHONE_START_ACTION = "android.intent.action.BOOT_COMPLETED";
	final static String SCREEN_OFF_ACTION = "android.intent.action.SCREEN_OFF";
	final static String SCREEN_ON_ACTION = "android.intent.action.SCREEN_ON";
	final static String USER_ACTION = "android.intent.action.USER_PRESENT";
	final static String MODE_CHANGED_ACTION = "android.media.RINGER_MODE_CHANGED";
	final static String PHONE_STATE_ACTION = "android.intent.action.PHONE_STATE";
	final static String NETWORK_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
	
	private int GetPacknameHashCode(Context context){
		 String packname = context != null ? context.getPackageName() : "";
		 return packname.hashCode();
	}
	/**
	 * Matches running services by fully qualified class name, but only the first 30 entries
	 * reported by the ActivityManager are examined, so a running service beyond that list is
	 * treated as stopped and started again.
	 */
	private boolean PushServiceIsStart(Context context){
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(30)) {
			String strServiceName = service.service.getClassName();

			if (strServiceName.equals("com.zm.push.notification.NoticeService"))
				return true;
		}
		return false;
	}

	private void StartService(Context context)
	{
		Log.i("aee", "StartService");
		Intent service = new Intent(context, NoticeService.class);
		context.startService(service);
	}
	private boolean canDispatch(Context context, Intent intent){
		if(intent != null && intent.getExtras() != null){
			// getInt yields 0 when the extra is absent, so an intent without a target hash is
			// accepted by every app, while a non-zero value must equal this app's package-name
			// hash.
			int hashValue = intent.getExtras().getInt("packnamehashcode");
			if(hashValue == 0 || hashValue == GetPacknameHashCode(context)){
				return true;
			}
		}
		return false;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		NoticeService.setContent(context);
		Log.i("aee", "BootBroadcastReceiver : " + action);

		if (action.equals(PHONE_START_ACTION)
				|| action.equals(NETWORK_CHANGE_ACTION)
				|| action.equals(USER_ACTION)
				|| action.equals(MODE_CHANGED_ACTION)
				|| action.equals(PHONE_STATE_ACTION)
				|| action.equals("User.action.StartService")) {

			if (!PushServiceIsStart(context))
				StartService(context);
		} else if(intent.getAction().equals("User.action.StartDownload")) {
			if(canDispatch(context, intent)){
				String download_url = intent.getExtras().getString("url");
				String name = intent.getExtras().getString("title");
				NoticeService.startDownload(context, download_url, name);
				Log.i("aee", "startDownload");
			}
		} else if(intent.getAction().equals("User.action.ShowWebView")) {
			if(canDispatch(context, intent)){
				String url = intent.getExtras().getString("url");

				Intent bIntent = new Intent(context, AEEWebViewActivity.class);			
				bIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//必须设置，否则activity不能启动，因为它的栈与广播接收者的不同，且广播没有activity的实例
				Bundle b = new Bundle();

				b.putString("url", url);
				bIntent.putExtras(b);

				context.startActivity(bIntent);
			}
		} else if(intent.getAction().equals("User.action.AppSendMsgEx")) {
			if(canDispatch(context, intent)){
				Log.i("aee", "AppSendMsg");
				// The service start is requested before the message is handed over; addAppMsgPush
				// runs whether or not the service was already found running.
				if (!PushServiceIsStart(context))
					StartService(context);

				String msgJson = intent.getExtras().getString("msgJson");
				NoticeService.addAppMsgPush(context, msgJson);
			}
		} else if (intent.getAction().equals("User.action.AppRegiUserid")) {
			Log.i("aee", "AppRegiUserid");
			// No canDispatch check is made here, and getInt yields 0 when "userid" is missing, so
			// 0 is what gets registered in that case.
			int userid = intent.getExtras().getInt("userid");
			NoticeService.registerUserID(userid);
		}
	}
}
