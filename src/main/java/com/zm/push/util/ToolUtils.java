package com.zm.push.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class ToolUtils {
	/** The folder pushed downloads are saved in, created if missing; ends in "/". */
	public static String getPushApkDir(Context ctx) {
		String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/zmaee/push/";
		new File(dir).mkdirs();
		return dir;
	}
}
