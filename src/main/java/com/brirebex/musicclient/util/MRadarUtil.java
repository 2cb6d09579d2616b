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
	/** Puts text on the clipboard and says so with the toast toastRes. */
	public static void stringToCopy(Context context, String text, int toastRes) {
		android.content.ClipboardManager cm = (android.content.ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(android.content.ClipData.newPlainText(null, text));
		show(context, toastRes);
	}

	/** URL-encodes text as UTF-8 (null gives ""). */
	public static String encode(String text) {
		if (text == null) {
			return "";
		}
		try {
			return java.net.URLEncoder.encode(text, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			return text;
		}
	}

	/** A blurred copy of the bitmap (three box-blur passes each way), for the song screen's backdrop. */
	public static android.graphics.Bitmap BoxBlurFilter(android.graphics.Bitmap bmp) {
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		int[] in = new int[width * height];
		int[] out = new int[width * height];
		bmp.getPixels(in, 0, width, 0, 0, width, height);
		for (int i = 0; i < 3; i++) {
			blurAndTranspose(in, out, width, height, 8);
			blurAndTranspose(out, in, height, width, 8);
		}
		return android.graphics.Bitmap.createBitmap(in, width, height, android.graphics.Bitmap.Config.ARGB_8888);
	}

	/** Blurs each row of in (width x height) with a box of 2*radius+1 and writes it transposed to out. */
	private static void blurAndTranspose(int[] in, int[] out, int width, int height, int radius) {
		int div = 2 * radius + 1;
		for (int y = 0; y < height; y++) {
			int row = y * width;
			int a = 0, r = 0, g = 0, b = 0;
			for (int i = -radius; i <= radius; i++) {
				int p = in[row + Math.min(Math.max(i, 0), width - 1)];
				a += p >>> 24;
				r += (p >> 16) & 0xff;
				g += (p >> 8) & 0xff;
				b += p & 0xff;
			}
			for (int x = 0; x < width; x++) {
				out[x * height + y] = ((a / div) << 24) | ((r / div) << 16) | ((g / div) << 8) | (b / div);
				int p1 = in[row + Math.min(x + radius + 1, width - 1)];
				int p0 = in[row + Math.max(x - radius, 0)];
				a += (p1 >>> 24) - (p0 >>> 24);
				r += ((p1 >> 16) & 0xff) - ((p0 >> 16) & 0xff);
				g += ((p1 >> 8) & 0xff) - ((p0 >> 8) & 0xff);
				b += (p1 & 0xff) - (p0 & 0xff);
			}
		}
	}

	/**
	 * The log of what the user did with songs (type: 1 text search, 4, 8 download, 10 artist's song,
	 * 11 share, 12 forward), kept on the phone and sent to the account with sendActionUuid.
	 */
	public static class Action {

		private static final String PREFS = "action";
		private static final String KEY = "log";

		public static synchronized void saveAction(Context context, int type, String md5) {
			android.content.SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			try {
				org.json.JSONArray log = new org.json.JSONArray(sp.getString(KEY, "[]"));
				log.put(new org.json.JSONObject().put("type", type).put("md5sum", md5)
						.put("time", System.currentTimeMillis() / 1000));
				sp.edit().putString(KEY, log.toString()).commit();
			} catch (org.json.JSONException e) {
				e.printStackTrace();
			}
		}

		/** Sends the log with this phone's uuid to the logged-in account; a sent log is cleared. */
		public static void sendActionUuid(final Context context) {
			final android.content.SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			final String sent = sp.getString(KEY, "[]");
			com.loopj.android.http.RequestParams urlParams = new com.loopj.android.http.RequestParams();
			urlParams.put("token", MRadar.Login.TOKEN);
			com.loopj.android.http.RequestParams postParams = new com.loopj.android.http.RequestParams();
			postParams.put("uid", MRadar.Login.UID);
			postParams.put("uuid", PhoneUtil.getUserid(context));
			postParams.put("actions", sent);
			MRadarRestClient.post(MRadarUrl.ACTION_LOG, urlParams, postParams,
					new com.loopj.android.http.JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, org.apache.http.Header[] headers,
								org.json.JSONObject response) {
							if (response.optInt("status") == 1) {
								synchronized (Action.class) {
									try {
										// Actions saved while the log was on its way stay.
										org.json.JSONArray now = new org.json.JSONArray(sp.getString(KEY, "[]"));
										org.json.JSONArray rest = new org.json.JSONArray();
										for (int i = new org.json.JSONArray(sent).length(); i < now.length(); i++) {
											rest.put(now.get(i));
										}
										sp.edit().putString(KEY, rest.toString()).commit();
									} catch (org.json.JSONException e) {
										e.printStackTrace();
									}
								}
							}
						}
					});
		}
	}

	/** Tells the server that a feed or a song was listened to or shared; the answer is not read. */
	public static class CountUtil {

		/** kind "listen" of the feed topicId. */
		public static void sendCountUpdata(String kind, String topicId) {
			com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
			params.put("type", kind);
			params.put("fid", topicId);
			MRadarRestClient.get(MRadarUrl.COUNT_FEED, params, new IgnoreAnswer());
		}

		/** kind "share" of the song md5. */
		public static void sendCountSongUpdata(String kind, String md5) {
			com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
			params.put("type", kind);
			params.put("md5sum", md5);
			MRadarRestClient.get(MRadarUrl.COUNT_SONG, params, new IgnoreAnswer());
		}

		private static class IgnoreAnswer extends com.loopj.android.http.TextHttpResponseHandler {
			@Override
			public void onSuccess(int statusCode, org.apache.http.Header[] headers, String responseString) {
			}

			@Override
			public void onFailure(int statusCode, org.apache.http.Header[] headers, String responseString,
					Throwable throwable) {
				Logger.e("CountUtil", "count not sent: " + throwable);
			}
		}
	}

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

	// --- #14 share ---

	// --- #15 main ---
}
