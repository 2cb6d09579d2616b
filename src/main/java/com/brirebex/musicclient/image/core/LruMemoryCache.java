package com.brirebex.musicclient.image.core;

import android.util.LruCache;

/** A memory cache bounded by the summed sizeOf of its values, least recently used out first. */
public class LruMemoryCache<K, V> extends LruCache<K, V> {

	public LruMemoryCache(int maxSize) {
		super(maxSize);
	}
}
