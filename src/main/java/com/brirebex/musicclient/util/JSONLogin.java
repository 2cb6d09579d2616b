package com.brirebex.musicclient.util;

import android.content.Context;

import com.brirebex.musicclient.api.LoginInfoTag;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Reads the account replies of the server. */
public class JSONLogin {

	/**
	 * A local_login or extra_login reply: on status 1 its data {uid, token, email, from, tag,
	 * meta {nickname, idesc, sex, photourl}} becomes the saved login (MRadar.Login) and true is
	 * answered; otherwise false and nothing changes.
	 */
	public static boolean getLoginJson(Context context, String body) {
		try {
			JSONObject json = new JSONObject(body);
			if (json.optInt("status", 0) != 1) {
				return false;
			}
			JSONObject data = json.getJSONObject("data");
			String uid = data.getString("uid");
			JSONArray tag = data.optJSONArray("tag");
			MRadarUtil.LoginUtil.saveLoginInfo(context, "uid", uid);
			MRadarUtil.LoginUtil.saveLoginInfo(context, "token", data.optString("token", ""));
			MRadarUtil.LoginUtil.saveLoginInfo(context, "email", data.optString("email", ""));
			MRadarUtil.LoginUtil.saveLoginInfo(context, "sort", data.optString("from", ""));
			MRadarUtil.LoginUtil.saveLoginInfo(context, "tag", tag == null ? "[]" : tag.toString());
			MRadarUtil.LoginUtil.saveLoginInfo(context, data);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/** A reply whose status is 1. */
	public static boolean isSuccess(String body) {
		try {
			return new JSONObject(body).optInt("status", 0) == 1;
		} catch (Exception e) {
			return false;
		}
	}

	/** The get_taglist reply: [{tag_id, tag_name}]. */
	public static List<LoginInfoTag> getLoginInfoTagList(JSONArray array) {
		List<LoginInfoTag> list = new ArrayList<LoginInfoTag>();
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject o = array.optJSONObject(i);
			if (o == null) {
				continue;
			}
			LoginInfoTag tag = new LoginInfoTag();
			tag.setTag_id(o.optString("tag_id"));
			tag.setTag_name(o.optString("tag_name"));
			list.add(tag);
		}
		return list;
	}

	/** The music videos of the vendor's answer (api.MV reads them). */
	public static java.util.List<com.brirebex.musicclient.api.MV> getMVList(org.json.JSONArray array) {
		return com.brirebex.musicclient.api.MV.parseList(array);
	}

	public static java.util.List<com.brirebex.musicclient.api.MV> getMVListFromYouTube(org.json.JSONObject response) {
		return com.brirebex.musicclient.api.MV.parseYouTubeFeed(response);
	}
}
