package com.brirebex.musicclient.util;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;

/**
 * The app's HTTP client. Every URL passes through {@link #mapUrl(String)}, so that the
 * musicclient.server setting can point the app at another server.
 */
public class MRadarRestClient {

	/** Java system property naming the server every URL goes to, e.g. http://127.0.0.1:8765. */
	public static final String SERVER_PROPERTY = "musicclient.server";

	private static AsyncHttpClient client = new AsyncHttpClient();

	/**
	 * With the musicclient.server property set, replaces the URL's scheme, host and port with
	 * it and keeps path and query; otherwise answers the URL as written.
	 */
	public static String mapUrl(String url) {
		String server = System.getProperty(SERVER_PROPERTY);
		if (url == null || server == null || server.length() == 0) {
			return url;
		}
		int scheme = url.indexOf("://");
		if (scheme < 0) {
			return url;
		}
		int path = url.indexOf('/', scheme + 3);
		String rest = path < 0 ? "" : url.substring(path);
		if (server.endsWith("/")) {
			server = server.substring(0, server.length() - 1);
		}
		return server + rest;
	}

	public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		client.get(mapUrl(url), params, responseHandler);
	}

	/** POST with params as the body. */
	public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		client.post(mapUrl(url), params, responseHandler);
	}

	/** POST with urlParams in the query string and postParams as the body. */
	public static void post(String url, RequestParams urlParams, RequestParams postParams,
			AsyncHttpResponseHandler responseHandler) {
		client.post(AsyncHttpClient.getUrlWithQueryString(true, mapUrl(url), urlParams), postParams,
				responseHandler);
	}

	/** A GET on the calling thread; answers the body, or null on failure. */
	public static String getSync_A(String url, RequestParams params) {
		final String[] body = new String[1];
		new SyncHttpClient().get(mapUrl(url), params, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				body[0] = responseString;
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			}
		});
		return body[0];
	}

	/** Cancels every pending request: the requests are not tied to a Context. */
	public static void cancel(Context context) {
		client.cancelAllRequests(true);
	}
}
