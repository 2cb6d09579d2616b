/*
 * Robolectric tests that drive the local music list, favourites, song lists and one list's songs
 * through their real screens, seed the database through a PlaylistHelper and then check both the
 * adapter and the stored rows. Each test opens the helper in setUpLibrary and closes it in
 * closeLibrary, so rows never cross tests. The helpers tap and shown stand for a user's touch: tap
 * clicks a row and then runs the main looper's queued work, and shown fetches whichever popup
 * opened last. The favourites test also logs in by setting MRadar.Login and filling the server
 * store inherited from AppTestBase, then polls with waitFor because the merge runs off the main
 * thread.
 */
package com.brirebex.musicclient.googleplay;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brirebex.musicclient.AppTestBase;
import com.brirebex.musicclient.orm.playlist.OrmFavorite;
import com.brirebex.musicclient.orm.playlist.OrmSongMenu;
import com.brirebex.musicclient.orm.playlist.OrmSongMenuSongs;
import com.brirebex.musicclient.orm.playlist.PlaylistHelper;
import com.brirebex.musicclient.util.AudioInfo;
import com.brirebex.musicclient.util.MRadar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The library screens that wait for the app's compile cycle (ActivityCommonList needs
 * AppMRadar.getIPlayerService, the list screens ActivitySingle, ActivityLocalList MyDialog's layout):
 * local music, favourites, song lists and a song list's songs. Move these into LibraryTest when they
 * compile. The favourites test needs social's sns/user/get_collect_list handler to hand type=song
 * to LibraryApi.collectSongs. All passed in a scratch copy with stand-ins for those three and that
 * route.
 */
public class LibraryScreensTest extends AppTestBase {

	/**
	 * Shared by the seeding steps and the assertions in every test; valid only between
	 * setUpLibrary and closeLibrary.
	 */
	private PlaylistHelper helper;

	@Before
	public void setUpLibrary() {
		helper = PlaylistHelper.getHelper(RuntimeEnvironment.getApplication());
	}

	@After
	public void closeLibrary() {
		// Pairs with the getHelper call in setUpLibrary, once per test.
		helper.close();
	}

	/**
	 * Only id, title, artist and path are set, which is all these tests need for insertLocalSongs.
	 */
	private static AudioInfo song(long id, String title, String artist, String path) {
		AudioInfo a = new AudioInfo();
		a.setId(id);
		a.setTitle(title);
		a.setArtist(artist);
		a.setPath(path);
		return a;
	}

	/**
	 * Every screen under test lists its rows in R.id.listview; the cast assumes that view is a
	 * ListView.
	 */
	private static ListView list(ActivityBase a) {
		return (ListView) a.findViewById(R.id.listview);
	}

	private static void tap(ListView lv, int position) {
		// The row view is null and the id equals the position; idling the main looper then runs
		// the work the click posted, so the next assertion sees the started activity or the
		// refreshed adapter.
		lv.performItemClick(null, position, position);
		ShadowLooper.idleMainLooper();
	}

	private static PopupWindow shown() {
		// Read again after each click, because a click can open a new popup that replaces the one
		// read before.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private OrmSongMenu newList(String name) {
		OrmSongMenu m = new OrmSongMenu();
		// The nanoTime value also feeds the key, so two lists made in one test get different keys,
		// for example "singername" plus 1000 and "singername" plus 2000.
		m.setDuration(System.nanoTime());
		m.setName(name);
		m.setKey("singername" + m.getDuration());
		helper.saveSonglist(m);
		return m;
	}

