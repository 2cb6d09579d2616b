package com.brirebex.musicclient.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the device's music out of MediaStore (the audio files the media scanner found, music only)
 * into AudioInfo rows, on whatever thread runs it (ActivityLocal submits it to the app's workers).
 * The observer hears of the start, of each song found, and then either of the end (the songs are
 * in getScanResult) or, after cancel(), of the cancel instead. A cancel that comes after the end
 * was reported changes nothing.
 */
public class AudioScanner implements Runnable {

	/** Called on the scanning thread. */
	public interface AudioScanObserver {
		void onScanStart();

		void onScanCancel();

		void onScanning(int count);

		void onScanEnd();
	}

	private static final String[] PROJECTION = new String[] { MediaStore.Audio.Media._ID,
			MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
			MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DATA };

	private final ContentResolver mResolver;
	private final AudioScanObserver mObserver;
	private final List<AudioInfo> mResult = new ArrayList<AudioInfo>();
	private boolean mCancelled;
	private boolean mEnded;

	public AudioScanner(ContentResolver resolver, AudioScanObserver observer) {
		mResolver = resolver;
		mObserver = observer;
	}

	public synchronized void cancel() {
		if (!mEnded) {
			mCancelled = true;
		}
	}

	private synchronized boolean isCancelled() {
		return mCancelled;
	}

	/** The songs found; complete once onScanEnd was called. */
	public List<AudioInfo> getScanResult() {
		return mResult;
	}

	@Override
	public void run() {
		mObserver.onScanStart();
		Cursor cursor = null;
		try {
			cursor = mResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, PROJECTION,
					MediaStore.Audio.Media.IS_MUSIC + "!=0", null, MediaStore.Audio.Media.TITLE);
			while (cursor != null && !isCancelled() && cursor.moveToNext()) {
				AudioInfo info = new AudioInfo();
				info.setId(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)));
				info.setAlbumId(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)));
				info.setTitle(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)));
				info.setArtist(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)));
				info.setAlbum(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)));
				info.setPath(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)));
				mResult.add(info);
				mObserver.onScanning(mResult.size());
			}
		} catch (RuntimeException e) {
			// no media library to read (or no permission): the scan ends with what it found
			Logger.e("AudioScanner", "scan: " + e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		synchronized (this) {
			if (!mCancelled) {
				mEnded = true;
			}
		}
		if (mEnded) {
			mObserver.onScanEnd();
		} else {
			mResult.clear();
			mObserver.onScanCancel();
		}
	}
}
