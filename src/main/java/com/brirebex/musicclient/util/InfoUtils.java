package com.brirebex.musicclient.util;

import android.content.Context;

/** Flags of the first-use tips and guides, kept in SharedPreferences. */
public class InfoUtils {

	private static final String PREFS = "info_tips";

	/** The profile screen has been seen: its tip is not shown again. */
	public static void saveLoginInfoTips(Context context) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("logininfo_tips", true).commit();
	}
}
