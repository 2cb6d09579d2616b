/*
 * Drives the song page's More menu end to end under Robolectric. Before each test a PlayerService
 * is created and a PlaylistHelper opened; after it the helper is closed, playback stopped and the
 * service destroyed. more() launches the song page for a fixed track through the app's own
 * starter, presses its operate button and builds the More screen from the intent that button
 * started, and tap() clicks a grid cell found by its string id. Tests then follow the intents,
 * popups and list rows that cell produces, checking saved playlists through songsOf() and outgoing
 * requests through the base class's server object. The song-list and ring-tone cells are only
 * checked under the "zh" qualifier, because without it they are asserted absent.
 */
package com.brirebex.musicclient.googleplay;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brirebex.musicclient.AppTestBase;
import com.brirebex.musicclient.api.MoreItem;
import com.brirebex.musicclient.orm.playlist.OrmSongMenu;
import com.brirebex.musicclient.orm.playlist.OrmSongMenuSongs;
import com.brirebex.musicclient.orm.playlist.PlaylistHelper;
import com.brirebex.musicclient.player.PlayerService;
import com.brirebex.musicclient.record.DoresoMusicTrack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The song page's More menu (ActivityMore) and the screens it opens, against the stand-in server. */
public class SongMenuTest extends AppTestBase {

	/**
	 * Md5 of the track every test opens; the similar-songs request must carry it as its id.
	 */
	private static final String MORNING = "59c6e15b32a134797136d002786287bf";
	/**
	 * Md5 that the server returns for both the similar-song row and the first artist row; tapping
	 * either must pass it on to the new song page.
	 */
	private static final String RIVER = "c093758b5948a213b8ec4738102963cd";

	/**
	 * Kept so stopPlayer can destroy the service that startPlayer created.
	 */
	private org.robolectric.android.controller.ServiceController<PlayerService> service;
	private PlaylistHelper lists;

	@Before
	public void startPlayer() {
		// The player service has to exist before any song page opens, because stopPlayer reaches
		// it through AppMRadar's player interface.
		service = Robolectric.buildService(PlayerService.class).create();
		lists = PlaylistHelper.getHelper(RuntimeEnvironment.getApplication());
	}

	@After
	public void stopPlayer() throws Exception {
		lists.close();
		// Playback is stopped before the service is destroyed.
		AppMRadar.getInstance().getIPlayerService().stop();
		service.destroy();
	}

	/** Opens Morning Light's song page and its More menu through the title bar's button. */
	private ActivityMore more() {
		DoresoMusicTrack t = new DoresoMusicTrack();
		t.setMd5(MORNING);
		t.setName("Morning Light");
		t.setArtist("Anna Berg");
		t.setAlbum("First Days");
		ActivityBase host = Robolectric.buildActivity(ActivityHelp.class).setup().get();
		// The intent is built by the song page's own static starter, so the page receives exactly
		// what the app would send; the last three arguments are passed as they stand.
		ActivitySingle.toActivitySingle(host, t, false, 3, 0);
		ActivitySingle single = Robolectric.buildActivity(ActivitySingle.class, shadowOf(host).getNextStartedActivity())
				.setup().get();
		// The title bar's operate button starts the More screen, which is read back from the song
		// page's started intents.
		single.findViewById(R.id.btn_operate).performClick();
		return Robolectric.buildActivity(ActivityMore.class, shadowOf(single).getNextStartedActivity()).setup().get();
	}

