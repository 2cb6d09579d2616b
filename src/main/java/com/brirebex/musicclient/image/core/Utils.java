/*
 * Measures a bitmap in bytes, as row bytes times height.
 */
package com.brirebex.musicclient.image.core;

import android.graphics.Bitmap;

public class Utils {

	public static int getBitmapSize(Bitmap bitmap) {
		return bitmap.getRowBytes() * bitmap.getHeight();
	}
}
