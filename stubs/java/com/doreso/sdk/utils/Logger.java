package com.doreso.sdk.utils;

import android.util.Log;

/** Stand-in for the recognition SDK's logger, which cannot be had here: it writes to the Android log. */
public class Logger {

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
