/*
 * Stand-in server (see StubServer): accounts. Register (type=new) and bind an e-mail to a
 * third-party account (type=bind), log in by e-mail or by a third-party account (a new token each
 * time), the tag list, nickname check, profile and avatar updates. Users live in store.users; the
 * avatars in store.table("icons").
 */
package com.brirebex.musicclient.stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

class AccountApi {

	private static final String EMAIL = "^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$";
	/**
	 * Each upload appends &v= with the new icon row's id, which sns/user/icon looks up.
	 */
	private static final String ICON_URL = "http://music.app.example/apptest/v2.php/sns/user/icon?uid=";

	/**
	 * The tag list is read once from the seed file and shared by every handler installed here.
	 */
	static void register(StubServer s) {
		final Store st = s.store;
		final JSONArray tags = Store.seedFile("seed_account.json").optJSONArray("tags");

		// Both forms take email and passwd as typed; 2 = the e-mail is taken.
		s.on("sns/register/do_register", req -> {
			// The e-mail is trimmed, but the password is kept exactly as sent.
			String email = req.get("email", "").trim();
			String passwd = req.get("passwd", "");
			if (!email.matches(EMAIL) || passwd.isEmpty()) {
				return Store.status(0, "bad e-mail or password");
			}
			// E-mails are unique across all users, which is checked before either type is handled.
			if (st.userBy("email", email) != null) {
				return Store.status(2, "e-mail exists");
			}
			JSONObject u;
			if ("bind".equals(req.get("type"))) {
				u = st.userBy("uid", req.get("uid"));
				if (u == null) {
					return Store.status(0, "no such user");
				}
				if (!u.optString("email").isEmpty()) {
					return Store.status(0, "already has an e-mail");
				}
			} else if ("new".equals(req.get("type"))) {
				u = newUser(st);
			} else {
				return Store.status(0, "bad type");
			}
			u.put("email", email);
			u.put("password", passwd);
			// Only the uid comes back and no token is issued, so the client has to log in
			// afterwards.
			return Store.ok(new JSONObject().put("uid", u.getString("uid")));
		});
		// The app sends email and passwd URL-encoded once more than the form does.
		s.on("sns/login/local_login", req -> {
			JSONObject u = st.userBy("email", decode(req.get("email", "")));
			// Accounts made by extra_login or new have an empty password, so they cannot log in by
			// e-mail until one is set.
			if (u == null || u.optString("password").isEmpty()
					|| !u.optString("password").equals(decode(req.get("passwd", "")))) {
				return Store.status(0, "wrong e-mail or password");
			}
			return login(u, tags);
		});
		// A third-party account (from = the platform, ouid = its user id); made on first login.
		s.on("sns/login/extra_login", req -> {
			String ouid = req.get("ouid", "");
			String from = req.get("from", "");
			if (ouid.isEmpty() || from.isEmpty()) {
				return Store.status(0, "no account");
			}
			JSONObject u = null;
			// If several users match, the last one in the list wins.
			for (JSONObject x : st.users) {
				if (ouid.equals(x.optString("ouid")) && from.equals(x.optString("from"))) {
					u = x;
				}
			}
			if (u == null) {
				// user_info is read only when the account is created; later logins ignore it.
				JSONObject info = new JSONObject(req.get("user_info", "{}"));
				u = newUser(st);
				u.put("ouid", ouid);
				u.put("from", from);
				u.put("nickname", info.optString("nickname", ""));
				u.put("idesc", info.optString("idesc", ""));
				u.put("sex", info.optInt("sex", 0));
				u.put("photourl", info.optString("photourl", ""));
			}
			return login(u, tags);
		});
		s.on("sns/user/get_taglist", req -> {
			// Any lang other than "cn", including none, gets the English names.
			String lang = "cn".equals(req.get("lang")) ? "cn" : "en";
			JSONArray out = new JSONArray();
			for (int i = 0; i < tags.length(); i++) {
				JSONObject t = tags.getJSONObject(i);
				out.put(new JSONObject().put("tag_id", t.getString("tag_id")).put("tag_name", t.getString(lang)));
			}
			// A bare array, not wrapped by Store.ok.
			return out.toString();
		});
		// 2 = not a usable nickname, 0 = taken by someone else.
		s.on("sns/user/check_nickname", req -> {
			JSONObject u = user(st, req);
			if (u == null) {
				return Store.status(0, "not login");
			}
			String name = decode(req.get("nickname", "")).trim();
			if (name.isEmpty() || name.length() > 20) {
				return Store.status(2, "bad nickname");
			}
			// Reaching here means the name is usable, so a 0 answer here means it is taken.
			if (takenBy(st, name, u)) {
				return Store.status(0, "nickname exists");
			}
			return Store.ok(null);
		});
		s.on("sns/user/update_private_info", req -> {
			JSONObject u = user(st, req);
			if (u == null) {
				return Store.status(0, "not login");
			}
			String name = decode(req.get("nickname", "")).trim();
			// Unlike check_nickname, a taken name also answers 2 here.
			if (name.isEmpty() || name.length() > 20 || takenBy(st, name, u)) {
				return Store.status(2, "bad nickname");
			}
			JSONArray chosen = new JSONArray();
			JSONArray sent = new JSONArray(req.get("tag", "[]"));
			for (int i = 0; i < sent.length(); i++) {
				// Ids are compared as strings, so 3 and "3" both match; unknown ids are dropped
				// without an error.
				if (tag(tags, sent.get(i).toString()) != null) {
					chosen.put(sent.get(i).toString());
				}
			}
			u.put("nickname", name);
			u.put("idesc", decode(req.get("idesc", "")));
			u.put("sex", req.getInt("sex", 0));
			u.put("tags", chosen);
			return Store.ok(null);
		});
		s.on("sns/user/update_icon", req -> {
			JSONObject u = user(st, req);
			if (u == null) {
				return Store.status(0, "not login");
			}
			byte[] icon = req.files.get("icon");
			if (icon == null || icon.length == 0) {
				return Store.status(0, "no icon");
			}
			// Older icon rows are kept, and the new id changes photourl, so each upload gets a
			// distinct URL.
			String id = st.newId();
			st.table("icons").add(new JSONObject().put("id", id).put("uid", u.getString("uid"))
					.put("data", Base64.getEncoder().encodeToString(icon)));
			u.put("photourl", ICON_URL + u.getString("uid") + "&v=" + id);
			return Store.ok(new JSONObject().put("photourl", u.getString("photourl")));
		});
		// The avatar a photourl of update_icon names.
		s.on("sns/user/icon", req -> {
			List<JSONObject> icons = st.table("icons");
			// The search runs from newest to oldest, and the answer is the raw image bytes rather
			// than JSON.
			for (int i = icons.size() - 1; i >= 0; i--) {
				if (icons.get(i).getString("id").equals(req.get("v"))) {
					return Base64.getDecoder().decode(icons.get(i).getString("data"));
				}
			}
			return Store.status(0, "no icon");
		});
	}

