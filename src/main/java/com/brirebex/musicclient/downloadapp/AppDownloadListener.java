package com.brirebex.musicclient.downloadapp;

/** AppDownloadService's hooks on one job's download; called on the main thread. */
public interface AppDownloadListener {
	void onDownloadStart(AppDownloadJob job);

	void onDownloadProgress(AppDownloadJob job);

	void onDownloadFailed(AppDownloadJob job);

	void onDownloadEnd(AppDownloadJob job);

	void onDownloadCancel(AppDownloadJob job);
}
