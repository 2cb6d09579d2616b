/*
 * The stand-in server's in-memory state (see StubServer): the seed catalogue and users, and one
 * list of rows per kind of thing the app writes.
 */
package com.brirebex.musicclient.stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Store {

	public final JSONObject seed;
	public final List<JSONObject> users = new ArrayList<JSONObject>();
	public final List<JSONObject> songs = new ArrayList<JSONObject>();
	private final Map<String, List<JSONObject>> tables = new HashMap<String, List<JSONObject>>();
	private long nextId = 1000;

	public Store() {
		seed = seedFile("seed.json");
		try {
			JSONArray u = seed.getJSONArray("users");
			for (int i = 0; i < u.length(); i++) {
				users.add(u.getJSONObject(i));
			}
			JSONArray s = seed.getJSONArray("songs");
			for (int i = 0; i < s.length(); i++) {
				songs.add(s.getJSONObject(i));
			}
		} catch (Exception e) {
			throw new IllegalStateException("seed.json", e);
		}
	}

	/** Another seed file beside seed.json (one per part of the app), as JSON. */
	public static JSONObject seedFile(String name) {
		try (InputStream in = Store.class.getResourceAsStream(name)) {
			return new JSONObject(new String(StubServer.readAll(in), StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException(name, e);
		}
	}

	public synchronized String newId() {
		return String.valueOf(nextId++);
	}

	/** The rows of one kind, created empty on first use. */
	public List<JSONObject> table(String name) {
		List<JSONObject> t = tables.get(name);
		if (t == null) {
			t = new ArrayList<JSONObject>();
			tables.put(name, t);
		}
		return t;
	}

	public JSONObject userBy(String field, String value) {
		if (value == null) {
			return null;
		}
		for (JSONObject u : users) {
			if (value.equalsIgnoreCase(u.optString(field))) {
				return u;
			}
		}
		return null;
	}

	/** The user the token belongs to, or null. */
	public JSONObject userByToken(String token) {
		return token == null || token.isEmpty() ? null : userBy("token", token);
	}

	public JSONObject song(String md5) {
		for (JSONObject s : songs) {
			if (s.optString("md5").equals(md5)) {
				return s;
			}
		}
		return null;
	}

	public static String ok(Object data) {
		JSONObject o = new JSONObject();
		try {
			o.put("status", 1);
			if (data != null) {
				o.put("data", data);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return o.toString();
	}

	public static String status(int status, String msg) {
		JSONObject o = new JSONObject();
		try {
			o.put("status", status);
			o.put("msg", msg);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return o.toString();
	}
}
