/*
 * Plays AMR audio on a background thread. Chunks given to the constructor and to append are queued
 * under mLock, and readFrame cuts one frame at a time from the head chunk. decodeAndWrite turns
 * those frames into 8000 Hz mono 16-bit PCM, and run writes the PCM to a streaming AudioTrack
 * until the data runs out or stop is called. When playback runs out on its own rather than through
 * stop, a message carrying the stream id is sent through AEEJNIBridge.
 */
package com.zm.aee;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.util.Vector;

class SoundItem implements Runnable {
	private Object mLock = new Object();
	private Vector<byte[]> mBufVector = new Vector<byte[]>();
	/**
	 * Offset into the head chunk of mBufVector; only readFrame changes it, and only under mLock.
	 */
	private int mReadPos = 0;

	private AEEAmrDecoder mDecoder = null;
	private volatile boolean mPlaying = false;
	/**
	 * Zero removes each chunk once it is fully read; any other value keeps the head chunk, so
	 * reading restarts at its offset 0.
	 */
	private int mLoop = 0;
	private AudioTrack mAudioTrack = null;
	private Thread mThread = null;
	
	private int mStreamId = 0;
	
	public SoundItem(byte[] buf, int offset, int count, int loop, int streamId) {
		byte[] chunk = new byte[count];
		System.arraycopy(buf, offset, chunk, 0, count);
		mBufVector.add(chunk);
		mLoop = loop;
		mStreamId = streamId;
	}
	
	private int decodeAndWrite(byte[] retbuf, int maxlen) {
		byte[] pcm = new byte[320];
		int nret = 0;
		int nfrmsize = 0;
		if(mDecoder == null) {
			mDecoder = new AEEAmrDecoder();
		}
		// 32 bytes fits the largest frame readFrame copies, which is 32 bytes for header 0x3c.
		byte[] buf = new byte[32];
		while(true) {
			// Each decoded frame adds 320 bytes, and a frame is read only if the result stays
			// below maxlen. With maxlen 640, one frame gives nret 320, and 320+320 is not below
			// 640, so the loop stops.
			if(nret + 320 < maxlen) {
				nfrmsize = readFrame(buf);
				if(nfrmsize == 0) {
					break;
				}
				nfrmsize = mDecoder.decode(buf, nfrmsize, pcm);
				// Frames the decoder rejects with a non-positive result add nothing to the output.
				if(nfrmsize > 0) {
					System.arraycopy(pcm, 0, retbuf, nret, 320);
					nret += 320;
				}
			} else {
				break;
			}
		}
		return nret;
	}

	private int readFrame(byte[] buf) {
		int ret = 0;
		byte[] chunk = null;
		byte header = 0;
		int blen = 0;
		synchronized (mLock) {
			while (true) {
				if (mBufVector.size() > 0) {
					chunk = mBufVector.get(0);
					blen = chunk.length;
					if (blen > mReadPos) {
						header = chunk[mReadPos];
						ret = 0;
						// AMR frame header byte -> frame size
						switch (header) {
							case 0x04:
								ret = 13;
								break;
							case 0x0c:
								ret = 14;
								break;
							case 0x14:
								ret = 16;
								break;
							case 0x1c:
								ret = 18;
								break;
							case 0x24:
								ret = 20;
								break;
							case 0x2c:
								ret = 21;
								break;
							case 0x34:
								ret = 27;
								break;
							case 0x3c:
								ret = 32;
								break;
							default:
								ret = 0;
								break;
						}
						// An unknown header byte is skipped one byte at a time until a known
						// header turns up.
						if (ret == 0) {
							mReadPos++;
						} else {
							if (mReadPos + ret <= blen) {
								System.arraycopy(chunk, mReadPos, buf, 0, ret);
								mReadPos += ret;
								break;
							} else {
								// A frame that runs past the chunk end is dropped; mReadPos moves
								// beyond blen, so the next pass treats the chunk as finished, and
								// frames never span two chunks.
								mReadPos += ret;
								ret = 0;
							}
						}
					} else {
						mReadPos = 0;
						if(mLoop==0) {
							mBufVector.remove(0);
						}
					}
				} else {
					break;
				}
			}
		}
		// Returns 0 only when the queue is empty, which in turn ends decodeAndWrite and playback.
		return ret;
	}
	
	public int append(byte[] buf, int offset, int count) {
		byte[] chunk = new byte[count];
		System.arraycopy(buf, offset, chunk, 0, count);
		synchronized(mLock) {
			mBufVector.add(chunk);
		}
		return count;
	}
	
	public boolean isPlaying() {
		return mPlaying;
	}
	
	public void play() {
		if(mThread==null) {
			mThread = new Thread(this);
		}
		mPlaying = true;
		mThread.start();
	}

	@Override
	public void run() {
		int iMinBufSize = AudioTrack.getMinBufferSize(8000,
				AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		Log.i("aee", "bufSize=" + iMinBufSize);
		if(mAudioTrack==null) {
			mAudioTrack =  new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT,
					iMinBufSize * 2, AudioTrack.MODE_STREAM);
		}
		if (mAudioTrack != null) {
			mAudioTrack.play();
			int count = 0;
			// Sized like the track buffer, so each write hands over less than one full buffer.
			byte[] temp = new byte[iMinBufSize * 2];
			while (mPlaying) {
				count = decodeAndWrite(temp, temp.length);
				if(count==0) {
					break;
				}
				mAudioTrack.write(temp, 0, count);
			}
			if(mDecoder!=null) {
				mDecoder.release();
			}
			mDecoder = null;
			// mPlaying is still true only when the loop ended because the data ran out, so calling
			// stop sends no message.
			if(mPlaying) {
				AEEJNIBridge.sendMessage(22, mStreamId, null);
			}
			mPlaying = false;
			Log.i("aee", "real play finished");
			mAudioTrack.stop();
			mAudioTrack.release();
			mAudioTrack = null;
		}
	}
	
	public void stop() {
		Log.i("aee", "real play stop()");
		mPlaying = false;
	}
}
