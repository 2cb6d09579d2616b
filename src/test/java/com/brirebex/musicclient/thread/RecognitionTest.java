/*
 * Checks RecognizeThread.recognize against the stub server's songs, with DoresoJSON parsing its
 * raw answer into tracks. PCM that Fingerprint builds from a stored song at an offset matches that
 * song, a song with a cover gives two candidates, and noise or silence gives none.
 */
package com.brirebex.musicclient.thread;

import com.brirebex.musicclient.AppTestBase;
import com.brirebex.musicclient.record.DoresoJSON;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.stubserver.Fingerprint;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RecognitionTest extends AppTestBase {

	private DoresoMusicTrack[] recognize(byte[] pcm) {
		return DoresoJSON.GetJSONString(RecognizeThread.recognize(RuntimeEnvironment.getApplication(), pcm));
	}

	private JSONObject song(String name) {
		for (JSONObject s : server.store.songs) {
			if (s.optString("name").equals(name)) {
				return s;
			}
		}
		// A name not in the store fails the test, with the name as the message.
		throw new AssertionError(name);
	}

	@Test
	public void aRecordingMatchesOneSongSeveralOrNone() {
		DoresoMusicTrack[] one = recognize(Fingerprint.songPcm(song("Night Drive"), 12, 8));
		assertEquals(1, one.length);
		assertEquals("Night Drive", one[0].getName());
		assertEquals(song("Night Drive").optString("md5"), one[0].getMd5());
		// The offset is in milliseconds: a start 12 seconds in should come back as 12000, within
		// 300 either way.
		assertTrue(Math.abs(one[0].getOffset() - 12000) < 300);

		// A song and its cover share the tune: both are candidates.
		assertEquals(2, recognize(Fingerprint.songPcm(song("River Song"), 3, 8)).length);

		byte[] noise = new byte[8 * 16000];
		// The fixed seed 7 makes the noise the same on every run.
		new Random(7).nextBytes(noise);
		assertEquals(0, recognize(noise).length);
		// An all-zero buffer stands for silence.
		assertEquals(0, recognize(new byte[8 * 16000]).length);
	}
}
