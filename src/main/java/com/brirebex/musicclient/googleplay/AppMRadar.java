package com.brirebex.musicclient.googleplay;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.drawable.Drawable;

import com.brirebex.musicclient.image.FinalBitmap;
import com.brirebex.musicclient.util.RecordSoftReference;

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

		// --- #4 account ---

		// --- #13 settings ---
		// The switches ActivitySetting saves: "audio_search" holds IS_VIBRATOR, "search_wifi" IS_SERACH_3G.
		android.content.SharedPreferences more = getSharedPreferences(com.brirebex.musicclient.util.MRadarUtil.PREFS_MORE, MODE_PRIVATE);
		com.brirebex.musicclient.util.MRadar.MOREKEY.IS_VIBRATOR = more.getBoolean("audio_search", com.brirebex.musicclient.util.MRadar.MOREKEY.IS_VIBRATOR);
		com.brirebex.musicclient.util.MRadar.MOREKEY.IS_SERACH_3G = more.getBoolean("search_wifi", com.brirebex.musicclient.util.MRadar.MOREKEY.IS_SERACH_3G);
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

	// --- #4 account ---

	// --- #5 player ---

	// --- #9 recognition ---

	// --- #13 settings ---

	// --- #15 main ---
}
