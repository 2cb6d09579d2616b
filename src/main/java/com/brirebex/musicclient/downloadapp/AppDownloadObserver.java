package com.brirebex.musicclient.downloadapp;

/** Screens that show download states; told of every state or progress change of any job. */
public interface AppDownloadObserver {
	void onAppDownloadStateChanged(AppDownloadJob job);
}
