/*
 * Exercises the song screen under Robolectric against the server object from the base class.
 * startPlayer creates a PlayerService, asks the server for MORNING's stream URL and registers a
 * 30000 ms media entry for that URL with the shadow MediaPlayer, so that track can play. open()
 * launches the screen through its static starter, checks the intent's track and builds the
 * activity; tests then click controls and poll with waitFor until player state, rendered views or
 * rows in the server's store change. Comment helpers count and find rows in the comment box and
 * post through it, returning the row the store gained, while claim tests read the last row of the
 * "discover" table. Tests that depend on a logged-in user call logIn first.
 */
package com.brirebex.musicclient.googleplay;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brirebex.musicclient.AppTestBase;
import com.brirebex.musicclient.orm.playlist.PlaylistHelper;
import com.brirebex.musicclient.player.PlayerService;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The song screen (ActivitySingle) and what it opens, against the stand-in server. */
public class SongScreenTest extends AppTestBase {

	/**
	 * The only track with a registered stream, so the only one the player can play.
	 */
	private static final String MORNING = "59c6e15b32a134797136d002786287bf";
	/**
	 * Track used for the claim tests.
	 */
	private static final String NORTHERN = "53f250c6a0a25cc328718e2d3a766168";
	/**
	 * Track that the claim test expects the server to report as already claimed by another user.
	 */
	private static final String CLAIMED = "c093758b5948a213b8ec4738102963cd";

	private org.robolectric.android.controller.ServiceController<PlayerService> service;

	@Before
	public void startPlayer() throws Exception {
		service = Robolectric.buildService(PlayerService.class).create();
		// Must run before any screen opens, or the shadow MediaPlayer has no media for the URL.
		addStream(MORNING);
	}

	@After
	public void stopPlayer() throws Exception {
		AppMRadar.getInstance().getIPlayerService().stop();
		service.destroy();
	}

	private static DoresoMusicTrack song(String md5, String name) {
		DoresoMusicTrack t = new DoresoMusicTrack();
		t.setMd5(md5);
		t.setName(name);
		t.setArtist("Anna Berg");
		return t;
	}

	private ActivitySingle open(DoresoMusicTrack track, boolean isRecord) {
		ActivityBase host = Robolectric.buildActivity(ActivityHelp.class).setup().get();
		// The last argument is the current time.
		ActivitySingle.toActivitySingle(host, track, isRecord, 3, System.currentTimeMillis());
		Intent started = shadowOf(host).getNextStartedActivity();
		// Checks that the started intent carries the same track under "tosingle" before the
		// activity is built.
		assertEquals("tosingle extra", track.getMd5(), ((DoresoMusicTrack) started.getParcelableExtra("tosingle")).getMd5());
		return Robolectric.buildActivity(ActivitySingle.class, started).setup().get();
	}

