package com.brirebex.musicclient.download;

import com.brirebex.musicclient.orm.download.OrmDownloadEntry;

/**
 * Told by DownloadManager of every change of a download; callbacks arrive on the service's
 * (main) thread.
 */
public interface DownloadObserver {
	void onDownloadStart(OrmDownloadEntry entry);

	void onDownloadEnd(OrmDownloadEntry entry);

	void onDownloadPause(OrmDownloadEntry entry);

	void onDownloadRemove(OrmDownloadEntry entry);

	void onDownloadProgress(OrmDownloadEntry entry);

	void onDownloadException(OrmDownloadEntry entry);

	void onDownloadWaiting(OrmDownloadEntry entry);
}
