/*
 * Tests that history and playlist saves reach the stub server through HistorySynService, that a
 * fresh install of the same account pulls them back, and that favourites follow the account. The
 * database observers set up by initDbObserver queue service start intents on each save.
 * runSyncService then drains Robolectric's started-service queue and runs each intent at once on
 * the test thread, so a test saves first and drains afterwards. Login state is shared through the
 * static MRadar.Login fields and the server's store, and each test sets both before saving.
 */
package com.brirebex.musicclient.synchronization;

import android.content.Intent;

import com.brirebex.musicclient.AppTestBase;
import com.brirebex.musicclient.googleplay.AppMRadar;
import com.brirebex.musicclient.orm.history.HistoryHelper;
import com.brirebex.musicclient.orm.history.OrmHistory;
import com.brirebex.musicclient.orm.playlist.OrmFavorite;
import com.brirebex.musicclient.orm.playlist.OrmSongMenu;
import com.brirebex.musicclient.orm.playlist.OrmSongMenuSongs;
import com.brirebex.musicclient.orm.playlist.PlaylistHelper;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SyncTest extends AppTestBase {

	private AppMRadar app;

	@Before
	public void setUp() {
		// The casts rely on Robolectric's application being AppMRadar, whose initDbObserver the
		// tests call.
		app = (AppMRadar) RuntimeEnvironment.getApplication();
	}

	/** Runs HistorySynService on each command sent to it; answers the commands. */
	private List<Integer> runSyncService() {
		List<Integer> commands = new ArrayList<Integer>();
		Intent intent;
		// getNextStartedService removes each intent it returns, and the condition is checked again
		// after every run, so intents started while handling one are run too.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// Any other started service fails the test, so every save must route only through
			// HistorySynService.
			assertEquals(HistorySynService.class.getName(), intent.getComponent().getClassName());
			// An intent without the extra is recorded as NONE, which keeps the returned list one
			// entry per start.
			commands.add(intent.getIntExtra(HistorySynService.COMMAND, HistorySynService.NONE));
			// onHandleIntent is called directly rather than through the service's own worker, so
			// its work is finished before the next intent is taken.
			Robolectric.buildService(HistorySynService.class, intent).create().get().onHandleIntent(intent);
		}
		return commands;
	}

	/**
	 * Builds a successful single record; the id is what the restore must bring back, and desc is
	 * both the stored name and the JSON payload's name.
	 */
	private static OrmHistory history(long id, String desc) {
		OrmHistory h = new OrmHistory();
		h.set_id(id);
		h.setData(("{\"status\":1,\"data\":[{\"name\":\"" + desc + "\"}]}").getBytes());
		h.setDesc(desc);
		h.setMd5("59c6e15b32a134797136d002786287bf");
		h.setSuccess(1);
		h.setType(OrmHistory.TYPE_SINGLE);
		return h;
	}

	@Test
	public void syncSignedInAccount() throws Exception {
		// The token seeded on the server matches the Login values below, so the server accepts the
		// uploads.
		server.store.userBy("uid", "101").put("token", "tok101");
		MRadar.Login.UID = "101";
		MRadar.Login.TOKEN = "tok101";
		app.initDbObserver();
		app.initDbObserver();

		HistoryHelper historyHelper = HistoryHelper.getHelper(app);
		historyHelper.save(history(1000L, "Morning Light"));
		historyHelper.close();
		PlaylistHelper playlist = PlaylistHelper.getHelper(app);
		OrmSongMenu menu = new OrmSongMenu();
		menu.setName("Road trip");
		menu.setDuration(5L);
		// The key ties the song list to its songs: the song gets the same key, and
		// getAllSongInList reads them back by it.
		menu.setKey("singername5");
		playlist.saveSonglist(menu);
		OrmSongMenuSongs song = new OrmSongMenuSongs();
		song.setKey("singername5");
		song.setTitle("Night Drive");
		song.setSinger("The Long Roads");
		song.setMd5("3b5d3d520329ec291ffd5cd061db4638");
		playlist.saveSongMenuSong(song);
		playlist.close();

		// One command per save, though the observers were registered twice.
		assertEquals("[1, 7, 9]", runSyncService().toString());
		assertEquals("Morning Light", server.store.table("sync_history").get(0).getString("desc"));
		assertEquals("Road trip", server.store.table("sync_songlist").get(0).getString("name"));
		assertEquals("Night Drive", server.store.table("sync_songlist_song").get(0).getString("title"));

		// A fresh install of the same account pulls them back.
		assertTrue(app.deleteDatabase("history.db"));
		assertTrue(app.deleteDatabase("playlist.db"));
		// Clears earlier broadcasts so that index 0 below is the one sent during the restore.
		shadowOf(app).clearBroadcastIntents();
		HistorySynService.notifyHistorySynService(app, HistorySynService.LOGIN);
		// Only the LOGIN command ran, so writing the pulled rows queued no upload commands.
		assertEquals("[0]", runSyncService().toString());
		historyHelper = HistoryHelper.getHelper(app);
		assertEquals(1, historyHelper.getHistory().size());
		assertEquals(1000L, historyHelper.getHistory().get(0).get_id());
		assertEquals("Morning Light", historyHelper.getHistory().get(0).getDesc());
		historyHelper.close();
		playlist = PlaylistHelper.getHelper(app);
		assertEquals("Road trip", playlist.getAllSonglist().get(0).getName());
		assertEquals("Night Drive", playlist.getAllSongInList("singername5").get(0).getTitle());
		playlist.close();
		assertEquals("com.brirebex.musicclient.refresh",
				shadowOf(app).getBroadcastIntents().get(0).getAction());

		// Logged out, nothing is sent.
		MRadar.Login.UID = "";
		MRadar.Login.TOKEN = "";
		// The server's request count before the save; equal afterwards means the save still queued
		// command 1 but no request was sent.
		int requests = server.requests.size();
		historyHelper = HistoryHelper.getHelper(app);
		historyHelper.save(history(2000L, "River Song"));
		historyHelper.close();
		assertEquals("[1]", runSyncService().toString());
		assertEquals(requests, server.requests.size());
	}

	@Test
	public void favouritesFollowTheAccount() throws Exception {
		server.store.userBy("uid", "102").put("token", "tok102");
		MRadar.Login.UID = "102";
		MRadar.Login.TOKEN = "tok102";
		final String md5 = "3b5d3d520329ec291ffd5cd061db4638";
		DoresoMusicTrack track = new DoresoMusicTrack();
		track.setMd5(md5);
		track.setName("Night Drive");
		track.setArtist("The Long Roads");
		final PlaylistHelper p = PlaylistHelper.getHelper(app);
		// The favourite is created locally first, then addFav syncs it; waitFor polls because that
		// sync finishes asynchronously.
		final OrmFavorite fav = MRadarUtil.getOrmFavourite(track);
		p.getFavouriteDao().create(fav);
		MRadarUtil.addFav(app, p, fav);
		waitFor(() -> p.getFavouriteDao().queryForId(fav.getId()).getType() == 0);
		assertEquals("Night Drive", server.store.table("sync_fav").get(0).getString("name"));
		assertEquals("102", server.store.table("sync_fav").get(0).getString("uid"));

		// Another device of the account gets it by pull.
		p.getFavouriteDao().deleteById(fav.getId());
		// The row was deleted locally just before, so finding it again shows that pull copied it
		// back from the server.
		new FavSynchronizator(app).pull();
		waitFor(() -> MRadarUtil.isFav(p.getFavouriteDao(), md5));

		OrmFavorite removed = MRadarUtil.getOrmFavorite(p.getFavouriteDao(), md5);
		// Type 2 with addFav removes the favourite on both sides, and the test waits until both
		// the server table and the local table are empty.
		removed.setType(2);
		p.getFavouriteDao().update(removed);
		MRadarUtil.addFav(app, p, removed);
		waitFor(() -> server.store.table("sync_fav").isEmpty() && p.getFavouriteDao().queryForAll().isEmpty());
		p.close();
	}
}
