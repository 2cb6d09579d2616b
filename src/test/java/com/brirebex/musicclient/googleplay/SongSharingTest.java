/*
 * Drives the song screen and the screens it opens under Robolectric, against the test server that
 * AppTestBase provides. The tests cover picking lyric lines and posting them as a feed, paging a
 * song's collectors and toggling follow, paging again after a failed refresh, and paging the
 * song's hums. Most tests open the song through openMorningLight, which starts the song screen
 * from a host activity and builds it from the captured intent. Before each test a PlayerService is
 * created and the shadow player learns the track's stream url. After each test playback is stopped
 * before the service is destroyed.
 */
package com.brirebex.musicclient.googleplay;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brirebex.musicclient.AppTestBase;
import com.brirebex.musicclient.player.PlayerService;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.widget.RefreshableView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the song screen shares and lists: lyric lines, the song's collectors, its hums. */
public class SongSharingTest extends AppTestBase {

	/**
	 * Md5 of the song these tests open; it is sent to the server and matched against the md5sum of
	 * stored collect, humming and feed rows.
	 */
	private static final String MORNING = "59c6e15b32a134797136d002786287bf";

	/**
	 * Created fresh in startPlayer and destroyed in stopPlayer, so each test gets its own service.
	 */
	private org.robolectric.android.controller.ServiceController<PlayerService> service;

	@Before
	public void startPlayer() throws Exception {
		service = Robolectric.buildService(PlayerService.class).create();
		// Fetches the stream url the server hands out for this md5, so the media info below is
		// registered under exactly the url the player will be given.
		InputStream in = new URL(server.url() + "/musicData/getmp3Link.php?md5=" + MORNING).openStream();
		// The \\A delimiter makes the Scanner return the whole response body as one token.
		String url = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getString("url");
		in.close();
		// ShadowMediaPlayer only accepts data sources with registered media info; this one lasts
		// 30000 ms and prepares with no delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(30000, 0));
	}

	@After
	public void stopPlayer() throws Exception {
		// Playback is stopped through the app's player handle first, then the service is
		// destroyed, ending whatever playback the test started.
		AppMRadar.getInstance().getIPlayerService().stop();
		service.destroy();
	}

	/**
	 * Captures the intent that toActivitySingle starts from a set-up host and builds the song
	 * screen from it, so the screen gets exactly the extras the app passes.
	 */
	private ActivitySingle openMorningLight() {
		DoresoMusicTrack t = new DoresoMusicTrack();
		t.setMd5(MORNING);
		t.setName("Morning Light");
		t.setArtist("Anna Berg");
		ActivityBase host = Robolectric.buildActivity(ActivityHelp.class).setup().get();
		ActivitySingle.toActivitySingle(host, t, false, 3, System.currentTimeMillis());
		return Robolectric.buildActivity(ActivitySingle.class, shadowOf(host).getNextStartedActivity()).setup().get();
	}

