/*
 * Drives recognition end to end under Robolectric. Each test feeds the shadow microphone with PCM,
 * through hear or its own source, then taps a control on ActivityMain or starts a service. It then
 * waits for the started activity, the history tables or the notification that the result should
 * produce. Songs are looked up by name in the server store, so the fed fingerprint and the
 * expected md5 come from the same record. FragmentMain.mState is static and the audio source is
 * global, so both are reset after every test; otherwise a test left in auto mode or with an
 * endless source would carry into the next.
 */
package com.brirebex.musicclient.googleplay;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.brirebex.musicclient.AppTestBase;
import com.brirebex.musicclient.orm.history.HistoryHelper;
import com.brirebex.musicclient.orm.history.OrmHistory;
import com.brirebex.musicclient.orm.history.OrmUnidentify;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.services.MyWidgetService;
import com.brirebex.musicclient.services.RecognizerService;
import com.brirebex.musicclient.stubserver.Fingerprint;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Recognition from the MAIN tab, its results, offline recordings, auto mode and the widget. */
public class RadarTest extends AppTestBase {

	/**
	 * Application context used for the history helper and the system-service lookups.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Runs after every test to put back the shared state the tests change: the shadow microphone
	 * source and the static recognition state.
	 */
	@After
	public void quiet() {
		ShadowAudioRecord.clearSource();
		FragmentMain.mState = FragmentMain.STATE_IDLE;
	}

