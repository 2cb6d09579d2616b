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
		registerReceivers();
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
		// The switches ActivitySetting saves: "audio_search" holds IS_VIBRATOR, "search_wifi" IS_SERACH_3G.
		android.content.SharedPreferences more = getSharedPreferences(
				com.brirebex.musicclient.util.MRadarUtil.PREFS_MORE, MODE_PRIVATE);
		com.brirebex.musicclient.util.MRadar.MOREKEY.IS_VIBRATOR = more.getBoolean("audio_search",
				com.brirebex.musicclient.util.MRadar.MOREKEY.IS_VIBRATOR);
		com.brirebex.musicclient.util.MRadar.MOREKEY.IS_SERACH_3G = more.getBoolean("search_wifi",
				com.brirebex.musicclient.util.MRadar.MOREKEY.IS_SERACH_3G);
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
		if (mFloatView != null) {
			try {
				mFloatWindowManager.removeView(mFloatView);
			} catch (Exception e) {
				e.printStackTrace();
			}
			mFloatView = null;
		}
	}

	/** Stops the player: ActivityBase.exit calls it. */
	public void unBindService() {
		// --- #5 player ---
		stopService(new android.content.Intent(this, com.brirebex.musicclient.player.PlayerService.class));
		mIPlayerService = null;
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
	private com.brirebex.musicclient.player.PlayerService.IPlayerService mIPlayerService;

	/** The player; the first call starts PlayerService. */
	public synchronized com.brirebex.musicclient.player.PlayerService.IPlayerService getIPlayerService() {
		if (mIPlayerService == null) {
			mIPlayerService = new com.brirebex.musicclient.player.PlayerService.IPlayerService(this);
		}
		return mIPlayerService;
	}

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
	private android.view.WindowManager mFloatWindowManager;
	private android.view.View mFloatView;

	/** While auto mode listens, a small float window over the screen says so; a tap hides it. */
	public void checkFloatWindow(android.app.Activity activity) {
		if (mFloatView != null || FragmentMain.mState != FragmentMain.STATE_AUTO) {
			return;
		}
		android.widget.TextView view = new android.widget.TextView(activity);
		view.setText(R.string.auto_play_tip);
		view.setBackgroundColor(0xCC1565C0);
		view.setTextColor(0xFFFFFFFF);
		view.setPadding(16, 8, 16, 8);
		view.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				dismissFloatWindow();
			}
		});
		android.view.WindowManager.LayoutParams lp = new android.view.WindowManager.LayoutParams(
				android.view.WindowManager.LayoutParams.WRAP_CONTENT, android.view.WindowManager.LayoutParams.WRAP_CONTENT,
				android.view.WindowManager.LayoutParams.TYPE_APPLICATION,
				android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, android.graphics.PixelFormat.TRANSLUCENT);
		lp.gravity = android.view.Gravity.TOP | android.view.Gravity.RIGHT;
		mFloatWindowManager = activity.getWindowManager();
		mFloatWindowManager.addView(view, lp);
		mFloatView = view;
	}

	/** The HOME key hides the float window; a network coming back recognises the kept recordings. */
	private void registerReceivers() {
		mHomeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, android.content.Intent intent) {
				dismissFloatWindow();
			}
		};
		registerReceiver(mHomeReceiver, new android.content.IntentFilter(android.content.Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, android.content.Intent intent) {
				if (com.brirebex.musicclient.util.NetUtil.isNetworkEnable(context)) {
					startService(new android.content.Intent(context, com.brirebex.musicclient.services.RecognizerService.class));
				}
			}
		}, new android.content.IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
	}
}
