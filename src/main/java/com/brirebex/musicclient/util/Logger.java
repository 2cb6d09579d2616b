package com.brirebex.musicclient.util;

import android.util.Log;

/** Log wrapper that accepts a null message. */
public class Logger {

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}
}
