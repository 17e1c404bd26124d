/*
 * Copies the app's native library out of the APK's lib/armeabi folder into the app's files
 * directory, then launches the main game activity. checkLibrary builds the file name from the last
 * segment of the package name and stores the target path in the static mLibraryPath.
 * getAppLibraryDir then gives other code that path once the file exists. If the file is absent,
 * onCreate shows a progress layout and onStart copies the file on an AsyncTask, then starts the
 * main activity from the UI thread; if the file is present, onStart launches the main activity at
 * once.
 */
package com.zm.aee;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UnzipLibraryActivity extends Activity {
	/**
	 * Static so getAppLibraryDir can read it without an instance; checkLibrary sets it.
	 */
	private static String mLibraryPath = "";
	private String mSoName = "";
	private String mFilesDir = "";
	
	public class unzipTask extends AsyncTask<String, Integer, String> {

		protected String doInBackground(String... params) {
			Log.i("aee", "doInBackground unzipAppLibrary");
			unzipAppLibrary();
			// Publishing progress brings startMainActivity onto the UI thread after the copy
			// attempt, including one that failed with an IOException.
			publishProgress(0);
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			startMainActivity();
		}
	}
	
	private boolean checkLibrary() {
		String packageName = getApplication().getPackageName();
		int index = packageName.lastIndexOf(".");
		if (index > 0) {
			// For a package named a.b.game this keeps game, giving the file name libgame.so.
			mSoName = packageName.substring(index + 1, packageName.length());
		}
		mSoName = "lib" + mSoName + ".so";

		File fileDir = getApplicationContext().getFilesDir();
		if (fileDir != null) {
			mFilesDir = fileDir.getAbsolutePath();
			mLibraryPath = mFilesDir + File.separator + mSoName;
			Log.i("aee", "Init LibraryPath:" + mLibraryPath);
		}
		// True only when the library file already exists at mLibraryPath.
		return !TextUtils.isEmpty(UnzipLibraryActivity.getAppLibraryDir());
	}
	
	public static String getAppLibraryDir()
	{
		if(new File(mLibraryPath).exists())
			return mLibraryPath;
		return "";
	}
        
    /**
     * getIdentifier gives 0 when nothing matches, and -1 comes back only if getResources returns
     * null, so callers accept only a positive id.
     */
    private int getResourceID(String name, String defType) {
    	int ret = -1;
    	Resources res = getResources();
    	if(res!=null) {
    		ret = res.getIdentifier(name, defType, getPackageName());
    	}
    	return ret;
    }
    
    private String getResourceString(String name) {
    	String strRet = "";
    	Resources res = getResources();
    	int nid = res.getIdentifier(name, "string",  getPackageName());
    	if(nid>0) {
    		strRet = res.getString(nid);
    	}
    	return strRet;
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The progress layout is set only when a copy is still needed.
		if(!checkLibrary()) {
			setWindowContentView();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Checked again on every start, so a library that is already present skips the task and
		// the main activity opens at once.
		if(!checkLibrary()) {
			unzipTask task = new unzipTask(); 
			task.execute(new String[]{""});
		} else {
			startMainActivity();
		}
	}
        
	private void setWindowContentView() {
		int layoutId = getResourceID("aee_unziplibrary_progress", "layout");
		if(layoutId>0) {
			setContentView(layoutId);
		}
		Log.i("aee", "setContentView layoutid:" + layoutId);
		
	}
       
    private void startMainActivity() {
        // The class to launch is read from the string resource named game_main_activity, so
        // resources choose the target, not code.
        String mainActivityName = getResourceString("game_main_activity");
		Intent intent = new Intent();
		intent.setClassName(this, mainActivityName);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent); 
		// Finishing removes this screen, so back does not return to it.
		finish();
    }
    
	public void unzipAppLibrary() {
		String soName = mSoName;
		String outPath = mLibraryPath;
		Log.i("aee", "out path:" + outPath);
		try {
			unzipFromApk(soName, outPath);
		} catch (IOException e) {
			Log.i("aee", "unzipAppLibrary  IOException");
			File outFile = new File(outPath);
			if (outFile.exists()) // delete partial file on failure
			{
				outFile.delete();
			}
			e.printStackTrace();
		}
	}
	
	private void unzipFromApk(String zipEntryName, String toPath) throws IOException {
		File outFile = new File(toPath);
		// An existing file is never overwritten, so a completed copy is reused on later starts.
		if (outFile.exists()) // just check if file is exist
		{
			return;
		}
		OutputStream fout = new FileOutputStream(toPath);
		InputStream myInput = this.getClass().getClassLoader()
				.getResourceAsStream("lib/armeabi/" + zipEntryName);
		if (myInput == null) {
			Log.i("aee", "unzipFromApk myInput= null");
			fout.close();
			// the caller deletes the empty file, so a later start tries again
			throw new IOException("lib/armeabi/" + zipEntryName + " missing");
		}
		try {
			byte[] buffer = new byte[4 * 4096];
			int len = myInput.read(buffer);
			// Copies up to 16 KB per read and stops at the first read that returns 0 or -1.
			while (len > 0) {
				fout.write(buffer, 0, len);
				len = myInput.read(buffer);
				Log.i("aee", "unzipFromApk myInput.read:" + len);
			}
			fout.flush();
		} finally {
			myInput.close();
			fout.close();
		}
	}
}
