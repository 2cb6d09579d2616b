/*
 * Stand-in for the music service that the app talks to, which cannot be had here: a plain Java
 * server on the JDK's com.sun.net.httpserver with in-memory state, seeded from seed.json. Each
 * path the app calls has a handler that does the real work on that state.
 */
package com.brirebex.musicclient.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class StubServer {

	/** Answers a request: a String is sent as JSON text, a byte[] as it is. */
	public interface Handler {
		Object handle(Req req) throws Exception;
	}

	/** One request, with the query, form and multipart fields in params and the file parts in files. */
	public static class Req {
		public String method;
		public String path;
		public final Map<String, String> params = new LinkedHashMap<String, String>();
		public final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();

		public String get(String name) {
			return params.get(name);
		}

		public String get(String name, String def) {
			String v = params.get(name);
			return v == null ? def : v;
		}

		public int getInt(String name, int def) {
			try {
				return Integer.parseInt(params.get(name));
			} catch (Exception e) {
				return def;
			}
		}
	}

	public final Store store;
	private final HttpServer http;
	private final Map<String, Handler> routes = new LinkedHashMap<String, Handler>();
	/** Every request received, oldest first. */
	public final List<Req> requests = Collections.synchronizedList(new ArrayList<Req>());

	private StubServer(int port) throws IOException {
		store = new Store();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.setExecutor(Executors.newFixedThreadPool(4));
		http.createContext("/", this::serve);
		CoreApi.register(this);
		SyncApi.register(this);
		AccountApi.register(this);
		PlayerApi.register(this);
		SongApi.register(this);
		SocialApi.register(this);
		HelpApi.register(this);
		RecognitionApi.register(this);
		SearchRankApi.register(this);
		PlazaApi.register(this);
		SettingsApi.register(this);
		ShareApi.register(this);
	}

	/** Starts a server on 127.0.0.1; port 0 takes a free one. */
	public static StubServer start(int port) throws IOException {
		StubServer s = new StubServer(port);
		s.http.start();
		return s;
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** Routes every request whose path ends with tail (e.g. "feedback/entire") to handler; null drops the route. */
	public void on(String tail, Handler handler) {
		if (handler == null) {
			routes.remove(tail);
		} else {
			routes.put(tail, handler);
		}
	}

	/** The last request whose path ends with tail, or null. */
	public Req last(String tail) {
		synchronized (requests) {
			for (int i = requests.size() - 1; i >= 0; i--) {
				if (requests.get(i).path.endsWith(tail)) {
					return requests.get(i);
				}
			}
		}
		return null;
	}

	private Handler route(String path) {
		Handler best = null;
		int len = -1;
		for (Map.Entry<String, Handler> e : routes.entrySet()) {
			if (path.endsWith(e.getKey()) && e.getKey().length() > len) {
				best = e.getValue();
				len = e.getKey().length();
			}
		}
		return best;
	}

	private void serve(HttpExchange ex) throws IOException {
		try {
			Req req = new Req();
			req.method = ex.getRequestMethod();
			req.path = ex.getRequestURI().getPath();
			parseForm(ex.getRequestURI().getRawQuery(), req.params);
			byte[] body = readAll(ex.getRequestBody());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data")) {
				parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), req);
			} else if (body.length > 0) {
				parseForm(new String(body, StandardCharsets.UTF_8), req.params);
			}
			requests.add(req);
			Handler h = route(req.path);
			if (h == null) {
				send(ex, 404, "{\"status\":0,\"msg\":\"no such path\"}".getBytes(StandardCharsets.UTF_8), "application/json");
				return;
			}
			Object out;
			synchronized (store) {
				out = h.handle(req);
			}
			if (out instanceof byte[]) {
				send(ex, 200, (byte[]) out, "application/octet-stream");
			} else {
				send(ex, 200, String.valueOf(out).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
		}
	}

	private static void send(HttpExchange ex, int code, byte[] data, String type) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		OutputStream os = ex.getResponseBody();
		os.write(data);
		os.close();
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private static void parseForm(String text, Map<String, String> into) throws IOException {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
		}
	}

	private static void parseMultipart(byte[] body, String boundary, Req req) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split("--" + boundary)) {
			int headEnd = part.indexOf("\r\n\r\n");
			if (headEnd < 0) {
				continue;
			}
			String head = part.substring(0, headEnd);
			String value = part.substring(headEnd + 4);
			if (value.endsWith("\r\n")) {
				value = value.substring(0, value.length() - 2);
			}
			int n = head.indexOf("name=\"");
			if (n < 0) {
				continue;
			}
			String name = head.substring(n + 6, head.indexOf('"', n + 6));
			byte[] data = value.getBytes(StandardCharsets.ISO_8859_1);
			if (head.contains("filename=") || head.contains("application/octet-stream")) {
				req.files.put(name, data);
			} else {
				req.params.put(name, new String(data, StandardCharsets.UTF_8));
			}
		}
	}

	public static void main(String[] args) throws Exception {
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
		System.out.println("stand-in server at " + s.url() + " (set -Dmusicclient.server=" + s.url() + ")");
	}
}
