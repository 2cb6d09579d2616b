package com.brirebex.musicclient.woring;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.brirebex.musicclient.api.WoMusic;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The carrier's ring-back tone service (api.10155.com): reads its answers and keeps its access
 * token. Every answer carries "returnCode", "000000" meaning done.
 */
public class WoMusicUtil {

	public static final String RETURN_OK = "000000";
	/** The service no longer takes the token (ran out or unknown). */
	public static final String TOKEN_REFUSED = "300001";
	private static final String PREFS = "womusic";

	/**
	 * The tones of a v1/search answer ({"returnCode", "data":[{"ringId", "songName", "singerName",
	 * "price", "listenUrl"}]}); null when the answer is no list.
	 */
	public static List<WoMusic> getWoMusicList(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			if (!RETURN_OK.equals(obj.optString("returnCode"))) {
				return null;
			}
			JSONArray data = obj.optJSONArray("data");
			List<WoMusic> list = new ArrayList<WoMusic>();
			for (int i = 0; data != null && i < data.length(); i++) {
				JSONObject o = data.getJSONObject(i);
				WoMusic music = new WoMusic();
				music.setRingId(o.optString("ringId"));
				music.setSongName(o.optString("songName"));
				music.setSingerName(o.optString("singerName"));
				music.setPrice(o.optString("price"));
				music.setListenUrl(o.optString("listenUrl"));
				list.add(music);
			}
			return list;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Keeps the token of a v1/token/codeAuthToken answer ({"returnCode", "accessToken",
	 * "callNumber"}); false when the code was refused.
	 */
	public static boolean saveToken(Context context, String json) {
		try {
			JSONObject obj = new JSONObject(json);
			String token = obj.optString("accessToken");
			if (!RETURN_OK.equals(obj.optString("returnCode")) || TextUtils.isEmpty(token)) {
				return false;
			}
			prefs(context).edit().putString("accessToken", token)
					.putString("callNumber", obj.optString("callNumber")).commit();
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}

	/** The kept token, or "" before the SMS sign-in. */
	public static String getToken(Context context) {
		return prefs(context).getString("accessToken", "");
	}

	public static String getCallNumber(Context context) {
		return prefs(context).getString("callNumber", "");
	}

	/** Forgets the token (the service refused it): the next order asks for a code again. */
	public static void clearToken(Context context) {
		prefs(context).edit().clear().commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
