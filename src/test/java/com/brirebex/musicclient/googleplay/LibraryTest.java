/*
 * Robolectric tests for the local music scan and for the popup that adds songs to song lists.
 * DeviceMedia is registered under the "media" authority, so ActivityLocal's MediaStore query reads
 * the rows a test put in its static list; its gate latch can hold the cursor after the first row
 * so a cancel can land mid-scan. Because rows and gate are static, setUpLibrary clears them before
 * each test, and the PlaylistHelper it opens is closed after each test. The popup tests host
 * PopupWindowSongMenu on a bare Activity and drive it through pick, then read the lists back with
 * list(name).
 */
package com.brirebex.musicclient.googleplay;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brirebex.musicclient.AppTestBase;
import com.brirebex.musicclient.orm.playlist.OrmLocal;
import com.brirebex.musicclient.orm.playlist.OrmSongMenu;
import com.brirebex.musicclient.orm.playlist.OrmSongMenuSongs;
import com.brirebex.musicclient.orm.playlist.PlaylistHelper;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.widget.PopupWindowSongMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Local music, favourites and song lists (#12): the jobs whose screens run now. */
public class LibraryTest extends AppTestBase {

	/**
	 * The device's media library as MediaStore serves it (authority "media"): the songs a test puts
	 * in rows. With gate set, reading past the first song waits until the gate opens.
	 */
	public static class DeviceMedia extends ContentProvider {
		/**
		 * Static so a test fills it before the scan queries; setUpLibrary clears it. Each array
		 * follows the column order built in query.
		 */
		static final List<Object[]> rows = new ArrayList<Object[]>();
		/**
		 * Null means rows are read without waiting; the cancel test sets a latch of count 1.
		 */
		static CountDownLatch gate;

		static void song(long id, String title, String artist, String album, String path) {
			// The columns are id, album id 7, title, artist, album, path and is-music 1, in the
			// order query declares.
			rows.add(new Object[] { id, 7L, title, artist, album, path, 1 });
		}

		@Override
		public boolean onCreate() {
			// Returning true reports the provider as ready to serve queries.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Projection, selection and sort are ignored: every query gets all rows, in these
			// seven columns.
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ALBUM_ID,
					MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
					MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.IS_MUSIC });
			for (Object[] r : rows) {
				c.addRow(r);
			}
			// Read once here, so the open cursor keeps the latch it started with even if gate is
			// changed later.
			final CountDownLatch g = gate;
			return new CursorWrapper(c) {
				@Override
				public boolean moveToNext() {
					// The first move starts from position -1 and never waits; each later move
					// waits for the gate. With two rows the first is read at once and the second
					// blocks until countDown, or until the 10 seconds run out, since the await
					// result is ignored.
					if (g != null && getPosition() >= 0) {
						try {
							g.await(10, TimeUnit.SECONDS);
						} catch (InterruptedException e) {
							// moveToNext cannot throw a checked exception, so the interrupt is
							// rethrown unchecked.
							throw new IllegalStateException(e);
						}
					}
					return super.moveToNext();
				}
			};
		}

		@Override
		public String getType(Uri uri) {
			// The scan only queries, so type, insert, delete and update answer with null or 0.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private PlaylistHelper helper;

	@Before
	public void setUpLibrary() {
		// Both statics outlive a test, so they are reset before the provider is registered.
		DeviceMedia.rows.clear();
		DeviceMedia.gate = null;
		// "media" is MediaStore's authority, so the app's MediaStore.Audio queries reach
		// DeviceMedia.
		Robolectric.setupContentProvider(DeviceMedia.class, "media");
		helper = PlaylistHelper.getHelper(RuntimeEnvironment.getApplication());
	}

	@After
	public void closeLibrary() {
		helper.close();
	}

	private static DoresoMusicTrack track(String name, String artist, String md5) {
		DoresoMusicTrack t = new DoresoMusicTrack();
		t.setName(name);
		t.setArtist(artist);
		// Every track gets the same album; name, artist and md5 vary per test, and the md5 is kept
		// with the list's song (see the md5b check).
		t.setAlbum("First Days");
		t.setMd5(md5);
		return t;
	}

	private OrmSongMenu newList(String name) {
		OrmSongMenu m = new OrmSongMenu();
		m.setDuration(System.nanoTime());
		m.setName(name);
		m.setKey("singername" + m.getDuration());
		helper.saveSonglist(m);
		return m;
	}

	private OrmSongMenu list(String name) {
		// Read again from the database on each call, so getNum reflects the latest adds; null when
		// no list has the name.
		for (OrmSongMenu m : helper.getAllSonglist()) {
			if (m.getName().equals(name)) {
				return m;
			}
		}
		return null;
	}

	private static TextView button(Activity a) {
		// btn_cancel reads local_complete once the scan ends, and a click on it closes the screen.
		return (TextView) a.findViewById(R.id.btn_cancel);
	}

	// ---- Scan local music (ActivityLocal)

	@Test
	public void scanLocalMusic() throws Exception {
		DeviceMedia.song(31, "Morning Light", "Anna Berg", "First Days", "/sdcard/Music/morning.mp3");
		DeviceMedia.song(32, "Harbour", "Lukas Stein", "Coast", "/sdcard/Music/harbour.mp3");
		final ActivityLocal a = Robolectric.buildActivity(ActivityLocal.class).setup().get();
		// The scan runs off the main thread, so the test polls for the finished label.
		waitFor(() -> text(R.string.local_complete).equals(button(a).getText().toString()));
		assertEquals("Found 2 songs", ((TextView) a.findViewById(R.id.tv_num_total)).getText().toString());
		// Ordered by the "first" column, Harbour comes before Morning Light.
		List<OrmLocal> saved = helper.getDao_local().queryBuilder().orderBy("first", true).query();
		assertEquals(2, saved.size());
		assertEquals("Harbour", saved.get(0).getTitle());
		assertEquals("Lukas Stein", saved.get(0).getSinger());
		assertEquals("/sdcard/Music/harbour.mp3", saved.get(0).getMusic_path());
		// The stored id is the MediaStore _ID the provider served.
		assertEquals(32, saved.get(0).get_id());
		assertEquals("Morning Light", saved.get(1).getTitle());
		// after the scan the button closes the screen
		button(a).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void cancelStopsTheScan() throws Exception {
		DeviceMedia.song(31, "Morning Light", "Anna Berg", "First Days", "/sdcard/Music/morning.mp3");
		DeviceMedia.song(32, "Harbour", "Lukas Stein", "Coast", "/sdcard/Music/harbour.mp3");
		// The gate lets the first row through and holds the second.
		DeviceMedia.gate = new CountDownLatch(1);
		final ActivityLocal a = Robolectric.buildActivity(ActivityLocal.class).setup().get();
		// The count stops at one song while the cursor waits on the gate.
		waitFor(() -> "Found 1 songs".equals(((TextView) a.findViewById(R.id.tv_num_total)).getText().toString()));
		button(a).performClick();
		// Opening the gate after cancel lets the scanning thread resume and find the scan
		// cancelled.
		DeviceMedia.gate.countDown();
		waitFor(a::isFinishing);
		// The pause lets the background thread finish, and idling runs what it posted; then no
		// song, not even the first one found, is saved.
		Thread.sleep(100);
		ShadowLooper.idleMainLooper();
		assertEquals(0, helper.getDao_local().countOf());
	}

	@Test
	public void scanRules() throws Exception {
		// nothing on the device: said so, and the scan completes with nothing saved
		ActivityLocal a = Robolectric.buildActivity(ActivityLocal.class).setup().get();
		// With no rows the scan still completes, shows local_nodata and saves nothing.
		waitFor(() -> text(R.string.local_complete).equals(button(a).getText().toString()));
		assertEquals(text(R.string.local_nodata), ShadowToast.getTextOfLatestToast());
		assertEquals(0, helper.getDao_local().countOf());
		a.finish();
		// a rescan keeps each file once and adds the new ones
		DeviceMedia.song(31, "Morning Light", "Anna Berg", "First Days", "/sdcard/Music/morning.mp3");
		ActivityLocal b = Robolectric.buildActivity(ActivityLocal.class).setup().get();
		waitFor(() -> text(R.string.local_complete).equals(button(b).getText().toString()));
		// The second song is added only after the first rescan, so the third scan finds one old
		// file and one new one.
		DeviceMedia.song(32, "Harbour", "Lukas Stein", "Coast", "/sdcard/Music/harbour.mp3");
		ActivityLocal c = Robolectric.buildActivity(ActivityLocal.class).setup().get();
		waitFor(() -> text(R.string.local_complete).equals(button(c).getText().toString()));
		assertEquals(2, helper.getDao_local().countOf());
		// The morning.mp3 path is stored once despite three scans.
		assertEquals(1, helper.getDao_local().queryForEq("music_path", "/sdcard/Music/morning.mp3").size());
	}

	// ---- Add to a song list (PopupWindowSongMenu)

	private PopupWindowSongMenu popup(Activity host) {
		// A fresh popup over the same helper, so it sees lists the test just saved.
		return new PopupWindowSongMenu(host, helper);
	}

	private static PopupWindow shown() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private static void pick(int position) {
		// Clicks a row in the latest popup's list and runs queued main-looper work, like tap in
		// the screen tests.
		ListView lv = (ListView) shown().getContentView().findViewById(R.id.listview);
		lv.performItemClick(null, position, position);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void addToSongList() {
		// A bare Activity is enough to host the popup.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// Road trip is created first and is row 0 in the popup; Quiet is row 1.
		OrmSongMenu trip = newList("Road trip");
		newList("Quiet");
		// pick a list: both songs go in, the count follows
		popup(host).show(Arrays.asList(track("Morning Light", "Anna Berg", "md5a"), track("Harbour", "Lukas Stein", "md5b")));
		assertTrue(shown().isShowing());
		pick(0);
		assertFalse(shown().isShowing());
		// Both songs go in, in the order given, and Road trip's stored count becomes 2.
		assertEquals(text(R.string.dosuccess), ShadowToast.getTextOfLatestToast());
		List<OrmSongMenuSongs> songs = helper.getAllSongInList(trip.getKey());
		assertEquals(2, songs.size());
		assertEquals("Morning Light", songs.get(0).getTitle());
		assertEquals("md5b", songs.get(1).getMd5());
		assertEquals(2, list("Road trip").getNum());
		assertEquals(0, helper.getAllSongInList(list("Quiet").getKey()).size());

		// create one: the footer row opens the form with a suggested name; the song goes into the new list
		PopupWindowSongMenu p = popup(host);
		p.show(track("Harbour", "Lukas Stein", "md5b"));
		// With two lists, position 2 is the footer row after them, which opens the new-list form.
		pick(2);
		EditText edit = (EditText) shown().getContentView().findViewById(R.id.edit);
		// The suggestion ends with the last list's id; if the ids were 1 and 2 it would be the
		// string plus 2.
		assertEquals(text(R.string.songmenu_add_songmenu) + list("Quiet").get_id(), edit.getText().toString());
		edit.setText("Evening");
		shown().getContentView().findViewById(R.id.btn_sure).performClick();
		// Saving closes the form and puts the song being added into the new list.
		assertFalse(shown().isShowing());
		OrmSongMenu evening = list("Evening");
		assertEquals(1, helper.getAllSongInList(evening.getKey()).size());
		assertEquals(1, evening.getNum());
	}

	@Test
	public void addToSongListRules() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		OrmSongMenu trip = newList("Road trip");
		PopupWindowSongMenu p = popup(host);
		p.show(track("Harbour", "Lukas Stein", "md5b"));
		// Harbour is added first so the next add meets a duplicate.
		pick(0);
		// a song already in the list is skipped, the others still go in
		p.show(Arrays.asList(track("Harbour", "Lukas Stein", "md5b"), track("Morning Light", "Anna Berg", "md5a")));
		pick(0);
		// Only Morning Light is new, so the list grows to 2 and Harbour is not added again.
		assertEquals(2, helper.getAllSongInList(trip.getKey()).size());
		assertEquals(2, list("Road trip").getNum());
		p.show(track("Harbour", "Lukas Stein", "md5b"));
		pick(0);
		// When every chosen song is already there, songmenusongs_hadsong is shown and nothing is
		// added.
		assertEquals(text(R.string.songmenusongs_hadsong), ShadowToast.getTextOfLatestToast());
		assertEquals(2, helper.getAllSongInList(trip.getKey()).size());

		// the form refuses an empty name and a name in use, and stays open
		PopupWindowSongMenu q = popup(host);
		q.show(track("Coast", "Lukas Stein", "md5c"));
		// With one list, position 1 is the footer row.
		pick(1);
		EditText edit = (EditText) shown().getContentView().findViewById(R.id.edit);
		edit.setText("");
		shown().getContentView().findViewById(R.id.btn_sure).performClick();
		assertEquals(text(R.string.songmenu_name_null), ShadowToast.getTextOfLatestToast());
		edit.setText("Road trip");
		shown().getContentView().findViewById(R.id.btn_sure).performClick();
		assertEquals(text(R.string.songmenu_had_songmenu), ShadowToast.getTextOfLatestToast());
		// After a refused name the form stays open and no list is saved.
		assertTrue(shown().isShowing());
		assertEquals(1, helper.getAllSonglist().size());
		// an empty choice opens nothing
		q.dismiss();
		// An empty choice of songs leaves the popup closed.
		q.show(new ArrayList<DoresoMusicTrack>());
		assertFalse(q.isShow());
	}
}
