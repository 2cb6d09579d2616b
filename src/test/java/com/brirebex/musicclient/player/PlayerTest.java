/*
 * Tests the player engine and the loaders behind it against the stub server. PlayerEngine and
 * PlayerManager are singletons: engine events pass through the created PlayerService to
 * PlayerManager and on to a Recorder registered under key 1, so every test undoes its state in
 * stopPlayer. Time is advanced by idling the main looper, which runs posted listener events and
 * playback progress. Other tests cover Playlist selection and wrapping, album art cached in memory
 * then on disk, lyrics fetched then served from a file, LRC parsing rules, and the error codes
 * reported when a track cannot play.
 */
package com.brirebex.musicclient.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.brirebex.musicclient.AppTestBase;
import com.brirebex.musicclient.googleplay.AppMRadar;
import com.brirebex.musicclient.googleplay.R;
import com.brirebex.musicclient.image.FinalBitmap;
import com.brirebex.musicclient.image.core.BitmapDisplayConfig;
import com.brirebex.musicclient.image.display.Displayer;
import com.brirebex.musicclient.lyric.LoadLrcTask;
import com.brirebex.musicclient.lyric.LyricsBody;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.util.MRadar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Native graphics give decoded bitmaps real pixels, which the album-art test reads.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerTest extends AppTestBase {

	private static final String MORNING = "59c6e15b32a134797136d002786287bf";
	private static final String RIVER = "c093758b5948a213b8ec4738102963cd";
	/** Northern Lines: in the catalogue without a lyric. */
	private static final String NORTHERN = "53f250c6a0a25cc328718e2d3a766168";

	/**
	 * Application context from Robolectric, used for resources and image views.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	/** What the app starts to hand the engine's events on to PlayerManager. */
	private ServiceController<PlayerService> service;

	@After
	public void stopPlayer() {
		// Null in tests that never create the service.
		if (service != null) {
			service.destroy();
		}
		PlayerEngine.getInstance().stop();
		PlayerEngine.getInstance().clear();
		PlayerEngine.getInstance().setRepeatMode(PlayerEngine.REPEAT_LIST);
		// Key 1 matches the key used in setPlayEngineListener.
		PlayerManager.getInstance().removePlayListener(1);
	}

	// ---- jobs ----

	@Test
	public void playTrack() throws Exception {
		// The length in ms registered with ShadowMediaPlayer, later used to run a track to its
		// end.
		int duration = addStream(MORNING);
		addStream(RIVER);
		Playlist list = PlayerManager.getInstance().getPlaylist();
		list.clear();
		list.addTrack(track(MORNING));
		list.addTrack(track(RIVER));
		PlayerEngine engine = PlayerEngine.getInstance();
		// The service is created before play, since it is what hands the engine's events on.
		service = Robolectric.buildService(PlayerService.class).create();
		engine.setPlaylist(list);
		final Recorder rec = new Recorder();
		PlayerManager.getInstance().setPlayEngineListener(rec, 1);

		engine.play(false);
		// Preparing the track is asynchronous, so the first start event is polled for.
		waitFor(() -> rec.count("start:" + MORNING) == 1);
		assertEquals(0, list.getSelectedIndex());
		// The engine itself asked the server for the stream link; addStream's own request was
		// cleared.
		assertEquals(MORNING, server.last("getmp3Link.php").get("md5"));
		assertTrue(engine.isPlaying());
		assertEquals(duration, engine.getDuration());
		// Advancing the main looper by 1000 ms produces a progress event at 1000.
		idle(1000);
		assertTrue(rec.events.contains("progress:1000"));

		engine.pause();
		assertFalse(engine.isPlaying());
		// The pause event is posted to the main looper, not sent inside pause().
		assertFalse("events arrive after the call", rec.events.contains("pause:" + MORNING));
		// Idling with zero time runs only tasks that are already due, here the pause event.
		idle(0);
		assertTrue(rec.events.contains("pause:" + MORNING));
		idle(1000);
		// While paused, 1000 ms of idle time leave the position where it was.
		assertEquals(1000, engine.getPosition());

		engine.play(false);
		idle(0);
		assertTrue(rec.events.contains("resume:" + MORNING));
		// Seeks to 2500 ms; the position reads back after the posted work runs.
		engine.playFromPosition(2500);
		idle(0);
		assertEquals(2500, engine.getPosition());

		// A user's next(true) starts River Song at index 1.
		engine.next(true);
		waitFor(() -> rec.count("start:" + RIVER) == 1);
		assertEquals(1, list.getSelectedIndex());

		engine.setRepeatMode(PlayerEngine.REPEAT_ONE);
		// Under REPEAT_ONE, running River Song to its end starts it again.
		idle(duration);
		waitFor(() -> rec.count("start:" + RIVER) == 2);
		engine.setRepeatMode(PlayerEngine.REPEAT_LIST);
		// Under REPEAT_LIST, the end of the last track wraps to Morning Light.
		idle(duration);
		waitFor(() -> rec.count("start:" + MORNING) == 2);
		// Every listener event came on the main thread.
		assertFalse(rec.events.contains("offmain"));
	}

	@Test
	public void albumArtComesFromTheServerThenFromTheCache() throws Exception {
		// Empties the disk cache so the first display must fetch from the server.
		clearDir(MRadar.SDPath.SDPATH_DORESO_IMAGE);
		FinalBitmap fb = AppMRadar.getInstance().getFinalBitmap();
		final List<View> shown = new ArrayList<View>();
		// Notes each view the loader finishes displaying.
		fb.addDisplayer(new Displayer() {
			public void loadCompletedisplay(View imageView, Bitmap bitmap, BitmapDisplayConfig config) {
				shown.add(imageView);
			}

			public void loadFailDisplay(View imageView, Bitmap bitmap) {
			}
		}, "test");
		String url = "http://music.vendor.example/apptest/v2.php/image/get_album?size=big&md5=" + MORNING;
		final ImageView first = new ImageView(ctx);
		fb.display(first, url, true);
		waitFor(() -> first.getDrawable() != null);
		Bitmap bitmap = ((BitmapDrawable) first.getDrawable()).getBitmap();
		assertEquals(240, bitmap.getWidth());
		// The expected pixel is opaque with the low 24 bits of MORNING.hashCode(), tying the
		// bitmap to this md5.
		assertEquals(0xFF000000 | (MORNING.hashCode() & 0xFFFFFF), bitmap.getPixel(5, 5));
		assertEquals("big", server.last("image/get_album").get("size"));

		ImageView second = new ImageView(ctx);
		fb.display(second, url, true);
		// The second display is served from memory: the same Bitmap instance, still one request.
		assertSame(bitmap, ((BitmapDrawable) second.getDrawable()).getBitmap());
		assertEquals(1, requests("image/get_album"));
		assertEquals(2, shown.size());

		// With the memory cache cleared, the bitmap still comes from the disk cache without
		// another request.
		fb.clearMemoryCache();
		assertNotNull("kept on disk", fb.getBitmapFromCache(url));
		assertEquals(1, requests("image/get_album"));
	}

	@Test
	public void loadLyrics() throws Exception {
		File file = new File(MRadar.SDPath.SDPATH_DORESO_LYRIC + MORNING + ".lrc");
		// No stored file, so the lyric must come from the server.
		file.delete();
		// 6 is the handler message this task sends when the lyric loaded; 7 below is sent when
		// none is found.
		assertEquals(Integer.valueOf(6), runLoadLrcTask(MORNING));
		LyricsBody body = LyricsBody.getLyric(ctx, file.getPath());
		assertEquals("First line of Morning Light", body.getSentenceText(body.getCurrentIndex(6000)));

		// The second run reads the file written by the first, so the server sees one lyric
		// request.
		assertEquals("the stored file serves again", Integer.valueOf(6), runLoadLrcTask(MORNING));
		assertEquals(1, requests("getlrc.php"));
	}

	// ---- rules and error paths ----

	@Test
	public void lyricMissingOrUnreachable() throws Exception {
		File file = new File(MRadar.SDPath.SDPATH_DORESO_LYRIC + NORTHERN + ".lrc");
		file.delete();
		// A song without a lyric gives 7 and writes no file.
		assertEquals(Integer.valueOf(7), runLoadLrcTask(NORTHERN));
		assertFalse(file.exists());
		assertEquals(ctx.getString(R.string.lrc_none), LyricsBody.getLastLrcErrorMsg());

		server.stop();
		// With the server down the task still gives 7; only the last error message differs.
		assertEquals(Integer.valueOf(7), runLoadLrcTask(NORTHERN));
		assertEquals(ctx.getString(R.string.lrc_load_fail), LyricsBody.getLastLrcErrorMsg());
	}

	@Test
	public void lrcParsing() throws Exception {
		LyricsBody body = LyricsBody.getLyric(ctx, lrcFile("[ti:Song]\n[ar:Someone]\n"
				+ "[00:05.50]second\n"
				+ "[00:01]first\n"
				+ "[00:10.5][01:00.250]chorus\n"
				+ "no time tag\n"
				+ "[00:20:30]\n"));
		// ti and ar lines and a line without a time tag are not sentences, and a line with two
		// tags counts twice: 5 in all.
		assertEquals(5, body.getSentenceCnt());
		// No sentence has started before 1000 ms, so the index is -1.
		assertEquals(-1, body.getCurrentIndex(999));
		assertEquals("first", body.getSentenceText(body.getCurrentIndex(1000)));
		// A sentence stays current up to 1 ms before the next one starts at 5500.
		assertEquals("first", body.getSentenceText(body.getCurrentIndex(5499)));
		assertEquals("second", body.getSentenceText(body.getCurrentIndex(5500)));
		// [00:10.5] is read as 10,500 ms.
		assertEquals("chorus", body.getSentenceText(body.getCurrentIndex(10500)));
		// [00:20:30] is read as 20,300 ms, with the second colon taken like the dot, and its text
		// is empty.
		assertEquals("", body.getSentenceText(body.getCurrentIndex(20300)));
		// Sorted by time, index 3 is the empty line at 20,300, current until the chorus at 60,250.
		assertEquals(3, body.getCurrentIndex(59999));
		// [01:00.250] is read as 60,250 ms.
		assertEquals("chorus", body.getSentenceText(body.getCurrentIndex(60250)));

		LyricsBody early = LyricsBody.getLyric(ctx, lrcFile("[offset:500]\n[00:02.00]a\n[00:04.00]b\n"));
		assertEquals("b", early.getSentenceText(early.getCurrentIndex(3500)));
		LyricsBody late = LyricsBody.getLyric(ctx, lrcFile("[offset:-500]\n[00:02.00]a\n[00:04.00]b\n"));
		assertEquals("a", late.getSentenceText(late.getCurrentIndex(4400)));

		// A file with tags but no timed lines gives null and the lrc_none message.
		assertNull(LyricsBody.getLyric(ctx, lrcFile("[ti:Only a title]\n")));
		assertEquals(ctx.getString(R.string.lrc_none), LyricsBody.getLastLrcErrorMsg());
		// A missing file gives null and the lrc_file_not_found message.
		assertNull(LyricsBody.getLyric(ctx, "/no/such/file.lrc"));
		assertEquals(ctx.getString(R.string.lrc_file_not_found), LyricsBody.getLastLrcErrorMsg());
	}

	@Test
	public void playlistSelectionAndRepeatRules() {
		Playlist list = new Playlist();
		// An empty list rejects any selection.
		assertFalse(list.select(0));
		MusicTrack a = track("a"), b = track("b"), c = track("c");
		list.addTrack(a);
		list.addTrack(b);
		list.addTrack(c);
		assertNull("adding selects nothing", list.getSelectedTrack());
		// Index 3 is past the end of three tracks.
		assertFalse(list.select(3));
		assertTrue(list.select(2));
		// next from the last track wraps to the first, and prev from the first wraps back to the
		// last.
		list.next();
		assertSame(a, list.getSelectedTrack());
		list.prev();
		assertSame(c, list.getSelectedTrack());
		// Removing a track before the selection moves the selected index down: c goes from 2 to 1.
		list.remove(0);
		assertEquals(1, list.getSelectedIndex());
		assertEquals(1, list.getTrackIndex("c"));
		// An empty ID matches no track.
		assertEquals(-1, list.getTrackIndex(""));
		list.addTrack(a);
		// The list is now b, c, a; removing b keeps c selected.
		list.remove(b);
		assertSame("removing an earlier track keeps the selection", c, list.getSelectedTrack());

		// the engine: no selection plays the first track; a track's end follows the repeat mode
		PlayerEngine engine = PlayerEngine.getInstance();
		Playlist two = new Playlist();
		two.addTrack(track(MORNING));
		two.addTrack(track(RIVER));
		engine.setPlaylist(two);
		// With nothing selected, play selects index 0.
		engine.play(false);
		assertEquals(0, two.getSelectedIndex());
		engine.setRepeatMode(PlayerEngine.REPEAT_ONE);
		// Under REPEAT_ONE a track's end, next(false), stays on the same track.
		engine.next(false);
		assertEquals(0, two.getSelectedIndex());
		engine.next(true);
		assertEquals("the user's next moves on", 1, two.getSelectedIndex());
		engine.setRepeatMode(PlayerEngine.REPEAT_LIST);
		// From the last index a track's end wraps to 0 under REPEAT_LIST.
		engine.next(false);
		assertEquals("the list wraps", 0, two.getSelectedIndex());
		// prev from index 0 wraps to the last track.
		engine.prev(true);
		assertEquals(1, two.getSelectedIndex());
	}

	@Test
	public void playReportsErrors() throws Exception {
		Playlist list = new Playlist();
		list.addTrack(track("00000000000000000000000000000000"));
		MusicTrack local = track("local");
		// A local path that does not exist.
		local.setMusicPath("/no/such/song.mp3");
		list.addTrack(local);
		PlayerEngine engine = PlayerEngine.getInstance();
		service = Robolectric.buildService(PlayerService.class).create();
		engine.setPlaylist(list);
		final Recorder rec = new Recorder();
		PlayerManager.getInstance().setPlayEngineListener(rec, 1);

		engine.play(false);
		waitFor(() -> rec.events.contains("error:6:00000000000000000000000000000000"));
		// After the error the engine is not playing.
		assertFalse(engine.isPlaying());
		engine.next(true);
		// The local track with a missing file reports error 6 as well.
		waitFor(() -> rec.events.contains("error:6:local"));

		addStream(MORNING);
		list.clear();
		list.addTrack(track(MORNING));
		// The stream length was registered before the server stopped, so the fetch fails and gives
		// error 0.
		server.stop();
		engine.play(false);
		waitFor(() -> rec.events.contains("error:0:" + MORNING));
	}

	// ---- helpers ----

	private static MusicTrack track(String md5) {
		MusicTrack t = new MusicTrack();
		t.setMusicID(md5);
		t.setTitle("title " + md5);
		return t;
	}

	/** Gives the MediaPlayer the length of the stream the server links for md5; answers it in ms. */
	private int addStream(String md5) throws Exception {
		JSONObject link = new JSONObject(new String(get(server.url() + "/musicData/getmp3Link.php?md5=" + md5), "UTF-8"));
		String url = link.getString("url");
		byte[] wav = get(url);
		// Checks the stream is a RIFF file before its length is taken from the byte count.
		assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
		// Multiplying before dividing keeps precision: 32,044 bytes give 32,000 * 1000 / 8000 =
		// 4,000 ms.
		int duration = (wav.length - 44) * 1000 / 8000;
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(duration, 0));
		// Clears the requests this helper made, so later checks see only the code under test.
		server.requests.clear();
		return duration;
	}

	private static byte[] get(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	private int requests(String tail) {
		int n = 0;
		// Locked on the list itself, since server threads may add requests while it is counted.
		synchronized (server.requests) {
			for (com.brirebex.musicclient.stubserver.StubServer.Req r : server.requests) {
				if (r.path.endsWith(tail)) {
					n++;
				}
			}
		}
		return n;
	}

	private static void idle(long ms) {
		// Runs main-looper tasks due within ms of fake time; 0 runs only those already due.
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	private Integer runLoadLrcTask(String md5) throws Exception {
		final List<Integer> msgs = Collections.synchronizedList(new ArrayList<Integer>());
		// The handler records each message's what on the main looper.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				msgs.add(msg.what);
			}
		};
		DoresoMusicTrack t = new DoresoMusicTrack();
		t.setMd5(md5);
		// The task runs on the app's executor; the test waits for its first message and returns
		// it.
		AppMRadar.getInstance().submitTask(new LoadLrcTask(t, handler));
		waitFor(() -> !msgs.isEmpty());
		return msgs.get(0);
	}

	private String lrcFile(String text) throws Exception {
		// Each call writes a new temporary file, so parsing tests never share a lyric.
		File f = File.createTempFile("lyric", ".lrc");
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return f.getPath();
	}

	private static void clearDir(String dir) {
		File[] files = new File(dir).listFiles();
		// listFiles returns null when the directory does not exist.
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}

	/** A screen's listener: notes each event, and "offmain" for one that is not on the main thread. */
	private static class Recorder implements PlayerEngineListener {
		/**
		 * A synchronized list, since events may be added from threads other than the test's.
		 */
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());

		void add(String event) {
			// "offmain" is recorded before the event itself, so playTrack can check that no event
			// arrived off the main thread.
			if (Looper.myLooper() != Looper.getMainLooper()) {
				events.add("offmain");
			}
			events.add(event);
		}

		int count(String event) {
			return Collections.frequency(events, event);
		}

		public void onTrackStart(MusicTrack track) {
			add("start:" + track.getMusicID());
		}

		public void onTrackResume(MusicTrack track) {
			add("resume:" + track.getMusicID());
		}

		public void onTrackPause(MusicTrack track) {
			add("pause:" + track.getMusicID());
		}

		public void onTrackStop(MusicTrack track) {
			add("stop:" + track.getMusicID());
		}

		public boolean onTrackError(int errorCode, MusicTrack track) {
			add("error:" + errorCode + ":" + track.getMusicID());
			return false;
		}

		public void onTrackProgress(long positionMs) {
			add("progress:" + positionMs);
		}

		public void onTrackPreparing(MusicTrack track) {
		}

		public void onTrackBuffering(int percent) {
		}

		public void onTrackPrepared(MusicTrack track) {
		}

		public void onTrackCached(MusicTrack track) {
		}
	}
}
