package com.brirebex.musicclient.api;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A music video of a song: its title, who made it, a picture and the page that plays it. */
public class MV {

	private String title;
	private String artist;
	private String imageUrl;
	private String mvUrl;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getMvUrl() {
		return mvUrl;
	}

	public void setMvUrl(String mvUrl) {
		this.mvUrl = mvUrl;
	}

	/**
	 * The videos of musicData/getmv_yyt.php: an array of {title, artist, img, url}. Entries without
	 * a url are left out. (Called through JSONLogin.getMVList.)
	 */
	public static List<MV> parseList(JSONArray array) {
		List<MV> list = new ArrayList<MV>();
		if (array == null) {
			return list;
		}
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.optJSONObject(i);
			if (o == null || o.optString("url", "").length() == 0) {
				continue;
			}
			MV mv = new MV();
			mv.setTitle(o.optString("title", ""));
			mv.setArtist(o.optString("artist", ""));
			mv.setImageUrl(o.optString("img", ""));
			mv.setMvUrl(o.optString("url"));
			list.add(mv);
		}
		return list;
	}

	/**
	 * The videos of a video feed answer (alt=json): feed.entry[] with title.$t, author[0].name.$t,
	 * the link whose rel is "alternate" and media$group.media$thumbnail[0].url. (Called through
	 * JSONLogin.getMVListFromYouTube.)
	 */
	public static List<MV> parseYouTubeFeed(JSONObject response) {
		List<MV> list = new ArrayList<MV>();
		JSONObject feed = response == null ? null : response.optJSONObject("feed");
		JSONArray entries = feed == null ? null : feed.optJSONArray("entry");
		if (entries == null) {
			return list;
		}
		for (int i = 0; i < entries.length(); i++) {
			JSONObject e = entries.optJSONObject(i);
			if (e == null) {
				continue;
			}
			String url = null;
			JSONArray links = e.optJSONArray("link");
			for (int j = 0; links != null && j < links.length(); j++) {
				JSONObject link = links.optJSONObject(j);
				if (link != null && "alternate".equals(link.optString("rel"))) {
					url = link.optString("href", null);
					break;
				}
			}
			if (url == null) {
				continue;
			}
			MV mv = new MV();
			mv.setMvUrl(url);
			JSONObject title = e.optJSONObject("title");
			mv.setTitle(title == null ? "" : title.optString("$t", ""));
			JSONArray author = e.optJSONArray("author");
			JSONObject name = author == null || author.optJSONObject(0) == null ? null
					: author.optJSONObject(0).optJSONObject("name");
			mv.setArtist(name == null ? "" : name.optString("$t", ""));
			JSONObject group = e.optJSONObject("media$group");
			JSONArray thumbs = group == null ? null : group.optJSONArray("media$thumbnail");
			JSONObject thumb = thumbs == null ? null : thumbs.optJSONObject(0);
			mv.setImageUrl(thumb == null ? "" : thumb.optString("url", ""));
			list.add(mv);
		}
		return list;
	}
}