	private static String text(ActivitySingle a, int id) {
		// Searches from the decor view so that ids anywhere in the window are found.
		return text(a.getWindow().getDecorView(), id);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void openASong() throws Exception {
		final ActivitySingle a = open(song(MORNING, "Morning Light"), false);
		assertEquals("Morning Light", text(a, R.id.title));
		assertEquals("Anna Berg", text(a, R.id.subtitle));
		final PlayerService.IPlayerService player = AppMRadar.getInstance().getIPlayerService();
		// Playback starts asynchronously after the screen opens, so the test polls.
		waitFor(player::isPlaying);
		assertEquals(MORNING, player.getCurTrack().getMusicID());
		waitFor(() -> ((android.widget.ImageView) a.findViewById(R.id.song_image_over)).getDrawable() != null);

		// The play button toggles: the pause is checked at once, while the resume is polled for.
		a.findViewById(R.id.play).performClick();
		assertFalse(player.isPlaying());
		a.findViewById(R.id.play).performClick();
		waitFor(player::isPlaying);
		assertEquals(MORNING, player.getCurTrack().getMusicID());
	}

	@Test
	public void seekWhilePausedPlaysFromThere() throws Exception {
		final ActivitySingle a = open(song(MORNING, "Morning Light"), false);
		final PlayerService.IPlayerService player = AppMRadar.getInstance().getIPlayerService();
		waitFor(player::isPlaying);
		a.findViewById(R.id.play).performClick();
		assertFalse(player.isPlaying());
		// The seek is made while paused; the check expects it to apply on resume, with the
		// position at least 14000 of the 30000 ms registered in addStream.
		a.onProgressChangedByUser(50);
		a.findViewById(R.id.play).performClick();
		waitFor(player::isPlaying);
		assertTrue(String.valueOf(player.getPosition()), player.getPosition() >= 14000);
	}

	@Test
	public void favouriteAndUnfavourite() throws Exception {
		logIn("101");
		ActivitySingle a = open(song(MORNING, "Morning Light"), false);
		a.findViewById(R.id.fav).performClick();
		PlaylistHelper helper = PlaylistHelper.getHelper(a);
		// The favourite saved locally after the click has type 1.
		assertEquals(1, MRadarUtil.getOrmFavorite(helper.getFavouriteDao(), MORNING).getType());
		assertTrue(MRadarUtil.isFav(helper.getFavouriteDao(), MORNING));
		// The server sync happens in the background, so the test polls the store.
		waitFor(() -> synced(MORNING));
		a.findViewById(R.id.fav).performClick();
		assertFalse(MRadarUtil.isFav(helper.getFavouriteDao(), MORNING));
		// Unfavouriting must also remove the row on the server.
		waitFor(() -> !synced(MORNING));
		helper.close();
	}

	private boolean synced(String md5) {
		// Matches only rows whose md5 and uid, read as strings, equal the track and "101".
		for (JSONObject f : server.store.table("sync_fav")) {
			if (md5.equals(f.optString("md5")) && "101".equals(f.optString("uid"))) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void favouriteNeedsLogin() throws Exception {
		ActivitySingle a = open(song(MORNING, "Morning Light"), false);
		a.findViewById(R.id.fav).performClick();
		assertEquals(ActivityLogin.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	private LinearLayout comments(final ActivitySingle a, final int n) throws Exception {
		final LinearLayout list = (LinearLayout) a.findViewById(R.id.comment);
		// Polls until the count is exactly n, so the returned box reflects the expected reload.
		waitFor(() -> rows(list) == n);
		return list;
	}

	/** Comment rows: the children of the comment box that hold a comment text. */
	private static int rows(LinearLayout list) {
		int n = 0;
		for (int i = 0; i < list.getChildCount(); i++) {
			// A child counts when it contains a view with the comment text id.
			n += list.getChildAt(i).findViewById(R.id.comment) != null && list.getChildAt(i) != list ? 1 : 0;
		}
		return n;
	}

	private static View row(LinearLayout list, String contents) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View r = list.getChildAt(i);
			TextView t = (TextView) r.findViewById(R.id.comment);
			// Returns the first row whose comment text equals contents exactly, or null when none
			// does.
			if (t != null && r != list && contents.equals(t.getText().toString())) {
				return r;
			}
		}
		return null;
	}

	private static void popup(int id) {
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull(p);
		// Clicks the item with this id in the popup the application shadow saw last.
		p.getContentView().findViewById(id).performClick();
	}

	/** Posts through the comment box; answers the row the server stored. */
	private JSONObject post(ActivitySingle a, String contents) throws Exception {
		// The new row is expected at index before, at the end of the table.
		final int before = server.store.table("comment").size();
		((TextView) a.findViewById(R.id.comment_content)).setText(contents);
		a.findViewById(R.id.submit).performClick();
		waitFor(() -> server.store.table("comment").size() == before + 1);
		return server.store.table("comment").get(before);
	}

	@Test
	public void commentsReadPostReplyDelete() throws Exception {
		logIn("101");
		ActivitySingle a = open(song(MORNING, "Morning Light"), false);
		LinearLayout list = comments(a, 1);
		assertNotNull(row(list, "Lovely morning song"));

		// A top-level comment is stored with no pcid.
		assertEquals("", post(a, "Sunny").optString("pcid", ""));
		list = comments(a, 2);

		// Tapping a row opens the popup that offers reply and delete.
		row(list, "Lovely morning song").performClick();
		popup(R.id.reply);
		JSONObject reply = post(a, "Agreed");
		// A reply stores the parent comment's id as pcid and its author's id as puid.
		assertEquals("1", reply.optString("pcid"));
		assertEquals("102", reply.optString("puid"));
		list = comments(a, 3);
		// The reply row's tv_reply names the author being replied to.
		assertTrue(text(row(list, "Agreed"), R.id.tv_reply).contains("Bob"));

		// A comment after the reply is a comment of its own (D2).
		assertEquals("", post(a, "Plain again").optString("pcid", ""));
		list = comments(a, 4);

		// Delete acts on the comment tapped, not on the first one tapped before (D1).
		final int before = server.store.table("comment").size();
		row(list, "Sunny").performClick();
		popup(R.id.delete);
		waitFor(() -> server.store.table("comment").size() == before - 1);
		list = comments(a, 3);
		// Only the tapped comment is gone; the first comment is still there.
		assertTrue(row(list, "Sunny") == null);
		assertNotNull(row(list, "Lovely morning song"));
	}

	/** A post the server refuses (the login has expired) is not shown as sent; the text stays. */
	@Test
	public void refusedCommentKeepsItsText() throws Exception {
		logIn("101");
		final ActivitySingle a = open(song(MORNING, "Morning Light"), false);
		comments(a, 1);
		// Replacing the stored token makes the server refuse the session.
		server.store.userBy("uid", "101").put("token", "elsewhere");
		((TextView) a.findViewById(R.id.comment_content)).setText("Lost?");
		a.findViewById(R.id.submit).performClick();
		// The submit button is enabled again once the refused request has finished.
		waitFor(() -> a.findViewById(R.id.submit).isEnabled());
		assertEquals("Lost?", text(a, R.id.comment_content));
		assertEquals(text(R.string.dofail), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void claimAfterARecognition() throws Exception {
		logIn("101");
		// Sets the name the screen is expected to show for the claiming user.
		MRadar.Login.NAME = "Alice";
		final ActivitySingle a = open(song(NORTHERN, "Northern Sky"), true);
		// The claim time view only exists once the claim result is shown.
		waitFor(() -> a.findViewById(R.id.user_time) != null);
		assertEquals("Alice", text(a, R.id.user));
		// The claim is the last row added to the "discover" table.
		JSONObject claim = server.store.table("discover").get(server.store.table("discover").size() - 1);
		assertEquals(NORTHERN, claim.getString("md5sum"));
		assertEquals("101", claim.getString("uid"));
		// After opening this recognised track, the player is expected not to be playing.
		assertFalse(AppMRadar.getInstance().getIPlayerService().isPlaying());
	}

	@Test
	public void claimingAgainKeepsTheClaim() throws Exception {
		logIn("101");
		final ActivitySingle a = open(song(MORNING, "Morning Light"), true);
		waitFor(() -> a.findViewById(R.id.user_time) != null);
		// Opening an already claimed song as a recognition again still shows a claim time.
		assertTrue(text(a, R.id.user_time).length() > 0);
	}

	@Test
	public void claimWhenSomeoneElseWasFirst() throws Exception {
		logIn("101");
		ActivitySingle a = open(song(CLAIMED, "River Song"), true);
		// Both the view and its text must exist before the name is read.
		waitFor(() -> a.findViewById(R.id.first_name) != null && text(a, R.id.first_name).length() > 0);
		assertEquals("Bob", text(a, R.id.first_name));
	}

	@Test
	public void claimLoggedOutThenAfterLogin() throws Exception {
		final ActivitySingle a = open(song(NORTHERN, "Northern Sky"), true);
		// When logged out, the screen shows a login control.
		waitFor(() -> a.findViewById(R.id.login) != null);
		a.findViewById(R.id.login).performClick();
		Intent login = shadowOf(a).getNextStartedActivity();
		assertEquals(ActivityLogin.class.getName(), login.getComponent().getClassName());
		logIn("101");
		// Result code 100 is fed back with the login intent; the screen is then expected to record
		// the claim under the new user.
		shadowOf(a).receiveResult(login, 100, null);
		waitFor(() -> a.findViewById(R.id.user_time) != null);
		assertEquals("101", server.store.table("discover").get(server.store.table("discover").size() - 1).getString("uid"));
	}

	@Test
	public void otherPlaySourcesOpenTheSourcePage() throws Exception {
		final ActivitySingle a = open(song(MORNING, "Morning Light"), false);
		// Waits both for the play-source request and for the button to become visible.
		waitFor(() -> server.last("v4/playsource") != null && a.findViewById(R.id.other_play).getVisibility() == View.VISIBLE);
		a.findViewById(R.id.other_play).performClick();
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		LinearLayout items = (LinearLayout) p.getContentView();
		View first = null;
		// Takes the first popup child that holds a name view and skips the others.
		for (int i = 0; i < items.getChildCount() && first == null; i++) {
			first = items.getChildAt(i).findViewById(R.id.name) != null ? items.getChildAt(i) : null;
		}
		assertEquals("Tune Shop", text(first, R.id.name));
		first.performClick();
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(ActivityWebPlay.class.getName(), web.getComponent().getClassName());
	}

	@Test
	public void collectorsAndMoreCollectors() throws Exception {
		final ActivitySingle a = open(song(MORNING, "Morning Light"), false);
		// The more button only gets a listener after the collect data has loaded.
		waitFor(() -> server.last("v4/collect") != null && a.findViewById(R.id.more).hasOnClickListeners());
		a.findViewById(R.id.more).performClick();
		Intent more = shadowOf(a).getNextStartedActivity();
		assertEquals(ActivityMoreCollect.class.getName(), more.getComponent().getClassName());
	}

	/** Taps the More panel's cell with the label; answers the screen it started. */
	private static String moreItem(ActivityMore more, int label) {
		android.widget.GridView grid = (android.widget.GridView) more.findViewById(R.id.gridview);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (((com.brirebex.musicclient.api.MoreItem) grid.getAdapter().getItem(i)).getStringId() == label) {
				grid.getAdapter().getView(i, null, grid).performClick();
				// Returns the class name of the screen the cell started, or null when no cell has
				// the label.
				return shadowOf(more).getNextStartedActivity().getComponent().getClassName();
			}
		}
		return null;
	}

	@Test
	public void moreMenuItems() throws Exception {
		ActivitySingle a = open(song(MORNING, "Morning Light"), false);
		a.findViewById(R.id.btn_operate).performClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(ActivityMore.class.getName(), intent.getComponent().getClassName());
		ActivityMore more = Robolectric.buildActivity(ActivityMore.class, intent).setup().get();
		assertEquals(ActivitySimilarSong.class.getName(), moreItem(more, R.string.more_similar));
		// Each cell is tried on a freshly built More screen from the same intent.
		more = Robolectric.buildActivity(ActivityMore.class, intent).setup().get();
		assertEquals(ActivityShare.class.getName(), moreItem(more, R.string.more_share));
		more = Robolectric.buildActivity(ActivityMore.class, intent).setup().get();
		assertEquals(ActivityArtistRecommend.class.getName(), moreItem(more, R.string.more_artist_info));
		more = Robolectric.buildActivity(ActivityMore.class, intent).setup().get();
		assertEquals(ActivityMV.class.getName(), moreItem(more, R.string.more_mv));
	}

	private void addStream(String md5) throws Exception {
		InputStream in = new URL(server.url() + "/musicData/getmp3Link.php?md5=" + md5).openStream();
		// The \A delimiter makes the scanner read the whole response body as one token.
		String url = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getString("url");
		in.close();
		// Registers a 30000 ms duration with no preparation delay for the stream URL.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(30000, 0));
	}
}
