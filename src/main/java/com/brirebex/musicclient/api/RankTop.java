package com.brirebex.musicclient.api;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A banner from banner/get: its picture, and the page it opens. */
public class RankTop {
	private String id;
	private String title;
	private String pic;
	private String url;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/** The banner picture's URL. */
	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	/** The page the banner opens. */
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * The banners of a banner/get answer ({"status":1,"data":[{id,title,pic,url}]}); empty when
	 * the answer is not that. The callers name it DoresoJSON.getRankTop: it moves there once
	 * DoresoJSON is in the tree.
	 */
	public static List<RankTop> getRankTop(String json) {
		List<RankTop> list = new ArrayList<RankTop>();
		try {
			JSONObject o = new JSONObject(json);
			if (o.optInt("status") != 1) {
				return list;
			}
			JSONArray data = o.getJSONArray("data");
			for (int i = 0; i < data.length(); i++) {
				JSONObject b = data.getJSONObject(i);
				RankTop r = new RankTop();
				r.setId(b.optString("id"));
				r.setTitle(b.optString("title"));
				r.setPic(b.optString("pic"));
				r.setUrl(b.optString("url"));
				list.add(r);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
}
