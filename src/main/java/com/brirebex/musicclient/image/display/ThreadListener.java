package com.brirebex.musicclient.image.display;

/** Told by a worker thread when it starts and how it ends; called on the worker thread. */
public interface ThreadListener {
	void threadStart();

	void onComplete(String result);

	void onError(String error);
}
