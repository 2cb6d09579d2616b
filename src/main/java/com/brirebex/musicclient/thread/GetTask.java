/*
 * Runs one HTTP GET on its own thread and reports to the listener through a handler on the main
 * looper. start first posts onThreadStart. run then builds the query, reads a 2xx body as UTF-8
 * text, and posts either onComplete or onError, always followed by onFinish. Both posts go to the
 * same main-thread queue, so onThreadStart is delivered before the result.
 */
package com.brirebex.musicclient.thread;

import android.os.Handler;
import android.os.Looper;

import com.brirebex.musicclient.util.MRadarRestClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * A GET of url with the params as its query, on its own thread. The listener hears of it on the
 * main thread: onThreadStart, then onComplete with the body text or onError, then onFinish.
 */
public class GetTask extends Thread {

	public interface ThreadListener {
		void onThreadStart();

		void onFinish();

		void onError(String msg);

		void onComplete(Object object);
	}

	private final String mUrl;
	private final Map<String, String> mParams;
	private final ThreadListener mListener;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public GetTask(String url, Map<String, String> params, ThreadListener listener) {
		mUrl = url;
		mParams = params;
		mListener = listener;
	}

	@Override
	public synchronized void start() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.onThreadStart();
			}
		});
		super.start();
	}

	@Override
	public void run() {
		String body = null;
		String error = null;
		try {
			StringBuilder url = new StringBuilder(MRadarRestClient.mapUrl(mUrl));
			if (mParams != null) {
				// Appends to the query when the mapped url already has one: "path?b=1" with q = "a
				// b" becomes "path?b=1&q=a+b".
				char sep = url.indexOf("?") < 0 ? '?' : '&';
				for (Map.Entry<String, String> e : mParams.entrySet()) {
					url.append(sep).append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
							.append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
					sep = '&';
				}
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			int code = conn.getResponseCode();
			// Only 2xx codes read a body; any other code is reported as, for example, "HTTP 404".
			if (code / 100 == 2) {
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
				in.close();
				body = out.toString("UTF-8");
			} else {
				error = "HTTP " + code;
			}
			conn.disconnect();
		} catch (Exception e) {
			// An exception without a message is reported as the text "null".
			error = String.valueOf(e.getMessage());
		}
		final String result = body;
		final String msg = error;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// body is non-null only after a successful read, so exactly one of onComplete and
				// onError runs.
				if (result != null) {
					mListener.onComplete(result);
				} else {
					mListener.onError(msg);
				}
				mListener.onFinish();
			}
		});
	}
}
