/*
 * JNI glue for util.Pcm2Amr: encodes 8 kHz 16-bit mono PCM into an AMR-NB file (12.2 kbit/s)
 * with Debian's libopencore-amrnb.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <opencore-amrnb/interf_enc.h>

JNIEXPORT jbyteArray JNICALL Java_com_brirebex_musicclient_util_Pcm2Amr_encode(JNIEnv *env, jclass cls, jbyteArray pcm, jint len) {
	int frames = len / 320;
	unsigned char *out = malloc(6 + frames * 32);
	int size = 6;
	jbyte *in = (*env)->GetByteArrayElements(env, pcm, NULL);
	void *enc = Encoder_Interface_init(0);
	memcpy(out, "#!AMR\n", 6);
	for (int f = 0; f < frames; f++) {
		short speech[160];
		for (int i = 0; i < 160; i++) {
			unsigned char *p = (unsigned char *) in + f * 320 + 2 * i;
			speech[i] = (short) (p[0] | (p[1] << 8));
		}
		size += Encoder_Interface_Encode(enc, MR122, speech, out + size, 0);
	}
	Encoder_Interface_exit(enc);
	(*env)->ReleaseByteArrayElements(env, pcm, in, JNI_ABORT);
	jbyteArray res = (*env)->NewByteArray(env, size);
	(*env)->SetByteArrayRegion(env, res, 0, size, (jbyte *) out);
	free(out);
	return res;
}
