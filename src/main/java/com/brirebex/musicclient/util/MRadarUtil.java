package com.brirebex.musicclient.util;

import android.content.Context;

import com.brirebex.musicclient.player.MusicTrack;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.Locale;
import java.util.regex.Pattern;

/** Helpers shared by the screens. */
public class MRadarUtil {

	private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

	public static void show(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static void show(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static String getString(Context context, int resId) {
		return context.getResources().getString(resId);
	}

	public static boolean checkEmail(String email) {
		return email != null && EMAIL.matcher(email.trim()).matches();
	}

	/** Screen width in pixels. */
	public static int getWidth(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}

	/** The Chinese variant of the screens is used where the device's language is Chinese. */
	public static boolean isCH(Context context) {
		return "zh".equals(context.getResources().getConfiguration().locale.getLanguage());
	}

	/** The lang value the server takes: "cn" or "en". */
	public static String getCountry(Context context) {
		return isCH(context) ? "cn" : "en";
	}

	/** The player's track for a song: md5 becomes the musicID. */
	public static MusicTrack getMusicTrack(DoresoMusicTrack track) {
		MusicTrack t = new MusicTrack();
		t.setMusicID(track.getMd5());
		t.setTitle(track.getName());
		t.setArtist(track.getArtist());
		t.setType(track.getType());
		t.setMusicPath(track.getMusicpath());
		return t;
	}

	public static DoresoMusicTrack getDoresoMusicTrack(MusicTrack track) {
		DoresoMusicTrack t = new DoresoMusicTrack();
		t.setMd5(track.getMusicID());
		t.setName(track.getTitle());
		t.setArtist(track.getArtist());
		t.setType(track.getType());
		t.setMusicpath(track.getMusicPath());
		return t;
	}

	// --- #3 data and sync ---

	// --- #4 account ---

	// --- #5 player ---

	// --- #6 song ---

	// --- #7 social ---

	// --- #8 downloads, help ---

	// --- #9 recognition ---

	// --- #10 search, ranks ---

	// --- #11 plaza, messages ---

	// --- #12 library ---

	// --- #13 settings ---

	/** SharedPreferences of the settings switches; AppMRadar.init reads them back into MRadar.MOREKEY. */
	public static final String PREFS_MORE = "more";
	/** SharedPreferences of the lists' last refresh times. */
	public static final String PREFS_REFRESH = "refresh_time";
	/** A list refreshes by itself when its last refresh is older than this (ms). */
	public static final long REFRESH_INTERVAL = 30 * 60 * 1000L;

	/** Saves a settings switch: "audio_search" holds IS_VIBRATOR, "search_wifi" holds IS_SERACH_3G. */
	public static void saveMoreData(Context context, String key, boolean value) {
		context.getSharedPreferences(PREFS_MORE, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
	}

	public static void vibrate(Context context) {
		android.os.Vibrator vibrator = (android.os.Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null) {
			vibrator.vibrate(300);
		}
	}

	/** The installed version for display, e.g. "V2.8.4". */
	public static String getVersion(Context context) {
		try {
			return "V" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static long getRefreshLastTime(Context context, String key) {
		return context.getSharedPreferences(PREFS_REFRESH, Context.MODE_PRIVATE).getLong(key, 0);
	}

	public static void saveRefreshLastTime(Context context, long time, String key) {
		context.getSharedPreferences(PREFS_REFRESH, Context.MODE_PRIVATE).edit().putLong(key, time).commit();
	}

	/** True when the list under key was never refreshed or not within REFRESH_INTERVAL. */
	public static boolean isRefresh(Context context, String key) {
		return System.currentTimeMillis() - getRefreshLastTime(context, key) > REFRESH_INTERVAL;
	}

	/** On logout: forgets the refresh times that belong to the user (his shared favourites). */
	public static void clearPersonalLastTime(Context context) {
		context.getSharedPreferences(PREFS_REFRESH, Context.MODE_PRIVATE).edit().remove("favshare_lasttime").commit();
	}

	// --- #14 share ---

	// --- #15 main ---
}