	/** The microphone hears the PCM, once through, then nothing. */
	private static void hear(final byte[] pcm) {
		// A one-element array, so the anonymous reader can advance the read position; a plain
		// local would have to be effectively final.
		final int[] pos = { 0 };
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				int n = Math.min(size, pcm.length - pos[0]);
				// Once the PCM is used up, every read returns -1, so the recorder sees an end of
				// input rather than silence. For 160000 bytes read in 4096-byte chunks, that is 39
				// full reads, one of 256 bytes, then -1.
				if (n <= 0) {
					return -1;
				}
				System.arraycopy(pcm, pos[0], data, offset, n);
				pos[0] += n;
				return n;
			}
		});
	}

	/**
	 * Finds the store's song record by its "name" field; an unknown name fails the test with that
	 * name as its message.
	 */
	private JSONObject song(String name) {
		for (JSONObject s : server.store.songs) {
			if (s.optString("name").equals(name)) {
				return s;
			}
		}
		throw new AssertionError(name);
	}

	/**
	 * Builds and starts ActivityMain, then clicks the record button; the caller must set the
	 * microphone source first, because recording begins on this click.
	 */
	private ActivityMain tapRecord() {
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		main.findViewById(R.id.iv_record).performClick();
		return main;
	}

	@Test
	public void recogniseASong() throws Exception {
		hear(Fingerprint.songPcm(song("Night Drive"), 20, 10));
		final ActivityMain main = tapRecord();
		// An animation on the frame is the visible sign that recording has started, checked before
		// any result arrives.
		assertTrue(main.findViewById(R.id.frame).getAnimation() != null);
		// Recognition finishes off the main thread, so the test polls until an activity start has
		// been queued.
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent single = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivitySingle.class.getName(), single.getComponent().getClassName());
		DoresoMusicTrack track = single.getParcelableExtra("tosingle");
		assertEquals("Night Drive", track.getName());
		OrmHistory saved = HistoryHelper.getHelper(app).getHistory().get(0);
		assertEquals(song("Night Drive").getString("md5"), saved.getMd5());
		// Type 1 marks a single match; the test below expects 0 when several candidates come back.
		assertEquals(1, saved.getType());
	}

	@Test
	public void severalCandidatesOpenTheFuzzyScreen() throws Exception {
		hear(Fingerprint.songPcm(song("River Song"), 5, 10));
		final ActivityMain main = tapRecord();
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent fuzzy = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityFuzzy.class.getName(), fuzzy.getComponent().getClassName());
		// Both candidates reach the fuzzy screen as a parcelable array under "tofuzzy".
		assertEquals(2, fuzzy.getParcelableArrayExtra("tofuzzy").length);
		assertEquals(0, HistoryHelper.getHelper(app).getHistory().get(0).getType());
	}

	@Test
	public void noResultThenRecordAgain() throws Exception {
		// 160000 bytes of random noise; the fixed seed makes the input the same on every run, so
		// the no-result outcome repeats.
		byte[] noise = new byte[10 * 16000];
		new Random(3).nextBytes(noise);
		hear(noise);
		final ActivityMain main = tapRecord();
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent none = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityNoResult.class.getName(), none.getComponent().getClassName());
		// A failed recognition leaves the history empty.
		assertTrue(HistoryHelper.getHelper(app).getHistory().isEmpty());

		hear(Fingerprint.songPcm(song("Paper Boats"), 0, 10));
		// Answering the no-result screen with NORESUL_AGAIN makes the main screen record again,
		// now hearing the song queued on the line above.
		shadowOf(main).receiveResult(none, ActivityNoResult.NORESUL_AGAIN, new Intent());
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals(ActivitySingle.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void offlineRecordingIsRecognisedWhenTheNetworkReturns() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is kept so it can be restored after the offline part.
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network the recording is not sent; it is stored as one offline row and
		// ActivityNoResult1 is shown.
		shadowOf(cm).setActiveNetworkInfo(null);
		hear(Fingerprint.songPcm(song("Slow Rain"), 15, 10));
		final ActivityMain main = tapRecord();
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals(ActivityNoResult1.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		final HistoryHelper history = HistoryHelper.getHelper(app);
		assertEquals(1, history.getOutlineHistoryCount());

		shadowOf(cm).setActiveNetworkInfo(online);
		// Starting RecognizerService with the network back sends the stored recording; the wait
		// ends only when the queue is empty and a history row exists.
		Robolectric.buildService(RecognizerService.class).create().startCommand(0, 1);
		waitFor(() -> history.getOutlineHistoryCount() == 0 && !history.getHistory().isEmpty());
		assertEquals("Slow Rain", history.getHistory().get(0).getDesc());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(RecognizerService.RECOGNIZER_NOTIFY_ID));
	}

	/** Offline recordings are recognised in turn, also past one the service answers empty for. */
	@Test
	public void offlineQueueGoesOnAfterAnEmptyAnswer() throws Exception {
		final HistoryHelper history = HistoryHelper.getHelper(app);
		// Two queued recordings, ids 1 and 2, each 16000 zero bytes.
		for (long id = 1; id <= 2; id++) {
			OrmUnidentify u = new OrmUnidentify();
			u.set_id(id);
			u.setData(new byte[16000]);
			history.saveOutlineHistory(u);
		}
		// Every match request gets an empty body.
		server.on("recognize/match", req -> "");
		RecognizerService service = Robolectric.buildService(RecognizerService.class).create().startCommand(0, 1).get();
		// The service must still be running after the start command, and the queue must drain to
		// zero even though no answer yields a history row.
		assertFalse(shadowOf(service).isStoppedBySelf());
		waitFor(() -> history.getOutlineHistoryCount() == 0);
		assertTrue(history.getHistory().isEmpty());
	}

	@Test
	public void autoModeKeepsRecognisingIntoTheAutoHistory() throws Exception {
		final byte[] clip = Fingerprint.songPcm(song("Morning Light"), 4, 10);
		// Unlike hear, this source never ends: it always fills the whole buffer and wraps pos
		// modulo the clip length, so auto mode can record again and again. For a 1000-byte clip at
		// pos 990 and size 20, it copies bytes 990 to 999 and then 0 to 9.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			int pos;

			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++) {
					data[offset + i] = clip[pos++ % clip.length];
				}
				return size;
			}
		});
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		main.findViewById(R.id.tv_auto).performClick();
		assertEquals(FragmentMain.STATE_AUTO, FragmentMain.mState);
		final HistoryHelper history = HistoryHelper.getHelper(app);
		// At least two auto entries show that auto mode carried on after its first result; none
		// reach the normal history and no result screen opens.
		waitFor(() -> history.getAutoHistory().size() >= 2);
		assertTrue(history.getHistory().isEmpty());
		assertEquals(null, shadowOf(main).peekNextStartedActivity());

		// auto mode is recording again; a record tap changes nothing
		final int saved = history.getAutoHistory().size();
		main.findViewById(R.id.iv_record).performClick();
		assertEquals(FragmentMain.STATE_AUTO, FragmentMain.mState);
		assertTrue(main.findViewById(R.id.tv_auto).isSelected());
		// Two more auto entries after the tap show that recording went on.
		waitFor(() -> history.getAutoHistory().size() >= saved + 2);

		// A second tap on the auto control leaves auto mode and clears its selected state.
		main.findViewById(R.id.tv_auto).performClick();
		assertEquals(FragmentMain.STATE_IDLE, FragmentMain.mState);
		assertTrue(!main.findViewById(R.id.tv_auto).isSelected());
	}

	@Test
	public void widgetRecordStartsARecognition() throws Exception {
		hear(Fingerprint.songPcm(song("Northern Lines"), 10, 10));
		// The widget service's "record" action starts ActivityMain. The test builds that activity
		// from the same intent, so the recognition it triggers runs there and opens
		// ActivitySingle.
		Robolectric.buildService(MyWidgetService.class).create()
				.withIntent(new Intent(app, MyWidgetService.class).setAction("record")).startCommand(0, 1);
		Intent toMain = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ActivityMain.class.getName(), toMain.getComponent().getClassName());
		final ActivityMain main = Robolectric.buildActivity(ActivityMain.class, toMain).setup().get();
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent single = shadowOf(main).getNextStartedActivity();
		assertEquals("Northern Lines", ((DoresoMusicTrack) single.getParcelableExtra("tosingle")).getName());
	}
}
