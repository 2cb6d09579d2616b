/*
 * Exercises the screens a recognition leads to: the fuzzy candidate screen and its sharing, the
 * no-result help, auto mode's block on playback, and the history screen. Each activity is built
 * with the intent extras it reads, its views are clicked, and the test checks started intents,
 * toasts, dialogs, the server store's tables and the local history and playlist databases. Before
 * a fuzzy screen opens, a hum file is written at the path Pcm2Amr gives for its history id, so
 * playback and sharing have audio to use. History rows are saved straight through HistoryHelper
 * with ids from nextId. After each test, reset clears those tables, the static mode and the shared
 * recording stream.
 */
package com.brirebex.musicclient.googleplay;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brirebex.musicclient.AppTestBase;
import com.brirebex.musicclient.orm.history.HistoryHelper;
import com.brirebex.musicclient.orm.history.OrmHistory;
import com.brirebex.musicclient.orm.history.OrmUnidentify;
import com.brirebex.musicclient.orm.playlist.OrmSongMenu;
import com.brirebex.musicclient.orm.playlist.OrmSongMenuSongs;
import com.brirebex.musicclient.orm.playlist.PlaylistHelper;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.stubserver.Fingerprint;
import com.brirebex.musicclient.util.Pcm2Amr;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import cn.sharesdk.framework.ShareSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens around a recognition: fuzzy candidates, no result, history, and auto mode's refusal of playback. */
public class RecognitionScreensTest extends AppTestBase {

	private final Context app = RuntimeEnvironment.getApplication();

	@After
	public void reset() throws Exception {
		FragmentMain.mState = FragmentMain.STATE_IDLE;
		clearedHistory();
		// The shared stream holds the recorded audio that noResultHelpNeedsFiveSeconds fills;
		// emptying it keeps that length from reaching later tests.
		AppMRadar.getInstance().getStream().reset();
	}

	private JSONObject song(String name) {
		for (JSONObject s : server.store.songs) {
			if (s.optString("name").equals(name)) {
				return s;
			}
		}
		throw new AssertionError(name);
	}

