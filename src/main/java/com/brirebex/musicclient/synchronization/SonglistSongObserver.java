/*
 * Turns single-row saves and deletes of songs within song lists into PUSH_SONGLIST_SONG and
 * PUSH_SONGLIST_SONG_DELETE commands for HistorySynService, one queued service run per change.
 * Batch saves and deletes through the list callbacks start no service run.
 */
package com.brirebex.musicclient.synchronization;

import android.content.Context;

import com.brirebex.musicclient.orm.main.DBObserver;
import com.brirebex.musicclient.orm.playlist.OrmSongMenuSongs;

import java.util.List;

public class SonglistSongObserver implements DBObserver<OrmSongMenuSongs> {

	private Context	mContext;

	public SonglistSongObserver(Context context) {
		mContext = context;
	}

	@Override
	public void onSave(OrmSongMenuSongs data) {
		HistorySynService.notifyHistorySynService(mContext,
				HistorySynService.PUSH_SONGLIST_SONG);
	}

	@Override
	public void onSaveList(List<OrmSongMenuSongs> data) {

	}

	@Override
	public void onDelete(OrmSongMenuSongs data, boolean relationCascade) {
		HistorySynService.notifyHistorySynService(mContext,
				HistorySynService.PUSH_SONGLIST_SONG_DELETE);
	}

	@Override
	public void onDeleteList(List<OrmSongMenuSongs> data, boolean relationCascade) {

	}

}
