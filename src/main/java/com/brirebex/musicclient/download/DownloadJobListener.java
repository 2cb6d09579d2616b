package com.brirebex.musicclient.download;

/**
 * Events of one DownloadJob, called from the job's worker thread or from the thread that paused,
 * cancelled or started it.
 */
public interface DownloadJobListener {
	void onDownloadStart(DownloadJob job);

	void onDownloadEnd(DownloadJob job);

	void onDownloadPause(DownloadJob job);

	void onDownloadCancel(DownloadJob job);

	void onDownloadException(DownloadJob job);

	void onDownloadProgress(DownloadJob job);

	void onDownloadWaiting(DownloadJob job);
}
