/*
 * Deletes cached native libraries when one particular package is replaced. onReceive stores the
 * context in mCtx. For a matching package-replaced broadcast, RemoveExsitSo lists the root assets
 * and turns each name ending in ".pkg" into a base name. RemoveSo then deletes the matching .so
 * file in a folder beside the app's files directory. mCtx must be set before RemoveExsitSo or
 * RemoveSo run.
 */
package com.zm.qyhjfkb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class BootReceiver extends BroadcastReceiver {

	public Context mCtx=null;
	private void RemoveSo(final String strName)
	{
		if(mCtx!=null)
		{
			String strFileDir = mCtx.getFilesDir().getAbsolutePath();
			// Keeps the parent of the files directory, up to and including its last slash, then
			// appends a folder named after the library; e.g. "/a/b/files" with "game" gives
			// "/a/b/game/" and then "/a/b/game/game.so".
			strFileDir = strFileDir.substring(0, strFileDir.lastIndexOf("/") + 1)+strName+"/";
			strFileDir = strFileDir+strName+".so";
			Log.i("aee", "RemoveAppletSo " + strFileDir);
			File soFile = new File(strFileDir);
			if (soFile.exists()) {
				soFile.delete();
			}
		}
	}
	
	public void RemoveExsitSo()
	{
		AssetManager assetManager = mCtx.getAssets();
		String[] appListNames;
		boolean assetPkgIsNew = false;
		if (assetManager != null) {
			try {
				appListNames = assetManager.list("");
				if (appListNames != null) {
					for (int i = 0; i < appListNames.length; i++) {
						assetPkgIsNew = assetPkgIsNew(appListNames[i]);
						if (assetPkgIsNew) {
							// The name is known to end in ".pkg", so indexOf finds it; "game.pkg"
							// yields "game".
							String strSoName=appListNames[i].substring(0,
									appListNames[i].indexOf(".pkg"));
							Log.i("aee", "RemoveExsitSo " + strSoName)	;
							RemoveSo(strSoName);
						}
					}
				}
			} catch (Exception e) {
				// An error in listing or deleting stops the loop; files already deleted stay
				// deleted.
				e.printStackTrace();
			}
		}
	}
	
	public boolean assetPkgIsNew(String assetPkgName) {
		if (assetPkgName.endsWith(".pkg")) {
			return true;
		} else {
			return false;
		}
	}
	
	public String getPkgSdcardPath(String assetPkgName) {
		String strPath;
		strPath = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/zmaee/" + assetPkgName;
		Log.i("aee", strPath);
		return strPath;
	}
	
	public int isSDCardMounted() {
		boolean sdCardExist = false;
		try {

			sdCardExist = Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED);
		} catch (Exception e) {
			sdCardExist = false;
		}

		if (sdCardExist) {
			return 1;
		} else {
			return 0;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		final String data=intent.getDataString();
		mCtx=context;
		Log.i("aee","BootReceiver "+action+"  name"+data);
		
		// Only package-replaced broadcasts that carry a data string act. contains is a substring
		// test, so the data string matches wherever that text appears in it.
		if(action.equalsIgnoreCase(Intent.ACTION_PACKAGE_REPLACED)&&data!=null)
		{
			if(data.contains("package:com.zm.egg"))
			{
				RemoveExsitSo();
			}
		}
	}

}
