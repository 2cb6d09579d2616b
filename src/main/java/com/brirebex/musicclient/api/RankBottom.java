/*
 * Turns the JSON array of ranking categories into RankBottom objects, keeping the array's order.
 * Being Parcelable, a category can be passed through an Intent or Bundle to the screen that shows
 * its list. That screen loads its songs from url.
 */
package com.brirebex.musicclient.api;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 排行榜的一个分类（new_ranking_3/get 的一项）：desc1 是标题，desc2 是说明，icon_url1 是列表里的图标，
 * icon_url2 是榜单页的类型图标，icon_url3 是榜单页头部的背景，url 是这个榜单的歌曲列表地址，
 * content_type 是榜单里数字的含义（1 发现次数，2 哼唱次数，3 播放次数）。
 */
public class RankBottom implements Parcelable {
	private String id;
	private String desc1;
	private String desc2;
	private String icon_url1;
	private String icon_url2;
	private String icon_url3;
	private String url;
	/**
	 * Never null after parsing, since a missing key becomes "1".
	 */
	private String content_type;

	public RankBottom() {
	}

	/** The categories of a new_ranking_3/get answer, a JSON array, in its order. */
	public static List<RankBottom> parseJsonRankBottom(JSONArray array) {
		List<RankBottom> list = new ArrayList<RankBottom>();
		if (array == null) {
			return list;
		}
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.optJSONObject(i);
			// Entries that are not objects are skipped, so the list can be shorter than the array.
			if (obj == null) {
				continue;
			}
			RankBottom rank = new RankBottom();
			// optString without a default gives "" for a missing key, so these fields are never
			// null after parsing.
			rank.id = obj.optString("id");
			rank.desc1 = obj.optString("desc1");
			rank.desc2 = obj.optString("desc2");
			rank.icon_url1 = obj.optString("icon_url1");
			rank.icon_url2 = obj.optString("icon_url2");
			rank.icon_url3 = obj.optString("icon_url3");
			rank.url = obj.optString("url");
			// A missing content_type falls back to "1", so the numbers read as discover counts.
			rank.content_type = obj.optString("content_type", "1");
			list.add(rank);
		}
		return list;
	}

	public String getId() {
		return id;
	}

	public String getDesc1() {
		return desc1;
	}

	public String getDesc2() {
		return desc2;
	}

	public String getIcon_url1() {
		return icon_url1;
	}

	public String getIcon_url2() {
		return icon_url2;
	}

	public String getIcon_url3() {
		return icon_url3;
	}

	public String getUrl() {
		return url;
	}

	public String getContent_type() {
		return content_type;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in createFromParcel exactly; a field added
		// here must be read back in the same place.
		dest.writeString(id);
		dest.writeString(desc1);
		dest.writeString(desc2);
		dest.writeString(icon_url1);
		dest.writeString(icon_url2);
		dest.writeString(icon_url3);
		dest.writeString(url);
		dest.writeString(content_type);
	}

	public static final Parcelable.Creator<RankBottom> CREATOR = new Parcelable.Creator<RankBottom>() {
		@Override
		public RankBottom createFromParcel(Parcel source) {
			RankBottom rank = new RankBottom();
			// Reads in the same order as writeToParcel. A mismatch would shift every later field
			// into the wrong slot.
			rank.id = source.readString();
			rank.desc1 = source.readString();
			rank.desc2 = source.readString();
			rank.icon_url1 = source.readString();
			rank.icon_url2 = source.readString();
			rank.icon_url3 = source.readString();
			rank.url = source.readString();
			rank.content_type = source.readString();
			return rank;
		}

		@Override
		public RankBottom[] newArray(int size) {
			return new RankBottom[size];
		}
	};
}
