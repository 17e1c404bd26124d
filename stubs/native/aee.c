/*
 * Stand-in for libaee.so, the AMR-NB codec behind com.zm.aee.AEEAmrEncoder and AEEAmrDecoder:
 * a thin JNI wrapper over opencore-amrnb. Handles are indexes into small static tables of codec
 * states; index 0 is never handed out, as the Java side reads 0 as "no handle".
 * PCM is 160 16-bit little-endian samples (320 bytes) per 20 ms frame.
 */
#include <jni.h>
#include <pthread.h>
#include <opencore-amrnb/interf_enc.h>
#include <opencore-amrnb/interf_dec.h>

#define SLOTS 64

static void *sEnc[SLOTS];
static void *sDec[SLOTS];
static pthread_mutex_t sLock = PTHREAD_MUTEX_INITIALIZER;

/* Stores state in a free slot and returns its index (1..SLOTS-1), 0 when all are taken. */
static jint put(void **table, void *state) {
	jint h = 0;
	pthread_mutex_lock(&sLock);
	for (jint k = 1; k < SLOTS; k++) {
		if (table[k] == NULL) {
			table[k] = state;
			h = k;
			break;
		}
	}
	pthread_mutex_unlock(&sLock);
	return h;
}

/* Returns the state of a handle (NULL for an unknown one), taking it out of the table if take. */
static void *get(void **table, jint h, int take) {
	void *s = NULL;
	if (h > 0 && h < SLOTS) {
		pthread_mutex_lock(&sLock);
		s = table[h];
		if (take) {
			table[h] = NULL;
		}
		pthread_mutex_unlock(&sLock);
	}
	return s;
}

JNIEXPORT jint JNICALL Java_com_zm_aee_AEEAmrEncoder_amrencInit(JNIEnv *env, jobject thiz) {
	return put(sEnc, Encoder_Interface_init(0));
}

JNIEXPORT jint JNICALL Java_com_zm_aee_AEEAmrEncoder_amrencExit(JNIEnv *env, jobject thiz, jint encoder) {
	void *s = get(sEnc, encoder, 1);
	if (s != NULL) {
		Encoder_Interface_exit(s);
	}
	return 0;
}

/* Encodes one frame from pcm_frame[n0 .. n0+n1) (bytes; zero-padded to 160 samples) at mode
 * amr_type - 1. Writes the AMR frame (header byte first) into amr_frame and returns its size. */
JNIEXPORT jint JNICALL Java_com_zm_aee_AEEAmrEncoder_amrencEncode(JNIEnv *env, jobject thiz, jint encoder, jint amr_type,
		jbyteArray pcm_frame, jint offset, jint length, jbyteArray amr_frame) {
	void *s = get(sEnc, encoder, 0);
	if (s == NULL) {
		return 0;
	}
	unsigned char pcm[320] = { 0 };
	short speech[160];
	unsigned char out[64];
	(*env)->GetByteArrayRegion(env, pcm_frame, offset, length < 320 ? length : 320, (jbyte *) pcm);
	for (int k = 0; k < 160; k++) {
		speech[k] = (short) (pcm[2 * k] | (pcm[2 * k + 1] << 8));
	}
	int n = Encoder_Interface_Encode(s, (enum Mode) (amr_type - 1), speech, out, 0);
	if (n > 0) {
		(*env)->SetByteArrayRegion(env, amr_frame, 0, n, (jbyte *) out);
	}
	return n;
}

JNIEXPORT jint JNICALL Java_com_zm_aee_AEEAmrDecoder_amrdecInit(JNIEnv *env, jobject thiz) {
	return put(sDec, Decoder_Interface_init());
}

JNIEXPORT jint JNICALL Java_com_zm_aee_AEEAmrDecoder_amrdecExit(JNIEnv *env, jobject thiz, jint decoder) {
	void *s = get(sDec, decoder, 1);
	if (s != NULL) {
		Decoder_Interface_exit(s);
	}
	return 0;
}

/* Decodes one AMR frame (its header byte gives the mode, so amr_type is not needed) into
 * 160 samples in pcm_frame. Returns the PCM byte count, 320, or 0 for an unknown handle. */
JNIEXPORT jint JNICALL Java_com_zm_aee_AEEAmrDecoder_amrdecDecode(JNIEnv *env, jobject thiz, jint decoder,
		jbyteArray amr_frame, jint amr_type, jbyteArray pcm_frame) {
	void *s = get(sDec, decoder, 0);
	if (s == NULL) {
		return 0;
	}
	short speech[160];
	unsigned char pcm[320];
	jbyte *in = (*env)->GetByteArrayElements(env, amr_frame, NULL);
	Decoder_Interface_Decode(s, (unsigned char *) in, speech, 0);
	(*env)->ReleaseByteArrayElements(env, amr_frame, in, JNI_ABORT);
	for (int k = 0; k < 160; k++) {
		pcm[2 * k] = (unsigned char) (speech[k] & 0xff);
		pcm[2 * k + 1] = (unsigned char) ((speech[k] >> 8) & 0xff);
	}
	(*env)->SetByteArrayRegion(env, pcm_frame, 0, 320, (jbyte *) pcm);
	return 320;
}
