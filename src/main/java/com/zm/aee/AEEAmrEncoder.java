package com.zm.aee;

/**
 * AEE amr audio encoder wrap
 *
 */
public class AEEAmrEncoder {
	public native int amrencInit();

	public native int amrencExit(int encoder);

	public native int amrencEncode(int encoder, int amr_type, byte[] pcm_frame, int offset, int length, byte[] amr_frame);

	static {
		System.loadLibrary("aee");
	}

	private int mHandle = 0;
	private int mType = 0;

	/**
	 * AMR mode codes passed to the native encoder as amr_type. The digits follow the AMR-NB
	 * bitrates, so MR1220 is 12.2 kbit/s.
	 */
	public static final int MR0475 = 1;
	public static final int MR0515 = 2;
	public static final int MR0590 = 3;
	public static final int MR0670 = 4;
	public static final int MR0740 = 5;
	public static final int MR0795 = 6;
	public static final int MR1020 = 7;
	public static final int MR1220 = 8;

	/**
	 * initialize encoder
	 * 
	 * @param amr_type
	 *            MRxxxx type
	 */
	public AEEAmrEncoder(int amr_type) {
		// The mode is fixed here and used for every later encode call.
		mType = amr_type;
	}

	/**
	 * Encode PCM raw frame to AMR raw frame
	 * 
	 * @param pcm_frame PCM raw frame
	 * @param amr_frame Output AMR raw frame
	 * @return Return value of the native encoder
	 */
	public int encode(byte[] pcm_frame, int offset, int length, byte[] amr_frame) {
		// The native encoder is created on the first encode and reused afterwards. A handle of 0
		// means not yet created.
		if (mHandle == 0) {
			mHandle = amrencInit();
		}
		return amrencEncode(mHandle, mType, pcm_frame, offset, length, amr_frame);
	}

	/**
	 * release encoder
	 */
	public void release() {
		if (mHandle != 0) {
			amrencExit(mHandle);
		}
	}
}
