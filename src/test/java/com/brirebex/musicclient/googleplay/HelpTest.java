package com.brirebex.musicclient.googleplay;

import com.brirebex.musicclient.AppTestBase;
import com.brirebex.musicclient.nativemethod.SpeexWrapper;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Help requests. The job tests (ask with a recording or a text) join when their screens compile;
 * see pending/src/test in the downloads branch.
 */
public class HelpTest extends AppTestBase {

	/** 8 kHz 16-bit mono little-endian PCM of a tone. */
	static byte[] tone(int seconds) {
		byte[] pcm = new byte[seconds * 16000];
		for (int i = 0; i < pcm.length / 2; i++) {
			short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
			pcm[2 * i] = (byte) v;
			pcm[2 * i + 1] = (byte) (v >> 8);
		}
		return pcm;
	}

	static double rms(byte[] pcm) {
		double sum = 0;
		for (int i = 0; i < pcm.length / 2; i++) {
			short v = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
			sum += (double) v * v;
		}
		return Math.sqrt(sum / (pcm.length / 2));
	}

	/** The uploaded clip is Speex as ActivitySendHelp encodes it; played back it is the recording again. */
	@Test
	public void speexClipDecodesBackToTheRecording() {
		byte[] pcm = tone(2);
		SpeexWrapper enc = new SpeexWrapper();
		enc.encodeInit(0);
		enc.setQuality(10, 10);
		byte[] clip = enc.encode(pcm, false);
		assertTrue(clip.length > 0 && clip.length < pcm.length / 4);

		SpeexWrapper dec = new SpeexWrapper();
		dec.decodeInit(0);
		byte[] back = dec.decode(clip);
		assertEquals(pcm.length, back.length);
		assertEquals(rms(pcm), rms(back), rms(pcm) * 0.3);
		enc.release();
		dec.release();
	}
}
