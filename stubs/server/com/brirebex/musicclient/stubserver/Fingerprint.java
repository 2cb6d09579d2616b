/*
 * Stand-in server (see StubServer): the catalogue songs' audio and the fingerprint matching of
 * recognition. Each song's clip is a melody of 512 ms notes on 24 semitones from 220 Hz, drawn
 * from its md5 (or from the md5 named by "melody_of", a cover of another song). A fingerprint is
 * what stubs/native/DClient.c makes: 'F' 'P' mode, then per 1024-sample frame the strongest
 * pitch, 255 when quiet. Mode 1 (humming) matches in any key.
 */
package com.brirebex.musicclient.stubserver;

import org.json.JSONObject;

import java.util.Random;

public class Fingerprint {

	public static final int RATE = 8000;
	static final int FRAME = 1024;
	static final int NOTE = 4096;
	static final int NOTES = 64;

	/** 8 kHz 16-bit little-endian mono PCM of a song, from second start for seconds. */
	public static byte[] songPcm(JSONObject song, double start, double seconds) {
		int[] melody = melody(song.optString("melody_of", song.optString("md5")));
		int from = (int) (start * RATE), n = (int) (seconds * RATE);
		byte[] out = new byte[n * 2];
		for (int i = 0; i < n; i++) {
			int t = from + i;
			int note = melody[(t / NOTE) % NOTES];
			double f = 220.0 * Math.pow(2, note / 12.0);
			int v = (int) (8000 * Math.sin(2 * Math.PI * f * t / RATE));
			out[2 * i] = (byte) v;
			out[2 * i + 1] = (byte) (v >> 8);
		}
		return out;
	}

	static int[] melody(String md5) {
		Random r = new Random(md5.hashCode());
		int[] m = new int[NOTES];
		for (int i = 0; i < NOTES; i++) {
			m[i] = r.nextInt(24);
		}
		return m;
	}

	/** The frames of a whole song, as the client library would fingerprint it. */
	static int[] songFrames(JSONObject song) {
		int[] melody = melody(song.optString("melody_of", song.optString("md5")));
		int[] frames = new int[NOTES * NOTE / FRAME];
		for (int i = 0; i < frames.length; i++) {
			frames[i] = melody[i * FRAME / NOTE];
		}
		return frames;
	}

	/**
	 * The share of the query's tone frames that agree with the song at the best frame offset,
	 * and that offset: {score, offset}. Humming agrees on intervals, not on the key.
	 */
	static double[] match(byte[] query, int[] song, boolean hum) {
		double best = 0;
		int bestOffset = 0;
		for (int off = 0; off + query.length - 3 <= song.length; off++) {
			int tones = 0, agree = 0;
			int[] shift = new int[48];
			for (int i = 3; i < query.length; i++) {
				int q = query[i] & 0xff;
				if (q == 255) {
					continue;
				}
				tones++;
				int d = q - song[off + i - 3];
				if (hum) {
					shift[d + 24]++;
				} else if (d == 0) {
					agree++;
				}
			}
			if (hum) {
				for (int c : shift) {
					agree = Math.max(agree, c);
				}
			}
			double score = tones < 8 ? 0 : (double) agree / tones;
			if (score > best) {
				best = score;
				bestOffset = off;
			}
		}
		return new double[] { best, bestOffset };
	}
}
