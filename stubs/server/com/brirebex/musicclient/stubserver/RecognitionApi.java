/*
 * Stand-in server (see StubServer): song recognition. The app posts the fingerprints of a
 * recording ("ext" for recorded music, "hum" for humming) with a signature "sig" of its "uuid"
 * and "time" parameters; the answer lists the catalogue songs that match (see Fingerprint).
 */
package com.brirebex.musicclient.stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

class RecognitionApi {

	/** A match below this share of agreeing frames is no match. */
	static final double THRESHOLD = 0.5;
	/** Songs scoring within this of the best are all candidates. */
	static final double CLOSE = 0.15;

	static void register(StubServer s) {
		final Store st = s.store;
		s.on("recognize/match", req -> {
			if (!sig(req.get("uuid", "") + req.get("time", "")).equals(req.get("sig"))) {
				return Store.status(0, "bad signature");
			}
			byte[] ext = req.files.get("ext");
			byte[] hum = req.files.get("hum");
			List<JSONObject> found = new ArrayList<JSONObject>();
			double best = 0;
			for (JSONObject song : st.songs) {
				int[] frames = Fingerprint.songFrames(song);
				double[] m = ext == null ? new double[2] : Fingerprint.match(ext, frames, false);
				if (hum != null && m[0] < THRESHOLD) {
					m = Fingerprint.match(hum, frames, true);
				}
				if (m[0] >= THRESHOLD) {
					found.add(new JSONObject().put("md5", song.getString("md5")).put("name", song.getString("name"))
							.put("artist", song.getString("artist")).put("album", song.optString("album"))
							.put("rating", Math.round(m[0] * 100) / 100.0)
							.put("offset", (long) m[1] * Fingerprint.FRAME * 1000 / Fingerprint.RATE));
					best = Math.max(best, m[0]);
				}
			}
			found.sort((a, b) -> Double.compare(b.optDouble("rating"), a.optDouble("rating")));
			JSONArray data = new JSONArray();
			for (JSONObject f : found) {
				if (f.getDouble("rating") >= best - CLOSE) {
					data.put(f);
				}
			}
			st.table("recognitions").add(new JSONObject().put("uuid", req.get("uuid", "")).put("found", data.length()));
			return Store.ok(data);
		});
	}

	/** The signature the client library makes: FNV-1a 64 of the text, in hex. */
	static String sig(String text) {
		long h = 0xcbf29ce484222325L;
		for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
			h = (h ^ (b & 0xff)) * 0x100000001b3L;
		}
		return String.format("%016x", h);
	}
}
