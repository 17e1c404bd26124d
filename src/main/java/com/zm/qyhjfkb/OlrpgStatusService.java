/*
 * Background service that shows a launcher notification while the app's process is not in the
 * foreground and removes it when it is. Each onStartCommand starts a worker thread that polls once
 * a second. The worker and the main thread share mNotification, mNotificationID and the volatile
 * isStop flag. onDestroy sets isStop, so the worker exits on its next check and showNotification
 * refuses new notifications.
 */
package com.zm.qyhjfkb;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.IBinder;
import android.util.Log;

import com.zm.aee.AEEJNIBridge;

import java.util.List;

public class OlrpgStatusService extends Service {

	private static final String TAG = "aee";
	private String packageName;
	private ActivityManager activityManager;  
    /**
     * Volatile so the worker thread sees a stop request made on the main thread.
     */
    private volatile boolean isStop=false;

    private Notification mNotification = null;
    /**
     * -1 means no notification is posted.
     */
    private int mNotificationID = -1;
	private PendingIntent m_pendingIT = null;  
	NotificationManager mNotificationMgr = null;
	
	/**
	 * Cancels only when the notification, manager and ID are all set; the fields are reset either
	 * way, so repeated calls are harmless.
	 */
	private void hideNotification()
	{
		 if(mNotification != null&&mNotificationMgr != null&&mNotificationID!=-1)
		 {
		     mNotificationMgr.cancel(mNotificationID);
		 }
		 mNotificationID=-1;
		 mNotification=null;
	}	
	
	/**
	 * 判断软件是否在前台运行
	 */
	public boolean isAppOnForeground()
	{  
		// Foreground means a running process whose name equals the package name and whose
		// importance is foreground; a null process list counts as background.
		boolean bRet=false;
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if(appProcesses!=null)
		{
			for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {  
				if (appProcess.processName.equals(packageName)
						&& appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {  
					bRet=true;
					break;
				}  
			}
		}
		return bRet;
	}
    
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service only runs when started.
		return null;
	}

	@Override
	public void onDestroy() {
		// stopped first, so the worker posts nothing after the notification is cleared
		isStop=true;
		hideNotification();
		Log.i("aee","service onDestory");
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		activityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);  
		packageName = this.getPackageName();

		new Thread()
		{
			public void run()
			{
				try{
				  // The stop flag is checked before each one-second sleep; any exception,
				  // including interruption, ends the loop.
				  while(true){
					  if(isStop==true)
					  {
						  break;
					  }
		 
		             sleep(1000);
		             if(isAppOnForeground())
		             {
		            	 hideNotification();
		             }
		             else
		             {
		            	 showNotification();
		             }
		              
				  }
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}.start();
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	public void showNotification() {

		Context activityCtx=AEEJNIBridge.getActivityCtx();
		
		// Shows at most one notification at a time, and needs the activity context from
		// AEEJNIBridge to build the launch intent.
		if (mNotification != null||isStop==true)
		{
		     return;
		}
		if(activityCtx==null)
		{
			return;
		}
		
		// get the notification manager
		mNotificationMgr = (NotificationManager) OlrpgStatusService.this.getSystemService(NOTIFICATION_SERVICE);
		
		mNotification = new Notification();

		mNotification.icon =R.drawable.ic_launcher;

		mNotification.when = System.currentTimeMillis();
		mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
		mNotification.flags |= Notification.FLAG_SHOW_LIGHTS;

		mNotification.defaults = Notification.DEFAULT_LIGHTS;
		mNotification.ledARGB = Color.BLUE;
		mNotification.ledOnMS = 5000;
		
		mNotificationID=(int) System.currentTimeMillis();
		// The pending intent is built once and reused; it reopens OlrpgActivity as the launcher
		// would, bringing an existing task forward if there is one.
		if(m_pendingIT==null)
		{
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);

			ComponentName componentName = new ComponentName(
					activityCtx, OlrpgActivity.class);
			intent.setComponent(componentName);
			intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			m_pendingIT = PendingIntent.getActivity(
					activityCtx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
 
        mNotification.extras.putCharSequence(Notification.EXTRA_TITLE, activityCtx.getApplicationContext().getString(R.string.app_name));
        mNotification.contentIntent = m_pendingIT;
        if(mNotificationID!=-1)
		{
		    mNotificationMgr.cancel(mNotificationID);
		}
        
        // Each post gets a fresh ID from the low 32 bits of the current time in milliseconds.
        mNotificationID=(int) System.currentTimeMillis();
		mNotificationMgr.notify(mNotificationID, mNotification);
	}
}
