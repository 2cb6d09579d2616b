package com.brirebex.musicclient.lyric;

import android.os.Handler;

import com.brirebex.musicclient.googleplay.AppMRadar;
import com.brirebex.musicclient.googleplay.R;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUrl;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Makes sure the track's lyric file SDPATH_DORESO_LYRIC + md5 + ".lrc" exists, fetching the LRC
 * text from the lyric service when it does not, then sends LyricManager message 6 (the file is
 * there) or 7 (no lyric: the reason is left for LyricsBody.getLastLrcErrorMsg). Runs on a worker
 * thread; when cancelled it sends nothing.
 */
public class LoadLrcTask implements Runnable {
	private static final String TAG = "LoadLrcTask";

	public static final int MSG_LOADED = 6;
	public static final int MSG_FAILED = 7;

	private final DoresoMusicTrack mTrack;
	private final Handler mHandler;

	public LoadLrcTask(DoresoMusicTrack track, Handler handler) {
		mTrack = track;
		mHandler = handler;
	}

	@Override
	public void run() {
		File file = new File(MRadar.SDPath.SDPATH_DORESO_LYRIC + mTrack.getMd5() + ".lrc");
		if (file.isFile() && file.length() > 0) {
			send(MSG_LOADED);
			return;
		}
		String lrc = fetch(mTrack.getMd5());
		if (Thread.currentThread().isInterrupted()) {
			return;
		}
		if (lrc == null) {
			fail(R.string.lrc_load_fail);
			return;
		}
		if (lrc.trim().length() == 0) {
			fail(R.string.lrc_none);
			return;
		}
		try {
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(lrc.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (Exception e) {
			Logger.e(TAG, "cannot save " + file + ": " + e);
			file.delete();
			fail(R.string.lrc_load_fail);
			return;
		}
		send(MSG_LOADED);
	}

	/** The LRC text; "" when the song has none; null when the service cannot be reached. */
	private static String fetch(String md5) {
		final String[] body = new String[1];
		RequestParams params = new RequestParams();
		params.add("md5", md5);
		new SyncHttpClient().get(MRadarRestClient.mapUrl(MRadarUrl.LYRIC), params, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				body[0] = responseString == null ? "" : responseString;
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				Logger.e(TAG, "lyric request failed: " + throwable);
			}
		});
		return body[0];
	}

	private void fail(int reason) {
		LyricsBody.setLastLrcErrorMsg(AppMRadar.getInstance().getString(reason));
		send(MSG_FAILED);
	}

	private void send(int what) {
		if (!Thread.currentThread().isInterrupted() && mHandler != null) {
			mHandler.sendEmptyMessage(what);
		}
	}
}
