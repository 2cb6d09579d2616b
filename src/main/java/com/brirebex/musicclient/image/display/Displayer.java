package com.brirebex.musicclient.image.display;

import android.graphics.Bitmap;
import android.view.View;

import com.brirebex.musicclient.image.core.BitmapDisplayConfig;

/** Told by FinalBitmap about every image it has shown in, or failed to load for, a view. */
public interface Displayer {
	void loadCompletedisplay(View imageView, Bitmap bitmap, BitmapDisplayConfig config);

	void loadFailDisplay(View imageView, Bitmap bitmap);
}