	private static JSONObject newUser(Store st) throws Exception {
		JSONObject u = new JSONObject();
		u.put("uid", st.newId());
		u.put("email", "");
		u.put("password", "");
		// The token stays empty until login, so userByToken cannot find a user who has never
		// logged in.
		u.put("token", "");
		u.put("nickname", "");
		u.put("idesc", "");
		u.put("sex", 0);
		u.put("photourl", "");
		st.users.add(u);
		return u;
	}

	/** A new token for the user (an older one stops working) and the user's login data. */
	private static String login(JSONObject u, JSONArray tags) throws Exception {
		// Replacing the token makes userByToken stop finding the old one.
		u.put("token", UUID.randomUUID().toString().replace("-", ""));
		JSONArray chosen = new JSONArray();
		JSONArray ids = u.optJSONArray("tags");
		for (int i = 0; ids != null && i < ids.length(); i++) {
			JSONObject t = tag(tags, ids.getString(i));
			// Tag names in the login data are always the English ones.
			chosen.put(new JSONObject().put("tag_id", t.getString("tag_id")).put("tag_name", t.getString("en")));
		}
		JSONObject meta = new JSONObject();
		for (String k : new String[] { "nickname", "idesc", "photourl" }) {
			meta.put(k, u.optString(k, ""));
		}
		meta.put("sex", u.optInt("sex", 0));
		JSONObject data = new JSONObject();
		data.put("uid", u.getString("uid"));
		data.put("token", u.getString("token"));
		data.put("email", u.optString("email", ""));
		data.put("from", u.optString("from", ""));
		data.put("tag", chosen);
		data.put("meta", meta);
		return Store.ok(data);
	}

	/** The user the token belongs to, if the uid sent is theirs. */
	private static JSONObject user(Store st, StubServer.Req req) {
		JSONObject u = st.userByToken(req.get("token"));
		// Both must match: a valid token sent with another user's uid gives null.
		return u != null && u.optString("uid").equals(req.get("uid")) ? u : null;
	}

	private static boolean takenBy(Store st, String name, JSONObject self) {
		JSONObject other = st.userBy("nickname", name);
		// This compares object identity, so a user keeping their own nickname does not count as
		// taken.
		return other != null && other != self;
	}

	private static JSONObject tag(JSONArray tags, String id) throws Exception {
		for (int i = 0; i < tags.length(); i++) {
			if (tags.getJSONObject(i).getString("tag_id").equals(id)) {
				return tags.getJSONObject(i);
			}
		}
		return null;
	}

	private static String decode(String s) throws Exception {
		return URLDecoder.decode(s, "UTF-8");
	}
}
