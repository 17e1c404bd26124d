/*
 * Chooses which build of the native library olrpg to load: the copy packaged with the app, or one
 * on external storage when the external resources carry a newer version. loadPreferedSo reads a
 * five-character version from the first entry name in the assets folder reszip, and another from
 * the first line of cfg.zobj on external storage. It compares them as strings. When the external
 * version is greater, getSDSo copies that libolrpg.so into the app's private libs directory, and
 * the copy is loaded by absolute path.
 */
package com.zm.aee;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class AEESoLoader {
	private static final String TAG = "AEESoLoader";

	static public String readAssetsResVersion(Context ctx) {
		String res_version = null;
		AssetManager am = ctx.getAssets();

		try {
			String[] reszip_files = am.list("reszip");
			// Takes characters 4 to 8 of the first entry name. An empty folder, or a name shorter
			// than 9 characters, throws; the catch turns that into null.
			res_version = reszip_files[0].substring(4, 9);
			if (res_version.length() < 5) {
				res_version = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			res_version = null;
		}

		return res_version;
	}
	
	static public String readSDResVersion() {
		String res_version = null;

		String szCFGPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/zmaee/data/qyhjfkb/res/cfg.zobj";
		File cfgfile = new File(szCFGPath);
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(cfgfile));
			String szLine = reader.readLine();
			reader.close();

			// read version string
			res_version = szLine.substring(8, 13);
			if (res_version.length() < 5) {
				res_version = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			res_version = null; //can't read cfg.zobj
		} finally {
			try {
				if(reader != null) reader.close();
			} catch (IOException e) {
				reader = null;
			}
		}

		return res_version;
	}

	/**
	 * Returns null when the source file is missing or the copy throws. Any earlier file under
	 * soName is deleted before copying.
	 */
	static public File getSDSo(Context ctx, String fullName, String soName) {
		File sdSo = new File(fullName);
		File dir = ctx.getDir("libs", Context.MODE_PRIVATE);
		File soFile = new File(dir, soName);
		if ( null == sdSo || !sdSo.exists() ) {
			return null;
		}

		if(null != soFile && soFile.exists()) {
			soFile.delete();
		}

		try {
			soFile.createNewFile();
			FileChannel src = new FileInputStream(sdSo).getChannel();  
			FileChannel dst = new FileOutputStream(soFile).getChannel(); 
			src.transferTo(0, src.size(), dst);  
			src.close();  
			dst.close(); 
		} catch (Exception e) {
			e.printStackTrace();
			soFile = null;
		}

		return soFile;
	}

	static public void deleteOldLibrary(Context ctx) {
		File dir = ctx.getDir("libs", Context.MODE_PRIVATE);
		File soFile = new File(dir, "libolrpg.so");
		if ( soFile.exists() ) {	
				soFile.delete();
		}		
	}
	
	static public boolean isApkInDebug(Context ctx) {
		// the build type is fixed at compile time
		return ("release".equals("debug"));
	}

	static public void loadPreferedSo(Context ctx) {		
		String sdSoPath = Environment.getExternalStorageDirectory().getAbsolutePath() + 
				"/zmaee/data/qyhjfkb/res/zmso/libolrpg.so";
		if (isApkInDebug(ctx)) {
			Log.d(TAG, "In Debug Mode!");
			System.loadLibrary("olrpg");	
		}else{
			String sd_ver = AEESoLoader.readSDResVersion();
			String asset_ver = AEESoLoader.readAssetsResVersion(ctx);
			
			int nret = 0;
			// A missing or 0.0.0 packaged version loads nothing and only logs. Equal-length
			// versions compare character by character: 1.3.0 against 1.2.9 first differs at '3' >
			// '2', so the external copy is used. A missing or 0.0.0 external version sets -1,
			// which keeps the packaged library.
			if(asset_ver != null && !asset_ver.equals("0.0.0")){
				if(sd_ver == null || sd_ver.equals("0.0.0")){
					nret = -1;
				} else {
					nret = sd_ver.compareTo(asset_ver);
				}
				
				if ( nret <= 0 ) {
					System.loadLibrary("olrpg");
				} else {
					//load from sd.
					File soFile = AEESoLoader.getSDSo(ctx, sdSoPath, "libolrpg.so");
					if( null != soFile && soFile.exists() ) {
						System.load(soFile.getAbsolutePath());
					} else {

						Log.e(TAG, "SD卡资源里缺少so！");
						System.loadLibrary("olrpg");
					}
				}
			} else{
				Log.e(TAG, "没有内置资源,包体制作有错误！");
			}
		}
		
	}

}
