/*
 * Maps the songs of song lists to the sync JSON and back. Every row of the table is of this kind.
 */
package com.brirebex.musicclient.synchronization;

import android.content.Context;

import com.brirebex.musicclient.orm.playlist.OrmSongMenuSongs;
import com.brirebex.musicclient.orm.playlist.PlaylistHelper;
import com.j256.ormlite.dao.Dao;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Syncs the songs of the song lists. A list holds a title and singer once, so list key, title and
 * singer name a song.
 */
public class SongListSongSynchronizator extends RowSynchronizator<OrmSongMenuSongs, PlaylistHelper> {

	public SongListSongSynchronizator(Context context) {
		super(context, "songlist_song");
	}

	@Override
	protected PlaylistHelper openHelper() {
		return PlaylistHelper.getHelper(mContext);
	}

	@Override
	protected Dao<OrmSongMenuSongs, ?> getDao(PlaylistHelper helper) {
		return helper.getSongMenuSongsDao();
	}

	@Override
	protected boolean isMine(OrmSongMenuSongs row) {
		return true;
	}

	@Override
	protected String keyOf(OrmSongMenuSongs row) {
		// The parts are joined with newlines: list "k1", title "Rain" and singer "S" give
		// "k1\nRain\nS". A null part becomes the text "null".
		return row.getKey() + "\n" + row.getTitle() + "\n" + row.getSinger();
	}

	@Override
	protected JSONObject toJson(OrmSongMenuSongs row) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("key", row.getKey());
		o.put("title", row.getTitle());
		o.put("singer", row.getSinger());
		o.put("album", row.getAlbum());
		o.put("md5", row.getMd5());
		// time is sent as a number and read back with optLong, which gives 0 when it is missing.
		o.put("time", row.getTime());
		return o;
	}

	@Override
	protected OrmSongMenuSongs fromJson(JSONObject o) throws JSONException {
		OrmSongMenuSongs row = new OrmSongMenuSongs();
		// The list key is required; a pulled song without one throws and ends the pull's loop.
		row.setKey(o.getString("key"));
		// A missing title or singer stays null, and keyOf then writes it as "null" in the key.
		row.setTitle(o.optString("title", null));
		row.setSinger(o.optString("singer", null));
		row.setAlbum(o.optString("album", null));
		row.setMd5(o.optString("md5", null));
		row.setTime(o.optLong("time"));
		return row;
	}
}
