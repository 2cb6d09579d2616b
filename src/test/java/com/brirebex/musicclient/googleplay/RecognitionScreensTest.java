package com.brirebex.musicclient.googleplay;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.brirebex.musicclient.AppTestBase;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.util.Pcm2Amr;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens around a recognition: fuzzy candidates, no result, history, and auto mode's refusal of playback. */
public class RecognitionScreensTest extends AppTestBase {

	private final Context app = RuntimeEnvironment.getApplication();

	@After
	public void reset() {
		FragmentMain.mState = FragmentMain.STATE_IDLE;
		AppMRadar.getInstance().getStream().reset();
		MRadarUtil.LoginUtil.clearLoginInfo(app);
	}

	private DoresoMusicTrack track(String name, double rating) throws Exception {
		for (JSONObject s : server.store.songs) {
			if (s.optString("name").equals(name)) {
				DoresoMusicTrack t = new DoresoMusicTrack();
				t.setMd5(s.getString("md5"));
				t.setName(name);
				t.setArtist(s.optString("artist"));
				t.setRating(rating);
				return t;
			}
		}
		throw new AssertionError(name);
	}

	/** A recorded hum of the given length in seconds (8 kHz 16-bit mono) kept for the history id. */
	private static void hum(long historyId, int seconds) throws Exception {
		File f = new File(Pcm2Amr.getHumPath(historyId));
		f.getParentFile().mkdirs();
		byte[] pcm = new byte[seconds * 16000];
		for (int i = 0; i < pcm.length / 2; i++) {
			short v = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 8000));
			pcm[2 * i] = (byte) v;
			pcm[2 * i + 1] = (byte) (v >> 8);
		}
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(pcm);
		}
	}

	private ActivityFuzzy fuzzy(long historyId) throws Exception {
		Intent i = new Intent(app, ActivityFuzzy.class).putExtra("historyid", historyId)
				.putExtra("tofuzzy", new DoresoMusicTrack[] { track("River Song", 0.87), track("Morning Light", 0.6) });
		return Robolectric.buildActivity(ActivityFuzzy.class, i).setup().get();
	}

	private static int background(android.view.View v) {
		return v.getBackground() == null ? 0 : shadowOf(v.getBackground()).getCreatedFromResId();
	}

	private void logIn() throws Exception {
		server.store.userBy("uid", "101").put("token", "t101");
		MRadar.Login.UID = "101";
		MRadar.Login.TOKEN = "t101";
	}

	@Test
	public void fuzzyShowsCandidatesWithSimilarity() throws Exception {
		hum(9001, 5);
		final ActivityFuzzy a = fuzzy(9001);
		final TextView num = (TextView) a.findViewById(R.id.tv_num);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		assertEquals("87", num.getText().toString());
		TextView name = (TextView) a.findViewById(R.id.viewpager).findViewById(R.id.tv_name);
		assertEquals("River Song", name.getText().toString());
	}

	@Test
	public void fuzzyPlaysYourOwnHum() throws Exception {
		hum(9002, 1);
		final ActivityFuzzy a = fuzzy(9002);
		final java.util.concurrent.atomic.AtomicInteger heard = new java.util.concurrent.atomic.AtomicInteger();
		ShadowAudioTrack.OnAudioDataWrittenListener ear = (track, data, format) -> heard.addAndGet(data.length);
		ShadowAudioTrack.addAudioDataListener(ear);
		try {
			final android.view.View play = a.findViewById(R.id.iv_play);
			play.performClick();
			waitFor(() -> heard.get() == 16000 && background(play) == R.drawable.fuzzy_iv_play);
		} finally {
			ShadowAudioTrack.removeAudioDataListener(ear);
		}
	}

	@Test
	public void shareHumCopiesTheLink() throws Exception {
		logIn();
		hum(9003, 3);
		Intent i = new Intent(app, ActivityShareFuzzy.class).putExtra("toactivitymore", track("River Song", 0.87))
				.putExtra("historyId", 9003L);
		ActivityShareFuzzy a = Robolectric.buildActivity(ActivityShareFuzzy.class, i).setup().get();
		a.findViewById(R.id.link).performClick();
		final ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		waitFor(() -> cm.getPrimaryClip() != null && String.valueOf(cm.getPrimaryClip().getItemAt(0).getText()).contains("/wap/hum?id="));
		JSONObject hum = server.store.table("hums").get(server.store.table("hums").size() - 1);
		assertEquals("101", hum.getString("uid"));
		assertEquals(87, hum.getInt("score"));
		assertTrue(String.valueOf(cm.getPrimaryClip().getItemAt(0).getText()).endsWith(hum.getString("id")));
	}

	@Test
	public void fuzzyGetHelpOpensSendHelp() throws Exception {
		ActivityFuzzy a = fuzzy(9004);
		a.findViewById(R.id.get_help).performClick();
		Intent help = shadowOf(a).getNextStartedActivity();
		assertEquals(ActivitySendHelp.class.getName(), help.getComponent().getClassName());
	}

	@Test
	public void noResultHelpNeedsFiveSeconds() throws Exception {
		AppMRadar.getInstance().getStream().reset();
		AppMRadar.getInstance().getStream().write(new byte[4 * 16384]);
		ActivityNoResult a = Robolectric.buildActivity(ActivityNoResult.class).setup().get();
		a.findViewById(R.id.linear_help).performClick();
		assertEquals(app.getString(R.string.sendhelp_record_tooshort), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(a).getNextStartedActivity());

		AppMRadar.getInstance().getStream().write(new byte[16384]);
		a = Robolectric.buildActivity(ActivityNoResult.class).setup().get();
		a.findViewById(R.id.linear_help).performClick();
		assertEquals(ActivitySendHelp.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void autoModeRefusesMusicPlayback() throws Exception {
		FragmentMain.mState = FragmentMain.STATE_AUTO;
		AppMRadar.getInstance().getIPlayerService().play();
		assertEquals(app.getString(R.string.auto_play_tip), ShadowToast.getTextOfLatestToast());
		assertTrue(!AppMRadar.getInstance().getIPlayerService().isPlaying());
	}
}
