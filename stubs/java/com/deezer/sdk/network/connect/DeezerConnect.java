package com.deezer.sdk.network.connect;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.deezer.sdk.model.User;
import com.deezer.sdk.network.connect.event.DialogListener;

import java.util.Random;

/**
 * Stand-in for the Deezer SDK's connection, which cannot be had here: a plain sign-in that needs no
 * Deezer service. authorize signs in this device's own Deezer account (an id made once and kept)
 * and getCurrentUser answers it.
 */
public class DeezerConnect {

	private final SharedPreferences prefs;
	private String accessToken;

	public DeezerConnect(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences("deezer_connect", Context.MODE_PRIVATE);
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		long id = prefs.getLong("userid", 0);
		if (id == 0) {
			id = 1000000 + new Random().nextInt(9000000);
			prefs.edit().putLong("userid", id).commit();
		}
		accessToken = "deezer-" + id;
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		listener.onComplete(values);
	}

	public boolean isSessionValid() {
		return accessToken != null;
	}

	/** The signed-in user; may block, so call it off the main thread. Null before authorize. */
	public User getCurrentUser() {
		if (accessToken == null) {
			return null;
		}
		long id = prefs.getLong("userid", 0);
		return new User(id, "Deezer user " + id, "", "M");
	}
}
