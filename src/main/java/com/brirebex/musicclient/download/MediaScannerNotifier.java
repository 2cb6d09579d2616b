package com.brirebex.musicclient.download;

import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * Has the media scanner add a finished download to the media library, then lets the service stop
 * when no download is left.
 */
public class MediaScannerNotifier implements MediaScannerConnection.OnScanCompletedListener {

	private DownloadService mService;

	public MediaScannerNotifier(DownloadService service, String path) {
		mService = service;
		MediaScannerConnection.scanFile(service, new String[] { path }, null, this);
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		mService.notifyScanCompleted();
	}
}
