/*
 * Front end for the engine's audio. Background music plays through a MediaPlayer, short effects
 * through a SoundPool that AEELoadSound fills and AEEPlaySound plays, and raw PCM buffers through
 * SoundItem objects keyed by stream IDs. The pool and the path-to-ID map are shared with the
 * loader. unloadSound releases the pool once the map is empty, and the next loadSound creates a
 * new pool and hands it to both helpers.
 */
package com.zm.aee;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.SoundPool;
import android.os.Environment;
import android.util.Log;

import java.util.HashMap;

public class AEEMediaPlayer {
	/**
	 * Starts at 1; playRealSound treats a stream value of 0 or below as a request for a new
	 * stream.
	 */
	private int mNextStreamId = 1;
	private HashMap<Integer, SoundItem> mMapSound = null;
	private SoundPool mSoundPool = null;
	private HashMap<String, Integer> mMapSoundPool;
	private MediaPlayer mMediaPlayer = null;
	private AEELoadSound mLoadSound = null;
	private AEEPlaySound mPlaySoundThread = null;
	/**
	 * Serialises loadSound and unloadSound so that re-creating and releasing the pool do not
	 * interleave.
	 */
	private Object mMutex = new Object();
	private int mMusicVol = 50;
	private int mSoundVol = 50;
	private boolean mPaused = false;

	public AEEMediaPlayer() {
		mMapSound = new HashMap<Integer, SoundItem>();
		// At most 8 streams play at once; the last argument is SoundPool's srcQuality.
		mSoundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
		mMapSoundPool = new HashMap<String, Integer>();
		mLoadSound = new AEELoadSound(mSoundPool, mMapSoundPool);
		mPlaySoundThread = new AEEPlaySound(mSoundPool);
	}

	public int getMusicVolume() {
		return mMusicVol;
	}

	public int getSoundVolume() {
		return mSoundVol;
	}

	/**
	 * If unloadSound released the pool, a new one is created and given to the loader and play
	 * thread before queueing, so the path is loaded into the pool that playSound will use.
	 */
	public void loadSound(String path) {
		synchronized (mMutex) {
			if (mLoadSound != null) {
				if (path.length() > 0) {
					if (mSoundPool == null) {
						mSoundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
						mLoadSound.SetSoundPool(mSoundPool);
						if (mPlaySoundThread != null) {
							mPlaySoundThread.SetSoundPool(mSoundPool);
						}
					}
					mLoadSound.loadSound(path);
				}
			}
		}
	}

