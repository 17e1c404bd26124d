package com.zm.aee;

/**
 * AEE amr audio decoder wrap
 *
 */
public class AEEAmrDecoder {
	public native int amrdecInit();

	public native int amrdecExit(int decoder);

	public native int amrdecDecode(int decoder, byte[] amr_frame, int amr_type, byte[] pcm_frame);

	static {
		// Loads libaee once, when the class is initialized, before any native call.
		System.loadLibrary("aee");
	}

	private int mHandle = 0;

	/**
	 * Decode AMR raw frame to PCM raw frame
	 * 
	 * @param amr_frame AMR raw frame
	 * @param amr_type MRxxxx type
	 * @param pcm_frame Output PCM raw frame
	 * @return Return value of the native decoder
	 */
	public int decode(byte[] amr_frame, int amr_type, byte[] pcm_frame) {
		// The native decoder is created on the first decode and reused for later frames. A handle
		// of 0 means it has not been created yet.
		if (mHandle == 0) {
			mHandle = amrdecInit();
		}
		return amrdecDecode(mHandle, amr_frame, amr_type, pcm_frame);
	}

	/**
	 * release decoder
	 */
	public void release() {
		if (mHandle != 0) {
			amrdecExit(mHandle);
		}
	}
}
