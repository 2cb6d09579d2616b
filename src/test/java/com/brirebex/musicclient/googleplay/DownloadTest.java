/*
 * Drives song downloads through Robolectric: songs are queued through the manager or the More
 * menu's first cell, the start intents the app records are handed to one hand-built
 * DownloadService, and each test waits until the manager lists the entry among its downloaded
 * ones. The manager singleton is cleared before every test, so no entry, observer or context
 * carries over. The saved file is compared with the bytes the test server streams for the same
 * md5. Locking the server's store keeps the first job from finishing while later entries are
 * paused and removed.
 */
package com.brirebex.musicclient.googleplay;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.brirebex.musicclient.AppTestBase;
import com.brirebex.musicclient.api.MoreItem;
import com.brirebex.musicclient.download.DownloadManager;
import com.brirebex.musicclient.download.DownloadService;
import com.brirebex.musicclient.orm.download.OrmDownloadEntry;
import com.brirebex.musicclient.orm.playlist.PlaylistHelper;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.widget.UITabSwitcherPager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Downloading songs: the download from a song's More menu, its progress, pause and resume, removing one, the downloads screen. */
public class DownloadTest extends AppTestBase {

	/**
	 * The md5 keys of the songs used here. getEntry, the local-song table and the server's stream
	 * request all look a song up by this value.
	 */
	static final String MORNING = "59c6e15b32a134797136d002786287bf";
	static final String RIVER = "c093758b5948a213b8ec4738102963cd";
	static final String NIGHT = "3b5d3d520329ec291ffd5cd061db4638";

	private Application app;
	/**
	 * Created by deliver on the first intent addressed to DownloadService and reused afterwards,
	 * so within a test every start command reaches one service instance.
	 */
	private ServiceController<DownloadService> service;
	private int startId;