	/** Taps the More cell with this label; false when the menu has no such cell. */
	private static boolean tap(ActivityMore more, int label) {
		// Cells are matched by their MoreItem string id rather than by position, since which cells
		// exist depends on the locale.
		GridView grid = (GridView) more.findViewById(R.id.gridview);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (((MoreItem) grid.getAdapter().getItem(i)).getStringId() == label) {
				// A fresh cell view is built and clicked, so this relies on the adapter attaching
				// the click handler in getView.
				grid.getAdapter().getView(i, null, grid).performClick();
				return true;
			}
		}
		// A false result lets a test assert that a cell is absent.
		return false;
	}

	/**
	 * Consumes the next started intent and fails unless it targets the given class; the intent is
	 * returned so callers can build that screen or read its extras.
	 */
	private static Intent started(android.app.Activity a, Class<?> screen) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return i;
	}

	private static String rowText(ListView list, int pos, int id) {
		// Builds a fresh row view from the adapter instead of reading the one on screen, then
		// returns the text of the TextView with the given id.
		return ((TextView) list.getAdapter().getView(pos, null, list).findViewById(id)).getText().toString();
	}

	private static void tapRow(ListView list, int pos) {
		// The position is also passed as the row id.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
	}

	/**
	 * Saves a playlist whose key is "key_" plus its name, so "Road trip" gets the key "key_Road
	 * trip".
	 */
	private OrmSongMenu newList(String name) {
		OrmSongMenu m = new OrmSongMenu();
		m.setName(name);
		m.setKey("key_" + name);
		m.setDuration(System.currentTimeMillis());
		lists.saveSonglist(m);
		return m;
	}

	private static View popup() {
		// Takes the popup the application shadow saw last and fails unless it is still showing.
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(p.isShowing());
		return p.getContentView();
	}

	private String songsOf(String key) {
		StringBuilder b = new StringBuilder();
		// Writes each song as title/singer/md5 followed by ';', in the order getAllSongInList
		// returns them, so one exact string compare checks content, order and count together.
		for (OrmSongMenuSongs s : lists.getAllSongInList(key)) {
			b.append(s.getTitle()).append('/').append(s.getSinger()).append('/').append(s.getMd5()).append(';');
		}
		return b.toString();
	}

	@Test
	@Config(qualifiers = "zh")
	public void addToASongList() throws Exception {
		logIn("101");
		OrmSongMenu trip = newList("Road trip");
		ActivityMore more = more();
		assertTrue(tap(more, R.string.more_add_gedan));
		ListView menus = (ListView) popup().findViewById(R.id.listview);
		// The list saved just before is expected as the popup's first row.
		assertEquals("Road trip", rowText(menus, 0, R.id.tv_name));
		tapRow(menus, 0);
		assertEquals("Morning Light/Anna Berg/" + MORNING + ";", songsOf(trip.getKey()));
		// The only saved list must now report one song.
		assertEquals(1, lists.getAllSonglist().get(0).getNum());
		// Choosing a list also closes the More screen.
		assertTrue(more.isFinishing());
	}

	@Test
	@Config(qualifiers = "zh")
	public void aSongAlreadyInTheListIsNotAddedTwice() throws Exception {
		logIn("101");
		OrmSongMenu trip = newList("Road trip");
		// The same song is added twice, each time through a freshly built More screen.
		for (int i = 0; i < 2; i++) {
			ActivityMore more = more();
			assertTrue(tap(more, R.string.more_add_gedan));
			tapRow((ListView) popup().findViewById(R.id.listview), 0);
		}
		assertEquals("Morning Light/Anna Berg/" + MORNING + ";", songsOf(trip.getKey()));
		// The second add must leave a single entry and show the already-in-list toast.
		assertEquals(text(R.string.songmenusongs_hadsong),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	@Config(qualifiers = "zh")
	public void addToANewSongList() throws Exception {
		logIn("101");
		ActivityMore more = more();
		assertTrue(tap(more, R.string.more_add_gedan));
		View pop = popup();
		ListView menus = (ListView) pop.findViewById(R.id.listview);
		// The last position is taken as the row that creates a new list.
		int footer = menus.getCount() - 1;
		menus.performItemClick(menus.getAdapter().getView(footer, null, menus), footer, footer);
		((EditText) pop.findViewById(R.id.edit)).setText("Evening");
		pop.findViewById(R.id.btn_sure).performClick();
		List<OrmSongMenu> all = lists.getAllSonglist();
		// The new list is taken to be the last one getAllSonglist returns.
		OrmSongMenu made = all.get(all.size() - 1);
		assertEquals("Evening", made.getName());
		assertEquals("Morning Light/Anna Berg/" + MORNING + ";", songsOf(made.getKey()));
		assertTrue(more.isFinishing());
	}

	@Test
	@Config(qualifiers = "zh")
	public void addToASongListNeedsLogin() throws Exception {
		ActivityMore more = more();
		assertTrue(tap(more, R.string.more_add_gedan));
		// Without logIn the cell opens the login screen instead of the popup.
		started(more, ActivityLogin.class);
	}

	@Test
	public void noSongListItemOutsideChinese() throws Exception {
		logIn("101");
		// Under the default locale neither cell is offered, so tap returns false for both.
		assertTrue(!tap(more(), R.string.more_add_gedan));
		assertTrue(!tap(more(), R.string.ring_get));
	}

	@Test
	@Config(qualifiers = "zh")
	public void ringBackTonesOfTheSong() throws Exception {
		ActivityMore more = more();
		assertTrue(tap(more, R.string.ring_get));
		WoMusicActivity tones = Robolectric.buildActivity(WoMusicActivity.class, started(more, WoMusicActivity.class))
				.setup().get();
		final ListView list = (ListView) tones.findViewById(R.id.listview);
		// Results arrive asynchronously, so the test polls until the adapter has rows.
		waitFor(() -> list.getAdapter().getCount() > 0);
		// The ring-tone search is keyed by the song's name.
		assertEquals("Morning Light", server.last("v1/search").get("keywords"));
		assertEquals("Morning Light", ((com.brirebex.musicclient.api.WoMusic) list.getAdapter().getItem(0)).getSongName());
	}

	@Test
	public void similarSongs() throws Exception {
		ActivityMore more = more();
		assertTrue(tap(more, R.string.more_similar));
		ActivitySimilarSong similar = Robolectric.buildActivity(ActivitySimilarSong.class,
				started(more, ActivitySimilarSong.class)).setup().get();
		final ListView list = (ListView) similar.findViewById(R.id.listview);
		waitFor(() -> list.getAdapter().getCount() > 0);
		// The song's md5 is sent as the similar request's "id" parameter.
		assertEquals(MORNING, server.last("api/song/similar.php").get("id"));
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("River Song", rowText(list, 0, R.id.tv_name));
		// The artist line joins artist and album with " - ".
		assertEquals("Anna Berg - First Days", rowText(list, 0, R.id.tv_artist));
		tapRow(list, 0);
		// Tapping a row starts the song page with the chosen track under the "tosingle" extra.
		DoresoMusicTrack song = started(similar, ActivitySingle.class).getParcelableExtra("tosingle");
		assertEquals(RIVER, song.getMd5());
		assertEquals("River Song", song.getName());
	}

	@Test
	public void artistSongsAndBiography() throws Exception {
		ActivityMore more = more();
		assertTrue(tap(more, R.string.more_artist_info));
		ActivityArtistRecommend artist = Robolectric.buildActivity(ActivityArtistRecommend.class,
				started(more, ActivityArtistRecommend.class)).setup().get();
		final ListView list = (ListView) artist.findViewById(R.id.listview);
		// Waits only for some adapter to be set, because a failed lookup leaves it null.
		waitFor(() -> list.getAdapter() != null);
		// The artist parameter is recorded with its space encoded as '+'.
		assertEquals("Anna+Berg", server.last("music/artist_music").get("artist"));
		assertEquals("Anna Berg", ((TextView) artist.findViewById(R.id.tv_artist)).getText().toString());
		ListAdapter rows = list.getAdapter();
		assertEquals(2, rows.getCount());
		assertEquals("River Song", rowText(list, 0, R.id.tv_title));
		assertEquals("Morning Light", rowText(list, 1, R.id.tv_title));
		tapRow(list, 0);
		DoresoMusicTrack song = started(artist, ActivitySingle.class).getParcelableExtra("tosingle");
		assertEquals(RIVER, song.getMd5());

		// The header row opens artist info with the artist name in "toartistinfo".
		artist.findViewById(R.id.linear).performClick();
		assertEquals("Anna Berg", started(artist, ActivityArtistinfo.class).getStringExtra("toartistinfo"));
	}

	@Test
	public void anArtistWithoutSongsSaysNoInfo() throws Exception {
		DoresoMusicTrack t = new DoresoMusicTrack();
		t.setMd5("0123456789abcdef0123456789abcdef");
		t.setArtist("Nobody Known");
		// The track goes straight into the "toartistrecommand" extra, so no More screen is needed;
		// the server knows no songs for this artist.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ActivityArtistRecommend.class).putExtra("toartistrecommand", t);
		ActivityArtistRecommend a = Robolectric.buildActivity(ActivityArtistRecommend.class, i).setup().get();
		String noinfo = a.getString(R.string.noinfo);
		waitFor(() -> noinfo.equals(ShadowToast.getTextOfLatestToast()));
		// When nothing comes back, the list never gets an adapter.
		assertNull(((ListView) a.findViewById(R.id.listview)).getAdapter());
	}

	@Test
	public void artistScreenWithoutATrackIgnoresItsHeader() throws Exception {
		// Built with no intent extras, the screen has no track, so clicking its header must start
		// nothing.
		ActivityArtistRecommend a = Robolectric.buildActivity(ActivityArtistRecommend.class).setup().get();
		a.findViewById(R.id.linear).performClick();
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
