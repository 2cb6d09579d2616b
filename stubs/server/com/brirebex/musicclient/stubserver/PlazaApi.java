/*
 * Stand-in server (see StubServer): the plaza feed and the system news.
 *
 * The plaza answers the latest feeds of all users from SocialApi's "feed" table. The news come
 * from the "news" table, seeded from seed_plaza.json: {id, type, title, content, reply,
 * user_content, contenturl, asktime, replytime, sort_key, lang, to_uid, to_uuid}. Type 1 is an
 * activity news for every user of its lang ("" for all), type 2 the reply to one user's question
 * (to_uid, or to_uuid for a device). Times are Unix seconds. The seed's system notices (types 3
 * and 11, which ActivityNews lists with the news) go to their users through SocialApi's notices.
 */
package com.brirebex.musicclient.stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class PlazaApi {

	static void register(StubServer s) {
		final Store st = s.store;
		JSONArray seed = Store.seedFile("seed_plaza.json").optJSONArray("news");
		for (int i = 0; seed != null && i < seed.length(); i++) {
			st.table("news").add(seed.optJSONObject(i));
		}
		JSONArray system = Store.seedFile("seed_plaza.json").optJSONArray("system_notices");
		for (int i = 0; system != null && i < system.length(); i++) {
			JSONObject n = system.optJSONObject(i);
			try {
				SocialApi.addNotice(st, n.optString("to_uid"), n.optInt("type"), "", n);
			} catch (Exception e) {
				throw new IllegalStateException("seed_plaza.json", e);
			}
		}

		// All users' feeds, newest first, count at a time, older than max_id when given. A bare
		// array as sns/feed/get_someone_feeds answers; no login needed to look.
		s.on("sns/feed/get_plaza_feeds", req -> {
			JSONObject me = st.userByToken(req.get("token"));
			String asker = me == null ? "" : me.getString("uid");
			long maxId = parseLong(req.get("max_id"), Long.MAX_VALUE);
			int count = req.getInt("count", 10);
			List<JSONObject> feeds = new ArrayList<JSONObject>();
			for (JSONObject f : st.table("feed")) {
				if (parseLong(f.optString("fid"), 0) < maxId) {
					feeds.add(f);
				}
			}
			Collections.sort(feeds, (a, b) -> Long.compare(parseLong(b.optString("fid"), 0), parseLong(a.optString("fid"), 0)));
			JSONArray out = new JSONArray();
			for (int i = 0; i < feeds.size() && i < count; i++) {
				out.put(SocialApi.feedJson(st, feeds.get(i), asker));
			}
			return out.toString();
		});

		// The news newer than the app's newest of each type (timeline_notice for type 1,
		// timeline_reply for type 2, in seconds), oldest first. A bare array.
		s.on("sns/news/get_news", req -> {
			if (!"GET".equals(req.method)) {
				return Store.status(0, "GET only here");
			}
			long notice = parseLong(req.get("timeline_notice"), 0);
			long reply = parseLong(req.get("timeline_reply"), 0);
			String lang = req.get("lang", "");
			String uid = req.get("uid", "");
			String uuid = req.get("uuid", "");
			List<JSONObject> news = new ArrayList<JSONObject>();
			for (JSONObject n : st.table("news")) {
				int type = n.optInt("type");
				long key = n.optLong("sort_key");
				if (type == 1) {
					String l = n.optString("lang", "");
					if (key > notice && (l.isEmpty() || l.equals(lang))) {
						news.add(n);
					}
				} else if (type == 2 && key > reply) {
					boolean toUser = !uid.isEmpty() && uid.equals(n.optString("to_uid"));
					boolean toDevice = !uuid.isEmpty() && uuid.equals(n.optString("to_uuid"));
					if (toUser || toDevice) {
						news.add(n);
					}
				}
			}
			Collections.sort(news, (a, b) -> Long.compare(a.optLong("sort_key"), b.optLong("sort_key")));
			JSONArray out = new JSONArray();
			for (JSONObject n : news) {
				JSONObject item = new JSONObject(n.toString());
				item.remove("lang");
				item.remove("to_uid");
				item.remove("to_uuid");
				out.put(item);
			}
			return out.toString();
		});
	}

	private static long parseLong(String s, long def) {
		try {
			return Long.parseLong(s);
		} catch (Exception e) {
			return def;
		}
	}
}
