package com.brirebex.musicclient.util;

import android.os.Environment;

import java.io.File;

/**
 * The app's shared state and constants: the logged-in user, the settings switches, the screen
 * width and the folders on external storage.
 */
public class MRadar {

	/** The logged-in user; an empty UID means logged out. */
	public static class Login {
		public static String UID = "";
		public static String TOKEN = "";
		public static String NAME = "";
		public static String IDESC = "";
		public static int GENDER = 0;
		public static String SORT = "";
		public static String TAG = "";
		public static String EMAIL = "";
		public static String ICON = "";
	}

	/** The switches of the settings screen. */
	public static class MOREKEY {
		public static boolean IS_SERACH_3G = true;
		public static boolean IS_VIBRATOR = true;
		public static boolean IS_SLEEP = false;
	}

	public static class Record {
		public static int WIDTH = 0;
	}

	/** Folders under the app's root on external storage; the X_PATH + "file" ones end with a separator. */
	public static class SDPath {
		public static String SDPATH_ROOT_PATH_DORESO = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ File.separator + "doreso";
		public static String SDPATH_DORESO_MUSIC = SDPATH_ROOT_PATH_DORESO + File.separator + "Music";
		public static String SDPATH_DORESO_IMAGE = SDPATH_ROOT_PATH_DORESO + File.separator + "image" + File.separator;
		public static String SDPATH_DORESO_LYRIC = SDPATH_ROOT_PATH_DORESO + File.separator + "lyric" + File.separator;
		public static String SDPATH_DORESO_RECORD = SDPATH_ROOT_PATH_DORESO + File.separator + "record" + File.separator;
		public static String SDPATH_DORESO_UPDATE = SDPATH_ROOT_PATH_DORESO + File.separator + "update";
	}
}