	/**
	 * Builds a track from the store's record with a chosen rating; the fuzzy screen shows this
	 * rating as similarity, so 0.87 appears as "87".
	 */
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
		// The byte count is seconds times 16000, that is 8000 samples a second at two bytes each;
		// 5 seconds give 80000 bytes.
		byte[] pcm = new byte[seconds * 16000];
		for (int i = 0; i < pcm.length / 2; i++) {
			// A 440 Hz sine with peak 8000, sampled 8000 times a second, so one cycle spans about
			// 18.2 samples.
			short v = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 8000));
			// Little-endian: the low byte first, then the high byte taken by a shift of 8.
			pcm[2 * i] = (byte) v;
			pcm[2 * i + 1] = (byte) (v >> 8);
		}
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(pcm);
		}
	}

	private ActivityFuzzy fuzzy(long historyId) throws Exception {
		// Two candidates: "River Song" rated 0.87 first and "Morning Light" rated 0.6 second.
		// Tests choose them by pager position, so this order matters.
		Intent i = new Intent(app, ActivityFuzzy.class).putExtra("historyid", historyId)
				.putExtra("tofuzzy", new DoresoMusicTrack[] { track("River Song", 0.87), track("Morning Light", 0.6) });
		return Robolectric.buildActivity(ActivityFuzzy.class, i).setup().get();
	}

	private static int background(android.view.View v) {
		// Returns the drawable resource the view's background was created from, or 0 when it has
		// none; this tells which state the play button shows.
		return v.getBackground() == null ? 0 : shadowOf(v.getBackground()).getCreatedFromResId();
	}

	@Test
	public void fuzzyShowsCandidatesWithSimilarity() throws Exception {
		hum(9001, 5);
		final ActivityFuzzy a = fuzzy(9001);
		final TextView num = (TextView) a.findViewById(R.id.tv_num);
		// Advances the main looper two seconds, so the screen's delayed updates have run before
		// its text is read.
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
		// Counts the bytes written to any AudioTrack; the listener is registered globally, which
		// is why finally removes it.
		ShadowAudioTrack.OnAudioDataWrittenListener ear = (track, data, format) -> heard.addAndGet(data.length);
		ShadowAudioTrack.addAudioDataListener(ear);
		try {
			final android.view.View play = a.findViewById(R.id.iv_play);
			play.performClick();
			// The one-second hum is 16000 bytes, so all of it must have been played and the button
			// must be back on its play drawable.
			waitFor(() -> heard.get() == 16000 && background(play) == R.drawable.fuzzy_iv_play);
		} finally {
			ShadowAudioTrack.removeAudioDataListener(ear);
		}
	}

	@Test
	@Config(qualifiers = "zh")
	public void shareHumCopiesTheLink() throws Exception {
		logIn("101");
		hum(9003, 3);
		ActivityFuzzy f = fuzzy(9003);
		((ViewPager) f.findViewById(R.id.viewpager)).setCurrentItem(1);
		f.findViewById(R.id.tv_share).performClick();
		Intent i = shadowOf(f).getNextStartedActivity();
		assertEquals(ActivityShareFuzzy.class.getName(), i.getComponent().getClassName());
		ActivityShareFuzzy a = Robolectric.buildActivity(ActivityShareFuzzy.class, i).setup().get();
		a.findViewById(R.id.link).performClick();
		final ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		// The link reaches the clipboard only after a server round trip, so the test polls for the
		// "/wap/hum?id=" text.
		waitFor(() -> cm.getPrimaryClip() != null && String.valueOf(cm.getPrimaryClip().getItemAt(0).getText()).contains("/wap/hum?id="));
		List<JSONObject> hums = server.store.table("humming");
		// The newest row of the humming table is the one this share created; the copied link ends
		// with its id.
		JSONObject hum = hums.get(hums.size() - 1);
		assertEquals("101", hum.getString("uid"));
		assertEquals(song("Morning Light").getString("md5"), hum.getString("md5sum"));
		assertEquals(60, hum.getInt("score"));
		assertTrue(String.valueOf(cm.getPrimaryClip().getItemAt(0).getText()).endsWith(hum.getString("id")));

		// shared to WeChat, the hum's text names its artist, song and score
		final int before = ShareSDK.getShared().size();
		// A fresh share screen is built from the same intent; the list of shares the library
		// recorded must grow by exactly one.
		Robolectric.buildActivity(ActivityShareFuzzy.class, i).setup().get().findViewById(R.id.wechat).performClick();
		waitFor(() -> ShareSDK.getShared().size() == before + 1);
		String text = ShareSDK.getShared().get(before).params.text;
		assertTrue(text, text.contains(song("Morning Light").getString("artist")) && text.contains("Morning Light")
				&& text.contains("60"));
	}

	@Test
	public void fuzzyShareDialogGoesWithTheScreen() throws Exception {
		logIn("101");
		hum(9005, 3);
		// Builds a second controller from the first screen's intent, so the screen can be driven
		// through pause, stop and destroy.
		ActivityController<ActivityFuzzy> c = Robolectric.buildActivity(ActivityFuzzy.class, fuzzy(9005).getIntent()).setup();
		c.get().findViewById(R.id.tv_share).performClick();
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		// Destroying the screen must dismiss the dialog it had open.
		c.pause().stop().destroy();
		assertFalse(d.isShowing());
		// The share click still ends in exactly one toast after the screen has gone.
		waitFor(() -> ShadowToast.shownToastCount() == 1);
	}

	@Test
	public void shareFuzzyDialogGoesWithThePanel() throws Exception {
		logIn("101");
		hum(9006, 3);
		// The share panel reads the track from "toactivitymore" and the id from "historyId", a key
		// spelled differently from the "historyid" that ActivityFuzzy gets.
		Intent i = new Intent(app, ActivityShareFuzzy.class).putExtra("toactivitymore", track("River Song", 0.87))
				.putExtra("historyId", 9006L);
		ActivityController<ActivityShareFuzzy> c = Robolectric.buildActivity(ActivityShareFuzzy.class, i).setup();
		c.get().findViewById(R.id.single).performClick();
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		c.pause().stop().destroy();
		assertFalse(d.isShowing());
		// Here the count reaches two toasts after the panel is destroyed.
		waitFor(() -> ShadowToast.shownToastCount() == 2);
	}

	@Test
	public void fuzzyGetHelpOpensSendHelp() throws Exception {
		// No hum is written for 9004; opening help from the fuzzy screen does not need one.
		ActivityFuzzy a = fuzzy(9004);
		a.findViewById(R.id.get_help).performClick();
		Intent help = shadowOf(a).getNextStartedActivity();
		assertEquals(ActivitySendHelp.class.getName(), help.getComponent().getClassName());
	}

	@Test
	public void noResultHelpNeedsFiveSeconds() throws Exception {
		AppMRadar.getInstance().getStream().reset();
		// 4 × 16384 = 65536 bytes are refused as too short. After 16384 more, the 81920 bytes open
		// ActivitySendHelp, so the limit lies between those two lengths.
		AppMRadar.getInstance().getStream().write(new byte[4 * 16384]);
		ActivityNoResult a = Robolectric.buildActivity(ActivityNoResult.class).setup().get();
		a.findViewById(R.id.linear_help).performClick();
		assertEquals(app.getString(R.string.sendhelp_record_tooshort), ShadowToast.getTextOfLatestToast());
		// A refused attempt starts no activity.
		assertEquals(null, shadowOf(a).getNextStartedActivity());

		AppMRadar.getInstance().getStream().write(new byte[16384]);
		a = Robolectric.buildActivity(ActivityNoResult.class).setup().get();
		a.findViewById(R.id.linear_help).performClick();
		assertEquals(ActivitySendHelp.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void autoModeRefusesMusicPlayback() throws Exception {
		// Setting the static mode to auto is enough; no recording has to run.
		FragmentMain.mState = FragmentMain.STATE_AUTO;
		// In auto mode a play request shows the auto_play_tip toast and leaves the player stopped.
		AppMRadar.getInstance().getIPlayerService().play();
		assertEquals(app.getString(R.string.auto_play_tip), ShadowToast.getTextOfLatestToast());
		assertFalse(AppMRadar.getInstance().getIPlayerService().isPlaying());
	}

	// ---- ActivityHistory

	private long nextId = System.currentTimeMillis();

	private HistoryHelper clearedHistory() throws Exception {
		HistoryHelper h = HistoryHelper.getHelper(app);
		// Empties both the history and the unidentified-recording tables, so list positions depend
		// only on the rows each test saves.
		h.getDaoHistory().deleteBuilder().delete();
		h.getDaoUnidentify().deleteBuilder().delete();
		return h;
	}

	private OrmHistory saved(HistoryHelper h, int type, DoresoMusicTrack... tracks) throws Exception {
		// The data blob is UTF-8 JSON of the form {"data":[{name, artist, md5, rating}, ...]},
		// with one entry per track in the given order. The row's desc and md5 come from the first
		// track, so at least one track is required.
		org.json.JSONArray data = new org.json.JSONArray();
		for (DoresoMusicTrack t : tracks) {
			data.put(new JSONObject().put("name", t.getName()).put("artist", t.getArtist()).put("md5", t.getMd5())
					.put("rating", t.getRating()));
		}
		OrmHistory row = new OrmHistory();
		row.set_id(++nextId);
		row.setData(new JSONObject().put("data", data).toString().getBytes("UTF-8"));
		row.setDesc(tracks[0].getName());
		row.setMd5(tracks[0].getMd5());
		row.setType(type);
		row.setDate("2026-12-17");
		h.save(row);
		return row;
	}

	private static void tapRow(ListView lv, int position) {
		// Builds the row view from the adapter and passes the position as both position and id, as
		// a tap on that row would.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
	}

	/** The list of the search-history page (page 0) and of the auto-history page (page 1). */
	private ListView search(ActivityHistory a) throws Exception {
		return (ListView) field(a, "mListViewSearch");
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField on ActivityHistory finds only fields declared in that class, not
		// inherited ones; setAccessible allows reading private fields.
		java.lang.reflect.Field f = ActivityHistory.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void historyOpensSingleAndFuzzyResults() throws Exception {
		HistoryHelper h = clearedHistory();
		saved(h, OrmHistory.TYPE_SINGLE, track("Night Drive", 0.9));
		OrmHistory fuzzy = saved(h, OrmHistory.TYPE_FUZZY, track("River Song", 0.8), track("Morning Light", 0.5));
		ActivityHistory a = Robolectric.buildActivity(ActivityHistory.class).setup().get();
		// Rows list newest first, so position 0 is the fuzzy row saved second and position 1 is
		// the single match.
		tapRow(search(a), 0);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(ActivityFuzzy.class.getName(), i.getComponent().getClassName());
		assertEquals(2, i.getParcelableArrayExtra("tofuzzy").length);
		// The fuzzy screen receives the row's id under "historyid", the key it uses to find the
		// hum kept for that row.
		assertEquals(fuzzy.get_id(), i.getLongExtra("historyid", 0));
		tapRow(search(a), 1);
		i = shadowOf(a).getNextStartedActivity();
		assertEquals(ActivitySingle.class.getName(), i.getComponent().getClassName());
		assertEquals("Night Drive", ((DoresoMusicTrack) i.getParcelableExtra("tosingle")).getName());
	}

	@Test
	public void historyResendsAnUnidentifiedRecording() throws Exception {
		final HistoryHelper h = clearedHistory();
		OrmUnidentify rec = new OrmUnidentify();
		rec.set_id(++nextId);
		rec.setData(Fingerprint.songPcm(song("Slow Rain"), 15, 10));
		h.saveOutlineHistory(rec);
		ActivityHistory a = Robolectric.buildActivity(ActivityHistory.class).setup().get();
		// Tapping an unidentified recording sends it again. Once matched, it leaves the queue and
		// becomes one history row, and the list still shows a single row.
		tapRow(search(a), 0);
		waitFor(() -> h.getOutlineHistoryCount() == 0 && !h.getHistory().isEmpty());
		assertEquals("Slow Rain", h.getHistory().get(0).getDesc());
		assertEquals(1, search(a).getAdapter().getCount());
	}

	@Test
	public void historyLeftWhileAResendRuns() throws Exception {
		final HistoryHelper h = clearedHistory();
		OrmUnidentify rec = new OrmUnidentify();
		rec.set_id(++nextId);
		rec.setData(Fingerprint.songPcm(song("Slow Rain"), 15, 10));
		h.saveOutlineHistory(rec);
		final java.util.concurrent.CountDownLatch answer = new java.util.concurrent.CountDownLatch(1);
		// The handler holds its answer until the latch opens, so the request is still in flight
		// when the screen is destroyed.
		server.on("recognize/match", req -> {
			answer.await();
			return "{}";
		});
		ActivityController<ActivityHistory> c = Robolectric.buildActivity(ActivityHistory.class).setup();
		tapRow(search(c.get()), 0);
		// The resend thread is read by reflection before teardown, so the test can wait for it
		// afterwards.
		Thread t = (Thread) field(c.get(), "recognizeThread");
		c.pause().stop().destroy();
		answer.countDown();
		// Waits up to 20 seconds for the thread, then idles the main looper so anything it posted
		// has run before the check.
		t.join(20000);
		ShadowLooper.idleMainLooper();
		// The recording is still queued: a resend that finishes after the screen is gone does not
		// remove it.
		assertEquals(1, h.getOutlineHistoryCount());
	}

	@Test
	public void historyDeletesSelectedRows() throws Exception {
		HistoryHelper h = clearedHistory();
		saved(h, OrmHistory.TYPE_SINGLE, track("Night Drive", 0.9));
		saved(h, OrmHistory.TYPE_SINGLE, track("Slow Rain", 0.9));
		ActivityHistory a = Robolectric.buildActivity(ActivityHistory.class).setup().get();
		// btn_del switches the list into selection mode, so the row tap below selects the row
		// instead of opening it.
		a.findViewById(R.id.btn_del).performClick();
		// Position 0 is the newest row, Slow Rain; deleting it leaves Night Drive.
		tapRow(search(a), 0);
		a.findViewById(R.id.btn_bottom_del).performClick();
		assertEquals(1, h.getHistory().size());
		assertEquals("Night Drive", h.getHistory().get(0).getDesc());
		assertEquals(1, search(a).getAdapter().getCount());
	}

	@Test
	public void historyAddsSelectedRowsToASongList() throws Exception {
		HistoryHelper h = clearedHistory();
		saved(h, OrmHistory.TYPE_SINGLE, track("Night Drive", 0.9));
		saved(h, OrmHistory.TYPE_FUZZY, track("River Song", 0.8), track("Morning Light", 0.5));
		PlaylistHelper lists = PlaylistHelper.getHelper(app);
		OrmSongMenu menu = new OrmSongMenu();
		// nanoTime gives a duration, and so a key, that no earlier list shares.
		menu.setDuration(System.nanoTime());
		menu.setName("From the radar");
		menu.setKey("radar" + menu.getDuration());
		lists.saveSonglist(menu);
		// Defaults to the last list, then takes the index whose key matches; that index is the row
		// picked in the popup.
		int at = lists.getAllSonglist().size() - 1;
		for (int i = 0; i < lists.getAllSonglist().size(); i++) {
			if (lists.getAllSonglist().get(i).getKey().equals(menu.getKey())) {
				at = i;
			}
		}
		ActivityHistory a = Robolectric.buildActivity(ActivityHistory.class).setup().get();
		a.findViewById(R.id.btn_del).performClick();
		tapRow(search(a), 0);
		tapRow(search(a), 1);
		a.findViewById(R.id.btn_bottom_fav).performClick();
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView menus = (ListView) pop.getContentView().findViewById(R.id.listview);
		// Picking the list in the popup adds the selected rows; idling the looper lets that
		// finish.
		menus.performItemClick(null, at, at);
		ShadowLooper.idleMainLooper();
		List<OrmSongMenuSongs> songs = lists.getAllSongInList(menu.getKey());
		// Two rows give two songs: the fuzzy row adds only its first candidate, River Song, and
		// rows are added newest first.
		assertEquals(2, songs.size());
		assertEquals("River Song", songs.get(0).getTitle());
		assertEquals("Night Drive", songs.get(1).getTitle());
		// Deletes the list so it does not stay in the playlist database.
		lists.deleteSonglist(menu.get_id());
	}

	@Test
	public void autoHistoryPage() throws Exception {
		HistoryHelper h = clearedHistory();
		saved(h, OrmHistory.TYPE_AUTO_SINGLE, track("Morning Light", 0.9));
		ActivityHistory a = Robolectric.buildActivity(ActivityHistory.class,
				ActivityHistory.getIntent(app, true, false)).setup().get();
		assertEquals(1, ((ViewPager) a.findViewById(R.id.viewpager)).getCurrentItem());
		assertEquals(0, search(a).getAdapter().getCount());
		ListView auto = (ListView) field(a, "mListViewAuto");
		assertEquals(1, auto.getAdapter().getCount());
		tapRow(auto, 0);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals("Morning Light", ((DoresoMusicTrack) i.getParcelableExtra("tosingle")).getName());
	}
}
