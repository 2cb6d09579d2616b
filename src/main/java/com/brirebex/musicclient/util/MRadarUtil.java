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

	// --- #10 search, ranks ---

	// --- #11 plaza, messages ---

	// --- #12 library ---

	// --- #13 settings ---

	// --- #14 share ---

	// --- #15 main ---
}
