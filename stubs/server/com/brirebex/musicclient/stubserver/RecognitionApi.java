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
		// A user shares a hum of a song: its AMR audio is kept and gets a page and an audio URL.
		s.on("v4/humming", req -> {
			byte[] audio = req.files.get("data");
			if (!"POST".equals(req.method) || audio == null || st.userBy("uid", req.get("uid")) == null
					|| st.song(req.get("md5sum")) == null) {
				return Store.status(0, "bad hum");
			}
			String id = st.newId();
			String audioUrl = keepHumAudio(s, id, audio);
			st.table("humming").add(new JSONObject().put("id", id).put("md5sum", req.get("md5sum")).put("uid", req.get("uid"))
					.put("score", req.getInt("score", 0)).put("time", System.currentTimeMillis() / 1000)
					.put("audio_url", audioUrl));
			return Store.ok(new JSONObject().put("id", id)
					.put("audio_url", audioUrl)
					.put("share_url", s.url() + "/wap/hum?id=" + id));
		});
		s.on("v4/humming/audio", req -> {
			for (JSONObject a : st.table("hum_audio")) {
				if (a.getString("id").equals(req.get("id"))) {
					return java.util.Base64.getDecoder().decode(a.getString("audio"));
				}
			}
			return Store.status(0, "no such hum");
		});
		// The seeded hums (seed_social.json) are kept and served as the shared ones: a tone as long as the hum.
		try {
			for (JSONObject h : st.table("humming")) {
				if (!h.has("audio_url")) {
					h.put("audio_url", keepHumAudio(s, h.getString("id"),
							SongApi.wav(200 + 4 * h.getInt("score"), h.getInt("duration"))));
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("seed_social.json", e);
		}
	}

	/** Keeps a hum's audio for v4/humming/audio and answers the URL it is served at. */
	private static String keepHumAudio(StubServer s, String id, byte[] audio) throws Exception {
		s.store.table("hum_audio").add(new JSONObject().put("id", id).put("audio", java.util.Base64.getEncoder().encodeToString(audio)));
		return s.url() + "/v4/humming/audio?id=" + id;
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
