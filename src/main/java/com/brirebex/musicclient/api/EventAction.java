package com.brirebex.musicclient.api;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

/** Analytics events of the app's screens. */
public class EventAction {

	/**
	 * The song screen was opened; type tells from where (3 to 5 history, 6 artist, 7 similar songs,
	 * 8 text search, 10 favourites, ...).
	 */
	public static void event_toSingle(Context context, int type) {
		MobclickAgent.onEvent(context, "tosingle_" + type);
	}
}
