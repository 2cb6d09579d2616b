/*
 * Stand-in server (see StubServer): feedback, password reset and the signature check.
 */
package com.brirebex.musicclient.stubserver;

import org.json.JSONObject;

class CoreApi {

	static void register(StubServer s) {
		final Store st = s.store;
		s.on("feedback/entire", req -> {
			if (req.get("contents", "").trim().isEmpty()) {
				return Store.status(0, "empty feedback");
			}
			JSONObject f = new JSONObject();
			for (String k : new String[] { "contents", "uuid", "uid", "phonetype", "version", "connect" }) {
				f.put(k, req.get(k, ""));
			}
			st.table("feedback").add(f);
			return Store.ok(null);
		});
		// Stands in for the maker's licence server: it never confirms a signature.
		s.on("signconfirm/index", req -> Store.status(0, "not signed by the maker"));
		// A reset mail goes to a registered address; 3 is the app's "account error".
		s.on("sns/user/change_password", req -> {
			JSONObject u = st.userBy("email", req.get("email"));
			if (u == null) {
				return Store.status(3, "no such account");
			}
			st.table("reset_mail").add(new JSONObject().put("email", u.getString("email")));
			return Store.ok(null);
		});
	}
}
