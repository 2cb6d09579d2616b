package com.brirebex.musicclient.util;

import android.content.Context;
import android.content.SharedPreferences;

/** Flags of the first-use tips and guides, kept in SharedPreferences. */
public class InfoUtils {

	private static final String PREFS = "info_tips";

	/** The profile screen has been seen: its tip is not shown again. */
	public static void saveLoginInfoTips(Context context) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("logininfo_tips", true).commit();
	}

	public static void saveSingleCopyTips(Context context) {
		save(context, "single_copy_tips");
	}

	public static void saveSingleGoodRepuation(Context context) {
		save(context, "single_good_repuation");
	}

	public static void savePersonalTips(Context context) {
		save(context, "personal_tips");
	}

	private static void save(Context context, String key) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(key, true).commit();
	}

	/** The guides of each tab, in the order they are shown. */
	private static final String[][] GUIDES = { { "guide_plaza" }, {}, { "guide_main_record", "guide_main_automatic" },
			{}, { "guide_personal" } };

	/** The first guide of the tab that has not been seen yet, or "" when all have. */
	public static String getGuideType(Context context, int index) {
		SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		for (String type : GUIDES[index]) {
			if (!sp.getBoolean(type, false)) {
				return type;
			}
		}
		return "";
	}

	/** The guide has been seen; a null type marks nothing. */
	public static void saveGuideType(Context context, String type) {
		if (type != null) {
			save(context, type);
		}
	}
}
