package com.brirebex.musicclient.util;

/**
 * The recordings of hums: kept as PCM (8 kHz, 16-bit, mono) under the record folder by the
 * history id of their result, and encoded to AMR for uploading.
 */
public class Pcm2Amr {

	static {
		System.loadLibrary("AmrCodec");
	}

	public static String getHumPath(long historyId) {
		return MRadar.SDPath.SDPATH_DORESO_RECORD + historyId + ".pcm";
	}

	/** An AMR-NB file of the PCM. */
	public static byte[] pcm2amr(byte[] pcm) {
		return encode(pcm, pcm.length);
	}

	private static native byte[] encode(byte[] pcm, int len);
}
