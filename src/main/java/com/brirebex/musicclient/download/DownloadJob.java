/*
 * Runs one entry's download as a task on a shared executor and stamps each task with a run number,
 * so that a pause, a cancel or a new start makes any older task stop at its next check. State
 * changes happen under the job's lock, and listener calls are made only after the lock is left.
 * The two sizes are volatile so that other threads read the progress while the worker updates it.
 * download() first asks for the file's link, then requests the file with a Range header taken from
 * the partial file's length.
 */
package com.brirebex.musicclient.download;

import com.brirebex.musicclient.orm.download.OrmDownloadEntry;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadarRestClient;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Downloads one entry's mp3 on the given executor. start() queues it (state 3, waiting); when it
 * runs (state 2) it asks musicData/getmp3Link.php for the file's link, appends to the partial
 * .tdl file from where an earlier run stopped, and renames it to the .mp3 at the end (state 1).
 * pause() stops it (state 0) and keeps the partial file for a resume; cancel() stops it for good.
 * A failure leaves state 0 so that it can be resumed.
 */
public class DownloadJob {
	private static final String TAG = "DownloadJob";
	private static final String LINK_URL = "http://music.example/musicData/getmp3Link.php";

	private final ExecutorService mExecutor;
	private final OrmDownloadEntry mEntry;
	private final int mStartId;
	private DownloadJobListener mListener;
	private Future<?> mFuture;
	/** Bumped by start, pause and cancel: a run that is no longer the current one stops silently. */
	private int mRun;
	private boolean mCancelled;
	private volatile long mDownloadedSize;
	private volatile long mTotalSize;

	public DownloadJob(ExecutorService executor, OrmDownloadEntry entry, int startId) {
		mExecutor = executor;
		mEntry = entry;
		mStartId = startId;
		// A missing partial file has length 0; an existing one counts as already downloaded, so a
		// paused job shows its progress before it runs again.
		mDownloadedSize = new File(DownloadManager.getDownloadingPath(entry)).length();
	}

	public void setListener(DownloadJobListener listener) {
		mListener = listener;
	}

	public OrmDownloadEntry getDownloadEntry() {
		return mEntry;
	}

	public int getStartId() {
		return mStartId;
	}

	public long getDownloadedSize() {
		return mDownloadedSize;
	}

	public long getTotalSize() {
		return mTotalSize;
	}

	/** Queues the download; nothing happens while it is already queued or running. */
	public void start() {
		final int run;
		synchronized (this) {
			int state = mEntry.getDownloadState();
			// A task still queued or running is left alone. A finished task, or a state of 0 or 1,
			// lets the job start again, but a cancelled job never restarts.
			if (mCancelled || (mFuture != null && !mFuture.isDone() && (state == 2 || state == 3))) {
				return;
			}
			// The new number makes this task the current one, and every older task now fails
			// isCurrent.
			run = ++mRun;
			mEntry.setDownloadState(3);
			mFuture = mExecutor.submit(new Runnable() {
				@Override
				public void run() {
					download(run);
				}
			});
		}
		if (mListener != null) {
			mListener.onDownloadWaiting(this);
		}
	}

	public void pause() {
		synchronized (this) {
			if (mCancelled) {
				return;
			}
			mRun++;
			if (mFuture != null) {
				// cancel(false) does not interrupt a transfer already running; the bumped mRun
				// stops the read loop at its next buffer instead.
				mFuture.cancel(false);
			}
			mEntry.setDownloadState(0);
		}
		if (mListener != null) {
			mListener.onDownloadPause(this);
		}
	}

	public void cancel() {
		synchronized (this) {
			mCancelled = true;
			mRun++;
			if (mFuture != null) {
				mFuture.cancel(false);
			}
		}
		if (mListener != null) {
			mListener.onDownloadCancel(this);
		}
	}

	private synchronized boolean isCurrent(int run) {
		return run == mRun && !mCancelled;
	}

