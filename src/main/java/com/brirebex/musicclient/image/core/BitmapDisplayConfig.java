package com.brirebex.musicclient.image.core;

/** How FinalBitmap showed an image; handed to the Displayers with it. */
public class BitmapDisplayConfig {

	/** Whether the image is kept in the disk cache as well as in memory (display's flag). */
	private final boolean diskCache;

	public BitmapDisplayConfig(boolean diskCache) {
		this.diskCache = diskCache;
	}

	public boolean isDiskCache() {
		return diskCache;
	}
}
