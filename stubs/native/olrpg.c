/*
 * Stand-in for the native game engine libolrpg.so: implements the native methods of
 * com.zm.aee.AEEJNIBridge and only logs each call through android.util.Log.i("aee", ...),
 * called over JNI. Keeps no state, so it may be called from any Java thread.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* Growable text buffer for the log line. */
typedef struct { char *p; size_t n, cap; } Buf;

static void put(Buf *b, const char *s) {
	size_t l = strlen(s);
	if (b->n + l + 1 > b->cap) {
		b->cap = (b->n + l + 1) * 2;
		b->p = realloc(b->p, b->cap);
	}
	memcpy(b->p + b->n, s, l + 1);
	b->n += l;
}

/* Appends a Java string (null gives "null"). */
static void putJString(JNIEnv *env, Buf *b, jstring s) {
	if (s == NULL) {
		put(b, "null");
		return;
	}
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	put(b, c);
	(*env)->ReleaseStringUTFChars(env, s, c);
}

static void logLine(JNIEnv *env, const char *msg) {
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring tag = (*env)->NewStringUTF(env, "aee");
	jstring text = (*env)->NewStringUTF(env, msg);
	(*env)->CallStaticIntMethod(env, log, i, tag, text);
	(*env)->DeleteLocalRef(env, text);
	(*env)->DeleteLocalRef(env, tag);
	(*env)->DeleteLocalRef(env, log);
}

static int isA(JNIEnv *env, jobject obj, const char *name) {
	jclass c = (*env)->FindClass(env, name);
	int r = (*env)->IsInstanceOf(env, obj, c);
	(*env)->DeleteLocalRef(env, c);
	return r;
}

JNIEXPORT void JNICALL Java_com_zm_aee_AEEJNIBridge_onPause(JNIEnv *env, jclass cls) {
	logLine(env, "engine onPause");
}

JNIEXPORT void JNICALL Java_com_zm_aee_AEEJNIBridge_onResume(JNIEnv *env, jclass cls) {
	logLine(env, "engine onResume");
}

JNIEXPORT void JNICALL Java_com_zm_aee_AEEJNIBridge_onActivityDestroy(JNIEnv *env, jclass cls) {
	logLine(env, "engine onActivityDestroy");
}

/* "engine sendMessage <msg> <param> <obj>": a String as is, a String[] joined with ",",
 * a byte[] as its length, null as "null", anything else by its toString(). */
JNIEXPORT void JNICALL Java_com_zm_aee_AEEJNIBridge_sendMessage(JNIEnv *env, jclass cls, jint msg, jint param, jobject obj) {
	Buf b = { NULL, 0, 0 };
	char num[64];
	snprintf(num, sizeof num, "engine sendMessage %d %d ", (int) msg, (int) param);
	put(&b, num);
	if (obj == NULL) {
		put(&b, "null");
	} else if (isA(env, obj, "java/lang/String")) {
		putJString(env, &b, (jstring) obj);
	} else if (isA(env, obj, "[Ljava/lang/String;")) {
		jsize n = (*env)->GetArrayLength(env, (jarray) obj);
		for (jsize k = 0; k < n; k++) {
			jstring s = (jstring) (*env)->GetObjectArrayElement(env, (jobjectArray) obj, k);
			if (k > 0) {
				put(&b, ",");
			}
			putJString(env, &b, s);
			(*env)->DeleteLocalRef(env, s);
		}
	} else if (isA(env, obj, "[B")) {
		snprintf(num, sizeof num, "%d", (int) (*env)->GetArrayLength(env, (jarray) obj));
		put(&b, num);
	} else {
		jclass oc = (*env)->FindClass(env, "java/lang/Object");
		jmethodID ts = (*env)->GetMethodID(env, oc, "toString", "()Ljava/lang/String;");
		jstring s = (jstring) (*env)->CallObjectMethod(env, obj, ts);
		if ((*env)->ExceptionCheck(env)) {
			/* toString() threw: leave the exception to the Java caller, log nothing. */
			free(b.p);
			return;
		}
		putJString(env, &b, s);
		(*env)->DeleteLocalRef(env, s);
		(*env)->DeleteLocalRef(env, oc);
	}
	logLine(env, b.p);
	free(b.p);
}
