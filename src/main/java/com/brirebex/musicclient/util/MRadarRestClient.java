package com.brirebex.musicclient.util;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * The app's HTTP client. Every URL passes through {@link #mapUrl(String)}, so that the
 * musicclient.server setting can point the app at another server.
 */
public class MRadarRestClient {

	/** Java system property naming the server every URL goes to, e.g. http://127.0.0.1:8765. */
	public static final String SERVER_PROPERTY = "musicclient.server";

	/**
	 * Each request gets its own HttpContext over the client's shared one: httpclient 4.5 keeps
	 * the request's connection in the context, and a shared one hands a request the connection
	 * of another, which that one may just have released ("Connection has been shut down").
	 */
	private static AsyncHttpClient client = new AsyncHttpClient() {
		@Override
		protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext httpContext,
				HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler,
				Context context) {
			return super.newAsyncHttpRequest(client, new BasicHttpContext(httpContext), uriRequest,
					contentType, responseHandler, context);
		}
	};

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
		BodyHandler handler = new BodyHandler();
		new SyncHttpClient().get(mapUrl(url), params, handler);
		return handler.body;
	}

	/** A POST with params as the body, on the calling thread; answers the body, or null on failure. */
	public static String postSync(String url, RequestParams params) {
		BodyHandler handler = new BodyHandler();
		new SyncHttpClient().post(mapUrl(url), params, handler);
		return handler.body;
	}

	/** Keeps the body of a successful answer. */
	private static class BodyHandler extends TextHttpResponseHandler {
		String body;

		@Override
		public void onSuccess(int statusCode, Header[] headers, String responseString) {
			body = responseString;
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
		}
	}

	/** Cancels every pending request: the requests are not tied to a Context. */
	public static void cancel(Context context) {
		client.cancelAllRequests(true);
	}
}
