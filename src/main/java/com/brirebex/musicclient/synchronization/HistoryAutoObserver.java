/*
 * Turns single-row saves and deletes of auto history records into PUSH_AUTO_HISTORY and
 * PUSH_AUTO_HISTORY_DELETE commands for HistorySynService, one queued service run per change.
 * Batch saves and deletes through the list callbacks start no service run.
 */
package com.brirebex.musicclient.synchronization;

import android.content.Context;

import com.brirebex.musicclient.orm.history.OrmHistory;
import com.brirebex.musicclient.orm.main.DBObserver;

import java.util.List;

public class HistoryAutoObserver implements DBObserver<OrmHistory> {

	private Context	mContext;

	public HistoryAutoObserver(Context context) {
		mContext = context;
	}

	@Override
	public void onSave(OrmHistory data) {
		HistorySynService.notifyHistorySynService(mContext,
				HistorySynService.PUSH_AUTO_HISTORY);
	}

	@Override
	public void onSaveList(List<OrmHistory> data) {

	}

	@Override
	public void onDelete(OrmHistory data, boolean relationCascade) {
		HistorySynService.notifyHistorySynService(mContext,
				HistorySynService.PUSH_AUTO_HISTORY_DELETE);
	}

	@Override
	public void onDeleteList(List<OrmHistory> data, boolean relationCascade) {

	}

}
