package com.brirebex.musicclient.api;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One song of a user's list on the v4 API: a favourite (collect), a play or a discover (claim).
 * Each item of data.results carries md5sum, time (Unix seconds) and score, and the song itself
 * in meta (name or title, artist, album).
 */
public class Claim {

	private String md5;
	private String name;
	private String artist;
	private String album;
	/** Milliseconds. */
	private long time;
	private int score;

	/**
	 * The items of data.results; an empty list when data or results is absent or an item has no
	 * md5sum.
	 */
	public static List<Claim> parseJsonFromCommonList(JSONObject response) {
		List<Claim> list = new ArrayList<Claim>();
		if (response == null) {
			return list;
		}
		JSONObject data = response.optJSONObject("data");
		if (data == null) {
			return list;
		}
		JSONArray results = data.optJSONArray("results");
		if (results == null) {
			return list;
		}
		for (int i = 0; i < results.length(); i++) {
			JSONObject obj = results.optJSONObject(i);
			if (obj == null) {
				continue;
			}
			JSONObject meta = obj.optJSONObject("meta");
			if (meta == null) {
				meta = obj;
			}
			Claim claim = new Claim();
			claim.md5 = obj.optString("md5sum", meta.optString("md5sum", ""));
			if (claim.md5.length() == 0) {
				continue;
			}
			claim.name = meta.optString("name", meta.optString("title", ""));
			claim.artist = meta.optString("artist", "");
			claim.album = meta.optString("album", "");
			claim.time = obj.optLong("time", 0) * 1000;
			claim.score = obj.optInt("score", 0);
			list.add(claim);
		}
		return list;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getAlbum() {
		return album;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}
}
