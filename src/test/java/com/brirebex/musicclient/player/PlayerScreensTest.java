/*
 * Drives the player's user-facing parts under Robolectric: the playback notification and its
 * buttons, LyricManager highlighting lines in a ScrollLrcView, and the now-playing activity.
 * Before each test, PlayerService is created, each track's stream length is registered with
 * ShadowMediaPlayer from the stub server, and the shared playlist is filled with two tracks.
 * Playback is controlled through the IPlayerService handle from AppMRadar, and most checks poll
 * with waitFor because playback and lyric loading finish asynchronously. After each test the
 * service is destroyed and the singleton engine is reset to REPEAT_LIST.
 */
package com.brirebex.musicclient.player;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brirebex.musicclient.AppTestBase;
import com.brirebex.musicclient.googleplay.ActivityLocalPlayEn;
import com.brirebex.musicclient.googleplay.AppMRadar;
import com.brirebex.musicclient.googleplay.R;
import com.brirebex.musicclient.lyric.LyricManager;
import com.brirebex.musicclient.lyric.ScrollLrcView;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.services.NotificationService;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The player's screens and services: the playback notification, lyrics that follow the song, now
 * playing.
 */
public class PlayerScreensTest extends AppTestBase {

	/**
	 * md5 keys that the stub server answers for stream links and lyrics; NORTHERN has no lyric.
	 */
	private static final String MORNING = "59c6e15b32a134797136d002786287bf";
	private static final String RIVER = "c093758b5948a213b8ec4738102963cd";
	private static final String NORTHERN = "53f250c6a0a25cc328718e2d3a766168";

	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Created before each test and destroyed after it.
	 */
	private ServiceController<PlayerService> service;

	/** Under Robolectric startService only records the intent, so the service is created here. */
	@Before
	public void startPlayer() throws Exception {
		service = Robolectric.buildService(PlayerService.class).create();
		addStream(MORNING);
		addStream(RIVER);
		// The playlist belongs to the PlayerManager singleton, so it is cleared to drop tracks
		// left by other tests; Morning Light is index 0 and River Song index 1.
		Playlist list = PlayerManager.getInstance().getPlaylist();
		list.clear();
		list.addTrack(track(MORNING, "Morning Light", "Anna Berg"));
		list.addTrack(track(RIVER, "River Song", "Anna Berg"));
	}

	@After
	public void stopPlayer() {
		service.destroy();
		// nowPlaying switches the engine to random, and the engine outlives the test.
		PlayerEngine.getInstance().setRepeatMode(PlayerEngine.REPEAT_LIST);
	}

	@Test
	public void playbackNotification() throws Exception {
		final PlayerService.IPlayerService player = AppMRadar.getInstance().getIPlayerService();
		player.play();
		// The notification is posted asynchronously, so the test polls until it appears.
		waitFor(() -> notification() != null);
		assertEquals("Morning Light", text(notification(), R.id.tv_title));
		assertEquals("Anna Berg", text(notification(), R.id.tv_artist));

		// The "play" action toggles: the first tap pauses and keeps the notification with the same
		// title, and the second resumes.
		notificationButton("play");
		assertFalse(player.isPlaying());
		assertEquals("Morning Light", text(notification(), R.id.tv_title));
		notificationButton("play");
		assertTrue(player.isPlaying());

		notificationButton("next");
		// "next" moves on to River Song, which also needs time to start.
		waitFor(() -> player.isPlaying() && "River Song".equals(text(notification(), R.id.tv_title)));

		// "cancel" stops playback and removes the notification.
		notificationButton("cancel");
		assertFalse(player.isPlaying());
		assertNull(notification());
	}

	@Test
	public void lyricsFollowTheSong() throws Exception {
		// Removes any lyric file left by an earlier run, so this one is loaded afresh.
		new File(MRadar.SDPath.SDPATH_DORESO_LYRIC + MORNING + ".lrc").delete();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final ScrollLrcView view = new ScrollLrcView(activity, Robolectric.buildAttributeSet().build());
		// A fixed 480x800 size lets the sentence views be laid out with a height above zero.
		activity.setContentView(view, new ViewGroup.LayoutParams(480, 800));
		// Unlike the auto-scrolling manager in the next test, this one is given 0 and false, and
		// the test calls refreshLrc itself below.
		LyricManager lyrics = new LyricManager(0, view, null, false);
		lyrics.setTrack(doreso(MORNING));
		// Waits until at least three sentences are laid out.
		waitFor(() -> sentence(view, 2) != null && sentence(view, 2).getHeight() > 0);

		PlayerService.IPlayerService player = AppMRadar.getInstance().getIPlayerService();
		player.play();
		// the stand-in's stream is 4 s long; seek within it once it is open
		waitFor(() -> player.getDuration() > 0);
		// Seeks 2000 ms into the 4 s stream.
		player.playFromPosition(2000);
		waitFor(() -> {
			// Each poll refreshes the lyric for the current position until the first sentence
			// takes the highlight colour.
			lyrics.refreshLrc();
			return sentence(view, 0).getCurrentTextColor() == 0xFF2697F5;
		});
		assertEquals("Morning Light", sentence(view, 0).getText().toString());
		// The next sentence keeps the plain colour while the first is current.
		assertEquals(0xFFFFFFFF, sentence(view, 1).getCurrentTextColor());

		lyrics.setTrack(doreso(NORTHERN));
		// A song without a lyric shows the lrc_none text as the only child, so the second sentence
		// is null.
		waitFor(() -> ctx.getString(R.string.lrc_none).equals(String.valueOf(sentence(view, 0).getText())));
		assertNull(sentence(view, 1));
	}

