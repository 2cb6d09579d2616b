package com.brirebex.musicclient.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PhoneUtil {

	/** A device id made once and kept, sent to the server as uuid. */
	public static String getUserid(Context context) {
		SharedPreferences sp = context.getSharedPreferences("phone", Context.MODE_PRIVATE);
		String id = sp.getString("uuid", null);
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString("uuid", id).commit();
		}
		return id;
	}
}
