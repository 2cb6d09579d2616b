/*
 * Syncs song list rows keyed by their key and ties each list's songs to it. Removing a list
 * locally, which pull, pushDelete and closeAllOldData all do through removeLocal, first deletes
 * the songs that share its key. pull and closeAllOldData then run the song synchronizer on the
 * same context, so songs are handled after their lists. Pushes of songs are left to
 * SongListSongSynchronizator itself.
 */
package com.brirebex.musicclient.synchronization;

import android.content.Context;

import com.brirebex.musicclient.orm.playlist.OrmSongMenu;
import com.brirebex.musicclient.orm.playlist.OrmSongMenuSongs;
import com.brirebex.musicclient.orm.playlist.PlaylistHelper;
import com.j256.ormlite.dao.Dao;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Syncs the song lists (by key). A list goes with its songs: pull and closeAllOldData handle the
 * songs too, and the server drops a deleted list's songs.
 */
public class SongListSynchronizator extends RowSynchronizator<OrmSongMenu, PlaylistHelper> {

	public SongListSynchronizator(Context context) {
		super(context, "songlist");
	}

	@Override
	protected PlaylistHelper openHelper() {
		return PlaylistHelper.getHelper(mContext);
	}

	@Override
	protected Dao<OrmSongMenu, ?> getDao(PlaylistHelper helper) {
		return helper.getSongMenuDao();
	}

	@Override
	protected boolean isMine(OrmSongMenu row) {
		return true;
	}

	@Override
	protected String keyOf(OrmSongMenu row) {
		return row.getKey();
	}

	@Override
	protected JSONObject toJson(OrmSongMenu row) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("key", row.getKey());
		o.put("name", row.getName());
		o.put("duration", row.getDuration());
		o.put("num", row.getNum());
		return o;
	}

	@Override
	protected OrmSongMenu fromJson(JSONObject o) throws JSONException {
		OrmSongMenu row = new OrmSongMenu();
		row.setKey(o.getString("key"));
		row.setName(o.optString("name"));
		row.setDuration(o.optLong("duration"));
		row.setNum(o.optInt("num"));
		return row;
	}

	@Override
	protected void removeLocal(PlaylistHelper helper, OrmSongMenu row) throws Exception {
		List<OrmSongMenuSongs> songs = helper.getSongMenuSongsDao().queryForEq("key", row.getKey());
		// Skips the delete call when the list has no songs.
		if (!songs.isEmpty()) {
			helper.getSongMenuSongsDao().delete(songs);
		}
		super.removeLocal(helper, row);
	}

	@Override
	public void pull() {
		super.pull();
		// Runs after the lists are in, on the same thread, as a separate request of kind
		// songlist_song.
		new SongListSongSynchronizator(mContext).pull();
	}

	@Override
	public void closeAllOldData() {
		super.closeAllOldData();
		// Also drops other accounts' songs. The songs of a list that was just dropped are already
		// gone through removeLocal.
		new SongListSongSynchronizator(mContext).closeAllOldData();
	}
}
