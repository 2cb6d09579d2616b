/*
 * Stand-in server (see StubServer): the share URL of a song, and a plain stand-in for the carrier's
 * ring-back tone service (api.10155.com): search its catalogue (the songs), SMS sign-in (the code it
 * "sends" is kept in table "wo_sms"), tokens (table "wo_tokens") and orders (table "wo_orders").
 * Every answer of the carrier carries "returnCode", "000000" meaning done.
 */
package com.brirebex.musicclient.stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Locale;
import java.util.Random;

class ShareApi {

	static final String OK = "000000";
	static final String BAD_NUMBER = "100001";
	static final String BAD_CODE = "200001";
	static final String TOKEN_REFUSED = "300001";
	static final String NO_RING = "400001";

	static void register(final StubServer s) {
		final Store st = s.store;
		final Random random = new Random();
		// The text is the URL that plays the song (WeChat's music link); empty for an unknown song.
		s.on("shareData/get_share_url.php", req -> {
			JSONObject song = st.song(req.get("md5"));
			return song == null ? "" : s.url() + "/musicData/stream.php?md5=" + song.getString("md5");
		});
		// keywords match a song's name or artist (empty: every song); pageNo from 0, showNum a page
		s.on("v1/search", req -> {
			String key = req.get("keywords", "").trim().toLowerCase(Locale.ROOT);
			int show = Math.max(1, req.getInt("showNum", 30));
			int from = Math.max(0, req.getInt("pageNo", 0)) * show;
			JSONArray data = new JSONArray();
			int n = 0;
			for (JSONObject song : st.songs) {
				if (!key.isEmpty() && !song.optString("name").toLowerCase(Locale.ROOT).contains(key)
						&& !song.optString("artist").toLowerCase(Locale.ROOT).contains(key)) {
					continue;
				}
				if (n++ >= from && data.length() < show) {
					data.put(ring(s, song));
				}
			}
			return answer(OK).put("data", data).toString();
		});
		s.on("v1/verifyCode/sendLoginCode", req -> {
			String number = req.get("callNumber", "");
			if (!number.matches("\\d{11}")) {
				return answer(BAD_NUMBER).toString();
			}
			String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
			st.table("wo_sms").add(new JSONObject().put("callNumber", number).put("code", code));
			return answer(OK).toString();
		});
		// the last code sent to the number, once
		s.on("v1/token/codeAuthToken", req -> {
			String number = req.get("callNumber", "");
			JSONObject sms = last(st.table("wo_sms"), number);
			if (sms == null || !sms.getString("code").equals(req.get("verifyCode"))) {
				return answer(BAD_CODE).toString();
			}
			st.table("wo_sms").remove(sms);
			String token = "wo" + st.newId() + Integer.toHexString(random.nextInt());
			st.table("wo_tokens").add(new JSONObject().put("callNumber", number).put("accessToken", token));
			return answer(OK).put("accessToken", token).put("callNumber", number).toString();
		});
		// orders the tone for the token's number
		s.on("v1/ring/order", req -> {
			JSONObject token = null;
			for (JSONObject t : st.table("wo_tokens")) {
				if (t.getString("accessToken").equals(req.get("accessToken"))) {
					token = t;
				}
			}
			if (token == null) {
				return answer(TOKEN_REFUSED).toString();
			}
			for (JSONObject song : st.songs) {
				if (ringId(song).equals(req.get("ringId"))) {
					st.table("wo_orders").add(new JSONObject().put("callNumber", token.getString("callNumber"))
							.put("ringId", ringId(song)).put("md5", song.getString("md5")));
					return answer(OK).toString();
				}
			}
			return answer(NO_RING).toString();
		});
	}

	static String ringId(JSONObject song) {
		return "ring" + song.optString("md5").substring(0, 10);
	}

	private static JSONObject ring(StubServer s, JSONObject song) throws Exception {
		return new JSONObject().put("ringId", ringId(song)).put("songName", song.getString("name"))
				.put("singerName", song.optString("artist")).put("price", "2.00")
				.put("listenUrl", s.url() + "/musicData/stream.php?md5=" + song.getString("md5"));
	}

	private static JSONObject last(List<JSONObject> rows, String number) {
		for (int i = rows.size() - 1; i >= 0; i--) {
			if (rows.get(i).optString("callNumber").equals(number)) {
				return rows.get(i);
			}
		}
		return null;
	}

	private static JSONObject answer(String code) throws Exception {
		return new JSONObject().put("returnCode", code).put("description", OK.equals(code) ? "success" : "refused");
	}
}
