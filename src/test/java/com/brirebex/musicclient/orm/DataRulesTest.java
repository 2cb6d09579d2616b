/*
 * Calls the local database helpers directly. It checks news and history counts in HistoryHelper,
 * observer reports for auto history, song list rules in PlaylistHelper, and DoresoJSON's parsing
 * of recognition replies, bad input included. Each test gets a helper from its getHelper factory,
 * works on it and closes it. The observer test unregisters its listener in finally, so a failed
 * assert does not leave it registered.
 */
package com.brirebex.musicclient.orm;

import android.content.Context;

import com.brirebex.musicclient.AppTestBase;
import com.brirebex.musicclient.orm.history.HistoryHelper;
import com.brirebex.musicclient.orm.history.OrmHistory;
import com.brirebex.musicclient.orm.history.OrmNews;
import com.brirebex.musicclient.orm.history.OrmUnidentify;
import com.brirebex.musicclient.orm.main.DBObserver;
import com.brirebex.musicclient.orm.main.DbObserverManager;
import com.brirebex.musicclient.orm.playlist.OrmSongMenu;
import com.brirebex.musicclient.orm.playlist.OrmSongMenuSongs;
import com.brirebex.musicclient.orm.playlist.PlaylistHelper;
import com.brirebex.musicclient.record.DoresoJSON;
import com.brirebex.musicclient.record.DoresoMusicTrack;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class DataRulesTest extends AppTestBase {

	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * An activity news row with the given read and delete flags.
	 */
	private static OrmNews news(int readtype, int deltype) {
		OrmNews n = new OrmNews();
		n.setType(OrmNews.NEWSTYPE_ACTIVITY);
		n.setReadtype(readtype);
		n.setDeltype(deltype);
		return n;
	}

	private static OrmHistory history(long id, int type, int mark) {
		OrmHistory h = new OrmHistory();
		h.set_id(id);
		h.setType(type);
		h.setMark(mark);
		return h;
	}

	private static OrmUnidentify recording(long id) {
		OrmUnidentify u = new OrmUnidentify();
		u.set_id(id);
		u.setData(new byte[16]);
		return u;
	}

	@Test
	public void historyCounts() {
		HistoryHelper h = HistoryHelper.getHelper(ctx);
		h.saveNew(news(0, 0));
		h.saveNew(news(1, 0));
		h.saveNew(news(0, 1));
		// Only the row with readtype 0 and deltype 0 counts as unread; the read row and the
		// deleted row do not.
		assertEquals(1, h.getUnreadNewCount());

		h.save(history(1L, OrmHistory.TYPE_SINGLE, 1));
		h.save(history(2L, OrmHistory.TYPE_AUTO_SINGLE, 1));
		h.save(history(3L, OrmHistory.TYPE_FUZZY, 0));
		// Mark 1 flags a new claim: the single and auto-single rows count and the mark-0 fuzzy row
		// does not.
		assertEquals(2, h.getNewClaimCount());
		h.delete(1L);
		assertEquals(1, h.getNewClaimCount());
		// Clears the flag on every flagged row, so the count drops to zero.
		h.clealAllNewClaimHistoryFlag();
		assertEquals(0, h.getNewClaimCount());

		// Offline recordings with 16 empty bytes of data; id 20, saved second, is listed first.
		h.saveOutlineHistory(recording(10L));
		h.saveOutlineHistory(recording(20L));
		assertEquals(2, h.getOutlineHistoryCount());
		assertEquals(20L, h.getOutlineHistory().get(0).get_id());
		h.deleteOutlineHistory(20L);
		assertEquals(1, h.getOutlineHistoryCount());
		h.close();
	}

	/** ActivityHistory reloads its auto page on observer type 1: auto rows are reported there. */
	@Test
	public void autoHistoryIsApartAndReportedAsAutoHistory() {
		// Only auto rows reach this observer: the single row 1 goes unseen, while the auto-fuzzy
		// row 2 is reported on save and on delete.
		final List<String> seen = new ArrayList<String>();
		DBObserver<OrmHistory> auto = new DBObserver<OrmHistory>() {
			public void onSave(OrmHistory t) {
				seen.add("save " + t.get_id());
			}

			public void onSaveList(List<OrmHistory> list) {
			}

			public void onDelete(OrmHistory t, boolean isRel) {
				seen.add("delete " + t.get_id());
			}

			public void onDeleteList(List<OrmHistory> list, boolean isRel) {
			}
		};
		DbObserverManager.getInstance().regeditObserver(DbObserverManager.TYPE_AUTO_HISTORY, auto);
		try {
			HistoryHelper h = HistoryHelper.getHelper(ctx);
			h.save(history(1L, OrmHistory.TYPE_SINGLE, 0));
			h.save(history(2L, OrmHistory.TYPE_AUTO_FUZZY, 0));
			h.delete(2L);
			assertEquals("[save 2, delete 2]", seen.toString());
			// After the delete, plain history holds only row 1 and auto history is empty.
			assertEquals(1L, h.getHistory().get(0).get_id());
			assertEquals(1, h.getHistory().size());
			assertTrue(h.getAutoHistory().isEmpty());
			h.close();
		} finally {
			DbObserverManager.getInstance().unRegeditObserver(DbObserverManager.TYPE_AUTO_HISTORY, auto);
		}
	}

	@Test
	public void songListRules() {
		PlaylistHelper p = PlaylistHelper.getHelper(ctx);
		OrmSongMenu menu = new OrmSongMenu();
		menu.setName("Road trip");
		// The key ties a song list to its songs.
		menu.setKey("singername7");
		menu.setDuration(7L);
		p.saveSonglist(menu);
		// Saving assigns a row id to the menu object.
		assertNotEquals(0, menu.get_id());
		assertEquals(1, p.getSonglistCountForName("Road trip"));
		assertEquals(0, p.getSonglistCountForName("Rainy days"));
		// Renaming returns true and moves the count from the old name to the new one.
		assertTrue(p.renameSonglist("Road trip", "Rainy days"));
		assertEquals(0, p.getSonglistCountForName("Road trip"));
		assertEquals(1, p.getSonglistCountForName("Rainy days"));

		assertFalse(p.isSongInList("singername7", "Slow Rain", "Kite Club"));
		OrmSongMenuSongs song = new OrmSongMenuSongs();
		song.setKey("singername7");
		song.setTitle("Slow Rain");
		song.setSinger("Kite Club");
		p.saveSongMenuSong(song);
		assertTrue(p.isSongInList("singername7", "Slow Rain", "Kite Club"));
		// Membership matches key, title and singer together, so a different singer is no match.
		assertFalse(p.isSongInList("singername7", "Slow Rain", "Anna Berg"));
		p.deleteSongMenuSong(song);
		assertFalse(p.isSongInList("singername7", "Slow Rain", "Kite Club"));

		p.saveSongMenuSong(song);
		// Deleting the list by id also removes its songs, as getAllSongInList for its key shows.
		p.deleteSonglist(menu.get_id());
		assertEquals(0, p.getSonglistCount());
		assertTrue(p.getAllSongInList("singername7").isEmpty());
		p.close();
	}

	@Test
	public void doresoJsonReadsOneAndSeveralTracks() {
		// A status 1 reply with a data array gives one track per entry, with rating and offset
		// read as numbers.
		DoresoMusicTrack[] one = DoresoJSON.GetJSONString("{\"status\":1,\"data\":[{\"name\":\"Morning Light\","
				+ "\"artist\":\"Anna Berg\",\"album\":\"First Days\",\"md5\":\"59c6e15b32a134797136d002786287bf\","
				+ "\"rating\":0.93,\"offset\":42000}]}");
		assertEquals(1, one.length);
		assertEquals("Morning Light", one[0].getName());
		assertEquals("Anna Berg", one[0].getArtist());
		assertEquals("First Days", one[0].getAlbum());
		assertEquals("59c6e15b32a134797136d002786287bf", one[0].getMd5());
		assertEquals(0.93, one[0].getRating(), 1e-9);
		assertEquals(42000L, one[0].getOffset());

		// getTrackList gives a list for the same reply shape where GetJSONString gives an array.
		List<DoresoMusicTrack> hum = DoresoJSON.getTrackList("{\"status\":1,\"data\":[{\"name\":\"River Song\","
				+ "\"rating\":0.7},{\"name\":\"Slow Rain\",\"rating\":0.4}]}");
		assertEquals(2, hum.size());
		assertEquals("River Song", hum.get(0).getName());
		assertEquals("Slow Rain", hum.get(1).getName());

		// Non-JSON, null, status 0 and empty input each give an empty result.
		assertEquals(0, DoresoJSON.GetJSONString("<html>502</html>").length);
		assertEquals(0, DoresoJSON.GetJSONString((String) null).length);
		assertEquals(0, DoresoJSON.GetJSONString("{\"status\":0,\"msg\":\"no result\"}").length);
		assertTrue(DoresoJSON.getTrackList("").isEmpty());
	}
}
