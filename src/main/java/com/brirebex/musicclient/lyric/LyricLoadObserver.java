package com.brirebex.musicclient.lyric;

/** Told by LyricManager when a track's lyric starts loading and how the load ended. */
public interface LyricLoadObserver {
	void onLoadStart();

	void onLoadSucc();

	void onLoadFail();
}