	public void pauseMusic() {
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
			mPaused = true;
		}
	}

	/**
	 * Replaces any current track with the file named by resourceId in the external storage music
	 * folder. Non-looping tracks post message 17 when they finish. Errors are only printed, and
	 * 32767 is returned whether or not playback started.
	 */
	public int playMusic(int resourceId, int loop) {
		stopMusic();
		mMediaPlayer = new MediaPlayer();
		try {
			mMediaPlayer.reset();
			mMediaPlayer.setLooping(loop == 1);
			if(loop != 1){
				mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						AEEJNIBridge.sendMessage(17, 32767, null);
					}
				});
			}
			String strPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/zmaee/data/qyhjfkb/res/music/" + resourceId;
			mMediaPlayer.setDataSource(strPath);
			mMediaPlayer.prepare();
			// Volume 50 gives 0.5 for both channels.
			mMediaPlayer.setVolume(mMusicVol / 100.0f, mMusicVol / 100.0f);
			mMediaPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 32767;
	}

	/**
	 * A positive stream that is still playing gets the buffer appended and keeps its ID. Otherwise
	 * a new item is made under the next ID, so after streams 1 and 2 the call returns 3. Finished
	 * items stay in the map until stopRealSound or stopAllRealSound.
	 */
	public int playRealSound(int stream, byte[] buf, int pos, int byteLen, int sample) {
		if (stream > 0) {
			SoundItem si = mMapSound.get(stream);
			if (si != null && si.isPlaying()) {
				si.append(buf, pos, byteLen);
				return stream;
			}
		}
		stream = mNextStreamId;
		mNextStreamId = mNextStreamId + 1;
		SoundItem item = new SoundItem(buf, pos, byteLen, sample, stream);
		mMapSound.put(stream, item);
		item.play();
		return stream;
	}

	/**
	 * Only paths the loader has already mapped are played, so a path still queued or one that
	 * failed returns 0. The returned pool ID is what stopSound later passes to cancelTask.
	 */
	public int playSound(String path, int loop) {
		if (path.length() > 0) {
			Integer id = mMapSoundPool.get(path);
			if (id != null && mPlaySoundThread != null) {
				mPlaySoundThread.setSoundVol(mSoundVol);
				mPlaySoundThread.addTask(id, loop);
				return id;
			}
		}
		return 0;
	}

	public void release() {
		// With mSoundPool null afterwards, a later loadSound builds a new pool.
		stopMusic();
		if (mSoundPool != null) {
			mSoundPool.release();
			mSoundPool = null;
		}
	}
	
	public void resumeMusic() {
		if (mMediaPlayer != null && mPaused) {
			mMediaPlayer.start();
			mPaused = false;
		}
	}

	public void setMusicVolume(int vol) {
		mMusicVol = vol;
		if (mMediaPlayer != null) {
			mMediaPlayer.setVolume(mMusicVol / 100.0f, mMusicVol / 100.0f);
		}
	}

	/**
	 * Adds a signed step and clamps the result to 0–100, so 95 plus 10 gives 100.
	 */
	public void setMusicVolumeChange(int val){
		mMusicVol += val;
		if (mMusicVol < 0) {
			mMusicVol = 0;
		}
		if (mMusicVol > 100) {
			mMusicVol = 100;
		}
		if (mMediaPlayer != null) {
			mMediaPlayer.setVolume(mMusicVol / 100.0f, mMusicVol / 100.0f);
		}
	}
	
	public void setSoundVolume(int vol) {
		mSoundVol = vol;
	}

	public void stopAllRealSound() {
		for (Integer key : mMapSound.keySet()) {
			SoundItem si = mMapSound.get(key);
			if (si != null && si.isPlaying()) {
				si.stop();
			}
		}
		// New streams still take IDs from mNextStreamId, so cleared IDs are not handed out again.
		mMapSound.clear();
	}

	public void stopMusic() {
		if (mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	public void stopRealSound(int soundID) {
		SoundItem si = mMapSound.get(soundID);
		if (si != null && si.isPlaying()) {
			si.stop();
		}
		mMapSound.remove(soundID);
	}

	public void stopSound(int soundID) {
		if (mPlaySoundThread != null) {
			mPlaySoundThread.cancelTask(soundID);
		}
	}

	/**
	 * The loader is stopped first, dropping its queue, then the path's sound is unloaded. When no
	 * sounds remain, the loader's pool is cleared, the play thread stopped and the pool released.
	 */
	public void unloadSound(String path) {
		if (mSoundPool != null && mMapSoundPool != null) {
			synchronized (mMutex) {
				// the loader uses the pool and fills the map under the map's lock
				synchronized (mMapSoundPool) {
					if (mLoadSound != null) {
						mLoadSound.StopLoadSound();
					}
					if (path.length() > 0) {
						Integer id = mMapSoundPool.get(path);
						if (id != null) {
							// Only positive IDs are passed to the pool, but the map entry is
							// removed either way.
							if (id > 0) {
								mSoundPool.stop(id);
								mSoundPool.unload(id);
							}
							mMapSoundPool.remove(path);
						}
					}
					if (mMapSoundPool.size() == 0) {
						if (mLoadSound != null) {
							mLoadSound.SetSoundPool(null);
						}
						if (mSoundPool != null) {
							mPlaySoundThread.stopPlayTask();
							Log.i("aee", "unloadSound mSoundPool release "  );
							mSoundPool.release();
							mSoundPool = null;
						}
					}
				}
			}
		}
	}
}
