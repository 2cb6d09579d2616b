/*
 * Stand-in server (see StubServer): the song screen and what opens from it. Rows the app makes or
 * reads, in store tables (others may read and write them too):
 *   discover {md5sum, uid, time (s), lng, lat, location "country|province|city"}  first discoverer
 *   play     {md5sum, uid, score}                               plays of a song by a user
 *   collect  {md5sum, uid, time (s)}                            users who collected a song (v4/collect also
 *            counts the favourites of the account sync, sync_fav {md5, uid, time (ms)})
 *   follow   {uid, obj_uid, time (s)}                           uid follows obj_uid
 *   comment  {cid, obj_id, type, uid, contents, time (s), score, pcid, puid, loves[]}
 *   humming  {id, uid, md5sum, score, duration (s), time (s), audio_url}
 *   feed     {fid, uid, md5sum, comment, ffid, pfid, type, time (s)}   (sns/feed/add_feed)
 *   errorinfo, action, count: reports, action logs and listen/share counts.
 * Seed rows and the catalogue's extras (places, play sources, artists, videos): seed_song.json.
 * Comments answer as {status:1, data:{ordinary_area:[{cid, contents, uid, time ("yyyy-MM-dd HH:mm:ss"
 * GMT), score, type, obj_id, pcid, puid, pnickname, user{uid, icon_url, private_info{nickname}}}]}},
 * newest first, 10 a page older than max_id.
 */
package com.brirebex.musicclient.stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

class SongApi {

