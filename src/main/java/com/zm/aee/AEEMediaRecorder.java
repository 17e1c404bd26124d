/*
 * Records 8 kHz mono 16-bit audio from the microphone on a worker thread and passes each block
 * through an AMR encoder, posting each non-empty encoded frame as message 21. startAudioRecord
 * stops and joins any earlier worker before starting a new one. stopAudioRecord only clears the
 * flag that the run loop polls. run itself releases the recorder and encoder and closes the PCM
 * file stream if one was opened.
 */
package com.zm.aee;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class AEEMediaRecorder implements Runnable {
	private AudioRecord mAudioRecord = null;
	private Thread mThread = null;
	/**
	 * Polled by the worker on each pass and cleared from another thread by stopAudioRecord.
	 */
	private boolean mRecording = false;
	private int mType = 0;
	private AEEAmrEncoder mAmrEncoder = null;
	private File mFile = null;
	FileOutputStream fos = null;

	/**
	 * The encoder is created lazily with the type given to startAudioRecord, and run discards it
	 * at the end, so a new type applies to the next recording. Frames are posted only while the
	 * flag is still set.
	 */
	private int amrEncode(byte[] buffer, int pos) {
		byte[] amr = new byte[32];
		if (mAmrEncoder == null) {
			mAmrEncoder = new AEEAmrEncoder(mType);
		}
		int ret = mAmrEncoder.encode(buffer, 0, pos, amr);
		if (ret > 0 && mRecording) {
			AEEJNIBridge.sendMessage(21, ret, amr);
		}
		return ret;
	}

	private static String getPcmFilePath() {
		File file = Environment.getExternalStorageDirectory();
		String filepath = file.getAbsolutePath() + "/test.pcm";
		return filepath;
	}

	private void writePcm(byte[] buffer, int pos) {
		String path = getPcmFilePath();
		if (mFile == null) {
			mFile = new File(path);
			if (mFile.exists()) {
				mFile.delete();
			}
			try {
				fos = new FileOutputStream(mFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		if (fos != null) {
			try {
				fos.write(buffer, 0, pos);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Log.i("aee", " writeAmr path" + path + "   amr" + pos);
	}

	public void run() {
		// The recorder's buffer is twice the platform minimum for this format.
		int bufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT) * 2;
		mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		boolean pause = false;
		if (mAudioRecord != null) {
			if (mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
				if (!pause) {
					mAudioRecord.startRecording();
				}
				// 160 samples of 2 bytes each make 20 ms at 8000 Hz.
				final int periodInBytes = 160 * 2;
				byte[] buffer = new byte[periodInBytes];
				int pos = 0;
				while (mRecording) {
					if (!pause) {
						pos = mAudioRecord.read(buffer, 0, buffer.length);// pause
																			// record
																			// 必读，但不保存
						if (pos > 0) {
							amrEncode(buffer, pos);
						}
					}
				}
			}
			// stop is called only on an initialised recorder, while release runs either way.
			if (mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
				mAudioRecord.stop();
			}
			mAudioRecord.release();
			mAudioRecord = null;
			if (mAmrEncoder != null) {
				mAmrEncoder.release();
			}
			mAmrEncoder = null;
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Any earlier recording is stopped first and its thread waited for, also when stopAudioRecord
	 * was called just before, as the recorder, encoder and flag are shared.
	 */
	public void startAudioRecord(int type) {
		mType = type;
		Thread earlier = mThread;
		stopAudioRecord();
		if (earlier != null) {
			try {
				earlier.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		mRecording = true;
		mThread = new Thread(this);
		mThread.start();
	}

	/**
	 * Only signals the loop. The recorder and encoder are released in run. The thread is kept, so
	 * that the next startAudioRecord waits for it.
	 */
	public void stopAudioRecord() {
		if (mThread != null && mThread.isAlive()) {
			mRecording = false;
		}
	}
}
