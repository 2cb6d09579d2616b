package com.brirebex.musicclient.nativemethod;

/**
 * Speex codec over the native library SpeexJNI (libspeex). One instance holds one encoder and/or
 * one decoder. PCM is 16-bit little-endian mono; mode 0 is narrowband (8 kHz, 160-sample frames).
 * The encoded stream is a run of packets, each one byte of length followed by the packet.
 */
public class SpeexWrapper {
	static {
		try {
			System.loadLibrary("SpeexJNI");
		} catch (Throwable e) {
			System.err.println("loadLibrary error!");
		}
	}

	private long mEncoder;
	private long mDecoder;

	/** Creates the encoder: mode 0 narrowband, 1 wideband, 2 ultra-wideband. */
	public void encodeInit(int mode) {
		if (mEncoder != 0) {
			native_destroy(mEncoder, true);
		}
		mEncoder = native_encodeInit(mode);
	}

	/** Encoder quality (0-10) and complexity (1-10). */
	public void setQuality(int quality, int complexity) {
		if (mEncoder != 0) {
			native_setQuality(mEncoder, quality, complexity);
		}
	}

	/**
	 * Encodes a whole PCM buffer (the last frame is padded with silence).
	 * @param header true puts the Speex header packet in front of the frames
	 * @return the packets, or null without an encoder or input
	 */
	public byte[] encode(byte[] pcm, boolean header) {
		if (mEncoder == 0 || pcm == null) {
			return null;
		}
		return native_encode(mEncoder, pcm, header);
	}

	public void decodeInit(int mode) {
		if (mDecoder != 0) {
			native_destroy(mDecoder, false);
		}
		mDecoder = native_decodeInit(mode);
	}

	/** Decodes packets written by encode back to PCM; a header packet is skipped. */
	public byte[] decode(byte[] data) {
		if (mDecoder == 0 || data == null) {
			return null;
		}
		return native_decode(mDecoder, data);
	}

	/** Frees the encoder and the decoder. */
	public void release() {
		if (mEncoder != 0) {
			native_destroy(mEncoder, true);
			mEncoder = 0;
		}
		if (mDecoder != 0) {
			native_destroy(mDecoder, false);
			mDecoder = 0;
		}
	}

	private static native long native_encodeInit(int mode);

	private static native long native_decodeInit(int mode);

	private static native void native_setQuality(long handle, int quality, int complexity);

	private static native byte[] native_encode(long handle, byte[] pcm, boolean header);

	private static native byte[] native_decode(long handle, byte[] data);

	private static native void native_destroy(long handle, boolean encoder);
}
