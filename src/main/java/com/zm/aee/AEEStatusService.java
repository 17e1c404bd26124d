/*
 * Runs a thread that checks once a second whether the app's own process is in the foreground,
 * calling hideNotification when it is and showNotification when it is not. onStartCommand sets
 * activityManager and packageName before starting that thread, and isAppOnForeground depends on
 * both. onDestroy sets isStop, which ends the loop at its next check, within about a second.
 * getAppIconID, getPendingIntent and getMainActivityCtx return 0 or null here.
 */
package com.zm.aee;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.List;

public class AEEStatusService extends Service
{
	/**
	 * Volatile so that the polling thread sees the write made by onDestroy on the main thread.
	 */
	private volatile boolean isStop = false;
	private ActivityManager activityManager;
	private String packageName;
	private static final String TAG = "aee";
	
	private Notification mNotification = null;
	private int mNotificationID = -1;
	private PendingIntent m_pendingIT = null;
	NotificationManager mNotificationMgr = null;
	
	Intent startIntent = null;
	private Context mActivityCtx = null;
	
	public boolean isAppOnForeground()
	{
		// Returns a list of application processes that are running on the device
		boolean isActive = false;
		// A null list counts as background. Only a process whose name equals the package name
		// exactly can match, so a process such as package:remote never counts.
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if (appProcesses == null)
			return isActive;
		else
		{
			for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses)
			{
				// The name of the process that this object is associated with.
				if (appProcess.processName.equals(packageName)
						&& appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
				{
					isActive = true;
					break;
				}
			}
		}

		return isActive;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	public int getAppIconID()
	{
		Log.i(TAG, "Parent getAppIconID");
		return 0;
	}

	public PendingIntent getPendingIntent()
	{
		Log.i(TAG, "Parent getPengdingIntent");
		return null;
	}
	
	public Context getMainActivityCtx(){
		Log.i(TAG, "Parent getMainActivityCtx");
		return null;
	}
	public void showNotification()
	{
		if(mNotification == null && isStop == false)
		{
		}
		
	}

	
	private void hideNotification()
	{
		// Cancels only when a notification, a manager and a valid id are all set. Id and
		// notification are reset in every case.
		if(mNotification != null && mNotificationMgr != null && mNotificationID != -1)
		{
			mNotificationMgr.cancel(mNotificationID);
		}
		mNotificationID = -1;
		mNotification = null;
	}

	
	@Override
	public void onDestroy()
	{
		hideNotification();
		Log.i(TAG, "service onDestory");
		super.onDestroy();
		isStop = true;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		startIntent = intent;
		activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		packageName = getPackageName();
		// Each start command launches another poller, and all of them stop on the same isStop
		// flag. An exception, including an interrupt during sleep, ends the loop for good.
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					while(isStop == false)
					{
						Thread.sleep(1000L);
						if(isAppOnForeground())
						{
							hideNotification();
						}
						else
						{
							showNotification();
						}
					}
					
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}.start();
		return super.onStartCommand(intent, flags, startId);
	}
	
}
