/*
 * Stand-in for the maker's native Speex glue that nativemethod.SpeexWrapper loads: hands on to
 * Debian's libspeex (libspeex-dev). Narrowband 8 kHz 16-bit mono PCM in 160-sample frames; the
 * encoded stream is a run of packets, each one byte of length then the packet (the Speex header
 * packet first when asked for). Built by the pom into target/native/libSpeexJNI.so.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <speex/speex.h>
#include <speex/speex_header.h>

typedef struct {
	void *state;
	SpeexBits bits;
	int frame;
	int mode;
} codec;

static const SpeexMode *mode_of(int mode) {
	return speex_lib_get_mode(mode == 1 ? SPEEX_MODEID_WB : mode == 2 ? SPEEX_MODEID_UWB : SPEEX_MODEID_NB);
}

static codec *codec_new(int mode, int enc) {
	codec *c = calloc(1, sizeof(codec));
	const SpeexMode *m = mode_of(mode);
	c->mode = mode;
	c->state = enc ? speex_encoder_init(m) : speex_decoder_init(m);
	speex_bits_init(&c->bits);
	if (enc) {
		speex_encoder_ctl(c->state, SPEEX_GET_FRAME_SIZE, &c->frame);
	} else {
		speex_decoder_ctl(c->state, SPEEX_GET_FRAME_SIZE, &c->frame);
	}
	return c;
}

JNIEXPORT jlong JNICALL Java_com_brirebex_musicclient_nativemethod_SpeexWrapper_native_1encodeInit(JNIEnv *env, jclass cls, jint mode) {
	return (jlong) (intptr_t) codec_new(mode, 1);
}

JNIEXPORT jlong JNICALL Java_com_brirebex_musicclient_nativemethod_SpeexWrapper_native_1decodeInit(JNIEnv *env, jclass cls, jint mode) {
	return (jlong) (intptr_t) codec_new(mode, 0);
}

JNIEXPORT void JNICALL Java_com_brirebex_musicclient_nativemethod_SpeexWrapper_native_1setQuality(JNIEnv *env, jclass cls, jlong h, jint quality, jint complexity) {
	codec *c = (codec *) (intptr_t) h;
	speex_encoder_ctl(c->state, SPEEX_SET_QUALITY, &quality);
	speex_encoder_ctl(c->state, SPEEX_SET_COMPLEXITY, &complexity);
}

JNIEXPORT jbyteArray JNICALL Java_com_brirebex_musicclient_nativemethod_SpeexWrapper_native_1encode(JNIEnv *env, jclass cls, jlong h, jbyteArray pcm, jboolean header) {
	codec *c = (codec *) (intptr_t) h;
	jsize len = (*env)->GetArrayLength(env, pcm);
	jbyte *in = (*env)->GetByteArrayElements(env, pcm, NULL);
	int samples = len / 2, frames = (samples + c->frame - 1) / c->frame;
	unsigned char *out = malloc((size_t) frames * 256 + 256);
	int pos = 0, i;
	spx_int16_t *buf = calloc(c->frame, sizeof(spx_int16_t));
	if (header) {
		SpeexHeader hd;
		int size;
		char *packet;
		speex_init_header(&hd, 8000 << c->mode, 1, mode_of(c->mode));
		packet = speex_header_to_packet(&hd, &size);
		out[pos++] = (unsigned char) size;
		memcpy(out + pos, packet, size);
		pos += size;
		speex_header_free(packet);
	}
	for (i = 0; i < frames; i++) {
		int n = samples - i * c->frame, j, bytes;
		if (n > c->frame) {
			n = c->frame;
		}
		memset(buf, 0, c->frame * sizeof(spx_int16_t));
		for (j = 0; j < n; j++) {
			unsigned char *p = (unsigned char *) in + 2 * (i * c->frame + j);
			buf[j] = (spx_int16_t) (p[0] | (p[1] << 8));
		}
		speex_bits_reset(&c->bits);
		speex_encode_int(c->state, buf, &c->bits);
		bytes = speex_bits_write(&c->bits, (char *) out + pos + 1, 255);
		out[pos] = (unsigned char) bytes;
		pos += 1 + bytes;
	}
	(*env)->ReleaseByteArrayElements(env, pcm, in, JNI_ABORT);
	jbyteArray res = (*env)->NewByteArray(env, pos);
	(*env)->SetByteArrayRegion(env, res, 0, pos, (jbyte *) out);
	free(buf);
	free(out);
	return res;
}

JNIEXPORT jbyteArray JNICALL Java_com_brirebex_musicclient_nativemethod_SpeexWrapper_native_1decode(JNIEnv *env, jclass cls, jlong h, jbyteArray data) {
	codec *c = (codec *) (intptr_t) h;
	jsize len = (*env)->GetArrayLength(env, data);
	jbyte *in = (*env)->GetByteArrayElements(env, data, NULL);
	unsigned char *p = (unsigned char *) in;
	int pos = 0, outpos = 0, cap = 4096;
	unsigned char *out = malloc(cap);
	spx_int16_t *buf = calloc(c->frame, sizeof(spx_int16_t));
	while (pos < len) {
		int size = p[pos++], j;
		if (pos + size > len) {
			break;
		}
		if (size >= 8 && memcmp(p + pos, "Speex   ", 8) == 0) {
			pos += size;
			continue;
		}
		speex_bits_read_from(&c->bits, (char *) p + pos, size);
		pos += size;
		if (speex_decode_int(c->state, &c->bits, buf) != 0) {
			break;
		}
		if (outpos + 2 * c->frame > cap) {
			cap = cap * 2 + 2 * c->frame;
			out = realloc(out, cap);
		}
		for (j = 0; j < c->frame; j++) {
			out[outpos++] = (unsigned char) (buf[j] & 0xff);
			out[outpos++] = (unsigned char) ((buf[j] >> 8) & 0xff);
		}
	}
	(*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
	jbyteArray res = (*env)->NewByteArray(env, outpos);
	(*env)->SetByteArrayRegion(env, res, 0, outpos, (jbyte *) out);
	free(buf);
	free(out);
	return res;
}

JNIEXPORT void JNICALL Java_com_brirebex_musicclient_nativemethod_SpeexWrapper_native_1destroy(JNIEnv *env, jclass cls, jlong h, jboolean enc) {
	codec *c = (codec *) (intptr_t) h;
	if (enc) {
		speex_encoder_destroy(c->state);
	} else {
		speex_decoder_destroy(c->state);
	}
	speex_bits_destroy(&c->bits);
	free(c);
}
