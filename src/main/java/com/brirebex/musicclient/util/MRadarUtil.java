package com.brirebex.musicclient.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.brirebex.musicclient.api.Claim;
import com.brirebex.musicclient.googleplay.ActivitySingle;
import com.brirebex.musicclient.googleplay.AppMRadar;
import com.brirebex.musicclient.googleplay.R;
import com.brirebex.musicclient.orm.download.OrmDownloadEntry;
import com.brirebex.musicclient.orm.playlist.OrmFavorite;
import com.brirebex.musicclient.orm.playlist.OrmLocal;
import com.brirebex.musicclient.orm.playlist.OrmSongMenu;
import com.brirebex.musicclient.orm.playlist.OrmSongMenuSongs;
import com.brirebex.musicclient.orm.playlist.PlaylistHelper;
import com.brirebex.musicclient.orm.social.OrmTopic;
import com.brirebex.musicclient.player.MusicTrack;
import com.brirebex.musicclient.player.PlayerManager;
import com.brirebex.musicclient.player.Playlist;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.synchronization.FavSynchronizator;
import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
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

	public static DoresoMusicTrack getDoresoMusicTrack(OrmFavorite fav) {
		DoresoMusicTrack t = new DoresoMusicTrack();
		t.setId(String.valueOf(fav.getId()));
		t.setMd5(fav.getMd5());
		t.setName(fav.getTitle());
		t.setArtist(fav.getArtist());
		t.setAlbum(fav.getAblum());
		return t;
	}

	/** A local file: type 1. */
	public static DoresoMusicTrack getDoresoMusicTrack(OrmLocal local) {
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
	public static DoresoMusicTrack getDoresoMusicTrack(OrmSongMenuSongs song) {
		DoresoMusicTrack t = new DoresoMusicTrack();
		t.setId(String.valueOf(song.getId()));
		t.setMd5(song.getMd5());
		t.setName(song.getTitle());
		t.setArtist(song.getSinger());
		t.setAlbum(song.getAlbum());
		t.setMusicpath(song.getMusic_path());
		t.setType(TextUtils.isEmpty(song.getMusic_path()) ? 0 : 1);
		return t;
	}

	public static DoresoMusicTrack getDoresoMusicTrack(OrmDownloadEntry entry) {
		DoresoMusicTrack t = new DoresoMusicTrack();
		t.setMd5(entry.getMd5());
		t.setName(entry.getTrackName());
		t.setArtist(entry.getArtistName());
		t.setAlbum(entry.getAlbumName());
		t.setMusicpath(entry.getMusic_path());
		return t;
	}

	/** A new download of the song, not started (state 0). */
	public static OrmDownloadEntry getOrmDownloadEntry(DoresoMusicTrack track) {
		OrmDownloadEntry e = new OrmDownloadEntry();
		e.setMd5(track.getMd5());
		e.setTrackName(track.getName());
		e.setArtistName(track.getArtist());
		e.setAlbumName(track.getAlbum());
		e.setDownloadState(0);
		return e;
	}

	/** A new favourite of the song, not sent yet (type 1). */
	public static OrmFavorite getOrmFavourite(DoresoMusicTrack track) {
		OrmFavorite fav = new OrmFavorite();
		fav.setMd5(track.getMd5());
		fav.setTitle(track.getName());
		fav.setArtist(track.getArtist());
		fav.setAblum(track.getAlbum());
		fav.setType(1);
		return fav;
	}

	/** The favourites row of the song, whatever its type, or null. */
	public static OrmFavorite getOrmFavorite(
			Dao<OrmFavorite, Integer> dao, String md5) {
		try {
			List<OrmFavorite> list = dao.queryForEq("md5", md5);
			return list.isEmpty() ? null : list.get(0);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Whether the song is a favourite (type 0 or 1). */
	public static boolean isFav(Dao<OrmFavorite, Integer> dao,
			String md5) {
		OrmFavorite fav = getOrmFavorite(dao, md5);
		return fav != null && (fav.getType() == 0 || fav.getType() == 1);
	}

	/**
	 * Sends a change of the favourites (type 1 added, 2 removed) to the account, in the background;
	 * logged out it stays to be sent after the next login. The row is looked up again when the
	 * answer comes, so the helper may be closed by then.
	 */
	public static void addFav(Context context, PlaylistHelper helper,
			OrmFavorite fav) {
		FavSynchronizator.push(context, fav);
	}

	/** Stores the song list's current song count. */
	public static void refushSongMenu(PlaylistHelper helper, String key) {
		for (OrmSongMenu menu : helper.getAllSonglist()) {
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
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
		}

		/** The date of a time in ms: "yyyy-MM-dd". */
		public static String getDateNew(long millis) {
			return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(millis));
		}
	}

	/** The song a feed post shares: md5 is the post's musicID. */
	public static DoresoMusicTrack getDoresoMusicTrack(OrmTopic topic) {
		DoresoMusicTrack t = new DoresoMusicTrack();
		t.setMd5(topic.getMusicID());
		t.setName(topic.getTitle());
		t.setArtist(topic.getArtist());
		return t;
	}

	/**
	 * The logged-in user: the fields of MRadar.Login, kept in SharedPreferences under the keys
	 * "uid", "token", "sort", "email", "tag", "icon", "logininfoname", "logininfoidesc" and
	 * "logininfogender" (int), read back by loadLoginInfo when the app starts.
	 */
	public static class LoginUtil {

		private static final String PREFS = "login_info";

		public static boolean isLogin() {
			return !TextUtils.isEmpty(MRadar.Login.UID);
		}

		public static String getIconUrl() {
			return MRadar.Login.ICON;
		}

		/**
		 * True when the server's reply is a success (status 1). A reply of status 0 with msg "not
		 * login" means the token is no longer valid: the login is cleared and the user told.
		 */
		public static boolean checkLogin(Context context, JSONObject response) {
			if (response == null) {
				return false;
			}
			int status = response.optInt("status", 0);
			if (status == 1) {
				return true;
			}
			if (status == 0 && "not login".equals(response.optString("msg", ""))) {
				show(context, R.string.login_other_device);
				clearLoginInfo(context);
			}
			return false;
		}

		public static boolean checkLogin(Context context, String response) {
			try {
				return checkLogin(context, new JSONObject(response));
			} catch (Exception e) {
				return false;
			}
		}

		/**
		 * A third-party sign-in: the platform's account becomes the pending login that
		 * extra_login sends (UID as ouid, SORT as from). Kept in memory only, until the server's
		 * login reply is saved or clearLoginInfo drops it.
		 */
		public static void saveLoginInfo(Context context, cn.sharesdk.framework.PlatformDb db) {
			MRadar.Login.UID = db.getUserId();
			MRadar.Login.SORT = db.getPlatformNname();
			MRadar.Login.NAME = db.getUserName();
			MRadar.Login.GENDER = "f".equals(db.getUserGender()) ? 1 : 0;
			MRadar.Login.ICON = db.getUserIcon();
		}

		/** The user's profile as the server sends it: data.meta {nickname, idesc, sex, photourl}. */
		public static void saveLoginInfo(Context context, JSONObject data) {
			JSONObject meta = data == null ? null : data.optJSONObject("meta");
			if (meta == null) {
				return;
			}
			saveLoginInfo(context, "logininfoname", meta.optString("nickname", ""));
			saveLoginInfo(context, "logininfoidesc", meta.optString("idesc", ""));
			saveLoginInfo(context, "logininfogender", meta.optInt("sex", 0));
			saveLoginInfo(context, "icon", meta.optString("photourl", ""));
		}

		public static void saveLoginInfo(Context context, String key, int value) {
			if ("logininfogender".equals(key)) {
				MRadar.Login.GENDER = value;
			}
			context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(key, value).commit();
		}

		public static void saveLoginInfo(Context context, String key, String value) {
			set(key, value);
			context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).commit();
		}

		/** Reads the saved login into MRadar.Login (AppMRadar.init). */
		public static void loadLoginInfo(Context context) {
			SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			for (String key : new String[] { "uid", "token", "sort", "email", "tag", "icon", "logininfoname",
					"logininfoidesc" }) {
				set(key, sp.getString(key, ""));
			}
			MRadar.Login.GENDER = sp.getInt("logininfogender", 0);
		}

		/** Logs out: empties MRadar.Login and its saved copy. */
		public static void clearLoginInfo(Context context) {
			context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit();
			loadLoginInfo(context);
		}

		private static void set(String key, String value) {
			switch (key) {
			case "uid":
				MRadar.Login.UID = value;
				break;
			case "token":
				MRadar.Login.TOKEN = value;
				break;
			case "sort":
				MRadar.Login.SORT = value;
				break;
			case "email":
				MRadar.Login.EMAIL = value;
				break;
			case "tag":
				MRadar.Login.TAG = value;
				break;
			case "icon":
				MRadar.Login.ICON = value;
				break;
			case "logininfoname":
				MRadar.Login.NAME = value;
				break;
			case "logininfoidesc":
				MRadar.Login.IDESC = value;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * A feed post's song: with play, it alone becomes the playlist and plays here; without, its
	 * song page opens, which plays it.
	 */
	public static void addPlayListAndPlay(Context context, OrmTopic topic, boolean play) {
		if (!play) {
			ActivitySingle.toActivitySingleFromService(context, getDoresoMusicTrack(topic), 14);
			return;
		}
		MusicTrack track = new MusicTrack();
		track.setMusicID(topic.getMusicID());
		track.setTopicID(topic.getTopicID());
		track.setTitle(topic.getTitle());
		track.setArtist(topic.getArtist());
		Playlist playlist = new Playlist();
		playlist.addTrack(track);
		PlayerManager.getInstance().setPlaylist(playlist);
		try {
			AppMRadar.getInstance().getIPlayerService().play();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/** Sets a view's layout width and height, in pixels. */
	public static void setWH(View view, int width, int height) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(width, height);
		} else {
			params.width = width;
			params.height = height;
		}
		view.setLayoutParams(params);
	}

	/** Puts text on the clipboard and says so with the toast toastRes. */
	public static void stringToCopy(Context context, String text, int toastRes) {
		ClipboardManager cm = (ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText(null, text));
		show(context, toastRes);
	}

	/** URL-encodes text as UTF-8 (null gives ""). */
	public static String encode(String text) {
		if (text == null) {
			return "";
		}
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}

	/** A blurred copy of the bitmap (three box-blur passes each way), for the song screen's backdrop. */
	public static Bitmap BoxBlurFilter(Bitmap bmp) {
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		int[] in = new int[width * height];
		int[] out = new int[width * height];
		bmp.getPixels(in, 0, width, 0, 0, width, height);
		for (int i = 0; i < 3; i++) {
			blurAndTranspose(in, out, width, height, 8);
			blurAndTranspose(out, in, height, width, 8);
		}
		return Bitmap.createBitmap(in, width, height, Bitmap.Config.ARGB_8888);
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
			SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			try {
				JSONArray log = new JSONArray(sp.getString(KEY, "[]"));
				log.put(new JSONObject().put("type", type).put("md5sum", md5)
						.put("time", System.currentTimeMillis() / 1000));
				sp.edit().putString(KEY, log.toString()).commit();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/** Sends the log with this phone's uuid to the logged-in account; a sent log is cleared. */
		public static void sendActionUuid(final Context context) {
			final SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			final String sent = sp.getString(KEY, "[]");
			RequestParams urlParams = new RequestParams();
			urlParams.put("token", MRadar.Login.TOKEN);
			RequestParams postParams = new RequestParams();
			postParams.put("uid", MRadar.Login.UID);
			postParams.put("uuid", PhoneUtil.getUserid(context));
			postParams.put("actions", sent);
			MRadarRestClient.post(MRadarUrl.ACTION_LOG, urlParams, postParams,
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							if (response.optInt("status") == 1) {
								synchronized (Action.class) {
									try {
										// Actions saved while the log was on its way stay.
										JSONArray now = new JSONArray(sp.getString(KEY, "[]"));
										JSONArray rest = new JSONArray();
										for (int i = new JSONArray(sent).length(); i < now.length(); i++) {
											rest.put(now.get(i));
										}
										sp.edit().putString(KEY, rest.toString()).commit();
									} catch (JSONException e) {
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
			RequestParams params = new RequestParams();
			params.put("type", kind);
			params.put("fid", topicId);
			MRadarRestClient.get(MRadarUrl.COUNT_FEED, params, new IgnoreAnswer());
		}

		/** kind "share" of the song md5. */
		public static void sendCountSongUpdata(String kind, String md5) {
			RequestParams params = new RequestParams();
			params.put("type", kind);
			params.put("md5sum", md5);
			MRadarRestClient.get(MRadarUrl.COUNT_SONG, params, new IgnoreAnswer());
		}

		private static class IgnoreAnswer extends TextHttpResponseHandler {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString,
					Throwable throwable) {
				Logger.e("CountUtil", "count not sent: " + throwable);
			}
		}
	}

	/** The song of a user's favourite, play or discover list. */
	public static DoresoMusicTrack getDoresoMusicTrack(Claim claim) {
		DoresoMusicTrack t = new DoresoMusicTrack();
		t.setMd5(claim.getMd5());
		t.setName(claim.getName());
		t.setArtist(claim.getArtist());
		t.setAlbum(claim.getAlbum());
		return t;
	}

	/**
	 * Removes the media library's row of the audio file at path (a deleted download or local
	 * song). Where the media library refuses this app the row (SecurityException), it stays until
	 * the next media scan.
	 */
	public static void deleteFromContentResolver(Context context, String path) {
		try {
			context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					MediaStore.Audio.Media.DATA + "=?", new String[] { path });
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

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
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null) {
			vibrator.vibrate(300);
		}
	}

	/** The installed version for display, e.g. "V2.8.4". */
	public static String getVersion(Context context) {
		try {
			return "V" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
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

	/**
	 * Saves the bitmap as PNG under the image folder (SDPATH_DORESO_IMAGE + name + ".png") for the
	 * share SDKs, which take a file path, and returns that path; null when it cannot be written.
	 */
	public static String savaBmp(String name, Bitmap bitmap) {
		File file = new File(MRadar.SDPath.SDPATH_DORESO_IMAGE + name + ".png");
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return file.getAbsolutePath();
	}

}