	/** The recognised song's lyric scrolls by itself; the next song's lyric stops the old scrolling. */
	@Test
	public void aNewSongStopsTheOldLyricScrolling() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ScrollLrcView view = new ScrollLrcView(activity, Robolectric.buildAttributeSet().build());
		activity.setContentView(view, new ViewGroup.LayoutParams(480, 800));
		LyricManager lyrics = new LyricManager(System.currentTimeMillis(), view, null, true);
		// The private future of the scrolling task is read by reflection to see when scrolling
		// starts and is replaced.
		java.lang.reflect.Field scrolling = LyricManager.class.getDeclaredField("mScrollLrcFuture");
		scrolling.setAccessible(true);
		lyrics.setTrack(doreso(MORNING));
		waitFor(() -> scrolling.get(lyrics) != null);
		java.util.concurrent.Future<?> first = (java.util.concurrent.Future<?>) scrolling.get(lyrics);
		lyrics.setTrack(doreso(RIVER));
		// Setting the next track swaps in a new future and cancels the first.
		waitFor(() -> scrolling.get(lyrics) != first);
		assertTrue(first.isCancelled());
		// Stops the remaining scrolling so it does not outlive the test.
		lyrics.stopAutoScrollLrc();
	}

	@Test
	public void nowPlaying() throws Exception {
		final PlayerService.IPlayerService player = AppMRadar.getInstance().getIPlayerService();
		player.play();
		waitFor(player::isPlaying);
		Intent intent = new Intent(ctx, ActivityLocalPlayEn.class)
				.putExtra("toactivityenlocalplay", MRadarUtil.getDoresoMusicTrack(player.getCurTrack()));
		final ActivityLocalPlayEn a = Robolectric.buildActivity(ActivityLocalPlayEn.class, intent).setup().get();
		final TextView title = (TextView) a.findViewById(R.id.tv_title);
		assertEquals("Morning Light", title.getText().toString());
		// The button's background resource shows the state: the pause image while playing.
		assertEquals(R.drawable.localplay_btn_pause, background(a, R.id.btn_play));

		a.findViewById(R.id.btn_play).performClick();
		assertFalse(player.isPlaying());
		assertEquals(R.drawable.localplay_btn_play, background(a, R.id.btn_play));
		a.findViewById(R.id.btn_play).performClick();
		// Resuming is polled, since the button changes only once playback has restarted.
		waitFor(() -> background(a, R.id.btn_play) == R.drawable.localplay_btn_pause);

		a.findViewById(R.id.btn_next).performClick();
		waitFor(() -> "River Song".equals(title.getText().toString()));
		a.findViewById(R.id.btn_prev).performClick();
		waitFor(() -> "Morning Light".equals(title.getText().toString()));

		a.findViewById(R.id.btn_mode).performClick();
		// One tap on the mode button turns on random.
		assertEquals(PlayerEngine.REPEAT_RANDOM, player.getRepeatMode());
		assertEquals(R.drawable.localplay_mode_random, background(a, R.id.btn_mode));
	}

	// ---- helpers ----

	private static MusicTrack track(String md5, String title, String artist) {
		MusicTrack t = new MusicTrack();
		t.setMusicID(md5);
		t.setTitle(title);
		t.setArtist(artist);
		return t;
	}

	private static DoresoMusicTrack doreso(String md5) {
		DoresoMusicTrack t = new DoresoMusicTrack();
		t.setMd5(md5);
		return t;
	}

	/** Gives the MediaPlayer the length of the stream the server links for md5. */
	private void addStream(String md5) throws Exception {
		// The stub server answers with JSON whose "url" field links to the track's stream.
		InputStream in = new URL(server.url() + "/musicData/getmp3Link.php?md5=" + md5).openStream();
		// The \A delimiter makes Scanner return the whole response as one token.
		String url = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getString("url");
		in.close();
		int bytes = 0;
		InputStream wav = new URL(url).openStream();
		while (wav.read() >= 0) {
			bytes++;
		}
		wav.close();
		// After a 44-byte header every 8 bytes count as 1 ms, so 32,044 bytes give 4,000 ms.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo((bytes - 44) / 8, 0));
	}

	private Notification notification() {
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// Null when nothing is posted under the playing notification ID, as after "cancel".
		return shadowOf(nm).getNotification(PlayerService.PLAYING_NOTIFY_ID);
	}

	private String text(Notification n, int id) {
		// The RemoteViews are inflated into a throwaway parent so their text views can be read.
		View v = n.contentView.apply(ctx, new FrameLayout(ctx));
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** What a tap on the notification's button sends. */
	private void notificationButton(String action) {
		// A fresh NotificationService runs the button's intent through onStartCommand directly,
		// since under Robolectric starting a service only records the intent.
		Robolectric.buildService(NotificationService.class, NotificationService.getIntent(ctx, action))
				.create().startCommand(0, 1);
	}

	/**
	 * Returns null until the view has a child, or when position k+1 holds no TextView, so it is
	 * safe to poll before the lyric is laid out.
	 */
	private static TextView sentence(ScrollLrcView view, int k) {
		if (view.getChildCount() == 0) {
			return null;
		}
		ViewGroup area = (ViewGroup) view.getChildAt(0);
		// Sentence k sits at position k+1 in the inner layout.
		View v = area.getChildAt(k + 1);
		return v instanceof TextView ? (TextView) v : null;
	}

	private static int background(Activity a, int id) {
		// Robolectric records which drawable resource the background was created from.
		return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
	}
}