	@Test
	public void localMusic() throws Exception {
		List<AudioInfo> songs = new ArrayList<AudioInfo>();
		songs.add(song(31, "Morning Light", "Anna Berg", "/sdcard/Music/morning.mp3"));
		songs.add(song(32, "Harbour", "Lukas Stein", "/sdcard/Music/harbour.mp3"));
		songs.add(song(33, "Coast", "Lukas Stein", "/sdcard/Music/coast.mp3"));
		helper.insertLocalSongs(songs);
		ActivityLocalList a = Robolectric.buildActivity(ActivityLocalList.class).setup().get();
		assertEquals(3, list(a).getAdapter().getCount());
		// play one
		tap(list(a), 1);
		// Outside selection mode a tap plays the song, and getNextStartedActivity hands back that
		// intent to check.
		Intent play = shadowOf(a).getNextStartedActivity();
		assertEquals(ActivitySingle.class.getName(), play.getComponent().getClassName());
		// delete a selected one after confirming (keeping the file)
		a.findViewById(R.id.btn_common_list_manager).performClick();
		// In selection mode the tap only selects row 0; the check below on the title "Coast" shows
		// that row 0 is Coast.
		tap(list(a), 0);
		a.findViewById(R.id.btn_bottom_del).performClick();
		// Confirming without ticking check_box removes only the row and keeps the file.
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
		assertEquals(2, list(a).getAdapter().getCount());
		// The table drops to 2 as well, so the delete reaches the database and not just the
		// adapter.
		assertEquals(2, helper.getDao_local().countOf());
		assertTrue(helper.getDao_local().queryForEq("title", "Coast").isEmpty());
		// add selected ones to a song list
		OrmSongMenu trip = newList("Road trip");
		// Selection mode is entered again before a row is picked for the add flow.
		a.findViewById(R.id.btn_common_list_manager).performClick();
		tap(list(a), 0);
		a.findViewById(R.id.btn_bottom_fav).performClick();
		((ListView) shown().getContentView().findViewById(R.id.listview)).performItemClick(null, 0, 0);
		// Road trip is the only list, so it is row 0 in the popup and gets the one selected song.
		assertEquals(1, helper.getAllSongInList(trip.getKey()).size());
		// rescan
		a.findViewById(R.id.btn_scan).performClick();
		assertEquals(ActivityLocal.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	/** The scan screen opened from the list and closed again. */
	private static void rescan(ActivityLocalList a) {
		// The scan screen's intent is taken back and answered with RESULT_CANCELED; the tests
		// after each call expect the list to have reloaded from the database.
		a.findViewById(R.id.btn_scan).performClick();
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), android.app.Activity.RESULT_CANCELED, null);
	}

	@Test
	public void deleteLocalSongRules() throws Exception {
		// A real temporary file, so deleting a song together with its file can be checked with
		// exists().
		java.io.File file = java.io.File.createTempFile("harbour", ".mp3");
		List<AudioInfo> songs = new ArrayList<AudioInfo>();
		songs.add(song(31, "Morning Light", "Anna Berg", "/sdcard/Music/morning.mp3"));
		songs.add(song(32, "Harbour", "Lukas Stein", file.getPath()));
		helper.insertLocalSongs(songs);
		// the player holds a song from the catalogue; scanned songs have no md5
		com.brirebex.musicclient.player.MusicTrack playing = new com.brirebex.musicclient.player.MusicTrack();
		playing.setMusicID("59c6e15b32a134797136d002786287bf");
		// A single track is made current in the player; after the delete the playlist still holds
		// it, so deleting a local song leaves the player's list alone.
		com.brirebex.musicclient.player.PlayerManager.getInstance().getPlaylist().clear();
		com.brirebex.musicclient.player.PlayerManager.getInstance().getPlaylist().addTrack(playing);
		com.brirebex.musicclient.player.PlayerManager.getInstance().getPlaylist().select(0);
		ActivityLocalList a = Robolectric.buildActivity(ActivityLocalList.class).setup().get();
		// "Harbour" sorts first; delete it with its file
		a.findViewById(R.id.btn_common_list_manager).performClick();
		tap(list(a), 0);
		a.findViewById(R.id.btn_bottom_del).performClick();
		// Ticking check_box before confirming asks for the file to go too.
		ShadowDialog.getLatestDialog().findViewById(R.id.check_box).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
		assertFalse(file.exists());
		assertEquals(1, list(a).getAdapter().getCount());
		// The adapter's items are DoresoMusicTrack; only Morning Light is left.
		assertEquals("Morning Light", ((com.brirebex.musicclient.record.DoresoMusicTrack) list(a).getAdapter().getItem(0)).getName());
		assertEquals(1, com.brirebex.musicclient.player.PlayerManager.getInstance().getPlaylist().size());
		// with nothing selected, delete only leaves the selection mode
		a.findViewById(R.id.btn_common_list_manager).performClick();
		a.findViewById(R.id.btn_bottom_del).performClick();
		// isDel false means selection mode was left, and the unchanged row count shows nothing was
		// deleted.
		assertFalse(((com.brirebex.musicclient.adapter.AdapterCommonList) list(a).getAdapter()).isDel());
		assertEquals(1, helper.getDao_local().countOf());
		// a selected song whose row went away meanwhile (deleted with its download) and that a
		// reload after a rescan dropped from the list: the other rows stay
		helper.insertLocalSongs(java.util.Collections.singletonList(song(33, "Coast", "Lukas Stein", "/sdcard/Music/coast.mp3")));
		// The reload picks up Coast, so the list shows 2 songs.
		rescan(a);
		assertEquals(2, list(a).getAdapter().getCount());
		a.findViewById(R.id.btn_common_list_manager).performClick();
		// Coast sorts before Morning Light, so row 0 selects it.
		tap(list(a), 0);
		// The row goes away underneath the still-held selection; the next rescan drops it from the
		// list.
		helper.getDao_local().delete(helper.getDao_local().queryForEq("title", "Coast"));
		rescan(a);
		a.findViewById(R.id.btn_bottom_del).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
		// The stale selection deletes nothing else: Morning Light and the playing track remain.
		assertEquals(1, list(a).getAdapter().getCount());
		assertEquals("Morning Light", ((com.brirebex.musicclient.record.DoresoMusicTrack) list(a).getAdapter().getItem(0)).getName());
		assertEquals(1, com.brirebex.musicclient.player.PlayerManager.getInstance().getPlaylist().size());
	}

