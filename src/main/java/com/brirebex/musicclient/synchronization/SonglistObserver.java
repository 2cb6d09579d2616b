/*
 * Turns single-row saves and deletes of song lists into PUSH_SONGLIST and PUSH_SONGLIST_DELETE
 * commands for HistorySynService, one queued service run per change. Batch saves and deletes
 * through the list callbacks start no service run.
 */
package com.brirebex.musicclient.synchronization;

import android.content.Context;

import com.brirebex.musicclient.orm.main.DBObserver;
import com.brirebex.musicclient.orm.playlist.OrmSongMenu;

import java.util.List;

public class SonglistObserver implements DBObserver<OrmSongMenu> {

	private Context	mContext;

	public SonglistObserver(Context context) {
		mContext = context;
	}

	@Override
	public void onSave(OrmSongMenu data) {
		HistorySynService.notifyHistorySynService(mContext,
				HistorySynService.PUSH_SONGLIST);
	}

	@Override
	public void onSaveList(List<OrmSongMenu> data) {

	}

	@Override
	public void onDelete(OrmSongMenu data, boolean relationCascade) {
		HistorySynService.notifyHistorySynService(mContext,
				HistorySynService.PUSH_SONGLIST_DELETE);
	}

	@Override
	public void onDeleteList(List<OrmSongMenu> data, boolean relationCascade) {

	}

}
