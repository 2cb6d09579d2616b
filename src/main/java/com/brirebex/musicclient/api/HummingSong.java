package com.brirebex.musicclient.api;

import com.brirebex.musicclient.record.DoresoMusicTrack;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A user's hum of a song, as the v4 humming lists give it: data.results[] of {id, md5sum, title,
 * artist, score, duration (s), audio_url, time (s), meta{uid, nickname, photourl}}.
 */
public class HummingSong {

	private String id;
	private String uid;
	private String nickname;
	private String photoUrl;
	private String md5;
	private String title;
	private String artist;
	private int score;
	private int duration;
	private String audioUrl;
	private long time;

	public String getId() {
		return id;
	}

	public String getUid() {
		return uid;
	}

	public String getNickname() {
		return nickname;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}

	public String getMd5() {
		return md5;
	}

	public String getTitle() {
		return title;
	}

	public String getArtist() {
		return artist;
	}

	public int getScore() {
		return score;
	}

	/** Length of the hum in seconds. */
	public int getDuration() {
		return duration;
	}

	public String getAudioUrl() {
		return audioUrl;
	}

	/** When it was hummed, in ms. */
	public long getTime() {
		return time;
	}

	/** The hums of one song (ActivityHumPlay): data may be null; the song comes from track. */
	public static List<HummingSong> parseJsonHummingSongs(JSONObject data, DoresoMusicTrack track) {
		List<HummingSong> list = new ArrayList<HummingSong>();
		JSONArray results = data == null ? null : data.optJSONArray("results");
		for (int i = 0; results != null && i < results.length(); i++) {
			JSONObject o = results.optJSONObject(i);
			if (o == null) {
				continue;
			}
			HummingSong song = parse(o);
			JSONObject meta = o.optJSONObject("meta");
			if (meta != null) {
				song.uid = meta.optString("uid", "");
				song.nickname = meta.optString("nickname", "");
				song.photoUrl = meta.optString("photourl", "");
			}
			if (track != null) {
				song.md5 = track.getMd5();
				song.title = track.getName();
				song.artist = track.getArtist();
			}
			list.add(song);
		}
		return list;
	}

	/** One user's hums (ActivityOthers): the whole answer; the user's icon, name and uid are given. */
	public static List<HummingSong> parseJsonFromCommonListHumming(JSONObject response, String iconUrl,
			String userName, String uid) {
		List<HummingSong> list = new ArrayList<HummingSong>();
		JSONObject data = response == null ? null : response.optJSONObject("data");
		JSONArray results = data == null ? null : data.optJSONArray("results");
		for (int i = 0; results != null && i < results.length(); i++) {
			JSONObject o = results.optJSONObject(i);
			if (o == null) {
				continue;
			}
			HummingSong song = parse(o);
			song.uid = uid;
			song.nickname = userName;
			song.photoUrl = iconUrl;
			list.add(song);
		}
		return list;
	}

	private static HummingSong parse(JSONObject o) {
		HummingSong song = new HummingSong();
		song.id = o.optString("id", "");
		song.md5 = o.optString("md5sum", "");
		song.title = o.optString("title", "");
		song.artist = o.optString("artist", "");
		song.score = o.optInt("score", 0);
		song.duration = o.optInt("duration", 0);
		song.audioUrl = o.optString("audio_url", "");
		song.time = o.optLong("time", 0) * 1000;
		return song;
	}
}
