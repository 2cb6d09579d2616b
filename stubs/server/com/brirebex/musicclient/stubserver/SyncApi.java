/*
 * Stand-in server (see StubServer): the account sync of the app's package synchronization. Each
 * logged-in user (found by token) keeps one set of rows per kind: history, auto_history, download,
 * songlist, songlist_song and fav (favourite songs). A row is the JSON object the app sent, told
 * apart by its "synkey"; it is stored in store.table("sync_" + kind) with the owner's "uid" and the
 * "time" (ms) it arrived. Favourite rows ("sync_fav") carry md5, name, artist and album, the song
 * shape of DoresoJSON, so sns/user/get_collect_list?type=song can answer them as its "data".
 */
package com.brirebex.musicclient.stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

class SyncApi {

	static final List<String> KINDS = Arrays.asList("history", "auto_history", "download", "songlist",
			"songlist_song", "fav");

	static void register(StubServer s) {
		final Store st = s.store;
		// data: a JSON array of rows; a row replaces the user's row with the same synkey.
		s.on("sync/push", req -> {
			JSONObject u = st.userByToken(req.get("token"));
			if (u == null) {
				return Store.status(0, "not logged in");
			}
			if (!KINDS.contains(req.get("kind"))) {
				return Store.status(0, "no such kind");
			}
			JSONArray data = new JSONArray(req.get("data", "[]"));
			List<JSONObject> table = st.table("sync_" + req.get("kind"));
			for (int i = 0; i < data.length(); i++) {
				JSONObject row = data.getJSONObject(i);
				String key = row.optString("synkey");
				if (key.isEmpty()) {
					return Store.status(0, "row without synkey");
				}
				remove(table, u.getString("uid"), new HashSet<String>(Arrays.asList(key)), "synkey");
				row.put("uid", u.getString("uid"));
				row.put("time", System.currentTimeMillis());
				table.add(row);
			}
			return Store.ok(null);
		});
		// keys: a JSON array of synkeys. A song list goes with its songs.
		s.on("sync/delete", req -> {
			JSONObject u = st.userByToken(req.get("token"));
			if (u == null) {
				return Store.status(0, "not logged in");
			}
			String kind = req.get("kind");
			if (!KINDS.contains(kind)) {
				return Store.status(0, "no such kind");
			}
			JSONArray keys = new JSONArray(req.get("keys", "[]"));
			Set<String> set = new HashSet<String>();
			for (int i = 0; i < keys.length(); i++) {
				set.add(keys.getString(i));
			}
			remove(st.table("sync_" + kind), u.getString("uid"), set, "synkey");
			if (kind.equals("songlist")) {
				remove(st.table("sync_songlist_song"), u.getString("uid"), set, "key");
			}
			return Store.ok(null);
		});
		s.on("sync/pull", req -> {
			JSONObject u = st.userByToken(req.get("token"));
			if (u == null) {
				return Store.status(0, "not logged in");
			}
			if (!KINDS.contains(req.get("kind"))) {
				return Store.status(0, "no such kind");
			}
			JSONArray out = new JSONArray();
			for (JSONObject row : st.table("sync_" + req.get("kind"))) {
				if (row.getString("uid").equals(u.getString("uid"))) {
					out.put(row);
				}
			}
			return Store.ok(out);
		});
	}

	private static void remove(List<JSONObject> table, String uid, Set<String> values, String field) {
		for (Iterator<JSONObject> it = table.iterator(); it.hasNext();) {
			JSONObject row = it.next();
			if (row.optString("uid").equals(uid) && values.contains(row.optString(field))) {
				it.remove();
			}
		}
	}
}