	@Test
	public void favourites() throws Exception {
		// the Me tab's row: logged out it asks for a login
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		// Switches to the Me tab, which holds the favourites row.
		main.findViewById(R.id.frame_personal).performClick();
		main.findViewById(R.id.personal_music_favourite).performClick();
		assertEquals(ActivityLogin.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// The first stored user gets the token that MRadar.Login carries below, so the server
		// accepts the app's calls as that user.
		JSONObject me = server.store.users.get(0);
		me.put("token", "tok-fav");
		MRadar.Login.UID = me.getString("uid");
		MRadar.Login.TOKEN = "tok-fav";
		// One favourite on the server for this uid; with the local one below the screen should
		// show 2.
		server.store.table("sync_fav").add(new JSONObject().put("uid", MRadar.Login.UID).put("synkey", "59c6e15b32a134797136d002786287bf")
				.put("md5", "59c6e15b32a134797136d002786287bf")
				.put("name", "Morning Light").put("artist", "Anna Berg").put("album", "First Days"));
		OrmFavorite local = new OrmFavorite();
		local.setMd5("c093758b5948a213b8ec4738102963cd");
		local.setTitle("River Song");
		local.setArtist("Anna Berg");
		// Type 1 is stored with the local favourite; the merged count of 2 below depends on it
		// being listed.
		local.setType(1);
		helper.getFavouriteDao().create(local);
		main.findViewById(R.id.personal_music_favourite).performClick();
		// Built from the intent the click started, so any extras the main screen set arrive.
		final ActivityFavourite a = Robolectric.buildActivity(ActivityFavourite.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		// the server's favourites merged with the local ones
		waitFor(() -> list(a).getAdapter().getCount() == 2);
		// open one
		tap(list(a), 0);
		assertEquals(ActivitySingle.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// remove one: it leaves the list and the account
		a.findViewById(R.id.btn_common_list_manager).performClick();
		// The row for the server's song is found by name, so the test does not depend on the order
		// of the merged list.
		for (int i = 0; i < 2; i++) {
			if (((com.brirebex.musicclient.record.DoresoMusicTrack) list(a).getAdapter().getItem(i)).getName().equals("Morning Light")) {
				tap(list(a), i);
			}
		}
		// Unlike the local list, no confirming dialog is clicked here; the row goes at once and
		// the server copy is removed later.
		a.findViewById(R.id.btn_bottom_del).performClick();
		assertEquals(1, list(a).getAdapter().getCount());
		waitFor(() -> server.store.table("sync_fav").isEmpty());
	}

	@Test
	public void songLists() throws Exception {
		ActivitySongMenu a = Robolectric.buildActivity(ActivitySongMenu.class).setup().get();
		// create one
		a.findViewById(R.id.linear_new).performClick();
		// The new-list popup opens with the name prefilled; with no lists the suggestion is the
		// bare string.
		EditText edit = (EditText) shown().getContentView().findViewById(R.id.edit);
		assertEquals(text(R.string.songmenu_add_songmenu), edit.getText().toString());
		edit.setText("Road trip");
		// Saving closes the popup and adds the list to the screen.
		shown().getContentView().findViewById(R.id.btn_sure).performClick();
		assertFalse(shown().isShowing());
		assertEquals(1, list(a).getAdapter().getCount());
		// open it
		tap(list(a), 0);
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(ActivitySongMenuSongs.class.getName(), open.getComponent().getClassName());
		// The list's name travels to ActivitySongMenuSongs as the tosongmenusongs_name extra.
		assertEquals("Road trip", open.getStringExtra("tosongmenusongs_name"));
		// delete lists
		a.findViewById(R.id.linear_del).performClick();
		// getView builds a fresh row for position 0 and clicks its own check icon, so the
		// selection goes through the row's click handler.
		list(a).getAdapter().getView(0, null, list(a)).findViewById(R.id.iv_check).performClick();
		a.findViewById(R.id.btn_bottom_del).performClick();
		assertEquals(0, list(a).getAdapter().getCount());
		assertTrue(helper.getAllSonglist().isEmpty());
	}

	@Test
	public void songListNameRules() {
		// One list exists, so the suggestion becomes the string followed by 1.
		newList("Road trip");
		ActivitySongMenu a = Robolectric.buildActivity(ActivitySongMenu.class).setup().get();
		a.findViewById(R.id.linear_new).performClick();
		EditText edit = (EditText) shown().getContentView().findViewById(R.id.edit);
		// the suggestion counts the lists there are
		assertEquals(text(R.string.songmenu_add_songmenu) + 1, edit.getText().toString());
		// Each refused name shows its own toast and saves nothing.
		edit.setText("");
		shown().getContentView().findViewById(R.id.btn_sure).performClick();
		assertEquals(text(R.string.songmenu_name_null), ShadowToast.getTextOfLatestToast());
		// 21 characters are refused; the 20-character name below is accepted, which puts the limit
		// at 20.
		edit.setText("123456789012345678901");
		shown().getContentView().findViewById(R.id.btn_sure).performClick();
		assertEquals(text(R.string.songmenu_name_text), ShadowToast.getTextOfLatestToast());
		// A name already in use is refused with songmenu_had_songmenu.
		edit.setText("Road trip");
		shown().getContentView().findViewById(R.id.btn_sure).performClick();
		assertEquals(text(R.string.songmenu_had_songmenu), ShadowToast.getTextOfLatestToast());
		edit.setText("12345678901234567890");
		shown().getContentView().findViewById(R.id.btn_sure).performClick();
		// Only the 20-character name was saved, next to the seeded list.
		assertEquals(2, helper.getAllSonglist().size());
	}

	@Test
	public void songListSongs() {
		OrmSongMenu trip = newList("Road trip");
		for (String title : new String[] { "Morning Light", "Harbour" }) {
			OrmSongMenuSongs s = new OrmSongMenuSongs();
			// Each song is tied to its list by the list's key, the same key passed in as an extra
			// below.
			s.setKey(trip.getKey());
			s.setTitle(title);
			s.setSinger("Anna Berg");
			helper.saveSongMenuSong(s);
		}
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ActivitySongMenuSongs.class);
		// The screen reads its list through the key extra and shows the name extra as its title.
		i.putExtra("tosongmenusongs_key", trip.getKey());
		i.putExtra("tosongmenusongs_name", "Road trip");
		ActivitySongMenuSongs a = Robolectric.buildActivity(ActivitySongMenuSongs.class, i).setup().get();
		assertEquals(2, list(a).getAdapter().getCount());
		// play
		tap(list(a), 0);
		assertEquals(ActivitySingle.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// rename
		a.findViewById(R.id.btn_edit).performClick();
		((EditText) shown().getContentView().findViewById(R.id.edit)).setText("Long drive");
		// Renaming updates the title on screen and the stored list name.
		shown().getContentView().findViewById(R.id.btn_sure).performClick();
		assertEquals("Long drive", ((TextView) a.findViewById(R.id.title)).getText().toString());
		assertEquals(1, helper.getSonglistCountForName("Long drive"));
		// delete songs
		a.findViewById(R.id.btn_common_list_manager).performClick();
		// In selection mode the tap selects the second song for deletion.
		tap(list(a), 1);
		a.findViewById(R.id.btn_bottom_del).performClick();
		assertEquals(1, list(a).getAdapter().getCount());
		assertEquals(1, helper.getAllSongInList(trip.getKey()).size());
		// The list's stored song count follows the delete, from 2 down to 1.
		assertEquals(1, helper.getAllSonglist().get(0).getNum());
	}
}
