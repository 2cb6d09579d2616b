package com.brirebex.musicclient.util;

import android.content.Context;

import com.brirebex.musicclient.player.MusicTrack;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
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
	public static DoresoMusicTrack getDoresoMusicTrack(com.brirebex.musicclient.orm.playlist.OrmFavorite fav) {
		DoresoMusicTrack t = new DoresoMusicTrack();
		t.setId(String.valueOf(fav.getId()));
		t.setMd5(fav.getMd5());
		t.setName(fav.getTitle());
		t.setArtist(fav.getArtist());
		t.setAlbum(fav.getAblum());
		return t;
	}

	/** A local file: type 1. */
	public static DoresoMusicTrack getDoresoMusicTrack(com.brirebex.musicclient.orm.playlist.OrmLocal local) {
		DoresoMusicTrack t = new DoresoMusicTrack();
		t.setId(String.valueOf(local.getId()));
		t.setMd5(local.getMd5());
		t.setName(local.getTitle());
		t.setArtist(local.getSinger());
		t.setAlbum(local.getAlbum());
		t.setMusicpath(local.getMusic_path());
		t.setType(1);
		return t;
	}

	/** A song-list song: type 1 when it is a local file. */
	public static DoresoMusicTrack getDoresoMusicTrack(com.brirebex.musicclient.orm.playlist.OrmSongMenuSongs song) {
		DoresoMusicTrack t = new DoresoMusicTrack();
		t.setId(String.valueOf(song.getId()));
		t.setMd5(song.getMd5());
		t.setName(song.getTitle());
		t.setArtist(song.getSinger());
		t.setAlbum(song.getAlbum());
		t.setMusicpath(song.getMusic_path());
		t.setType(android.text.TextUtils.isEmpty(song.getMusic_path()) ? 0 : 1);
		return t;
	}

	public static DoresoMusicTrack getDoresoMusicTrack(com.brirebex.musicclient.orm.download.OrmDownloadEntry entry) {
		DoresoMusicTrack t = new DoresoMusicTrack();
		t.setMd5(entry.getMd5());
		t.setName(entry.getTrackName());
		t.setArtist(entry.getArtistName());
		t.setAlbum(entry.getAlbumName());
		t.setMusicpath(entry.getMusic_path());
		return t;
	}

	/** A new download of the song, not started (state 0). */
	public static com.brirebex.musicclient.orm.download.OrmDownloadEntry getOrmDownloadEntry(DoresoMusicTrack track) {
		com.brirebex.musicclient.orm.download.OrmDownloadEntry e = new com.brirebex.musicclient.orm.download.OrmDownloadEntry();
		e.setMd5(track.getMd5());
		e.setTrackName(track.getName());
		e.setArtistName(track.getArtist());
		e.setAlbumName(track.getAlbum());
		e.setDownloadState(0);
		return e;
	}

	/** A new favourite of the song, not sent yet (type 1). */
	public static com.brirebex.musicclient.orm.playlist.OrmFavorite getOrmFavourite(DoresoMusicTrack track) {
		com.brirebex.musicclient.orm.playlist.OrmFavorite fav = new com.brirebex.musicclient.orm.playlist.OrmFavorite();
		fav.setMd5(track.getMd5());
		fav.setTitle(track.getName());
		fav.setArtist(track.getArtist());
		fav.setAblum(track.getAlbum());
		fav.setType(1);
		return fav;
	}

	/** The favourites row of the song, whatever its type, or null. */
	public static com.brirebex.musicclient.orm.playlist.OrmFavorite getOrmFavorite(
			com.j256.ormlite.dao.Dao<com.brirebex.musicclient.orm.playlist.OrmFavorite, Integer> dao, String md5) {
		try {
			java.util.List<com.brirebex.musicclient.orm.playlist.OrmFavorite> list = dao.queryForEq("md5", md5);
			return list.isEmpty() ? null : list.get(0);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Whether the song is a favourite (type 0 or 1). */
	public static boolean isFav(com.j256.ormlite.dao.Dao<com.brirebex.musicclient.orm.playlist.OrmFavorite, Integer> dao,
			String md5) {
		com.brirebex.musicclient.orm.playlist.OrmFavorite fav = getOrmFavorite(dao, md5);
		return fav != null && (fav.getType() == 0 || fav.getType() == 1);
	}

	/**
	 * Sends a change of the favourites (type 1 added, 2 removed) to the account, in the background;
	 * logged out it stays to be sent after the next login. The row is looked up again when the
	 * answer comes, so the helper may be closed by then.
	 */
	public static void addFav(Context context, com.brirebex.musicclient.orm.playlist.PlaylistHelper helper,
			com.brirebex.musicclient.orm.playlist.OrmFavorite fav) {
		com.brirebex.musicclient.synchronization.FavSynchronizator.push(context, fav);
	}

	/** Stores the song list's current song count. */
	public static void refushSongMenu(com.brirebex.musicclient.orm.playlist.PlaylistHelper helper, String key) {
		for (com.brirebex.musicclient.orm.playlist.OrmSongMenu menu : helper.getAllSonglist()) {
			if (menu.getKey().equals(key)) {
				menu.setNum(helper.getAllSongInList(key).size());
				helper.saveSonglist(menu);
			}
		}
	}

	public static class Time {

		/** A time in ms as "mm:ss". */
		public static String secondsToString(long millis) {
			long seconds = millis / 1000;
			return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
		}

		/** Now, as the history shows it: "yyyy-MM-dd HH:mm:ss". */
		public static String getCurrentTime() {
			return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new java.util.Date());
		}

		/** The date of a time in ms: "yyyy-MM-dd". */
		public static String getDateNew(long millis) {
			return new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new java.util.Date(millis));
		}
	}

	/** The song a feed post shares: md5 is the post's musicID. */
	public static DoresoMusicTrack getDoresoMusicTrack(com.brirebex.musicclient.orm.social.OrmTopic topic) {
		DoresoMusicTrack t = new DoresoMusicTrack();
		t.setMd5(topic.getMusicID());
		t.setName(topic.getTitle());
		t.setArtist(topic.getArtist());
		return t;
	}

	// --- #4 account ---

	// --- #5 player ---
	/** Sets a view's layout width and height, in pixels. */
	public static void setWH(android.view.View view, int width, int height) {
		android.view.ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params == null) {
			params = new android.view.ViewGroup.LayoutParams(width, height);
		} else {
			params.width = width;
			params.height = height;
		}
		view.setLayoutParams(params);
	}

	// --- #6 song ---

	// --- #7 social ---

	/** The song of a user's favourite, play or discover list. */
	public static DoresoMusicTrack getDoresoMusicTrack(com.brirebex.musicclient.api.Claim claim) {
		DoresoMusicTrack t = new DoresoMusicTrack();
		t.setMd5(claim.getMd5());
		t.setName(claim.getName());
		t.setArtist(claim.getArtist());
		t.setAlbum(claim.getAlbum());
		return t;
	}

	// --- #8 downloads, help ---
	/**
	 * Removes the media library's row of the audio file at path (a deleted download or local
	 * song). Where the media library refuses this app the row (SecurityException), it stays until
	 * the next media scan.
	 */
	public static void deleteFromContentResolver(Context context, String path) {
		try {
			context.getContentResolver().delete(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					android.provider.MediaStore.Audio.Media.DATA + "=?", new String[] { path });
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	// --- #9 recognition ---
	/** Writes data to the file at path, making its folder; a null data writes nothing. */
	public static void saveFile(String path, byte[] data) {
		if (data == null) {
			return;
		}
		File file = new File(path);
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			out.write(data);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** The bytes of the file at path, or null when it cannot be read. */
	public static byte[] getByteArray(String path) {
		File file = new File(path);
		if (!file.isFile()) {
			return null;
		}
		byte[] data = new byte[(int) file.length()];
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			in.readFully(data);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return data;
	}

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
