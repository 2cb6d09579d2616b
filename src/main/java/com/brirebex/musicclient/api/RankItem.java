/*
 * Turns a rank list answer into songs in server order. Each song can be turned into a
 * DoresoMusicTrack to open it.
 */
package com.brirebex.musicclient.api;

import com.brirebex.musicclient.record.DoresoMusicTrack;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 榜单里的一首歌：名次按服务器的顺序，count 是这首歌在榜单里的数字（发现、哼唱或播放的次数）。
 */
public class RankItem {
	private String md5;
	private String name;
	private String artist;
	private String album;
	private String pic;
	private int count;

	/**
	 * The songs of a rank list answer, {"status":1,"data":[{md5, name, artist, album, pic,
	 * count}]}, best first; empty when there is no data array.
	 */
	public static List<RankItem> parseRankListJson(JSONObject response) {
		List<RankItem> list = new ArrayList<RankItem>();
		// data must be an array directly under the response. If it is missing or an object,
		// optJSONArray gives null and the list is empty.
		JSONArray data = response == null ? null : response.optJSONArray("data");
		if (data == null) {
			return list;
		}
		for (int i = 0; i < data.length(); i++) {
			JSONObject obj = data.optJSONObject(i);
			if (obj == null) {
				continue;
			}
			RankItem item = new RankItem();
			item.md5 = obj.optString("md5");
			item.name = obj.optString("name");
			item.artist = obj.optString("artist");
			item.album = obj.optString("album");
			item.pic = obj.optString("pic");
			// A missing or non-numeric count becomes 0.
			item.count = obj.optInt("count", 0);
			list.add(item);
		}
		return list;
	}

	/** The song, to open it in ActivitySingle. */
	public DoresoMusicTrack getTrack() {
		// Only md5, name, artist and album are carried over; pic and count stay behind.
		DoresoMusicTrack track = new DoresoMusicTrack();
		track.setMd5(md5);
		track.setName(name);
		track.setArtist(artist);
		track.setAlbum(album);
		return track;
	}

	public String getMd5() {
		return md5;
	}

	public String getName() {
		return name;
	}

	public String getArtist() {
		return artist;
	}

	public String getAlbum() {
		return album;
	}

	public String getPic() {
		return pic;
	}

	public int getCount() {
		return count;
	}
}
