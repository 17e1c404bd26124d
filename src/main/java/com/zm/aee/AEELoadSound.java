/*
 * Loads sound files into a shared SoundPool on one background thread and records each path's sound
 * ID in a map it shares with the player. loadSound queues a path and starts a worker if none is
 * running. The worker takes paths one at a time. Absolute paths containing an "assets" segment are
 * extracted from the neighbouring .zip archive through getSoundFileEx and UpZip, other absolute
 * paths are loaded directly, and relative ones are loaded from the app's assets. SetSoundPool
 * swaps or clears the pool, and StopLoadSound makes the worker drop its remaining queue.
 */
package com.zm.aee;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.SoundPool;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class AEELoadSound implements Runnable {
	private Thread  mThread = null;
	/**
	 * True while a worker owns the queue. It is set in loadSound and cleared by run under the same
	 * lock, so at most one worker runs at a time.
	 */
	private boolean mLoading = false;
	private ArrayList<String> mLoadTask = null;
	private SoundPool mSoundPool = null;
	/**
	 * Given by the caller and shared with it; IDs are written into it under the map's own lock.
	 */
	private HashMap<String, Integer> mMapSoundPool;
	private boolean mbStop = false;

	public AEELoadSound(SoundPool sp, HashMap<String, Integer> mapSoundPool) {
		mLoadTask = new ArrayList<String>();
		mSoundPool = sp;
		mMapSoundPool = mapSoundPool;
		mbStop = false;
	}

	/**
	 * Returns a stream over the archive entry "assets/" plus fileString. If no such entry exists,
	 * it closes the archive and returns null. The caller must close the returned stream to release
	 * the archive.
	 */
	private InputStream UpZip(String zipFileString, String fileString) throws Exception {
		final ZipFile zipFile = new ZipFile(zipFileString);
		ZipEntry entry = zipFile.getEntry("assets/" + fileString);
		if (entry != null) {
			// closing the entry's stream closes the archive too
			return new FilterInputStream(zipFile.getInputStream(entry)) {
				@Override
				public void close() throws IOException {
					super.close();
					zipFile.close();
				}
			};
		}
		zipFile.close();
		return null;
	}
	
	public void SetSoundPool(SoundPool sp) {
		mSoundPool = sp;
	}
	
	public void StopLoadSound() {
		mbStop = true;
	}

	/**
	 * The extraction directory is strApkPath cut right after its first "assets" (6 characters):
	 * "/x/assets.zip" with path "a/b.ogg" gives "/x/assets/a/b.ogg". The file is extracted only if
	 * it is absent, and the empty string tells run to skip the path.
	 */
	public String getSoundFileEx(String strApkPath, String path) {
		int index = strApkPath.indexOf("assets");
		String res = strApkPath.substring(0, index + 6);

		String retPath = res + "/" + path;
		File file = new File(retPath);
		if (!file.exists()) {
			// 将apk中的assets的目录解出
			Log.i("aee", "unzip media file " + retPath);
			try {
				File pa = file.getParentFile();
				if (!pa.exists())
					pa.mkdirs();
				// createNewFile returns false when the file already appeared, and then nothing is
				// copied here.
				if (file.createNewFile()) {
					InputStream input = UpZip(strApkPath, path);
					if (input != null) {
						FileOutputStream fos = new FileOutputStream(file);
						byte[] buffer = new byte[2048];
						int count = 0;
						while ((count = input.read(buffer)) > 0) {
							fos.write(buffer, 0, count);
						}
						fos.close();
						input.close();
					} else {
						Log.i("aee", "unzip file failed");	
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// A zero-length file, such as one left when the entry was missing, cannot be loaded.
		// Deleting it lets a later call try the extraction again.
		if (file.length() <= 0) {
			file.delete();
			retPath = "";
		}
		return retPath;
	}

	/**
	 * A running worker picks the new path up, because run rechecks the queue under this same lock
	 * before it exits. The stop flag is reset only when a new worker starts.
	 */
	public synchronized void loadSound(String path) {
		mLoadTask.add(path);
		if (!mLoading) {
			mLoading = true;
			mThread = new Thread(this);
			mbStop = false;
			mThread.start();
		}
	}

	@Override
	public void run() {
		// Only the head of the queue is taken and removed, so paths added while it runs are still
		// loaded. A stop request or a null pool ends the loop and drops what is left. The end is
		// decided under the lock that loadSound takes, so a path queued meanwhile is not lost.
		while (true) {
			String strPath;
			synchronized (this) {
				if (mLoadTask.size() == 0 || mbStop || mSoundPool == null) {
					mLoadTask.clear();
					mLoading = false;
					mThread = null;
					return;
				}
				strPath = mLoadTask.get(0);
			}
			// unloadSound releases the pool and edits the map under the same lock
			synchronized (mMapSoundPool) {
				// mSoundPool is checked again because unloadSound may have cleared it while this
				// path waited in the queue.
				if (strPath != null && strPath.length() > 0 && mSoundPool != null) {
					if (strPath.charAt(0) == '/') {
						// For "/data/assets/s/a.ogg", index is 6, so the archive is
						// "/data/assets.zip" and the entry is "s/a.ogg", skipping the slash.
						// getSoundFileEx then extracts it back to the requested path.
						int index = strPath.indexOf("assets");
						if (index > 0) {
							String strAssetPath = strPath.substring(0, index + 6);
							strAssetPath += ".zip";
							String sound = strPath.substring(index + 7, strPath.length());
							String strRealFile = getSoundFileEx(strAssetPath, sound);
							if (strRealFile.length() > 0 && mSoundPool != null) {
								int id = mSoundPool.load(strRealFile, 1);
								// Only non-negative IDs are stored on this branch, while the other
								// two branches store whatever load returns.
								if (id >= 0)
									mMapSoundPool.put(strPath, id);
							}
						} else {
							mMapSoundPool.put(strPath, mSoundPool.load(strPath, 1));
						}
					} else {
						// Relative paths are opened as asset file descriptors. A failure is
						// printed, and the path is skipped without a map entry.
						AssetManager am = AEEJNIBridge.getAppContext().getAssets();
						try {
							AssetFileDescriptor fd = am.openFd(strPath);
							int id = mSoundPool.load(fd, 1);
							mMapSoundPool.put(strPath, id);
							fd.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			synchronized (this) {
				mLoadTask.remove(0);
			}
		}
	}
}
