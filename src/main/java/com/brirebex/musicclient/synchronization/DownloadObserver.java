/*
 * Forwards single-row saves and deletes of download entries to HistorySynService as PUSH_DOWNLOAD
 * or PUSH_DOWNLOAD_DELETE commands, so each change queues one service run. That run pushes only
 * while a login UID is set. Batch saves and deletes through the list callbacks start no service
 * run.
 */
package com.brirebex.musicclient.synchronization;

import android.content.Context;

import com.brirebex.musicclient.orm.download.OrmDownloadEntry;
import com.brirebex.musicclient.orm.main.DBObserver;

import java.util.List;

public class DownloadObserver implements DBObserver<OrmDownloadEntry> {

	private Context	mContext;

	public DownloadObserver(Context context) {
		mContext = context;
	}

	@Override
	public void onSave(OrmDownloadEntry data) {
		HistorySynService.notifyHistorySynService(mContext,
				HistorySynService.PUSH_DOWNLOAD);
	}

	@Override
	public void onSaveList(List<OrmDownloadEntry> data) {

	}

	@Override
	public void onDelete(OrmDownloadEntry data, boolean relationCascade) {
		HistorySynService.notifyHistorySynService(mContext,
				HistorySynService.PUSH_DOWNLOAD_DELETE);
	}

	@Override
	public void onDeleteList(List<OrmDownloadEntry> data,
			boolean relationCascade) {

	}

}
