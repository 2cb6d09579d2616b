/*
 * Stand-in server (see StubServer): text search and its suggestions and click log, the counters
 * of the rank tab, the rank categories and their song lists, and the discovery and humming
 * leaderboards. Everything is computed from what the server holds: the catalogue, the claims
 * (table "discover", rows {md5sum, uid, time}, written by the v4/discover handler), the hums
 * ("humming", rows {md5sum, uid, score, time}, written by v4/humming) and the plays ("play", rows
 * {md5sum, uid, time}). Times are seconds (milliseconds are taken too). The categories are in
 * seed_search_rank.json.
 */
package com.brirebex.musicclient.stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class SearchRankApi {

	static final String CLAIMS = "discover";
	static final String HUMS = "humming";
	static final String PLAYS = "play";

	static void register(StubServer s) {
		final Store st = s.store;
		final JSONArray rankings = Store.seedFile("seed_search_rank.json").optJSONArray("rankings");

		// GET: the catalogue songs whose name, artist or album holds the keyword. POST: the
		// result the user opened, logged.
		s.on("v4/search/text", req -> {
			if ("POST".equals(req.method)) {
				JSONObject click = new JSONObject();
				for (String k : new String[] { "kw", "uid", "sort", "result", "md5sum" }) {
					click.put(k, req.get(k, ""));
				}
				st.table("search_clicks").add(click);
				return Store.ok(null);
			}
			String kw = req.get("kw", "").trim().toLowerCase(Locale.ROOT);
			JSONArray data = new JSONArray();
			if (!kw.isEmpty()) {
				for (JSONObject song : st.songs) {
					if (has(song, "name", kw) || has(song, "artist", kw) || has(song, "album", kw)) {
						data.put(new JSONObject().put("name", song.optString("name")).put("artist", song.optString("artist"))
								.put("album", song.optString("album")).put("md5", song.optString("md5")));
					}
				}
			}
			return Store.ok(data);
		});

		// Song names, then artists, that hold the keyword: {"all":[{"content":[...]}, ...]}.
		s.on("v4/search/suggest", req -> {
			String kw = req.get("kw", "").trim().toLowerCase(Locale.ROOT);
			List<String> names = new ArrayList<String>();
			List<String> artists = new ArrayList<String>();
			if (!kw.isEmpty()) {
				for (JSONObject song : st.songs) {
					if (has(song, "name", kw) && !names.contains(song.optString("name"))) {
						names.add(song.optString("name"));
					}
					if (has(song, "artist", kw) && !artists.contains(song.optString("artist"))) {
						artists.add(song.optString("artist"));
					}
				}
			}
			JSONArray all = new JSONArray();
			all.put(new JSONObject().put("type", "song").put("content", new JSONArray(names)));
			all.put(new JSONObject().put("type", "artist").put("content", new JSONArray(artists)));
			return new JSONObject().put("all", all).toString();
		});

		// The rank tab's counters: all hums and all discoveries.
		s.on("v4/count", req -> Store.ok(new JSONObject().put("humming", st.table(HUMS).size())
				.put("discover", st.table(CLAIMS).size())));

		// The rank categories, a bare array; each hands out the URL of its song list.
		s.on("new_ranking_3/get", req -> {
			boolean cn = "cn".equalsIgnoreCase(req.get("lang", ""));
			JSONArray out = new JSONArray();
			for (int i = 0; i < rankings.length(); i++) {
				JSONObject r = rankings.getJSONObject(i);
				out.put(new JSONObject().put("id", r.getString("id"))
						.put("desc1", r.getString(cn ? "desc1_cn" : "desc1"))
						.put("desc2", r.getString(cn ? "desc2_cn" : "desc2"))
						.put("icon_url1", "").put("icon_url2", "").put("icon_url3", "")
						.put("content_type", r.getString("content_type"))
						.put("url", "http://music.musicservice.example/apptest/v3.php/new_ranking_3/list?id=" + r.getString("id")));
			}
			return out.toString();
		});

		// One category's songs, the most counted first (20 at most).
		s.on("new_ranking_3/list", req -> {
			JSONObject r = null;
			for (int i = 0; i < rankings.length(); i++) {
				if (rankings.getJSONObject(i).getString("id").equals(req.get("id"))) {
					r = rankings.getJSONObject(i);
				}
			}
			if (r == null) {
				return Store.status(0, "no such ranking");
			}
			long since = r.getInt("days") == 0 ? 0 : now() - r.getInt("days") * 86400L;
			Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
			for (JSONObject row : st.table(r.getString("kind"))) {
				String md5 = row.optString("md5sum");
				if (seconds(row) >= since && st.song(md5) != null) {
					counts.put(md5, counts.getOrDefault(md5, 0) + 1);
				}
			}
			JSONArray data = new JSONArray();
			for (Map.Entry<String, Integer> e : sorted(counts)) {
				if (data.length() == 20) {
					break;
				}
				JSONObject song = st.song(e.getKey());
				data.put(new JSONObject().put("md5", e.getKey()).put("name", song.optString("name"))
						.put("artist", song.optString("artist")).put("album", song.optString("album")).put("pic", "")
						.put("count", e.getValue()));
			}
			return Store.ok(data);
		});

		// The discovery leaderboard: songs discovered per user, today (the day of ts) or all
		// time, paged with start and limit.
		s.on("v4/rank/discover", req -> {
			long since = 0;
			if ("today".equals(req.get("range"))) {
				Calendar day = Calendar.getInstance();
				day.setTimeInMillis(req.getInt("ts", (int) now()) * 1000L);
				day.set(Calendar.HOUR_OF_DAY, 0);
				day.set(Calendar.MINUTE, 0);
				day.set(Calendar.SECOND, 0);
				day.set(Calendar.MILLISECOND, 0);
				since = day.getTimeInMillis() / 1000;
			}
			Map<String, Integer> scores = new LinkedHashMap<String, Integer>();
			for (JSONObject row : st.table(CLAIMS)) {
				String uid = row.optString("uid");
				if (seconds(row) >= since && !uid.isEmpty()) {
					scores.put(uid, scores.getOrDefault(uid, 0) + 1);
				}
			}
			return leaders(st, scores, req);
		});

		// The humming leaderboard: the sum of each user's hum scores, paged.
		s.on("v4/rank/humming", req -> {
			Map<String, Integer> scores = new LinkedHashMap<String, Integer>();
			for (JSONObject row : st.table(HUMS)) {
				String uid = row.optString("uid");
				if (!uid.isEmpty()) {
					scores.put(uid, scores.getOrDefault(uid, 0) + row.optInt("score", 0));
				}
			}
			return leaders(st, scores, req);
		});
	}

	/** {"status":1,"data":{"total":n,"result":[{score, meta{uid, nickname, photourl, idesc}}]}}. */
	private static String leaders(Store st, Map<String, Integer> scores, StubServer.Req req) throws Exception {
		List<Map.Entry<String, Integer>> rows = sorted(scores);
		int start = Math.max(0, req.getInt("start", 0));
		int limit = Math.max(0, req.getInt("limit", 10));
		JSONArray result = new JSONArray();
		for (int i = start; i < rows.size() && i < start + limit; i++) {
			String uid = rows.get(i).getKey();
			JSONObject u = st.userBy("uid", uid);
			JSONObject meta = new JSONObject().put("uid", uid).put("nickname", u == null ? "" : u.optString("nickname"))
					.put("photourl", u == null ? "" : u.optString("photourl")).put("idesc", u == null ? "" : u.optString("idesc"));
			result.put(new JSONObject().put("score", rows.get(i).getValue()).put("meta", meta));
		}
		return Store.ok(new JSONObject().put("total", rows.size()).put("result", result));
	}

	/** Highest count first; ties keep the order in which they were first met. */
	private static List<Map.Entry<String, Integer>> sorted(Map<String, Integer> counts) {
		List<Map.Entry<String, Integer>> rows = new ArrayList<Map.Entry<String, Integer>>(counts.entrySet());
		Collections.sort(rows, (a, b) -> Integer.compare(b.getValue(), a.getValue()));
		return rows;
	}

	private static boolean has(JSONObject song, String field, String kw) {
		return song.optString(field).toLowerCase(Locale.ROOT).contains(kw);
	}

	private static long seconds(JSONObject row) {
		long t = row.optLong("time", 0);
		return t > 100000000000L ? t / 1000 : t;
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}
}