	@Before
	public void freshManager() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// the manager is a process-wide singleton holding its first context: start each test afresh
		Field f = DownloadManager.class.getDeclaredField("mInstance");
		f.setAccessible(true);
		f.set(null, null);
	}

	private static DoresoMusicTrack track(String md5, String name, String artist) {
		DoresoMusicTrack t = new DoresoMusicTrack();
		t.setMd5(md5);
		t.setName(name);
		t.setArtist(artist);
		return t;
	}

	/** Hands the intents the app sent to DownloadService over to it, as the system would. */
	private void deliver() {
		Intent i;
		// getNextStartedService removes each intent it returns, so the loop ends once every
		// recorded start has been read; intents for other services are dropped on the way.
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			if (!DownloadService.class.getName().equals(i.getComponent().getClassName())) {
				continue;
			}
			if (service == null) {
				// Only the first matching intent runs create(); each later one just gets another
				// startCommand on the same controller.
				service = Robolectric.buildService(DownloadService.class, i).create();
			}
			service.withIntent(i).startCommand(0, ++startId);
		}
	}

	private DownloadManager manager() {
		return DownloadManager.getInstance(app);
	}

	private boolean downloaded(String md5) {
		OrmDownloadEntry e = manager().getEntry(md5);
		// Needs both an existing entry and its presence in the downloaded list, since entries
		// already exist while their songs are still queued.
		return e != null && manager().getDownloadedEntrys().contains(e);
	}

	private byte[] serverAudio(String md5) throws Exception {
		// Reads the whole stream the server gives for this md5, so its length is the size the
		// saved file must match; try-with-resources closes the stream.
		try (InputStream in = new URL(server.url() + "/musicData/stream.php?md5=" + md5).openStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void downloadASong() throws Exception {
		// A one-element array so the anonymous observer can count progress callbacks; the other
		// six callbacks are left empty.
		final int[] progress = { 0 };
		manager().registerObserver(new com.brirebex.musicclient.download.DownloadObserver() {
			public void onDownloadStart(OrmDownloadEntry e) {}
			public void onDownloadEnd(OrmDownloadEntry e) {}
			public void onDownloadPause(OrmDownloadEntry e) {}
			public void onDownloadRemove(OrmDownloadEntry e) {}
			public void onDownloadProgress(OrmDownloadEntry e) { progress[0]++; }
			public void onDownloadException(OrmDownloadEntry e) {}
			public void onDownloadWaiting(OrmDownloadEntry e) {}
		});
		ActivityMore more = more(track(MORNING, "Morning Light", "Anna Berg"));
		downloadCell(more).performClick();
		assertTrue(more.isFinishing());
		assertEquals(app.getString(R.string.download_will_download) + "Morning Light", ShadowToast.getTextOfLatestToast());
		deliver();
		waitFor(() -> downloaded(MORNING));

		OrmDownloadEntry e = manager().getEntry(MORNING);
		assertEquals(1, e.getDownloadState());
		assertEquals(100, e.getProgress());
		assertTrue(progress[0] > 0);
		// The finished file sits at the downloaded path with exactly the server's byte count,
		// while nothing is left at the in-progress path.
		File mp3 = new File(DownloadManager.getDownloadedPath(e));
		assertEquals(serverAudio(MORNING).length, mp3.length());
		assertFalse(new File(DownloadManager.getDownloadingPath(e)).exists());
		// a local song now
		assertEquals(1, PlaylistHelper.getHelper(app).getDao_local().queryForEq("md5", MORNING).size());
		// asked again: already there
		downloadCell(more(track(MORNING, "Morning Light", "Anna Berg"))).performClick();
		// A second request for the same md5 is answered with the already-downloaded toast.
		assertEquals(app.getString(R.string.download_downloaded), ShadowToast.getTextOfLatestToast());
		// the downloads screen lists it on its downloaded tab
		ActivityDownload a = Robolectric.buildActivity(ActivityDownload.class).setup().get();
		assertEquals(1, list(a, true).getAdapter().getCount());
		assertEquals(String.format(app.getString(R.string.personal_download_tab_downloaded), 1),
				((UITabSwitcherPager) a.findViewById(R.id.uitabswitcher)).getTab(0).getText().toString());
	}

	/** A song's More menu, and its first cell: download. */
	private ActivityMore more(DoresoMusicTrack t) {
		// The track travels as an extra of the intent; setup() takes the activity through create,
		// start and resume before returning it.
		return Robolectric.buildActivity(ActivityMore.class, new Intent(app, ActivityMore.class).putExtra("toactivitymore", t))
				.setup().get();
	}

	private static View downloadCell(ActivityMore more) {
		GridView grid = (GridView) more.findViewById(R.id.gridview);
		// Fails fast if position 0 is not the download item, so a reordered menu is caught instead
		// of a wrong cell being clicked.
		assertEquals(R.string.more_download, ((MoreItem) grid.getAdapter().getItem(0)).getStringId());
		return grid.getAdapter().getView(0, null, grid);
	}

	@Test
	public void aSongWithoutALinkIsNotDownloaded() throws Exception {
		// An md5 other than the three songs. The test waits until the first item's icon is the
		// unavailable one before clicking, so the click sees that state.
		final ActivityMore more = more(track("0123456789abcdef0123456789abcdef", "Unknown", "Nobody"));
		final GridView grid = (GridView) more.findViewById(R.id.gridview);
		waitFor(() -> ((MoreItem) grid.getAdapter().getItem(0)).getIconId() == R.drawable.more_download_no);
		downloadCell(more).performClick();
		assertEquals(app.getString(R.string.download_local), ShadowToast.getTextOfLatestToast());
		assertFalse(more.isFinishing());
		// No service start was recorded, and the menu stays open after the download_local toast.
		assertNull(shadowOf(app).getNextStartedService());
	}

	/** The page of the downloads screen: downloaded (with the select-all box) or downloading. */
	private static View page(ActivityDownload a, boolean downloaded) {
		ViewGroup pager = (ViewGroup) a.findViewById(R.id.viewpager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View p = pager.getChildAt(i);
			// Only the downloaded page holds the select-all box, so comparing its presence with
			// the flag picks the page; null comes back if no child matches.
			if ((p.findViewById(R.id.common_check_del_all) != null) == downloaded) {
				return p;
			}
		}
		return null;
	}

	private static ListView list(ActivityDownload a, boolean downloaded) {
		return (ListView) page(a, downloaded).findViewById(R.id.listview);
	}

	private static void select(ListView list, int position) {
		// The row view is built by the adapter and passed with its position as both position and
		// id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	public void manageDownloads() throws Exception {
		for (String[] t : new String[][] { { MORNING, "Morning Light" }, { RIVER, "River Song" }, { NIGHT, "Night Drive" } }) {
			manager().download(app, track(t[0], t[1], "x"));
		}
		deliver();
		waitFor(() -> downloaded(MORNING) && downloaded(RIVER) && downloaded(NIGHT));
		// Both entries are kept before deleting, because getEntry returns null once an entry is
		// removed and their file paths are still needed afterwards.
		OrmDownloadEntry night = manager().getEntry(NIGHT);
		OrmDownloadEntry river = manager().getEntry(RIVER);
		ActivityDownload a = Robolectric.buildActivity(ActivityDownload.class).setup().get();
		ListView list = list(a, true);
		assertEquals(3, list.getAdapter().getCount());

		// newest first: Night, River, Morning. Delete Night with its file.
		a.findViewById(R.id.btn_common_list_manager).performClick();
		// Each round turns on manager mode and selects row 0, which holds the newest remaining
		// song, before pressing the page's delete button.
		select(list, 0);
		page(a, true).findViewById(R.id.btn_bottom_del).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
		deliver();
		waitFor(() -> manager().getEntry(NIGHT) == null);
		assertFalse(new File(DownloadManager.getDownloadedPath(night)).exists());

		// River leaves the list but keeps its file
		a.findViewById(R.id.btn_common_list_manager).performClick();
		select(list, 0);
		page(a, true).findViewById(R.id.btn_bottom_del).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
		deliver();
		waitFor(() -> manager().getEntry(RIVER) == null);
		assertTrue(new File(DownloadManager.getDownloadedPath(river)).exists());
		assertEquals(1, list.getAdapter().getCount());

		// Morning into a new song list
		a.findViewById(R.id.btn_common_list_manager).performClick();
		select(list, 0);
		page(a, true).findViewById(R.id.btn_bottom_fav).performClick();
		// The favourite button opens a popup window whose content holds a menu list and a confirm
		// button.
		View pop = shadowOf(app).getLatestPopupWindow().getContentView();
		ListView menus = (ListView) pop.findViewById(R.id.listview);
		// Clicks the menu's first row with no view, then confirms; the assertions expect exactly
		// one song list afterwards, holding Morning.
		menus.performItemClick(null, 0, 0);
		pop.findViewById(R.id.btn_sure).performClick();
		PlaylistHelper helper = PlaylistHelper.getHelper(app);
		assertEquals(1, helper.getAllSonglist().size());
		assertEquals(MORNING, helper.getAllSongInList(helper.getAllSonglist().get(0).getKey()).get(0).getMd5());
	}

	@Test
	public void pauseResumeAndRemoveAQueuedDownload() throws Exception {
		OrmDownloadEntry river;
		OrmDownloadEntry night;
		// while the server is held, Morning's job waits for its answer and the others queue behind it
		synchronized (server.store) {
			manager().download(app, track(MORNING, "Morning Light", "Anna Berg"));
			manager().download(app, track(RIVER, "River Song", "Anna Berg"));
			manager().download(app, track(NIGHT, "Night Drive", "The Long Roads"));
			deliver();
			river = manager().getEntry(RIVER);
			night = manager().getEntry(NIGHT);
			// Both songs behind the blocked first job are expected in state 3.
			assertEquals(3, river.getDownloadState());
			assertEquals(3, night.getDownloadState());
			manager().pause(app, river);
			// remove with true also clears the song's files; the checks after the lock is released
			// confirm that neither the downloaded file nor the downloading file exists.
			manager().remove(app, night, true);
			// a resume that comes after the remove finds no entry and does nothing
			manager().resume(app, night);
			deliver();
			assertNull(manager().getEntry(NIGHT));
			assertEquals(0, river.getDownloadState());
		}
		waitFor(() -> downloaded(MORNING));
		// the executor is idle again: nothing else was left to run
		for (int i = 0; i < 20; i++) {
			// Twenty rounds of a 20 ms sleep and a main-looper idle, about 400 ms, give any job
			// still queued time to run and post its callbacks before the checks below.
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertFalse(downloaded(RIVER));
		assertEquals(0, river.getDownloadState());
		assertFalse(new File(DownloadManager.getDownloadedPath(night)).exists());
		assertFalse(new File(DownloadManager.getDownloadingPath(night)).exists());
		assertEquals(0, PlaylistHelper.getHelper(app).getDao_local().queryForEq("md5", NIGHT).size());

		// Resuming the paused song queues it again; after delivery it finishes like any other
		// download.
		manager().resume(app, river);
		deliver();
		waitFor(() -> downloaded(RIVER));
		assertTrue(new File(DownloadManager.getDownloadedPath(river)).exists());
	}
}
