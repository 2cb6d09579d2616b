/*
 * Stand-in server (see StubServer): profiles, relationships, feeds and their favourites, the v4
 * lists of a user's favourite, played, discovered and hummed songs, chat messages and notices.
 *
 * Tables (store.table): "follow" {uid, obj_uid}, "feed" {fid, uid, md5sum, comment, ffid, pfid,
 * time, listened}, "feed_collect" {uid, fid, time}, "comment" {cid, type, obj_id, uid, contents,
 * time, score, pcid, puid} (written by the comment handlers), "collect" / "play" / "discover"
 * {uid, md5sum, time, score}, "humming" {id, uid, md5sum, score, time, duration, audio_url},
 * "message" {mid, from_uid, to_uid, contents, time}, "notice" {id, to_uid, type, uid, time,
 * fid, md5sum, title, aid, ffid, feed_type, answer_id, delivered}. Times are Unix seconds.
 *
 * The notices arise from the Store-level helpers below, which the feed and comment handlers
 * call (addNotice serves any other kind): feedPosted (type 1 to the poster's followers, after
 * sns/feed/add_feed stored the row), feedCommented (8 to the feed's owner, 9 to the user replied
 * to, after sns/comment/add of a feed), songCommented (10 to the user replied to, after
 * sns/comment/add of a song) and feedCollected (7, from sns/user/collect here); HelpApi adds
 * the help notices (4 an answer to the asker, 5 an adopted answer to its author). Following needs
 * no notice: it is what makes a user hear of the followed user's posts.
 */
package com.brirebex.musicclient.stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Predicate;

public class SocialApi {

