/*
 * Stand-in server (see StubServer): the library's part of sns/user/get_collect_list. With
 * type=song it answers the favourite songs of the user obj_uid (the token's user when obj_uid is
 * missing), as the account sync keeps them in store.table("sync_fav") (rows {uid, md5, name,
 * artist, album}), in the song shape of DoresoJSON: {"status":1,"data":[{name, artist, album, md5}]},
 * oldest first. The path itself is served by the social part (feeds collected), whose handler
 * hands type=song requests to collectSongs; nothing is registered here.
 */
package com.brirebex.musicclient.stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

public class LibraryApi {

	public static String collectSongs(Store st, StubServer.Req req) throws Exception {
		JSONObject me = st.userByToken(req.get("token"));
		if (me == null) {
			return Store.status(0, "not login");
		}
		String owner = req.get("obj_uid", me.getString("uid"));
		JSONArray out = new JSONArray();
		for (JSONObject row : st.table("sync_fav")) {
			if (row.optString("uid").equals(owner)) {
				JSONObject song = new JSONObject();
				song.put("name", row.optString("name"));
				song.put("artist", row.optString("artist"));
				song.put("album", row.optString("album"));
				song.put("md5", row.optString("md5"));
				out.put(song);
			}
		}
		return Store.ok(out);
	}
}
