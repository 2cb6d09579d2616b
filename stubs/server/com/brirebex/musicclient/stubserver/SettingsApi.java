/*
 * Stand-in server (see StubServer): the update check and the update APK, the settings screen's
 * game banners, the recommended apps with their pictures and APKs, and the install counter.
 * Seed: seed_settings.json; tests change the rows of store.table("versions") / ("apps").
 */
package com.brirebex.musicclient.stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.imageio.ImageIO;

class SettingsApi {

	static final String UPDATE_URL = "http://music.vendor.example/downloads/android/update.php";
	static final String APP_URL = "http://app.vendor.example/app/download/get";

	static void register(StubServer s) {
		try {
			routes(s);
		} catch (org.json.JSONException e) {
			throw new IllegalStateException("seed_settings.json", e);
		}
	}

	private static void routes(StubServer s) throws org.json.JSONException {
		final Store st = s.store;
		JSONObject seed = Store.seedFile("seed_settings.json");
		for (String table : new String[] { "versions", "banners", "apps" }) {
			JSONArray rows = seed.getJSONArray(table);
			for (int i = 0; i < rows.length(); i++) {
				st.table(table).add(rows.getJSONObject(i));
			}
		}
		// The current release of the app named by "app": "noupdate" when there is none.
		s.on("vendorData/getVersion.php", req -> {
			JSONObject v = find(st.table("versions"), "app", req.get("app", ""));
			if (v == null) {
				return "noupdate";
			}
			return new JSONObject().put("versionName", v.getString("versionName"))
					.put("versionInfo", v.optString("versionInfo"))
					.put("url", UPDATE_URL + "?version=" + v.getString("versionName")).toString();
		});
		s.on("downloads/android/update.php", req -> {
			JSONObject v = find(st.table("versions"), "versionName", req.get("version"));
			if (v == null) {
				throw new IllegalArgumentException("no such version");
			}
			return apk("update " + v.getString("versionName"), v.getInt("apk_size"));
		});
		s.on("banner/get", req -> {
			JSONArray out = new JSONArray();
			for (JSONObject b : st.table("banners")) {
				if (String.valueOf(b.getInt("location")).equals(req.get("location"))) {
					out.put(new JSONObject().put("id", b.getString("id")).put("title", b.getString("title"))
							.put("pic", "http://music.vendor.example/apptest/v2.php/banner/pic?id=" + b.getString("id"))
							.put("url", b.getString("url")));
				}
			}
			return Store.ok(out);
		});
		s.on("banner/pic", req -> png(req.get("id", "")));
		s.on("app/view1/get_app_recommend", req -> {
			JSONArray out = new JSONArray();
			for (JSONObject a : st.table("apps")) {
				String id = a.getString("id");
				String pic = "http://app.vendor.example/app/view1/pic?name=";
				out.put(new JSONObject().put("name", a.getString("name")).put("desc", a.getString("desc"))
						.put("size", a.getString("size")).put("package", a.getString("package"))
						.put("icon", pic + id + "_icon").put("pic1", pic + id + "_1").put("pic2", pic + id + "_2")
						.put("pic3", pic + id + "_3").put("download", APP_URL + "?id=" + id));
			}
			return Store.ok(out);
		});
		s.on("app/view1/pic", req -> png(req.get("name", "")));
		s.on("app/download/get", req -> {
			JSONObject a = find(st.table("apps"), "id", req.get("id"));
			if (a == null) {
				throw new IllegalArgumentException("no such app");
			}
			return apk(a.getString("package"), a.getInt("apk_size"));
		});
		JSONArray builtin = seed.getJSONArray("builtin_downloads");
		for (int i = 0; i < builtin.length(); i++) {
			final JSONObject d = builtin.getJSONObject(i);
			s.on(d.getString("path"), req -> apk(d.getString("path"), d.getInt("apk_size")));
		}
		s.on("app/count_down/count", req -> {
			st.table("app_count").add(new JSONObject().put("type", req.get("type", "")).put("name", req.get("name", "")));
			return Store.ok(null);
		});
	}

	private static JSONObject find(List<JSONObject> rows, String field, String value) {
		for (JSONObject r : rows) {
			if (r.optString(field).equals(value)) {
				return r;
			}
		}
		return null;
	}

	/** An APK's bytes as the server makes them: a zip signature, the label, then filler. */
	static byte[] apk(String label, int size) {
		byte[] head = ("PK\u0003\u0004" + label + "\n").getBytes(StandardCharsets.ISO_8859_1);
		byte[] out = new byte[Math.max(size, head.length)];
		System.arraycopy(head, 0, out, 0, head.length);
		for (int i = head.length; i < out.length; i++) {
			out[i] = (byte) (i * 31 + label.length());
		}
		return out;
	}

	/** A small picture whose colour depends on its name. */
	static byte[] png(String name) throws Exception {
		BufferedImage img = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
		int rgb = new Color(name.hashCode() | 0x404040).getRGB();
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				img.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
