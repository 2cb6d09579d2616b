package com.brirebex.musicclient.dirimage;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows the album art of a song on the device (MediaStore audio id and album id) in an ImageView,
 * loaded on a worker thread; the default image when the media store has none. stop() ends the
 * loading and drops what is still on its way; resume() takes loading up again after a stop.
 */
public class AlbumPhotoLoader {

	private static final Uri ALBUM_ART = Uri.parse("content://media/external/audio/albumart");

	private final Context mContext;
	private final int mDefaultResId;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	private boolean mStopped;

	public AlbumPhotoLoader(Context context, int defaultResId) {
		mContext = context.getApplicationContext();
		mDefaultResId = defaultResId;
	}

	public void loadPhoto(final ImageView view, final long songId, final long albumId) {
		if (mStopped) {
			return;
		}
		view.setTag(Long.valueOf(songId));
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = read(songId, albumId);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mStopped || !Long.valueOf(songId).equals(view.getTag())) {
							return;
						}
						if (bitmap != null) {
							view.setImageBitmap(bitmap);
						} else {
							view.setImageResource(mDefaultResId);
						}
					}
				});
			}
		});
	}

	public void resume() {
		if (mStopped) {
			mStopped = false;
			mExecutor = Executors.newSingleThreadExecutor();
		}
	}

	public void stop() {
		mStopped = true;
		mExecutor.shutdownNow();
	}

	/** The album's art, else the art stored with the song itself; null when there is none. */
	private Bitmap read(long songId, long albumId) {
		Uri[] uris = {
				albumId > 0 ? ContentUris.withAppendedId(ALBUM_ART, albumId) : null,
				Uri.parse("content://media/external/audio/media/" + songId + "/albumart") };
		for (Uri uri : uris) {
			if (uri == null) {
				continue;
			}
			try {
				InputStream in = mContext.getContentResolver().openInputStream(uri);
				if (in != null) {
					try {
						Bitmap bitmap = BitmapFactory.decodeStream(in);
						if (bitmap != null) {
							return bitmap;
						}
					} finally {
						in.close();
					}
				}
			} catch (Exception e) {
				// no art there
			}
		}
		return null;
	}
}
