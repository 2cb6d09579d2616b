/*
 * Stand-in server (see StubServer): help requests. A user uploads a recorded clip (Speex, as the
 * app encodes it), asks with it or with a text, others answer, the asker adopts an answer.
 * Asks carry the field names of OrmUserHelp, answers {id, aid, uid, content, time, pid, puid,
 * puser_nickname, user{uid, nickname, photourl}}; times in seconds. The asker hears of an answer
 * (notice type 4), the author of an adopted answer of the adoption (type 5), both with aid and answer_id.
 */
package com.brirebex.musicclient.stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

class HelpApi {

	static final int PAGE = 10;

	static void register(StubServer s) {
		final Store st = s.store;
		final String notLogin = Store.status(0, "not login");
		// The recorded clip: stored, answered with its id; played back from ask_upload/record.
		s.on("ask_upload/upload", req -> {
			JSONObject u = st.userByToken(req.get("token"));
			if (u == null) {
				return notLogin;
			}
			byte[] clip = req.files.get("record_data");
			if (clip == null || clip.length == 0) {
				return Store.status(0, "no record_data");
			}
			String rid = st.newId();
			st.table("help_record").add(new JSONObject().put("rid", rid).put("uid", u.getString("uid"))
					.put("data", Base64.getEncoder().encodeToString(clip)));
			return Store.ok(new JSONObject().put("rid", rid));
		});
		s.on("ask_upload/record", req -> {
			JSONObject r = find(st.table("help_record"), "rid", req.get("rid"));
			return r == null ? new byte[0] : Base64.getDecoder().decode(r.getString("data"));
		});
		// type 1 text; 2 hum, 3 sing with the uploaded clip recordid.
		s.on("sns/ask/add_ask", req -> {
			JSONObject u = st.userByToken(req.get("token"));
			if (u == null) {
				return notLogin;
			}
			int type = req.getInt("type", 0);
			String text = text(req);
			String rid = req.get("recordid", "");
			if (type < 1 || type > 3 || (type == 1 && text.trim().isEmpty())) {
				return Store.status(0, "bad ask");
			}
			if (type != 1 && find(st.table("help_record"), "rid", rid) == null) {
				return Store.status(0, "no such record");
			}
			JSONObject a = new JSONObject();
			a.put("aid", st.newId());
			a.put("uid", u.getString("uid"));
			a.put("text", text);
			a.put("type", type);
			a.put("time", System.currentTimeMillis() / 1000);
			a.put("duration", type == 1 ? 0 : req.getInt("duration", 0));
			a.put("record_id", type == 1 ? "" : rid);
			a.put("play_url", type == 1 ? "" : "http://audio-upload.service.example/ask_upload/record?rid=" + rid);
			a.put("status", "1");
			a.put("adopt_id", "0");
			st.table("help_ask").add(a);
			return Store.ok(new JSONObject().put("aid", a.getString("aid")));
		});
		// One user's asks (type=personal, obj_uid), newest first, below max_id.
		s.on("sns/ask/get", req -> {
			if (!tokenOk(st, req)) {
				return notLogin;
			}
			String obj = req.get("obj_uid");
			long max = Long.parseLong(req.get("max_id", "0"));
			JSONArray data = new JSONArray();
			List<JSONObject> asks = st.table("help_ask");
			for (int i = asks.size() - 1; i >= 0 && data.length() < PAGE; i--) {
				JSONObject a = asks.get(i);
				boolean mine = !"personal".equals(req.get("type")) || a.getString("uid").equals(obj);
				if (mine && (max == 0 || Long.parseLong(a.getString("aid")) < max)) {
					data.put(view(st, a));
				}
			}
			return Store.ok(data);
		});
		s.on("sns/ask/get_one_ask", req -> {
			if (!tokenOk(st, req)) {
				return notLogin;
			}
			JSONObject a = find(st.table("help_ask"), "aid", req.get("aid"));
			return a == null ? Store.status(0, "no such ask") : Store.ok(new JSONArray().put(view(st, a)));
		});
		// The asker adopts an answer to the ask: status "2".
		s.on("sns/ask/update_status", req -> {
			JSONObject u = st.userByToken(req.get("token"));
			if (u == null) {
				return notLogin;
			}
			JSONObject a = find(st.table("help_ask"), "aid", req.get("aid"));
			JSONObject c = find(st.table("help_answer"), "id", req.get("adopt_id"));
			if (a == null || c == null || !c.getString("aid").equals(a.getString("aid"))
					|| !a.getString("uid").equals(u.getString("uid")) || c.getString("uid").equals(u.getString("uid"))) {
				return Store.status(0, "cannot adopt");
			}
			a.put("status", "2");
			a.put("adopt_id", c.getString("id"));
			SocialApi.addNotice(st, c.getString("uid"), 5, u.getString("uid"),
					new JSONObject().put("aid", a.getString("aid")).put("answer_id", c.getString("id")));
			return Store.ok(null);
		});
		// Tips for writing a text ask: content is Base64 of HTML.
		s.on("sns/ask/get_ask_news", req -> {
			JSONArray tips = Store.seedFile("seed_help.json").getJSONArray("tips");
			JSONArray out = new JSONArray();
			for (int i = 0; i < tips.length(); i++) {
				JSONObject t = tips.getJSONObject(i);
				out.put(new JSONObject().put("id", t.getString("id")).put("time", t.getString("time"))
						.put("content", Base64.getEncoder().encodeToString(t.getString("html").getBytes("UTF-8"))));
			}
			return out.toString();
		});
		// Answers of an ask, newest first, below max_id (0: from the newest).
		s.on("sns/askanswer/get_answer", req -> {
			if (!tokenOk(st, req)) {
				return notLogin;
			}
			long max = Long.parseLong(req.get("max_id", "0"));
			JSONArray data = new JSONArray();
			List<JSONObject> all = st.table("help_answer");
			for (int i = all.size() - 1; i >= 0 && data.length() < PAGE; i--) {
				JSONObject c = all.get(i);
				if (c.getString("aid").equals(req.get("aid")) && (max == 0 || Long.parseLong(c.getString("id")) < max)) {
					data.put(answerView(c));
				}
			}
			return Store.ok(data);
		});
		// pid/puid: the answer and user replied to, "0" for the ask itself.
		s.on("sns/askanswer/add_answer", req -> {
			JSONObject u = st.userByToken(req.get("token"));
			if (u == null) {
				return notLogin;
			}
			JSONObject a = find(st.table("help_ask"), "aid", req.get("aid"));
			if (a == null || text(req).trim().isEmpty()) {
				return Store.status(0, "bad answer");
			}
			JSONObject to = st.userBy("uid", req.get("puid", "0"));
			JSONObject c = new JSONObject();
			c.put("id", st.newId());
			c.put("aid", a.getString("aid"));
			c.put("text", text(req));
			c.put("time", System.currentTimeMillis() / 1000);
			c.put("uid", u.getString("uid"));
			c.put("pid", req.get("pid", "0"));
			c.put("puid", req.get("puid", "0"));
			c.put("puser_nickname", to == null ? "" : to.optString("nickname"));
			c.put("user_uid", u.getString("uid"));
			c.put("user_nickname", u.optString("nickname"));
			c.put("user_photourl", u.optString("photourl"));
			st.table("help_answer").add(c);
			if (!a.getString("uid").equals(u.getString("uid"))) {
				SocialApi.addNotice(st, a.getString("uid"), 4, u.getString("uid"),
						new JSONObject().put("aid", a.getString("aid")).put("answer_id", c.getString("id")));
			}
			return Store.ok(new JSONObject().put("id", c.getString("id")));
		});
		// Only the answer's author deletes it.
		s.on("sns/askanswer/del_answer", req -> {
			JSONObject u = st.userByToken(req.get("token"));
			if (u == null) {
				return notLogin;
			}
			JSONObject c = find(st.table("help_answer"), "id", req.get("id"));
			if (c == null || !c.getString("uid").equals(u.getString("uid"))) {
				return Store.status(0, "cannot delete");
			}
			st.table("help_answer").remove(c);
			return Store.ok(null);
		});
	}