	/** The body of a ScrollLrcView: a header, one child per lyric line, a footer. */
	private static ViewGroup lines(View root) {
		View v = root.findViewById(R.id.lyrics_view);
		// Returns null while the lyric view is absent or still has no children, so waitFor
		// conditions can test for null before counting rows.
		return v == null || ((ViewGroup) v).getChildCount() == 0 ? null : (ViewGroup) ((ViewGroup) v).getChildAt(0);
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void shareLyricLines() throws Exception {
		// Logs in as uid 101, which the posted feed row must carry at the end.
		logIn("101");
		final ActivitySingle a = openMorningLight();
		// Waits until the lyrics have loaded and are laid out as eight children; index 2 holds the
		// first lyric text, as the next assertion checks.
		waitFor(() -> lines(a.getWindow().getDecorView()) != null && lines(a.getWindow().getDecorView()).getChildCount() == 8);
		TextView first = (TextView) lines(a.getWindow().getDecorView()).getChildAt(2);
		assertEquals("First line of Morning Light", first.getText().toString());
		// A long press on a lyric line opens the share screen and passes the lyric file path.
		first.performLongClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(ActivityLrcShare.class.getName(), intent.getComponent().getClassName());
		// The file extra is the lyric directory path, then the md5, then .lrc.
		assertEquals(MRadar.SDPath.SDPATH_DORESO_LYRIC + MORNING + ".lrc", intent.getStringExtra("file"));

		ActivityLrcShare share = Robolectric.buildActivity(ActivityLrcShare.class, intent).setup().get();
		ViewGroup rows = lines(share.getWindow().getDecorView());
		// The share screen reads the same lyric file and lays it out with the same eight children.
		assertEquals(8, rows.getChildCount());
		// The long-pressed line starts picked; with none picked the share stays here.
		rows.getChildAt(2).performClick();
		// After the click above nothing is picked, so sharing shows the sharelrc_empty toast and
		// starts no activity.
		share.findViewById(R.id.btn_share).performClick();
		assertEquals(text(R.string.sharelrc_empty), toast());
		assertNull(shadowOf(share).getNextStartedActivity());
		// Picks indices 2, 3 and 4 again, the three lines that the feed comment joins later.
		rows.getChildAt(2).performClick();
		rows.getChildAt(3).performClick();
		rows.getChildAt(4).performClick();
		rows.getChildAt(5).performClick(); // a fourth line is refused
		assertEquals(text(R.string.sharelrc_max), toast());
		// With lines picked, sharing starts the forward screen and finishes the share screen.
		share.findViewById(R.id.btn_share).performClick();
		intent = shadowOf(share).getNextStartedActivity();
		assertEquals(ActivityFoward.class.getName(), intent.getComponent().getClassName());

		assertTrue(share.isFinishing());

		final ActivityFoward forward = Robolectric.buildActivity(ActivityFoward.class, intent).setup().get();
		// Counting feed rows first lets the new row be found by index, whatever feeds the seed
		// holds.
		final int before = server.store.table("feed").size();
		// btn_operate posts the feed; the wait ends only once the row is stored and the forward
		// screen is finishing.
		forward.findViewById(R.id.btn_operate).performClick();
		waitFor(() -> server.store.table("feed").size() == before + 1 && forward.isFinishing());
		JSONObject feed = server.store.table("feed").get(before);
		// The picked lines arrive joined by commas in line order, with the song's md5 and the
		// logged-in uid.
		assertEquals("First line of Morning Light,Second line of Morning Light,The chorus of Morning Light.",
				feed.getString("comment"));
		assertEquals(MORNING, feed.getString("md5sum"));
		assertEquals("101", feed.getString("uid"));
	}

	/**
	 * ListView wraps the app's adapter in a HeaderViewListAdapter while headers or footers are
	 * attached; unwrapping keeps counts and positions to the app's own rows.
	 */
	private static ListAdapter adapter(ListView list) {
		ListAdapter ad = list.getAdapter();
		return ad instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) ad).getWrappedAdapter() : ad;
	}

	/** The follow text of the collector row at position (bound afresh). */
	private static String followText(ListView list, int position) {
		// Binding with a null convertView builds a fresh row, so the text shows the adapter's
		// current data rather than a stale on-screen view.
		View row = adapter(list).getView(position, null, list);
		return ((TextView) row.findViewById(R.id.follow_text)).getText().toString();
	}

	/** Ten collectors newer than Bob (102) and Carol (103), who are then on the second page. */
	private void tenFans() throws Exception {
		for (int i = 0; i < 10; i++) {
			// Fan uids run from 201 to 210, with collect times from 1430000000 to 1430000009.
			String uid = String.valueOf(201 + i);
			server.store.users.add(new JSONObject().put("uid", uid).put("nickname", "Fan " + i));
			server.store.table("collect").add(new JSONObject().put("md5sum", MORNING).put("uid", uid).put("time", 1430000000L + i));
		}
	}

	/** Waits for the first page, scrolls to the end and waits for the second. */
	private static ListView twoPages(RefreshableView rv, int all) throws Exception {
		final ListView list = rv.getListView();
		// Page size is ten: the first load must show ten rows and finish refreshing.
		waitFor(() -> adapter(list).getCount() == 10 && !rv.isRefreshing());
		// First visible 0 with the visible count equal to the total count tells the view the list
		// end is showing, which starts loading the next page.
		rv.onScroll(list, 0, list.getAdapter().getCount(), list.getAdapter().getCount());
		// The wait ends when the total row count has arrived and loading has stopped.
		waitFor(() -> adapter(list).getCount() == all && !rv.isLoading());
		return list;
	}

	private static String name(ListView list, int position) {
		return ((TextView) adapter(list).getView(position, null, list).findViewById(R.id.name)).getText().toString();
	}

	@Test
	public void moreCollectorsPageAndFollow() throws Exception {
		// The fans are stored before the screen opens, so the first request already sees twelve
		// collectors.
		tenFans();
		logIn("101");
		final ActivitySingle a = openMorningLight();
		// Waits for the collect request and for the more link to get its click listener before
		// clicking it.
		waitFor(() -> server.last("v4/collect") != null && a.findViewById(R.id.more).hasOnClickListeners());
		a.findViewById(R.id.more).performClick();
		ActivityMoreCollect more = Robolectric.buildActivity(ActivityMoreCollect.class, shadowOf(a).getNextStartedActivity())
				.setup().get();
		// Twelve rows: the ten fans on page one and the two seeded collectors on page two.
		final ListView list = twoPages((RefreshableView) more.findViewById(R.id.listView), 12);
		// The older seeded collects come last: position 10 is user 103 and position 11 is user
		// 102.
		assertEquals("Carol", name(list, 10));
		assertEquals("Bob", name(list, 11));
		// Alice follows Bob and Carol (seed), not the fans.
		assertEquals(text(R.string.relationship2), followText(list, 10));
		assertEquals(text(R.string.relationship2), followText(list, 11));
		assertEquals(text(R.string.relationship3), followText(list, 0));

		// The first click on user 102 unfollows: the follow row goes and the rebound row shows
		// relationship3. The second click restores both.
		adapter(list).getView(11, null, list).findViewById(R.id.follow).performClick();
		waitFor(() -> !following("102") && text(R.string.relationship3).equals(followText(list, 11)));
		adapter(list).getView(11, null, list).findViewById(R.id.follow).performClick();
		waitFor(() -> following("102") && text(R.string.relationship2).equals(followText(list, 11)));
	}

	@Test
	public void collectorsAfterAFailedRefreshGoOnFromTheRowsShown() throws Exception {
		tenFans();
		// Opens the collector screen straight through toActivity, with nobody logged in.
		ActivityBase host = Robolectric.buildActivity(ActivityHelp.class).setup().get();
		ActivityMoreCollect.toActivity(host, MORNING);
		ActivityMoreCollect more = Robolectric.buildActivity(ActivityMoreCollect.class, shadowOf(host).getNextStartedActivity())
				.setup().get();
		final RefreshableView rv = (RefreshableView) more.findViewById(R.id.listView);
		final ListView list = twoPages(rv, 12);
		// From here the collect endpoint throws, so the refresh fails.
		server.on("/v4/collect", req -> {
			throw new IllegalStateException("the collectors are out of reach");
		});
		rv.Refresh();
		waitFor(() -> !rv.isRefreshing());
		// A null handler gives the collect endpoint its normal reply again.
		server.on("/v4/collect", null);
		// The failed refresh must leave the twelve shown rows in place.
		assertEquals(12, adapter(list).getCount());
		rv.onScroll(list, 0, list.getAdapter().getCount(), list.getAdapter().getCount());
		waitFor(() -> !rv.isLoading());
		// The next page starts at 12, the number of rows still shown.
		assertEquals("12", server.last("v4/collect").get("start"));
		// All twelve collectors were already shown, so this page adds nothing.
		assertEquals(12, adapter(list).getCount());
	}

	/**
	 * Scans the follow table for a row in which 101 follows the given uid.
	 */
	private boolean following(String uid) {
		for (JSONObject f : server.store.table("follow")) {
			if ("101".equals(f.optString("uid")) && uid.equals(f.optString("obj_uid"))) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void humsOfTheSongListedAndPaged() throws Exception {
		// Ten more hums of the song than the seeds': two pages on the hum screen.
		for (int i = 0; i < 10; i++) {
			// Hum ids run from 301 to 310, all by user 101, with scores from 50 down to 41 and a
			// four-second duration.
			String id = String.valueOf(301 + i);
			server.store.table("humming").add(new JSONObject().put("id", id).put("uid", "101").put("md5sum", MORNING)
					.put("score", 50 - i).put("duration", 4).put("time", 1430000000L + i)
					.put("audio_url", "http://api.service.example/v4/song/humming/audio?id=" + id));
		}
		// Counts every hum of the song, seeded ones plus these ten, as the total the hum screen
		// must reach.
		int n = 0;
		for (JSONObject h : server.store.table("humming")) {
			n += MORNING.equals(h.optString("md5sum")) ? 1 : 0;
		}
		final int all = n;
		final ActivitySingle a = openMorningLight();
		final ViewGroup hums = (ViewGroup) a.findViewById(R.id.linear_hums);
		assertNotNull(hums);
		// The song screen previews three hums and shows tv_more because the song has more.
		waitFor(() -> hums.getChildCount() == 3);
		assertEquals("Bob", ((TextView) hums.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.tv_more).getVisibility());
		a.findViewById(R.id.tv_more).performClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(ActivityHumPlay.class.getName(), intent.getComponent().getClassName());

		ActivityHumPlay play = Robolectric.buildActivity(ActivityHumPlay.class, intent).setup().get();
		RefreshableView rv = (RefreshableView) play.findViewById(R.id.refreshview);
		// Two pages; the second request starts at 10, the size of the first page.
		final ListView list = twoPages(rv, all);
		assertEquals("10", server.last("v4/song/humming").get("start"));
		// Scrolling past the last page asks for another page. It comes back empty, the screen
		// shows humplay_tip, and the row count stays at the total.
		rv.onScroll(list, 0, list.getAdapter().getCount(), list.getAdapter().getCount());
		waitFor(() -> text(R.string.humplay_tip).equals(toast()) && !rv.isLoading());
		assertEquals(all, adapter(list).getCount());
		rv.onScroll(list, 0, list.getAdapter().getCount(), list.getAdapter().getCount());
		assertFalse("an empty page ends the paging", rv.isLoading());
	}
}
