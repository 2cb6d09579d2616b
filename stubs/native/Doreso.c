/*
 * Stand-in for the maker's native library libDoreso.so, which cannot be had here. decodeMP3
 * hands on to Debian's libmpg123 and answers 8 kHz 16-bit mono PCM of playTime seconds, from the
 * start or from a random place.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <mpg123.h>

JNIEXPORT jbyteArray JNICALL Java_com_brirebex_musicclient_nativemethod_DoresoWrapper_native_1decode_1mp3(JNIEnv *env, jclass cls, jstring path, jint playTime, jboolean isRandom) {
	const char *file = (*env)->GetStringUTFChars(env, path, NULL);
	mpg123_handle *mh;
	long rate;
	int channels, encoding;
	mpg123_init();
	mh = mpg123_new(NULL, NULL);
	if (mh == NULL || mpg123_open(mh, file) != MPG123_OK || mpg123_getformat(mh, &rate, &channels, &encoding) != MPG123_OK) {
		(*env)->ReleaseStringUTFChars(env, path, file);
		if (mh) mpg123_delete(mh);
		return NULL;
	}
	(*env)->ReleaseStringUTFChars(env, path, file);
	mpg123_format_none(mh);
	mpg123_format(mh, rate, channels, MPG123_ENC_SIGNED_16);
	if (isRandom) {
		off_t length = mpg123_length(mh);
		if (length > rate * playTime) {
			mpg123_seek(mh, rand() % (length - rate * playTime), SEEK_SET);
		}
	}
	int want = 8000 * playTime, have = 0;
	short *out = malloc(sizeof(short) * want);
	short buf[4096];
	size_t done;
	double pos = 0, step = rate / 8000.0;
	long frame = 0;
	while (have < want && mpg123_read(mh, (unsigned char *) buf, sizeof(buf), &done) == MPG123_OK) {
		for (size_t i = 0; i + channels <= done / 2 && have < want; i += channels, frame++) {
			if (frame >= (long) pos) {
				int sum = 0;
				for (int c = 0; c < channels; c++) sum += buf[i + c];
				out[have++] = (short) (sum / channels);
				pos += step;
			}
		}
	}
	mpg123_close(mh);
	mpg123_delete(mh);
	jbyteArray res = (*env)->NewByteArray(env, have * 2);
	(*env)->SetByteArrayRegion(env, res, 0, have * 2, (jbyte *) out);
	free(out);
	return res;
}
