package com.brirebex.musicclient.synchronization;

import android.content.Context;

import com.brirebex.musicclient.orm.history.OrmHistory;

/** Syncs the auto history (the results of auto mode) with the account. */
public class HistoryAutoSynchronizator extends HistorySynchronizator {

	public HistoryAutoSynchronizator(Context context) {
		super(context, "auto_history");
	}

	@Override
	protected boolean isMine(OrmHistory row) {
		return row.isAuto();
	}
}
