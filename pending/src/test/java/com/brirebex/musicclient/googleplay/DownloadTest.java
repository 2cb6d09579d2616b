package com.brirebex.musicclient.googleplay;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.brirebex.musicclient.AppTestBase;
import com.brirebex.musicclient.download.DownloadManager;
import com.brirebex.musicclient.download.DownloadService;
import com.brirebex.musicclient.orm.download.OrmDownloadEntry;
import com.brirebex.musicclient.orm.playlist.PlaylistHelper;
import com.brirebex.musicclient.record.DoresoMusicTrack;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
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

/** Downloading songs: the download, its progress, pause and resume, removing one, the downloads screen. */
public class DownloadTest extends AppTestBase {

	static final String MORNING = "59c6e15b32a134797136d002786287bf";
	static final String RIVER = "c093758b5948a213b8ec4738102963cd";
	static final String NIGHT = "3b5d3d520329ec291ffd5cd061db4638";

	private Application app;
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
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			if (service == null) {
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
		return e != null && manager().getDownloadedEntrys().contains(e);
	}

	private byte[] serverAudio(String md5) throws Exception {
		try (InputStream in = new URL(server.url() + "/musicData/stream.php?md5=" + md5).openStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void downloadASong() throws Exception {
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
		manager().download(app, track(MORNING, "Morning Light", "Anna Berg"));
		assertEquals(app.getString(R.string.download_will_download) + "Morning Light", ShadowToast.getTextOfLatestToast());
		deliver();
		waitFor(() -> downloaded(MORNING));

		OrmDownloadEntry e = manager().getEntry(MORNING);
		assertEquals(1, e.getDownloadState());
		assertEquals(100, e.getProgress());
		assertTrue(progress[0] > 0);
		File mp3 = new File(DownloadManager.getDownloadedPath(e));
		assertEquals(serverAudio(MORNING).length, mp3.length());
		assertFalse(new File(DownloadManager.getDownloadingPath(e)).exists());
		// a local song now
		assertEquals(1, PlaylistHelper.getHelper(app).getDao_local().queryForEq("md5", MORNING).size());
		// asked again: already there
		manager().download(app, track(MORNING, "Morning Light", "Anna Berg"));
		assertEquals(app.getString(R.string.download_downloaded), ShadowToast.getTextOfLatestToast());
		// SCREEN: the downloaded tab lists it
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
			assertEquals(3, river.getDownloadState());
			assertEquals(3, night.getDownloadState());
			manager().pause(app, river);
			manager().remove(app, night, true);
			deliver();
			assertNull(manager().getEntry(NIGHT));
			assertEquals(0, river.getDownloadState());
		}
		waitFor(() -> downloaded(MORNING));
		// the executor is idle again: nothing else was left to run
		for (int i = 0; i < 20; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertFalse(downloaded(RIVER));
		assertEquals(0, river.getDownloadState());
		assertFalse(new File(DownloadManager.getDownloadedPath(night)).exists());
		assertFalse(new File(DownloadManager.getDownloadingPath(night)).exists());
		assertEquals(0, PlaylistHelper.getHelper(app).getDao_local().queryForEq("md5", NIGHT).size());

		manager().resume(app, river);
		deliver();
		waitFor(() -> downloaded(RIVER));
		assertTrue(new File(DownloadManager.getDownloadedPath(river)).exists());
	}
}