	/** The text as the app sends it: URL-encoded (MRadarUtil.encode) or plain. */
	private static String text(StubServer.Req req) {
		String t = req.get("text", "");
		try {
			return java.net.URLDecoder.decode(t, "UTF-8");
		} catch (Exception e) {
			return t;
		}
	}

	/** An answer as TopicUtil.parseJsonHelpCommentList reads it: the text as content, the author as user. */
	/** An answer as the app reads it (TopicUtil.parseJsonHelpCommentList): its columns as kept. */
	private static JSONObject answerView(JSONObject c) throws Exception {
		return new JSONObject(c.toString());
	}

	/** No token reads as a visitor; a token must belong to a user. */
	private static boolean tokenOk(Store st, StubServer.Req req) {
		String token = req.get("token", "");
		return token.isEmpty() || st.userByToken(token) != null;
	}

	static JSONObject find(List<JSONObject> rows, String field, String value) {
		for (JSONObject r : rows) {
			if (r.optString(field).equals(value)) {
				return r;
			}
		}
		return null;
	}

	/** An ask with its asker's name and picture and its answer count. */
	private static JSONObject view(Store st, JSONObject a) throws Exception {
		JSONObject v = new JSONObject(a.toString());
		JSONObject u = st.userBy("uid", a.getString("uid"));
		v.put("nickname", u == null ? "" : u.optString("nickname"));
		v.put("icon_url", u == null ? "" : u.optString("photourl"));
		v.put("isFollowed", false);
		List<JSONObject> answers = new ArrayList<JSONObject>();
		for (JSONObject c : st.table("help_answer")) {
			if (c.getString("aid").equals(a.getString("aid"))) {
				answers.add(c);
			}
		}
		v.put("comments_count", answers.size());
		return v;
	}
}