	static void register(StubServer s) {
		final Store st = s.store;
		seed(st);

		// ------------------------------------------------------------ profiles, relationships

		s.on("v4/user/info", req -> {
			JSONObject u = st.userBy("uid", req.get("uid"));
			if (u == null) {
				return Store.status(0, "no such user");
			}
			String uid = u.getString("uid");
			JSONObject data = new JSONObject();
			data.put("uid", uid);
			data.put("following", following(st, uid).size());
			data.put("followed_by", followers(st, uid).size());
			data.put("discover", rowsOf(st, uid, "discover").size());
			data.put("meta", meta(u));
			return Store.ok(data);
		});

		// The body is the bare relationship code: 0 none, 1 mutual, 2 I follow, 3 follows me.
		s.on("sns/user/get_relationship", req -> {
			if (st.userByToken(req.get("token")) == null) {
				return "0";
			}
			return String.valueOf(relationship(st, req.get("uid"), req.get("obj_uid")));
		});

		s.on("sns/user/get_following_list", req -> {
			JSONObject me = st.userByToken(req.get("token"));
			if (me == null) {
				return Store.status(0, "not login");
			}
			return userArray(st, following(st, req.get("obj_uid")), me.getString("uid")).toString();
		});

		s.on("sns/user/get_followed_by_list", req -> {
			JSONObject me = st.userByToken(req.get("token"));
			if (me == null) {
				return Store.status(0, "not login");
			}
			return userArray(st, followers(st, req.get("obj_uid")), me.getString("uid")).toString();
		});

		// Users whose nickname contains the query, with their relationship to the asking uid.
		s.on("v4/user/find", req -> {
			String q = req.get("query", "").trim().toLowerCase(Locale.ROOT);
			List<String> found = new ArrayList<String>();
			if (!q.isEmpty()) {
				for (JSONObject u : st.users) {
					if (u.optString("nickname").toLowerCase(Locale.ROOT).contains(q)) {
						found.add(u.getString("uid"));
					}
				}
			}
			return Store.ok(userArray(st, found, req.get("uid", "")));
		});

		// ------------------------------------------------------------ feeds

		// Newest first, count at a time, older than max_id when given. A bare array.
		s.on("sns/feed/get_someone_feeds", req -> {
			JSONObject me = st.userByToken(req.get("token"));
			if (me == null) {
				return Store.status(0, "not login");
			}
			String owner = req.get("obj_uid", "");
			long maxId = parseLong(req.get("max_id"), Long.MAX_VALUE);
			int count = req.getInt("count", 10);
			List<JSONObject> feeds = new ArrayList<JSONObject>();
			for (JSONObject f : st.table("feed")) {
				if (f.optString("uid").equals(owner) && parseLong(f.optString("fid"), 0) < maxId) {
					feeds.add(f);
				}
			}
			Collections.sort(feeds, (a, b) -> Long.compare(parseLong(b.optString("fid"), 0), parseLong(a.optString("fid"), 0)));
			JSONArray out = new JSONArray();
			for (int i = 0; i < feeds.size() && i < count; i++) {
				out.put(feedJson(st, feeds.get(i), me.getString("uid")));
			}
			return out.toString();
		});

		s.on("sns/feed/get_one_feed", req -> {
			JSONObject f = feed(st, req.get("fid"));
			if (f == null) {
				return Store.status(0, "no such feed");
			}
			return Store.ok(feedJson(st, f, req.get("obj_uid", "")));
		});

		s.on("sns/feed/del_feeds", req -> {
			JSONObject me = st.userByToken(req.get("token"));
			if (me == null) {
				return Store.status(0, "not login");
			}
			JSONObject f = feed(st, req.get("fid"));
			if (f == null || !f.optString("uid").equals(me.getString("uid"))) {
				return Store.status(2, "not your feed");
			}
			st.table("feed").remove(f);
			st.table("feed_collect").removeIf(c -> c.optString("fid").equals(f.optString("fid")));
			return Store.ok(null);
		});

		// ------------------------------------------------------------ favourite feeds

		s.on("sns/user/collect", req -> {
			JSONObject me = st.userByToken(req.get("token"));
			if (me == null) {
				return Store.status(0, "not login");
			}
			JSONObject f = feed(st, req.get("obj_id"));
			if (!"feed".equals(req.get("type")) || f == null) {
				return Store.status(2, "no such feed");
			}
			String uid = me.getString("uid");
			if (collected(st, uid, f.getString("fid"))) {
				return Store.status(2, "already collected");
			}
			st.table("feed_collect").add(new JSONObject().put("uid", uid).put("fid", f.getString("fid")).put("time", now()));
			feedCollected(st, uid, f);
			return Store.ok(null);
		});

		s.on("sns/user/uncollect", req -> {
			JSONObject me = st.userByToken(req.get("token"));
			if (me == null) {
				return Store.status(0, "not login");
			}
			String uid = me.getString("uid");
			String fid = req.get("obj_id", "");
			if (!st.table("feed_collect").removeIf(c -> c.optString("uid").equals(uid) && c.optString("fid").equals(fid))) {
				return Store.status(2, "not collected");
			}
			return Store.ok(null);
		});

		// The feeds obj_uid collected, newest collect first, older than timeline (seconds).
		s.on("sns/user/get_collect_list", req -> {
			if ("song".equals(req.get("type"))) {
				return LibraryApi.collectSongs(st, req);
			}
			JSONObject me = st.userByToken(req.get("token"));
			if (me == null) {
				return Store.status(0, "not login");
			}
			String owner = req.get("obj_uid", me.getString("uid"));
			long timeline = parseLong(req.get("timeline"), Long.MAX_VALUE);
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject c : st.table("feed_collect")) {
				if (c.optString("uid").equals(owner) && c.optLong("time") < timeline && feed(st, c.optString("fid")) != null) {
					rows.add(c);
				}
			}
			Collections.sort(rows, (a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
			JSONArray out = new JSONArray();
			for (int i = 0; i < rows.size() && i < 10; i++) {
				JSONObject f = feedJson(st, feed(st, rows.get(i).optString("fid")), me.getString("uid"));
				out.put(f.put("fav_time", rows.get(i).optLong("time")));
			}
			return Store.ok(out);
		});

		// ------------------------------------------------------------ v4 song lists

		// By uid: the songs that user collected; by md5sum: the users who collected that song. The
		// song screen's handler, where there is one, serves both (it counts the synced favourites).
		share(s, "v4/collect", req -> false, req -> songList(st, req, "collect"));
		s.on("v4/play", req -> songList(st, req, "play"));
		// A user's discoveries (GET with uid); the first discoverer and the claim are the song
		// screen's where it is there.
		share(s, "v4/discover", req -> "GET".equals(req.method) && req.get("md5sum") == null, req -> {
			if (req.get("uid") == null && req.get("md5sum") != null) {
				// The first user who discovered the song.
				JSONObject first = null;
				for (JSONObject d : st.table("discover")) {
					if (d.optString("md5sum").equals(req.get("md5sum")) && (first == null || d.optLong("time") < first.optLong("time"))) {
						first = d;
					}
				}
				JSONObject u = first == null ? null : st.userBy("uid", first.optString("uid"));
				if (u == null) {
					return Store.status(2, "nobody yet");
				}
				return Store.ok(new JSONObject().put("time", first.optLong("time")).put("user", meta(u)));
			}
			return songList(st, req, "discover");
		});

		// A user's hummings, with their average score; an upload (POST) is the recogniser's.
		share(s, "v4/humming", req -> "GET".equals(req.method), req -> {
			if (!"GET".equals(req.method)) {
				return Store.status(0, "GET only here");
			}
			List<JSONObject> rows = rowsOf(st, req.get("uid", ""), "humming");
			int sum = 0;
			for (JSONObject h : rows) {
				sum += h.optInt("score");
			}
			JSONObject data = page(rows, req, (h, item) -> {
				JSONObject song = st.song(h.optString("md5sum"));
				item.put("id", h.optString("id")).put("md5sum", h.optString("md5sum")).put("score", h.optInt("score"))
						.put("time", h.optLong("time")).put("duration", h.optInt("duration"))
						.put("audio_url", h.optString("audio_url")).put("title", song == null ? "" : song.optString("name"))
						.put("artist", song == null ? "" : song.optString("artist"));
			});
			data.put("average", rows.isEmpty() ? 0 : sum / rows.size());
			return Store.ok(data);
		});

		// ------------------------------------------------------------ messages and notices

		s.on("sns/message/send", req -> {
			JSONObject me = st.userByToken(req.get("token"));
			if (me == null) {
				return Store.status(0, "not login");
			}
			String contents = req.get("contents", "");
			if (contents.trim().isEmpty() || st.userBy("uid", req.get("obj_uid")) == null) {
				return Store.status(2, "no such user or empty message");
			}
			JSONObject m = sendMessage(st, me.getString("uid"), req.get("obj_uid"), contents);
			return Store.ok(new JSONObject().put("mid", m.getString("mid")));
		});

		// The messages to or from the user at or after timeline (seconds), oldest first.
		s.on("sns/message/getlist", req -> {
			JSONObject me = st.userByToken(req.get("token"));
			if (me == null) {
				return Store.status(0, "not login");
			}
			String uid = me.getString("uid");
			long timeline = parseLong(req.get("timeline"), 0);
			JSONArray out = new JSONArray();
			for (JSONObject m : st.table("message")) {
				boolean mine = m.optString("from_uid").equals(uid) || m.optString("to_uid").equals(uid);
				if (mine && m.optLong("time") >= timeline) {
					out.put(new JSONObject(m.toString())
							.put("from_user", meta(st.userBy("uid", m.optString("from_uid"))))
							.put("to_user", meta(st.userBy("uid", m.optString("to_uid")))));
				}
			}
			return Store.ok(out);
		});

		// The ids of the user's notices not fetched yet.
		s.on("sns/notice/getid_class_1", req -> {
			JSONObject me = st.userByToken(req.get("token"));
			if (me == null) {
				return Store.status(0, "not login");
			}
			JSONArray ids = new JSONArray();
			for (JSONObject n : st.table("notice")) {
				if (n.optString("to_uid").equals(me.getString("uid")) && !n.optBoolean("delivered")) {
					ids.put(Long.parseLong(n.getString("id")));
				}
			}
			return Store.ok(ids);
		});

		// The user's notices of the comma-separated ids; they count as fetched from now on.
		s.on("sns/notice/get_notice_entity", req -> {
			JSONObject me = st.userByToken(req.get("token"));
			if (me == null) {
				return Store.status(0, "not login");
			}
			JSONArray out = new JSONArray();
			for (String id : req.get("ids", "").split(",")) {
				for (JSONObject n : st.table("notice")) {
					if (n.getString("id").equals(id.trim()) && n.optString("to_uid").equals(me.getString("uid"))) {
						n.put("delivered", true);
						JSONObject e = new JSONObject(n.toString());
						e.remove("to_uid");
						e.remove("delivered");
						out.put(e);
					}
				}
			}
			return Store.ok(out);
		});
	}

	// ---------------------------------------------------------------- helpers for other handlers

	/**
	 * A feed was posted (a row of "feed", as sns/feed/add_feed stores it): the poster's followers
	 * hear of it (type 1).
	 */
	public static void feedPosted(Store st, JSONObject feed) throws Exception {
		String uid = feed.optString("uid");
		for (String follower : followers(st, uid)) {
			addNotice(st, follower, 1, uid, new JSONObject().put("fid", feed.optString("fid"))
					.put("md5sum", feed.optString("md5sum")).put("ffid", feed.optString("ffid", "0")));
		}
	}

	/**
	 * uid commented on the feed fid (a reply to puid when given): the feed's owner hears of it
	 * (type 8), and the user replied to (type 9); nobody hears of their own comment.
	 */
	public static void feedCommented(Store st, String uid, String fid, String puid) throws Exception {
		JSONObject f = feed(st, fid);
		if (f == null) {
			return;
		}
		String owner = f.optString("uid");
		JSONObject fields = new JSONObject().put("fid", fid).put("md5sum", f.optString("md5sum"));
		if (!owner.equals(uid)) {
			addNotice(st, owner, 8, uid, fields);
		}
		if (puid != null && !puid.isEmpty() && !puid.equals(uid) && !puid.equals(owner)) {
			addNotice(st, puid, 9, uid, new JSONObject(fields.toString()));
		}
	}

	/** uid replied to puid's comment on the song md5sum (type 10, title "name*artist"). */
	public static void songCommented(Store st, String uid, String md5sum, String puid) throws Exception {
		if (puid == null || puid.isEmpty() || puid.equals(uid)) {
			return;
		}
		JSONObject song = st.song(md5sum);
		String title = song == null ? "*" : song.optString("name") + "*" + song.optString("artist");
		addNotice(st, puid, 10, uid, new JSONObject().put("md5sum", md5sum).put("title", title));
	}

	/** uid collected the feed: its owner hears of it (type 7). */
	public static void feedCollected(Store st, String uid, JSONObject feed) throws Exception {
		if (!feed.optString("uid").equals(uid)) {
			addNotice(st, feed.optString("uid"), 7, uid, new JSONObject().put("fid", feed.getString("fid"))
					.put("md5sum", feed.optString("md5sum")));
		}
	}

	/** A notice of the given type from fromUid to toUid, with the fields of OrmNotice. */
	public static JSONObject addNotice(Store st, String toUid, int type, String fromUid, JSONObject fields) throws Exception {
		JSONObject from = st.userBy("uid", fromUid);
		JSONObject n = new JSONObject().put("id", st.newId()).put("to_uid", toUid).put("type", type).put("uid", fromUid)
				.put("nickname", from == null ? "" : from.optString("nickname"))
				.put("photourl", from == null ? "" : from.optString("photourl")).put("time", now()).put("delivered", false);
		for (String k : new String[] { "fid", "md5sum", "title", "aid", "ffid", "feed_type", "answer_id" }) {
			n.put(k, fields.optString(k, ""));
		}
		st.table("notice").add(n);
		return n;
	}

	/** A chat message from fromUid to toUid. */
	public static JSONObject sendMessage(Store st, String fromUid, String toUid, String contents) throws Exception {
		JSONObject m = new JSONObject().put("mid", st.newId()).put("from_uid", fromUid).put("to_uid", toUid)
				.put("contents", contents).put("time", now());
		st.table("message").add(m);
		return m;
	}

	public static boolean follows(Store st, String uid, String objUid) {
		for (JSONObject f : st.table("follow")) {
			if (f.optString("uid").equals(uid) && f.optString("obj_uid").equals(objUid)) {
				return true;
			}
		}
		return false;
	}

	/** 0 none, 1 mutual, 2 uid follows objUid, 3 objUid follows uid. */
	public static int relationship(Store st, String uid, String objUid) {
		boolean out = follows(st, uid, objUid);
		boolean in = follows(st, objUid, uid);
		return out && in ? 1 : out ? 2 : in ? 3 : 0;
	}

	public static JSONObject feed(Store st, String fid) {
		for (JSONObject f : st.table("feed")) {
			if (f.optString("fid").equals(fid)) {
				return f;
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- internals

	/**
	 * A path that another part's handler serves too. This handler is registered under the tail
	 * with a leading slash, which StubServer prefers as the longer match; it serves the requests
	 * that are its own and passes the others to the handler registered under the plain tail,
	 * looked up when the request comes (so the order of registration does not matter), or serves
	 * them itself when there is none.
	 */
	private static void share(final StubServer s, final String tail, final Predicate<StubServer.Req> own,
			final StubServer.Handler handler) {
		s.on("/" + tail, req -> {
			StubServer.Handler other = own.test(req) ? null : registered(s, tail);
			return other == null ? handler.handle(req) : other.handle(req);
		});
	}

	@SuppressWarnings("unchecked")
	private static StubServer.Handler registered(StubServer s, String tail) {
		try {
			Field routes = StubServer.class.getDeclaredField("routes");
			routes.setAccessible(true);
			return ((Map<String, StubServer.Handler>) routes.get(s)).get(tail);
		} catch (Exception e) {
			return null;
		}
	}

	interface ItemWriter {
		void write(JSONObject row, JSONObject item) throws Exception;
	}

	private static void seed(Store st) {
		JSONObject seed = Store.seedFile("seed_social.json");
		for (String table : new String[] { "follow", "feed", "feed_collect", "comment", "collect", "play", "discover", "humming" }) {
			JSONArray rows = seed.optJSONArray(table);
			for (int i = 0; rows != null && i < rows.length(); i++) {
				st.table(table).add(rows.optJSONObject(i));
			}
		}
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private static long parseLong(String s, long def) {
		try {
			return Long.parseLong(s);
		} catch (Exception e) {
			return def;
		}
	}

	private static List<String> following(Store st, String uid) {
		List<String> list = new ArrayList<String>();
		for (JSONObject f : st.table("follow")) {
			if (f.optString("uid").equals(uid)) {
				list.add(f.optString("obj_uid"));
			}
		}
		return list;
	}

	private static List<String> followers(Store st, String uid) {
		List<String> list = new ArrayList<String>();
		for (JSONObject f : st.table("follow")) {
			if (f.optString("obj_uid").equals(uid)) {
				list.add(f.optString("uid"));
			}
		}
		return list;
	}

	/** The rows of uid in the tables, newest first. */
	private static List<JSONObject> rowsOf(Store st, String uid, String... tables) throws Exception {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (String table : tables) {
			for (JSONObject r : st.table(table)) {
				if (r.optString("uid").equals(uid)) {
					rows.add(r);
				}
			}
		}
		Collections.sort(rows, (a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
		return rows;
	}

	/** A user's public fields as the v4 API sends them. */
	static JSONObject meta(JSONObject u) throws Exception {
		JSONObject m = new JSONObject();
		if (u == null) {
			return m;
		}
		for (String k : new String[] { "uid", "nickname", "idesc", "photourl" }) {
			m.put(k, u.optString(k, ""));
		}
		m.put("sex", u.optInt("sex", 0));
		return m;
	}

	private static JSONObject songMeta(JSONObject song, String md5sum) throws Exception {
		JSONObject m = new JSONObject().put("md5sum", md5sum);
		if (song != null) {
			m.put("name", song.optString("name")).put("artist", song.optString("artist")).put("album", song.optString("album"));
		}
		return m;
	}

	private static JSONArray userArray(Store st, List<String> uids, String asker) throws Exception {
		JSONArray out = new JSONArray();
		for (String uid : uids) {
			JSONObject u = st.userBy("uid", uid);
			if (u == null) {
				continue;
			}
			JSONObject item = meta(u);
			item.put("relationship", relationship(st, asker, uid));
			item.put("score", rowsOf(st, uid, "discover").size());
			out.put(item);
		}
		return out;
	}

	/** data {total, results} of the rows from start (0), limit (10) at a time. */
	private static JSONObject page(List<JSONObject> rows, StubServer.Req req, ItemWriter writer) throws Exception {
		int start = Math.max(0, req.getInt("start", 0));
		int limit = req.getInt("limit", 10);
		JSONArray results = new JSONArray();
		for (int i = start; i < rows.size() && i < start + limit; i++) {
			JSONObject item = new JSONObject();
			writer.write(rows.get(i), item);
			results.put(item);
		}
		return new JSONObject().put("total", rows.size()).put("results", results);
	}

	/**
	 * A v4 list: by uid the user's songs (meta is the song), by md5sum the song's users (meta is
	 * the user), newest first.
	 */
	private static String songList(Store st, StubServer.Req req, String... tables) throws Exception {
		final String uid = req.get("uid");
		final String md5 = req.get("md5sum");
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (String table : tables) {
			for (JSONObject r : st.table(table)) {
				if (uid != null && !uid.isEmpty() ? r.optString("uid").equals(uid) : r.optString("md5sum").equals(md5)) {
					rows.add(r);
				}
			}
		}
		Collections.sort(rows, (a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
		boolean byUser = uid != null && !uid.isEmpty();
		return Store.ok(page(rows, req, (r, item) -> {
			item.put("uid", r.optString("uid")).put("md5sum", r.optString("md5sum")).put("time", r.optLong("time"))
					.put("score", r.optInt("score", 1));
			item.put("meta", byUser ? songMeta(st.song(r.optString("md5sum")), r.optString("md5sum"))
					: meta(st.userBy("uid", r.optString("uid"))));
		}));
	}

	private static boolean collected(Store st, String uid, String fid) {
		for (JSONObject c : st.table("feed_collect")) {
			if (c.optString("uid").equals(uid) && c.optString("fid").equals(fid)) {
				return true;
			}
		}
		return false;
	}

	private static String gmt(long seconds) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(new Date(seconds * 1000));
	}

	/** A feed as the app reads it (see ActivityFeedInfo.getTopic), seen by the user asker. */
	static JSONObject feedJson(Store st, JSONObject f, String asker) throws Exception {
		String fid = f.getString("fid");
		JSONObject owner = st.userBy("uid", f.optString("uid"));
		int loves = 0;
		for (JSONObject c : st.table("feed_collect")) {
			if (c.optString("fid").equals(fid)) {
				loves++;
			}
		}
		int reposts = 0;
		for (JSONObject o : st.table("feed")) {
			if (o.optString("pfid").equals(fid) || o.optString("ffid").equals(fid)) {
				reposts++;
			}
		}
		List<JSONObject> comments = new ArrayList<JSONObject>();
		for (JSONObject c : st.table("comment")) {
			if ("feed".equals(c.optString("type")) && c.optString("obj_id").equals(fid)) {
				comments.add(c);
			}
		}
		JSONObject out = new JSONObject().put("fid", fid).put("post_time", gmt(f.optLong("time")))
				.put("owner_comment", f.optString("comment")).put("total_listened", f.optInt("listened"))
				.put("total_collected", loves).put("total_repost", reposts).put("total_comment", comments.size())
				.put("isCollected", collected(st, asker, fid));
		out.put("user", new JSONObject().put("user_id", f.optString("uid"))
				.put("user_name", owner == null ? "" : owner.optString("nickname"))
				.put("icon_url", owner == null ? "" : owner.optString("photourl"))
				.put("isFollowed", follows(st, asker, f.optString("uid"))));
		JSONObject original = feed(st, f.optString("ffid"));
		if (original != null) {
			JSONObject ou = st.userBy("uid", original.optString("uid"));
			out.put("ffeed", new JSONObject().put("fid", original.getString("fid")).put("uid", original.optString("uid"))
					.put("icon_url", ou == null ? "" : ou.optString("photourl"))
					.put("user_info", new JSONObject().put("nickname", ou == null ? "" : ou.optString("nickname"))));
		}
		JSONObject song = st.song(f.optString("md5sum"));
		out.put("music", new JSONObject().put("music_id", f.optString("md5sum"))
				.put("title", song == null ? "" : song.optString("name"))
				.put("artist", song == null ? "" : song.optString("artist")).put("cover_url", ""));
		if (!comments.isEmpty()) {
			JSONObject c = comments.get(comments.size() - 1);
			JSONObject cu = st.userBy("uid", c.optString("uid"));
			out.put("comment", new JSONObject().put("ordinary_area", new JSONArray().put(new JSONObject()
					.put("cid", c.optString("cid")).put("contents", c.optString("contents")).put("uid", c.optString("uid"))
					.put("time", gmt(c.optLong("time"))).put("score", c.optInt("score"))
					.put("user", new JSONObject().put("icon_url", cu == null ? "" : cu.optString("photourl"))
							.put("private_info", new JSONObject().put("nickname", cu == null ? "" : cu.optString("nickname")))))));
		}
		return out;
	}
}
