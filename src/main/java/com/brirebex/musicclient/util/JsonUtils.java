package com.brirebex.musicclient.util;

import com.brirebex.musicclient.orm.history.OrmNews;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Parsers of server answers that are not feeds or notices.
 */
public class JsonUtils {

	/**
	 * The news of MRadarUrl.NEWS_GETURL: a bare array of objects whose keys are OrmNews's
	 * columns, the times (asktime, replytime, sort_key) in seconds. The times are stored in ms:
	 * the next fetch sends the newest sort_key of each type divided by 1000 as its timeline, so
	 * the server answers only newer news. New news are unread and not deleted; the database gives
	 * the id.
	 */
	public static List<OrmNews> getNewsList(JSONArray array) {
		List<OrmNews> list = new ArrayList<OrmNews>();
		if (array == null) {
			return list;
		}
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.optJSONObject(i);
			if (obj == null) {
				continue;
			}
			OrmNews news = new OrmNews();
			news.setType(obj.optInt(OrmNews.TYPE, OrmNews.NEWSTYPE_ACTIVITY));
			news.setTitle(obj.optString(OrmNews.TITLE, ""));
			news.setContent(obj.optString(OrmNews.CONTENT, ""));
			news.setReply(obj.optString(OrmNews.REPLY, ""));
			news.setUsercontent(obj.optString(OrmNews.USER_CONTENT, ""));
			news.setContenturl(obj.optString(OrmNews.CONTENTURL, ""));
			news.setAsktime(obj.optLong(OrmNews.ASKTIME, 0) * 1000);
			news.setReplytime(obj.optLong(OrmNews.REPLYTIME, 0) * 1000);
			news.setSort_key(obj.optLong(OrmNews.SORTKEY, 0) * 1000);
			news.setReadtype(0);
			news.setDeltype(0);
			list.add(news);
		}
		return list;
	}
}