	private void download(int run) {
		synchronized (this) {
			// A task queued before a pause or cancel finds its number stale and ends without
			// touching the state.
			if (!isCurrent(run)) {
				return;
			}
			mEntry.setDownloadState(2);
		}
		if (mListener != null) {
			mListener.onDownloadStart(this);
		}
		File tdl = new File(DownloadManager.getDownloadingPath(mEntry));
		HttpURLConnection conn = null;
		try {
			String link = getLink();
			if (!tdl.getParentFile().exists()) {
				tdl.getParentFile().mkdirs();
			}
			long have = tdl.exists() ? tdl.length() : 0;
			conn = (HttpURLConnection) new URL(MRadarRestClient.mapUrl(link)).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			if (have > 0) {
				// For example, 300000 bytes on disk asks for "bytes=300000-", so only the rest is
				// sent.
				conn.setRequestProperty("Range", "bytes=" + have + "-");
			}
			int code = conn.getResponseCode();
			if (code != 200 && code != 206) {
				throw new Exception("HTTP " + code);
			}
			// A 200 means the server sent the whole file anyway, so the partial file is written
			// over from the start; only a 206 appends.
			boolean append = code == 206;
			if (!append) {
				have = 0;
			}
			long length = conn.getContentLength();
			// The total is what is on disk plus what is still to come, e.g. 300000 + 700000 =
			// 1000000; it is -1 when the server gives no length.
			mTotalSize = length < 0 ? -1 : have + length;
			mDownloadedSize = have;
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(tdl, append);
			try {
				byte[] buf = new byte[8192];
				int n;
				int lastProgress = -1;
				while ((n = in.read(buf)) > 0) {
					// A stale run returns here and leaves the partial file as it is for a later
					// resume; the finally block still closes both streams.
					if (!isCurrent(run)) {
						return;
					}
					out.write(buf, 0, n);
					mDownloadedSize += n;
					// For example, 450000 * 100 / 1000000 gives 45; the result is 0 while the
					// total is unknown.
					int progress = mTotalSize > 0 ? (int) (mDownloadedSize * 100 / mTotalSize) : 0;
					if (progress != lastProgress) {
						lastProgress = progress;
						mEntry.setProgress(progress);
						if (mListener != null) {
							mListener.onDownloadProgress(this);
						}
					}
				}
			} finally {
				out.close();
				in.close();
			}
			synchronized (this) {
				// The check comes before the rename, so a pause that lands at the very end does
				// not mark the entry as done.
				if (!isCurrent(run)) {
					return;
				}
				File mp3 = new File(DownloadManager.getDownloadedPath(mEntry));
				if (!tdl.renameTo(mp3)) {
					throw new Exception("rename failed: " + mp3);
				}
				mEntry.setProgress(100);
				mEntry.setMusic_path(mp3.getAbsolutePath());
				mEntry.setDownloadState(1);
			}
			if (mListener != null) {
				mListener.onDownloadEnd(this);
			}
		} catch (Exception e) {
			Logger.e(TAG, "download failed: " + e);
			synchronized (this) {
				// A failure in a stale run stays silent, because the pause, cancel or newer run
				// has already set the state.
				if (!isCurrent(run)) {
					return;
				}
				mEntry.setDownloadState(0);
			}
			if (mListener != null) {
				mListener.onDownloadException(this);
			}
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** The mp3's address from the server ("code" 0: the song has none). */
	private String getLink() throws Exception {
		String url = MRadarRestClient.mapUrl(LINK_URL) + "?md5=" + URLEncoder.encode(mEntry.getMd5(), "UTF-8")
				+ "&version=1.0";
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				body.write(buf, 0, n);
			}
			in.close();
			JSONObject json = new JSONObject(body.toString("UTF-8"));
			String link = json.optString("url", "");
			// A code of 0, or an empty url, throws into download()'s catch, which leaves state 0.
			if (json.optInt("code", 0) == 0 || link.length() == 0) {
				throw new Exception("no link for " + mEntry.getMd5());
			}
			return link;
		} finally {
			conn.disconnect();
		}
	}
}
