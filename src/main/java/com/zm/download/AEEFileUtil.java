package com.zm.download;

import java.io.File;

public class AEEFileUtil {
	public static void Rename(String from, String to) {
		new File(from).renameTo(new File(to));
	}

	public static void Delete(String path) {
		new File(path).delete();
	}

	/** Deletes a file, or a folder with everything in it. */
	public static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