	static void register(StubServer s) {
		final Store st = s.store;
		final JSONObject seed = Store.seedFile("seed_song.json");
		try {
			for (String t : new String[] { "discover", "play", "collect", "follow", "comment", "humming" }) {
				JSONArray rows = seed.optJSONArray(t);
				for (int i = 0; rows != null && i < rows.length(); i++) {
					st.table(t).add(new JSONObject(rows.getJSONObject(i).toString()));
				}
			}
			for (JSONObject h : st.table("humming")) {
				if (!h.has("audio_url")) {
					h.put("audio_url", "http://api.service.example/v4/song/humming/audio?id=" + h.getString("id"));
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("seed_song.json", e);
		}

		// First discoverer: POST claims the song for uid, GET tells who was first.
		s.on("v4/discover", req -> {
			String md5 = req.get("md5sum", "");
			JSONObject first = find(st.table("discover"), "md5sum", md5);
			if ("GET".equals(req.method)) {
				if (first == null) {
					return Store.status(0, "no discoverer");
				}
				return Store.ok(new JSONObject().put("user", user(st, first.getString("uid")))
						.put("time", first.getLong("time")));
			}
			JSONObject u = st.userBy("uid", req.get("uid"));
			if (u == null) {
				return Store.status(0, "not login");
			}
			if (first != null && !first.getString("uid").equals(u.getString("uid"))) {
				return new JSONObject().put("status", 2).put("data", new JSONObject()
						.put("user", user(st, first.getString("uid")).put("time", first.getLong("time")))).toString();
			}
			if (first == null) {
				double lat = parse(req.get("lat")), lng = parse(req.get("lng"));
				first = new JSONObject().put("md5sum", md5).put("uid", u.getString("uid")).put("time", now())
						.put("lat", lat).put("lng", lng).put("location", place(seed, lat, lng));
				st.table("discover").add(first);
			}
			return Store.ok(new JSONObject().put("location", first.optString("location", "")));
		});

		// Who played a song most (md5sum), or all songs' players; score = plays.
		s.on("v4/rank/play", req -> {
			Map<String, Integer> scores = new LinkedHashMap<String, Integer>();
			String md5 = req.get("md5sum");
			for (JSONObject p : st.table("play")) {
				if (md5 == null || md5.equals(p.getString("md5sum"))) {
					Integer old = scores.get(p.getString("uid"));
					scores.put(p.getString("uid"), (old == null ? 0 : old) + p.getInt("score"));
				}
			}
			List<Map.Entry<String, Integer>> rank = new ArrayList<Map.Entry<String, Integer>>(scores.entrySet());
			Collections.sort(rank, (a, b) -> b.getValue() - a.getValue());
			JSONArray results = new JSONArray();
			for (Map.Entry<String, Integer> e : page(rank, req, 10)) {
				results.put(new JSONObject().put("score", e.getValue()).put("user", user(st, e.getKey())));
			}
			return Store.ok(new JSONObject().put("total", rank.size()).put("results", results));
		});

		// md5sum: the song's collectors, newest first (isfollowing: whether uid follows them);
		// uid alone: the songs that user collected.
		s.on("v4/collect", req -> {
			String md5 = req.get("md5sum");
			String uid = req.get("uid", "");
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject c : collects(st)) {
				if (md5 != null ? md5.equals(c.getString("md5sum")) : uid.equals(c.getString("uid"))) {
					rows.add(c);
				}
			}
			Collections.sort(rows, (a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
			JSONArray results = new JSONArray();
			for (JSONObject c : page(rows, req, 10)) {
				JSONObject item = new JSONObject().put("time", c.getLong("time")).put("uid", c.getString("uid"))
						.put("md5sum", c.getString("md5sum"));
				if (md5 != null) {
					item.put("meta", user(st, c.getString("uid")));
					item.put("isfollowing", find2(st.table("follow"), "uid", uid, "obj_uid", c.getString("uid")) != null);
				} else {
					JSONObject song = st.song(c.getString("md5sum"));
					item.put("meta", new JSONObject().put("md5sum", c.getString("md5sum"))
							.put("title", song == null ? "" : song.optString("name"))
							.put("artist", song == null ? "" : song.optString("artist"))
							.put("album", song == null ? "" : song.optString("album")));
				}
				results.put(item);
			}
			return Store.ok(new JSONObject().put("total", rows.size()).put("results", results));
		});

		// Other sites that play the song, for the app's language (lang cn|en).
		s.on("v4/playsource", req -> {
			String md5 = req.get("md5sum", "");
			JSONArray out = new JSONArray();
			JSONArray all = seed.getJSONArray("playsource");
			for (int i = 0; i < all.length(); i++) {
				JSONObject p = all.getJSONObject(i);
				if (p.getString("md5sum").equals(md5) && p.getString("lang").equals(req.get("lang", "en"))) {
					String source = p.getString("source");
					String q = "md5=" + md5 + "&source=" + java.net.URLEncoder.encode(source, "UTF-8");
					out.put(new JSONObject().put("source", source)
							.put("url", "http://music.service.example/apptest/v2.php/wap/third?" + q)
							.put("icon", "http://music.service.example/apptest/v2.php/image/source_icon?" + q));
				}
			}
			return Store.ok(out);
		});

		// A song's web page (shared links and play sources).
		s.on("wap/third", req -> {
			JSONObject song = st.song(req.get("md5", ""));
			if (song == null) {
				return "<html><body>No such song</body></html>";
			}
			String source = req.get("source", "");
			return "<html><head><title>" + song.getString("name") + "</title></head><body><h1>" + song.getString("name")
					+ "</h1><p>" + song.getString("artist") + " - " + song.optString("album") + "</p>"
					+ (source.isEmpty() ? "" : "<p>Play on " + source + "</p>") + "</body></html>";
		});

		s.on("sns/comment/get", req -> {
			if (!req.get("token", "").isEmpty() && st.userByToken(req.get("token")) == null) {
				return Store.status(0, "not login");
			}
			long maxId = parse(req.get("max_id", "0")) > 0 ? (long) parse(req.get("max_id")) : Long.MAX_VALUE;
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject c : st.table("comment")) {
				if (c.getString("obj_id").equals(req.get("obj_id", "")) && c.getString("type").equals(req.get("type", ""))
						&& Long.parseLong(c.getString("cid")) < maxId) {
					rows.add(c);
				}
			}
			Collections.sort(rows, (a, b) -> Long.compare(Long.parseLong(b.optString("cid")), Long.parseLong(a.optString("cid"))));
			JSONArray out = new JSONArray();
			for (JSONObject c : rows.subList(0, Math.min(10, rows.size()))) {
				JSONObject u = user(st, c.getString("uid"));
				JSONObject item = new JSONObject().put("cid", c.getString("cid")).put("contents", c.getString("contents"))
						.put("uid", c.getString("uid")).put("time", gmt(c.getLong("time"))).put("score", c.optInt("score"))
						.put("type", c.getString("type")).put("obj_id", c.getString("obj_id"))
						.put("pcid", c.optString("pcid", "")).put("puid", c.optString("puid", ""))
						.put("pnickname", c.optString("puid", "").isEmpty() ? "" : user(st, c.getString("puid")).getString("nickname"))
						.put("user", new JSONObject().put("uid", u.getString("uid")).put("icon_url", u.getString("photourl"))
								.put("private_info", new JSONObject().put("nickname", u.getString("nickname"))));
				out.put(item);
			}
			return Store.ok(new JSONObject().put("ordinary_area", out));
		});

		s.on("sns/comment/add", req -> {
			JSONObject u = st.userByToken(req.get("token"));
			if (u == null) {
				return Store.status(0, "not login");
			}
			String text = req.get("contents", "").trim();
			if (text.isEmpty()) {
				return Store.status(2, "empty comment");
			}
			JSONObject c = new JSONObject().put("cid", st.newId()).put("obj_id", req.get("obj_id", ""))
					.put("type", req.get("type", "")).put("uid", u.getString("uid")).put("contents", text)
					.put("time", now()).put("score", 0).put("loves", new JSONArray());
			if (!req.get("pcid", "").isEmpty()) {
				c.put("pcid", req.get("pcid")).put("puid", req.get("puid", ""));
			}
			st.table("comment").add(c);
			if ("feed".equals(c.getString("type"))) {
				SocialApi.feedCommented(st, c.getString("uid"), c.getString("obj_id"), c.optString("puid"));
			} else if ("song".equals(c.getString("type"))) {
				SocialApi.songCommented(st, c.getString("uid"), c.getString("obj_id"), c.optString("puid"));
			}
			return Store.ok(new JSONObject().put("cid", c.getString("cid")));
		});

		s.on("sns/comment/del", req -> {
			JSONObject u = st.userByToken(req.get("token"));
			if (u == null) {
				return Store.status(0, "not login");
			}
			JSONObject c = find(st.table("comment"), "cid", req.get("cid", ""));
			if (c == null || !c.getString("uid").equals(u.getString("uid"))) {
				return Store.status(2, "not your comment");
			}
			st.table("comment").remove(c);
			return Store.ok(null);
		});

		// A like: once per user.
		s.on("sns/comment/love", req -> {
			JSONObject u = st.userByToken(req.get("token"));
			if (u == null) {
				return Store.status(0, "not login");
			}
			JSONObject c = find(st.table("comment"), "cid", req.get("cid", ""));
			if (c == null) {
				return Store.status(2, "no such comment");
			}
			JSONArray loves = c.optJSONArray("loves");
			if (loves == null) {
				loves = new JSONArray();
				c.put("loves", loves);
			}
			for (int i = 0; i < loves.length(); i++) {
				if (loves.getString(i).equals(u.getString("uid"))) {
					return Store.status(2, "already loved");
				}
			}
			loves.put(u.getString("uid"));
			c.put("score", c.optInt("score") + 1);
			return Store.ok(new JSONObject().put("score", c.getInt("score")));
		});

		s.on("sns/user/follow", req -> follow(st, req, true));
		s.on("sns/user/unfollow", req -> follow(st, req, false));

		// Songs like the one of id (md5): the same artist first, then the same album.
		s.on("api/song/similar.php", req -> {
			JSONObject song = st.song(req.get("id", ""));
			JSONArray out = new JSONArray();
			if (song != null) {
				for (int pass = 0; pass < 2; pass++) {
					for (JSONObject o : st.songs) {
						boolean artist = o.optString("artist").equals(song.optString("artist"));
						boolean album = o.optString("album").equals(song.optString("album"));
						if (o != song && (pass == 0 ? artist : !artist && album)) {
							out.put(new JSONObject().put("name", o.getString("name")).put("artist_name", o.getString("artist"))
									.put("album", o.optString("album")).put("image", o.getString("md5")));
						}
					}
				}
			}
			return new JSONObject().put("playlist", out).toString();
		});

		// The artist's songs (the recognition result's form), most popular first.
		s.on("music/artist_music", req -> {
			String artist = decodeTwice(req.get("artist", ""));
			JSONArray data = new JSONArray();
			for (JSONObject o : artistSongs(st, seed, artist)) {
				data.put(new JSONObject().put("name", o.getString("name")).put("artist", o.getString("artist"))
						.put("album", o.optString("album")).put("md5", o.getString("md5")));
			}
			return Store.ok(data);
		});

		s.on("musicData/get_artist_radio_hot_songs.php", req -> {
			String artist = decodeTwice(req.get("artist", ""));
			JSONArray data = new JSONArray();
			for (JSONObject o : artistSongs(st, seed, artist)) {
				data.put(new JSONObject().put("song", o.getString("name")).put("artist", o.getString("artist"))
						.put("md5sum", o.getString("md5")));
			}
			return data.toString();
		});

		// The artist's biography as plain text; empty when unknown.
		s.on("music/artist", req -> {
			JSONObject a = artist(seed, decodeTwice(req.get("artist", "")));
			return a == null ? "" : a.getString("bio");
		});

		// Music videos of a song (artist, title), from the seed's "yyt" site.
		s.on("musicData/getmv_yyt.php", req -> {
			JSONArray out = new JSONArray();
			for (JSONObject mv : videos(seed, "yyt", req.get("artist", ""), req.get("title", ""))) {
				out.put(new JSONObject().put("title", mv.getString("title")).put("artist", mv.getString("artist"))
						.put("img", "http://music.service.example/musicData/mv_img?title=" + enc(mv.getString("title")))
						.put("url", "http://music.service.example/musicData/mv?title=" + enc(mv.getString("title"))));
			}
			return out.toString();
		});

		// The video search of the other languages: a feed (alt=json) of videos whose title holds vq.
		s.on("feeds/api/videos", req -> {
			JSONArray entries = new JSONArray();
			int start = Math.max(1, req.getInt("start-index", 1));
			int max = req.getInt("max-results", 25);
			List<JSONObject> found = videos(seed, "yt", null, req.get("vq", ""));
			for (JSONObject mv : found.subList(Math.min(start - 1, found.size()), Math.min(start - 1 + max, found.size()))) {
				String id = enc(mv.getString("title"));
				entries.put(new JSONObject().put("title", new JSONObject().put("$t", mv.getString("title")))
						.put("author", new JSONArray().put(new JSONObject().put("name", new JSONObject().put("$t", mv.getString("artist")))))
						.put("link", new JSONArray().put(new JSONObject().put("rel", "alternate")
								.put("href", "http://video.service.example/watch?v=" + id)))
						.put("media$group", new JSONObject().put("media$thumbnail",
								new JSONArray().put(new JSONObject().put("url", "http://video.service.example/thumb?v=" + id)))));
			}
			return new JSONObject().put("feed", new JSONObject().put("entry", entries)).toString();
		});

		// A forward of a song with a text (the lyric lines): feed = {md5sum, comment (Base64 UTF-8)}.
		s.on("sns/feed/add_feed", req -> {
			JSONObject u = st.userByToken(req.get("token"));
			if (u == null) {
				return Store.status(0, "not login");
			}
			JSONObject feed = new JSONObject(req.get("feed", "{}"));
			String md5 = feed.optString("md5sum", "");
			if (st.song(md5) == null) {
				return Store.status(2, "no such song");
			}
			String comment = new String(Base64.getDecoder().decode(feed.optString("comment", "")), StandardCharsets.UTF_8);
			JSONObject row = new JSONObject().put("fid", st.newId()).put("uid", u.getString("uid")).put("md5sum", md5)
					.put("comment", comment).put("ffid", req.get("ffid", "0")).put("pfid", req.get("pfid", "0"))
					.put("type", req.get("type", "")).put("time", now());
			st.table("feed").add(row);
			SocialApi.feedPosted(st, row);
			return Store.ok(new JSONObject().put("fid", row.getString("fid")));
		});

		// A report that a song's lyric, picture or recording (listen) is wrong.
		s.on("music/error_info", req -> {
			String type = req.get("type", "");
			if (st.song(req.get("md5sum", "")) == null || !(type.equals("lyric") || type.equals("pic") || type.equals("listen"))) {
				return Store.status(0, "bad report");
			}
			st.table("errorinfo").add(new JSONObject().put("md5sum", req.get("md5sum")).put("type", type)
					.put("uuid", req.get("uuid", "")).put("time", now()));
			return Store.ok(null);
		});

		// The phone's action log, joined to the account.
		s.on("sns/user/action_log", req -> {
			JSONObject u = st.userByToken(req.get("token"));
			if (u == null || !u.getString("uid").equals(req.get("uid", ""))) {
				return Store.status(0, "not login");
			}
			JSONArray actions = new JSONArray(req.get("actions", "[]"));
			for (int i = 0; i < actions.length(); i++) {
				st.table("action").add(actions.getJSONObject(i).put("uid", u.getString("uid")).put("uuid", req.get("uuid", "")));
			}
			return Store.ok(null);
		});

		s.on("sns/feed/count", req -> count(st, "feed", req.get("fid", ""), req.get("type", "")));
		s.on("music/count", req -> count(st, "song", req.get("md5sum", ""), req.get("type", "")));

		// The hums of a song (md5sum), best first; start/limit page them (10 a page).
		s.on("v4/song/humming", req -> {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject h : st.table("humming")) {
				if (h.getString("md5sum").equals(req.get("md5sum", ""))) {
					rows.add(h);
				}
			}
			Collections.sort(rows, (a, b) -> b.optInt("score") - a.optInt("score"));
			JSONArray results = new JSONArray();
			for (JSONObject h : page(rows, req, 10)) {
				results.put(new JSONObject(h.toString()).put("meta", user(st, h.getString("uid"))));
			}
			return Store.ok(new JSONObject().put("total", rows.size()).put("results", results));
		});

		// Pictures of play sources and videos (artists' pictures: PlayerApi): a plain square in a colour of the name.
		StubServer.Handler picture = req -> png(req.get("artistname", req.get("source", req.get("title", req.get("v", "")))));
		s.on("image/source_icon", picture);
		s.on("musicData/mv_img", picture);
		s.on("thumb", picture);

		// A hum's recording: a short tone whose pitch follows the hum's score.
		s.on("v4/song/humming/audio", req -> {
			JSONObject h = find(st.table("humming"), "id", req.get("id", ""));
			if (h == null) {
				return Store.status(0, "no such hum");
			}
			return wav(200 + 4 * h.getInt("score"), 1);
		});
	}

	/** The collect rows and the users' favourite songs of the account sync (sync_fav, time in ms). */
	private static List<JSONObject> collects(Store st) throws Exception {
		List<JSONObject> all = new ArrayList<JSONObject>(st.table("collect"));
		for (JSONObject f : st.table("sync_fav")) {
			all.add(new JSONObject().put("md5sum", f.optString("md5")).put("uid", f.optString("uid"))
					.put("time", f.optLong("time") / 1000));
		}
		return all;
	}

	private static String follow(Store st, StubServer.Req req, boolean on) throws Exception {
		JSONObject u = st.userByToken(req.get("token"));
		if (u == null) {
			return Store.status(0, "not login");
		}
		String obj = req.get("obj_uid", "");
		if (st.userBy("uid", obj) == null || obj.equals(u.getString("uid"))) {
			return Store.status(3, "no such user");
		}
		JSONObject row = find2(st.table("follow"), "uid", u.getString("uid"), "obj_uid", obj);
		if (on && row == null) {
			st.table("follow").add(new JSONObject().put("uid", u.getString("uid")).put("obj_uid", obj).put("time", now()));
		} else if (!on && row != null) {
			st.table("follow").remove(row);
		}
		return Store.ok(null);
	}

	private static String count(Store st, String kind, String id, String type) throws Exception {
		if (id.isEmpty() || type.isEmpty()) {
			return Store.status(0, "nothing to count");
		}
		JSONObject row = null;
		for (JSONObject c : st.table("count")) {
			if (c.getString("kind").equals(kind) && c.getString("id").equals(id) && c.getString("type").equals(type)) {
				row = c;
			}
		}
		if (row == null) {
			row = new JSONObject().put("kind", kind).put("id", id).put("type", type).put("n", 0);
			st.table("count").add(row);
		}
		row.put("n", row.getInt("n") + 1);
		return Store.ok(new JSONObject().put("n", row.getInt("n")));
	}

	/** The public face of a user: {uid, nickname, photourl}. */
	static JSONObject user(Store st, String uid) throws Exception {
		JSONObject u = st.userBy("uid", uid);
		return new JSONObject().put("uid", uid).put("nickname", u == null ? "" : u.optString("nickname"))
				.put("photourl", u == null ? "" : u.optString("photourl"));
	}

	private static List<JSONObject> artistSongs(Store st, JSONObject seed, String artist) throws Exception {
		List<JSONObject> out = new ArrayList<JSONObject>();
		JSONObject a = artist(seed, artist);
		JSONArray hot = a == null ? new JSONArray() : a.getJSONArray("hot");
		for (int i = 0; i < hot.length(); i++) {
			JSONObject song = st.song(hot.getString(i));
			if (song != null) {
				out.add(song);
			}
		}
		for (JSONObject song : st.songs) {
			if (song.optString("artist").equalsIgnoreCase(artist) && !out.contains(song)) {
				out.add(song);
			}
		}
		return out;
	}

	private static JSONObject artist(JSONObject seed, String name) throws Exception {
		JSONArray all = seed.getJSONArray("artists");
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getString("name").equalsIgnoreCase(name)) {
				return all.getJSONObject(i);
			}
		}
		return null;
	}

	/** The videos of one site; artist null matches any; song: exact (yyt) or words of the title (yt). */
	private static List<JSONObject> videos(JSONObject seed, String site, String artist, String song) throws Exception {
		List<JSONObject> out = new ArrayList<JSONObject>();
		JSONArray all = seed.getJSONArray("mvs");
		for (int i = 0; i < all.length(); i++) {
			JSONObject mv = all.getJSONObject(i);
			boolean match = site.equals("yt") ? !song.trim().isEmpty()
					&& mv.getString("title").toLowerCase(Locale.ROOT).contains(song.trim().toLowerCase(Locale.ROOT))
					: mv.getString("song").equalsIgnoreCase(song) && mv.getString("artist").equalsIgnoreCase(artist);
			if (mv.getString("site").equals(site) && match) {
				out.add(mv);
			}
		}
		return out;
	}

	/** The nearest seed place within about 100 km of the point, as "country|province|city", or "". */
	private static String place(JSONObject seed, double lat, double lng) throws Exception {
		JSONArray places = seed.getJSONArray("places");
		String best = "";
		double bestD = 1.0;
		for (int i = 0; i < places.length(); i++) {
			JSONObject p = places.getJSONObject(i);
			double d = Math.hypot(p.getDouble("lat") - lat, p.getDouble("lng") - lng);
			if (d < bestD) {
				bestD = d;
				best = p.getString("location");
			}
		}
		return best;
	}

	static JSONObject find(List<JSONObject> rows, String field, String value) {
		for (JSONObject r : rows) {
			if (r.optString(field).equals(value)) {
				return r;
			}
		}
		return null;
	}

	static JSONObject find2(List<JSONObject> rows, String f1, String v1, String f2, String v2) {
		for (JSONObject r : rows) {
			if (r.optString(f1).equals(v1) && r.optString(f2).equals(v2)) {
				return r;
			}
		}
		return null;
	}

	/** The page start..start+limit of rows (start, limit from the request). */
	static <T> List<T> page(List<T> rows, StubServer.Req req, int defLimit) {
		int start = Math.max(0, req.getInt("start", 0));
		int limit = Math.max(0, req.getInt("limit", defLimit));
		return rows.subList(Math.min(start, rows.size()), Math.min(start + limit, rows.size()));
	}

	/** The app encodes some values itself before the HTTP client encodes them again. */
	private static String decodeTwice(String once) throws Exception {
		return URLDecoder.decode(once, "UTF-8");
	}

	private static String enc(String s) throws Exception {
		return java.net.URLEncoder.encode(s, "UTF-8");
	}

	private static double parse(String s) {
		try {
			return Double.parseDouble(s);
		} catch (Exception e) {
			return 0;
		}
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private static String gmt(long seconds) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(new Date(seconds * 1000));
	}

	private static byte[] png(String name) throws Exception {
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(32, 32, java.awt.image.BufferedImage.TYPE_INT_RGB);
		int rgb = name.hashCode() & 0xFFFFFF;
		for (int y = 0; y < 32; y++) {
			for (int x = 0; x < 32; x++) {
				img.setRGB(x, y, rgb);
			}
		}
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** A mono 8 kHz 16-bit WAV of a sine tone. */
	static byte[] wav(int hz, int seconds) {
		int n = 8000 * seconds;
		ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 2 * n).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
				.putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2)
				.putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(2 * n);
		for (int i = 0; i < n; i++) {
			b.putShort((short) (8000 * Math.sin(2 * Math.PI * hz * i / 8000.0)));
		}
		return b.array();
	}
}
