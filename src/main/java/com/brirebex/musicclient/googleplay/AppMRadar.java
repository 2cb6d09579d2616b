package com.brirebex.musicclient.googleplay;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.drawable.Drawable;

import com.brirebex.musicclient.image.FinalBitmap;
import com.brirebex.musicclient.util.RecordSoftReference;

import java.io.ByteArrayOutputStream;

/** The application: shared services and state of the whole app. */
public class AppMRadar extends Application {

	private static AppMRadar instance;

	private FinalBitmap mFinalBitmap;
	private BroadcastReceiver mHomeReceiver;

	public static AppMRadar getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		init();
	}

	/** Loads the saved state into MRadar; every screen calls it when it starts. */
	public void init() {
		// --- #3 data and sync ---
		// Every screen calls init at its start, so a login state loaded further down counts from
		// the next call on.
		if (!android.text.TextUtils.isEmpty(com.brirebex.musicclient.util.MRadar.Login.UID)) {
			initDbObserver();
		}

		// --- #4 account ---
		// The saved login, when none is in memory (the app's start; a login in memory is newer).
		if (android.text.TextUtils.isEmpty(com.brirebex.musicclient.util.MRadar.Login.UID)) {
			com.brirebex.musicclient.util.MRadarUtil.LoginUtil.loadLoginInfo(this);
		}

		// --- #13 settings ---
	}

	public int getMemoryClass() {
		return ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
	}

	public FinalBitmap getFinalBitmap() {
		if (mFinalBitmap == null) {
			mFinalBitmap = new FinalBitmap(Math.round(0.15f * getMemoryClass() * 1024 * 1024));
		}
		return mFinalBitmap;
	}

	/** A drawable from the app's resources, decoded once and kept in a memory cache. */
	public Drawable getDrawableFromCache(int resId) {
		return RecordSoftReference.getInstance().getbitmapDrawable(resId, this);
	}

	public BroadcastReceiver getHomeReceiver() {
		return mHomeReceiver;
	}

	/** Hides the radar's float window where one shows. */
	public void dismissFloatWindow() {
		// --- #15 main ---
	}

	/** Stops the player: ActivityBase.exit calls it. */
	public void unBindService() {
		// --- #5 player ---
	}

	// --- #3 data and sync ---
	private com.brirebex.musicclient.synchronization.HistoryObserver mHistoryObserver;
	private com.brirebex.musicclient.synchronization.HistoryAutoObserver mHistoryAutoObserver;
	private com.brirebex.musicclient.synchronization.DownloadObserver mDownloadObserver;
	private com.brirebex.musicclient.synchronization.SonglistObserver mSonglistObserver;
	private com.brirebex.musicclient.synchronization.SonglistSongObserver mSonglistSongObserver;

	/**
	 * Lets the account sync follow the tables: registers its five observers, once each however
	 * often it is called (after a login, and at start when a user is logged in).
	 */
	public synchronized void initDbObserver() {
		if (mHistoryObserver == null) {
			mHistoryObserver = new com.brirebex.musicclient.synchronization.HistoryObserver(this);
			mHistoryAutoObserver = new com.brirebex.musicclient.synchronization.HistoryAutoObserver(this);
			mDownloadObserver = new com.brirebex.musicclient.synchronization.DownloadObserver(this);
			mSonglistObserver = new com.brirebex.musicclient.synchronization.SonglistObserver(this);
			mSonglistSongObserver = new com.brirebex.musicclient.synchronization.SonglistSongObserver(this);
		}
		com.brirebex.musicclient.orm.main.DbObserverManager m = com.brirebex.musicclient.orm.main.DbObserverManager.getInstance();
		m.regeditObserver(com.brirebex.musicclient.orm.main.DbObserverManager.TYPE_HISTORY, mHistoryObserver);
		m.regeditObserver(com.brirebex.musicclient.orm.main.DbObserverManager.TYPE_AUTO_HISTORY, mHistoryAutoObserver);
		m.regeditObserver(com.brirebex.musicclient.orm.main.DbObserverManager.TYPE_DOWNLOAD, mDownloadObserver);
		m.regeditObserver(com.brirebex.musicclient.orm.main.DbObserverManager.TYPE_SONGLIST, mSonglistObserver);
		m.regeditObserver(com.brirebex.musicclient.orm.main.DbObserverManager.TYPE_SONGLIST_SONG, mSonglistSongObserver);
	}

	// --- #4 account ---

	// --- #5 player ---
	private java.util.concurrent.ExecutorService mTaskExecutor;
	private android.media.AudioManager mAudioManager;
	private android.media.AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener;

	/** Runs a task on the app's worker threads; the Future cancels it. */
	public synchronized java.util.concurrent.Future<?> submitTask(Runnable task) {
		if (mTaskExecutor == null) {
			mTaskExecutor = java.util.concurrent.Executors.newCachedThreadPool();
		}
		return mTaskExecutor.submit(task);
	}

	public android.media.AudioManager getAudioManager() {
		if (mAudioManager == null) {
			mAudioManager = (android.media.AudioManager) getSystemService(Context.AUDIO_SERVICE);
		}
		return mAudioManager;
	}

	/**
	 * The player's audio focus: a lost focus pauses the playing track; when a short loss ends, the
	 * track paused for it plays on.
	 */
	public android.media.AudioManager.OnAudioFocusChangeListener getOnAudioFocusChangeListener() {
		if (mOnAudioFocusChangeListener == null) {
			mOnAudioFocusChangeListener = new android.media.AudioManager.OnAudioFocusChangeListener() {
				private boolean mPausedByLoss;

				@Override
				public void onAudioFocusChange(int focusChange) {
					com.brirebex.musicclient.player.PlayerEngine engine = com.brirebex.musicclient.player.PlayerEngine.getInstance();
					if (focusChange == android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
							|| focusChange == android.media.AudioManager.AUDIOFOCUS_LOSS) {
						if (engine.isPlaying()) {
							engine.pause();
							mPausedByLoss = focusChange == android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
						}
					} else if (focusChange == android.media.AudioManager.AUDIOFOCUS_GAIN) {
						if (mPausedByLoss) {
							mPausedByLoss = false;
							engine.play(false);
						}
					}
				}
			};
		}
		return mOnAudioFocusChangeListener;
	}

	/** A drawable from the app's resources, decoded once and kept in a memory cache. */
	public Drawable getDrawable(Context context, int resId) {
		return RecordSoftReference.getInstance().getbitmapDrawable(resId, context);
	}

	// --- #9 recognition ---
	/** The PCM of the last recording: 8 kHz, 16-bit, mono (16000 bytes a second). */
	private final ByteArrayOutputStream mStream = new ByteArrayOutputStream();

	public ByteArrayOutputStream getStream() {
		return mStream;
	}

	// --- #13 settings ---

	// --- #15 main ---
}
