package com.brirebex.musicclient.googleplay;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.brirebex.musicclient.image.FinalBitmap;
import com.brirebex.musicclient.orm.main.DbObserverManager;
import com.brirebex.musicclient.player.PlayerEngine;
import com.brirebex.musicclient.player.PlayerService;
import com.brirebex.musicclient.services.RecognizerService;
import com.brirebex.musicclient.synchronization.DownloadObserver;
import com.brirebex.musicclient.synchronization.HistoryAutoObserver;
import com.brirebex.musicclient.synchronization.HistoryObserver;
import com.brirebex.musicclient.synchronization.SonglistObserver;
import com.brirebex.musicclient.synchronization.SonglistSongObserver;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.util.NetUtil;
import com.brirebex.musicclient.util.RecordSoftReference;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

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
		// Every screen calls init at its start, so a login state loaded further down counts from
		// the next call on.
		if (!TextUtils.isEmpty(MRadar.Login.UID)) {
			initDbObserver();
		}

		// The saved login, when none is in memory (the app's start; a login in memory is newer).
		if (TextUtils.isEmpty(MRadar.Login.UID)) {
			MRadarUtil.LoginUtil.loadLoginInfo(this);
		}

		// The switches ActivitySetting saves: "audio_search" holds IS_VIBRATOR, "search_wifi" IS_SERACH_3G.
		SharedPreferences more = getSharedPreferences(
				MRadarUtil.PREFS_MORE, MODE_PRIVATE);
		MRadar.MOREKEY.IS_VIBRATOR = more.getBoolean("audio_search",
				MRadar.MOREKEY.IS_VIBRATOR);
		MRadar.MOREKEY.IS_SERACH_3G = more.getBoolean("search_wifi",
				MRadar.MOREKEY.IS_SERACH_3G);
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
		stopService(new Intent(this, PlayerService.class));
		mIPlayerService = null;
	}

	private HistoryObserver mHistoryObserver;
	private HistoryAutoObserver mHistoryAutoObserver;
	private DownloadObserver mDownloadObserver;
	private SonglistObserver mSonglistObserver;
	private SonglistSongObserver mSonglistSongObserver;

	/**
	 * Lets the account sync follow the tables: registers its five observers, once each however
	 * often it is called (after a login, and at start when a user is logged in).
	 */
	public synchronized void initDbObserver() {
		if (mHistoryObserver == null) {
			mHistoryObserver = new HistoryObserver(this);
			mHistoryAutoObserver = new HistoryAutoObserver(this);
			mDownloadObserver = new DownloadObserver(this);
			mSonglistObserver = new SonglistObserver(this);
			mSonglistSongObserver = new SonglistSongObserver(this);
		}
		DbObserverManager m = DbObserverManager.getInstance();
		m.regeditObserver(DbObserverManager.TYPE_HISTORY, mHistoryObserver);
		m.regeditObserver(DbObserverManager.TYPE_AUTO_HISTORY, mHistoryAutoObserver);
		m.regeditObserver(DbObserverManager.TYPE_DOWNLOAD, mDownloadObserver);
		m.regeditObserver(DbObserverManager.TYPE_SONGLIST, mSonglistObserver);
		m.regeditObserver(DbObserverManager.TYPE_SONGLIST_SONG, mSonglistSongObserver);
	}

	private PlayerService.IPlayerService mIPlayerService;

	/** The player; the first call starts PlayerService. */
	public synchronized PlayerService.IPlayerService getIPlayerService() {
		if (mIPlayerService == null) {
			mIPlayerService = new PlayerService.IPlayerService(this);
		}
		return mIPlayerService;
	}

	private ExecutorService mTaskExecutor;
	private AudioManager mAudioManager;
	private AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener;

	/** Runs a task on the app's worker threads; the Future cancels it. */
	public synchronized Future<?> submitTask(Runnable task) {
		if (mTaskExecutor == null) {
			mTaskExecutor = Executors.newCachedThreadPool();
		}
		return mTaskExecutor.submit(task);
	}

	public AudioManager getAudioManager() {
		if (mAudioManager == null) {
			mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		}
		return mAudioManager;
	}

	/**
	 * The player's audio focus: a lost focus pauses the playing track; when a short loss ends, the
	 * track paused for it plays on.
	 */
	public AudioManager.OnAudioFocusChangeListener getOnAudioFocusChangeListener() {
		if (mOnAudioFocusChangeListener == null) {
			mOnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
				private boolean mPausedByLoss;

				@Override
				public void onAudioFocusChange(int focusChange) {
					PlayerEngine engine = PlayerEngine.getInstance();
					if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
							|| focusChange == AudioManager.AUDIOFOCUS_LOSS) {
						if (engine.isPlaying()) {
							engine.pause();
							mPausedByLoss = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
						}
					} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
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

	/** The PCM of the last recording: 8 kHz, 16-bit, mono (16000 bytes a second). */
	private final ByteArrayOutputStream mStream = new ByteArrayOutputStream();

	public ByteArrayOutputStream getStream() {
		return mStream;
	}

	private WindowManager mFloatWindowManager;
	private View mFloatView;

	/** While auto mode listens, a small float window over the screen says so; a tap hides it. */
	public void checkFloatWindow(Activity activity) {
		if (mFloatView != null || FragmentMain.mState != FragmentMain.STATE_AUTO) {
			return;
		}
		TextView view = new TextView(activity);
		view.setText(R.string.auto_play_tip);
		view.setBackgroundColor(0xCC1565C0);
		view.setTextColor(0xFFFFFFFF);
		view.setPadding(16, 8, 16, 8);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissFloatWindow();
			}
		});
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		lp.gravity = Gravity.TOP | Gravity.RIGHT;
		mFloatWindowManager = activity.getWindowManager();
		mFloatWindowManager.addView(view, lp);
		mFloatView = view;
	}

	/** The HOME key hides the float window; a network coming back recognises the kept recordings. */
	private void registerReceivers() {
		mHomeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				dismissFloatWindow();
			}
		};
		registerReceiver(mHomeReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (NetUtil.isNetworkEnable(context)) {
					startService(new Intent(context, RecognizerService.class));
				}
			}
		}, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}
}
