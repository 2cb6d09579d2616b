/*
 * Stand-in for the maker's native recognition library libDClient.so, which cannot be had here.
 * A session collects 8 kHz 16-bit mono PCM and encodes it into a plain fingerprint: per frame of
 * 1024 samples, the index of the strongest of 24 semitone pitches from 220 Hz (Goertzel), or 255
 * for a quiet frame. The stand-in server computes the same from its catalogue and matches.
 * Layout of a fingerprint: 'F' 'P' mode (0 recorded music, 1 humming) then one byte per frame.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define FRAME 1024
#define PITCHES 24
#define RATE 8000.0

typedef struct {
	int type;
	/* The session parameters set from Java; the plain fingerprint does not use them. */
	jint config[7];
	unsigned char *pcm;
	int len;
	int cap;
} session;

static int frame_pitch(const int16_t *s) {
	double best = 0, energy = 0;
	int arg = 255;
	for (int i = 0; i < FRAME; i++) {
		energy += (double) s[i] * s[i];
	}
	if (sqrt(energy / FRAME) < 300) {
		return 255;
	}
	for (int p = 0; p < PITCHES; p++) {
		double w = 2 * M_PI * 220.0 * pow(2, p / 12.0) / RATE, c = 2 * cos(w), q1 = 0, q2 = 0;
		for (int i = 0; i < FRAME; i++) {
			double q0 = c * q1 - q2 + s[i];
			q2 = q1;
			q1 = q0;
		}
		double mag = q1 * q1 + q2 * q2 - c * q1 * q2;
		if (mag > best) {
			best = mag;
			arg = p;
		}
	}
	/* A frame whose strongest pitch holds little of its energy is noise, not a tone. */
	return best < energy * FRAME * 0.1 ? 255 : arg;
}

static jbyteArray fingerprint(JNIEnv *env, const unsigned char *pcm, int len, int mode) {
	int frames = len / 2 / FRAME;
	jbyteArray out = (*env)->NewByteArray(env, 3 + frames);
	jbyte *b = (*env)->GetByteArrayElements(env, out, NULL);
	int16_t *buf = malloc(FRAME * sizeof(int16_t));
	b[0] = 'F';
	b[1] = 'P';
	b[2] = (jbyte) mode;
	for (int f = 0; f < frames; f++) {
		for (int i = 0; i < FRAME; i++) {
			const unsigned char *p = pcm + 2 * (f * FRAME + i);
			buf[i] = (int16_t) (p[0] | (p[1] << 8));
		}
		b[3 + f] = (jbyte) frame_pitch(buf);
	}
	free(buf);
	(*env)->ReleaseByteArrayElements(env, out, b, 0);
	return out;
}

#define NAME(n) Java_com_brirebex_musicclient_nativemethod_DClientSessionWrapper_native_1##n

JNIEXPORT jlong JNICALL NAME(dclient_1init)(JNIEnv *env, jobject self) {
	return (jlong) (intptr_t) calloc(1, sizeof(session));
}

JNIEXPORT void JNICALL NAME(dclient_1finalizer)(JNIEnv *env, jobject self, jlong id) {
	session *s = (session *) (intptr_t) id;
	free(s->pcm);
	free(s);
}

JNIEXPORT void JNICALL NAME(dclient_1set_1type)(JNIEnv *env, jobject self, jlong id, jint type) {
	((session *) (intptr_t) id)->type = type;
}

JNIEXPORT void JNICALL NAME(dclient_1set_1config)(JNIEnv *env, jobject self, jlong id, jintArray config) {
	jsize n = (*env)->GetArrayLength(env, config);
	(*env)->GetIntArrayRegion(env, config, 0, n < 7 ? n : 7, ((session *) (intptr_t) id)->config);
}

JNIEXPORT jint JNICALL NAME(dclient_1resume)(JNIEnv *env, jobject self, jlong id, jbyteArray data, jint len) {
	session *s = (session *) (intptr_t) id;
	if (s->len + len > s->cap) {
		s->cap = (s->len + len) * 2;
		s->pcm = realloc(s->pcm, s->cap);
	}
	(*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *) (s->pcm + s->len));
	s->len += len;
	return 0;
}

JNIEXPORT void JNICALL NAME(dclient_1stop)(JNIEnv *env, jobject self, jlong id) {
}

JNIEXPORT jbyteArray JNICALL NAME(dclient_1encode)(JNIEnv *env, jobject self, jlong id, jint mode, jint time) {
	session *s = (session *) (intptr_t) id;
	return fingerprint(env, s->pcm, s->len, mode);
}

JNIEXPORT jbyteArray JNICALL NAME(dclient_1get_1all_1wav_1data)(JNIEnv *env, jobject self, jlong id) {
	session *s = (session *) (intptr_t) id;
	jbyteArray out = (*env)->NewByteArray(env, s->len);
	(*env)->SetByteArrayRegion(env, out, 0, s->len, (jbyte *) s->pcm);
	return out;
}

JNIEXPORT jint JNICALL NAME(dclient_1get_1all_1wav_1data_1len)(JNIEnv *env, jobject self, jlong id) {
	return ((session *) (intptr_t) id)->len;
}

/* A signature of the request parameters: FNV-1a 64 over the text, in hex. */
JNIEXPORT jstring JNICALL NAME(gen_1sig)(JNIEnv *env, jclass cls, jstring params) {
	const char *p = (*env)->GetStringUTFChars(env, params, NULL);
	uint64_t h = 0xcbf29ce484222325ULL;
	char hex[17];
	for (const char *c = p; *c; c++) {
		h = (h ^ (unsigned char) *c) * 0x100000001b3ULL;
	}
	(*env)->ReleaseStringUTFChars(env, params, p);
	for (int i = 15; i >= 0; i--, h >>= 4) {
		hex[i] = "0123456789abcdef"[h & 15];
	}
	hex[16] = 0;
	return (*env)->NewStringUTF(env, hex);
}

JNIEXPORT jbyteArray JNICALL NAME(gen_1nice_1matrix)(JNIEnv *env, jclass cls, jbyteArray data, jint len, jintArray config) {
	jbyte *pcm = (*env)->GetByteArrayElements(env, data, NULL);
	jbyteArray out = fingerprint(env, (unsigned char *) pcm, len, 0);
	(*env)->ReleaseByteArrayElements(env, data, pcm, JNI_ABORT);
	return out;
}
