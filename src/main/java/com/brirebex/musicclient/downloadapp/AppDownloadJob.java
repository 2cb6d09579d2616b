package com.brirebex.musicclient.downloadapp;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.brirebex.musicclient.recommend.app.AppRecommend;
import com.brirebex.musicclient.util.MRadarRestClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The download of one recommended app's APK to AppDownloadManager.getAppDownloadedPath(name).
 * The transfer runs on the manager's worker thread; the listener and the observers are told on
 * the main thread.
 */
public class AppDownloadJob {
	public static final int STATE_NONE = 0;
	public static final int STATE_DOWNLOADING = 1;
	public static final int STATE_WAITING = 3;
	public static final int STATE_DOWNLOADED = 4;
	public static final int STATE_INSTALLED = 5;

	private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

	private final Context mContext;
	private final AppRecommend mApp;
	private AppDownloadListener mListener;
	/** The state and progress the screens see: changed on the main thread only, in event order. */
	private int mState = STATE_NONE;
	private int mProgress;
	/** The download's own state, on the worker thread: none, waiting or downloading. */
	private int mRunState = STATE_NONE;
	private volatile boolean mCancel;

	public AppDownloadJob(Context context, AppRecommend app) {
		mContext = context.getApplicationContext();
		mApp = app;
		refreshState(mContext);
	}

	public AppRecommend getAppRecommand() {
		return mApp;
	}

	/** 0 not downloaded, 1 downloading, 3 waiting to download, 4 downloaded, 5 installed. */
	public int getState() {
		return mState;
	}

	/** 0..100 while downloading. */
	public int getProgress() {
		return mProgress;
	}

	public void setListener(AppDownloadListener listener) {
		mListener = listener;
	}

	/** Outside a download: 5 when the app's package is installed, else 4 when its APK is here, else 0. */
	public void refreshState(Context context) {
		if (mState == STATE_DOWNLOADING || mState == STATE_WAITING || isRunning()) {
			return;
		}
		if (isInstalled(context)) {
			mState = STATE_INSTALLED;
		} else if (new File(AppDownloadManager.getAppDownloadedPath(mApp.getName())).isFile()) {
			mState = STATE_DOWNLOADED;
		} else {
			mState = STATE_NONE;
		}
	}

	private boolean isInstalled(Context context) {
		if (mApp.getPackage() == null || mApp.getPackage().length() == 0) {
			return false;
		}
		try {
			context.getPackageManager().getPackageInfo(mApp.getPackage(), 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private synchronized boolean isRunning() {
		return mRunState != STATE_NONE;
	}

	/** Queues the download; a job already downloading or waiting stays as it is. */
	public void startDownload() {
		synchronized (this) {
			if (mRunState != STATE_NONE) {
				return;
			}
			mCancel = false;
			mRunState = STATE_WAITING;
		}
		post(-1, STATE_WAITING, 0);
		AppDownloadManager.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				download();
			}
		});
	}

	/** Stops a waiting or running download; its partial file is removed. */
	public void cancelDownload() {
		synchronized (this) {
			if (mRunState == STATE_WAITING) {
				// not started yet: download() will find the state changed and do nothing
				mRunState = STATE_NONE;
				post(3, STATE_NONE, 0);
			} else if (mRunState == STATE_DOWNLOADING) {
				mCancel = true;
			}
		}
	}

	private void download() {
		synchronized (this) {
			if (mRunState != STATE_WAITING) {
				return;
			}
			mRunState = STATE_DOWNLOADING;
		}
		post(0, STATE_DOWNLOADING, 0);
		File file = new File(AppDownloadManager.getAppDownloadedPath(mApp.getName()));
		File part = new File(file.getPath() + ".part");
		HttpURLConnection conn = null;
		try {
			file.getParentFile().mkdirs();
			conn = (HttpURLConnection) new URL(MRadarRestClient.mapUrl(mApp.getDownload())).openConnection();
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(20 * 1000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("HTTP " + conn.getResponseCode());
			}
			long total = conn.getContentLength();
			long count = 0;
			int reported = 0;
			InputStream is = conn.getInputStream();
			FileOutputStream os = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8 * 1024];
				int n;
				while ((n = is.read(buffer)) != -1) {
					if (mCancel) {
						break;
					}
					os.write(buffer, 0, n);
					count += n;
					int progress = total > 0 ? (int) (count * 100 / total) : 0;
					if (progress > reported) {
						reported = progress;
						post(1, STATE_DOWNLOADING, progress);
					}
				}
			} finally {
				os.close();
				is.close();
			}
			if (mCancel) {
				part.delete();
				end(3, STATE_NONE, 0);
				return;
			}
			file.delete();
			if (!part.renameTo(file)) {
				throw new Exception("cannot write " + file);
			}
			end(2, STATE_DOWNLOADED, 100);
		} catch (Exception e) {
			e.printStackTrace();
			part.delete();
			end(4, STATE_NONE, 0);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void end(int event, int state, int progress) {
		synchronized (this) {
			mRunState = STATE_NONE;
		}
		post(event, state, progress);
	}

	/**
	 * On the main thread: takes on the state and progress, then tells the listener of the event
	 * (0 start, 1 progress, 2 end, 3 cancel, 4 failed, -1 none) and the observers.
	 */
	private void post(final int event, final int state, final int progress) {
		sMainHandler.post(new Runnable() {
			@Override
			public void run() {
				mState = state;
				mProgress = progress;
				AppDownloadListener l = mListener;
				if (l != null) {
					switch (event) {
						case 0:
							l.onDownloadStart(AppDownloadJob.this);
							break;
						case 1:
							l.onDownloadProgress(AppDownloadJob.this);
							break;
						case 2:
							l.onDownloadEnd(AppDownloadJob.this);
							break;
						case 3:
							l.onDownloadCancel(AppDownloadJob.this);
							break;
						case 4:
							l.onDownloadFailed(AppDownloadJob.this);
							break;
						default:
							break;
					}
				}
				AppDownloadManager.getInstance().notifyObservers(AppDownloadJob.this);
			}
		});
	}
}
