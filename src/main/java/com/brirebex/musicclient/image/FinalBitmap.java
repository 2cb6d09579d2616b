package com.brirebex.musicclient.image;

import android.graphics.Bitmap;

import com.brirebex.musicclient.image.core.LruMemoryCache;
import com.brirebex.musicclient.image.core.Utils;

/** Loads images by URL into views, with a memory cache keyed by URL. */
public class FinalBitmap {

	private final LruMemoryCache<String, Bitmap> mMemoryCache;

	public FinalBitmap(int memoryCacheSize) {
		mMemoryCache = new LruMemoryCache<String, Bitmap>(memoryCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return Utils.getBitmapSize(value);
			}
		};
	}

	public void clearMemoryCache() {
		mMemoryCache.evictAll();
	}
}
