package com.brirebex.musicclient.downloadapp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.brirebex.musicclient.recommend.app.AppRecommend;
import com.brirebex.musicclient.util.MRadar;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The recommended apps' download jobs, one per app name. AppDownloadService runs them; the
 * screens observe them.
 */
public class AppDownloadManager {
	private static AppDownloadManager sInstance;

	private final ArrayList<AppDownloadJob> mJobs = new ArrayList<AppDownloadJob>();
	private final List<AppDownloadObserver> mObservers = new CopyOnWriteArrayList<AppDownloadObserver>();
	/** One download at a time; the others wait (state 3). */
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

	public static synchronized AppDownloadManager getInstance() {
		if (sInstance == null) {
			sInstance = new AppDownloadManager();
		}
		return sInstance;
	}

	/** The live list of jobs: the app list's adapter keeps it. */
	public ArrayList<AppDownloadJob> getJobs() {
		return mJobs;
	}

	public AppDownloadJob getJob(String appName) {
		if (appName == null) {
			return null;
		}
		for (AppDownloadJob job : mJobs) {
			if (appName.equals(job.getAppRecommand().getName())) {
				return job;
			}
		}
		return null;
	}

	/** Adds the job; it replaces an idle job of the same name, and a running one stays. */
	public void addJob(AppDownloadJob job) {
		String name = job.getAppRecommand().getName();
		for (int i = 0; i < mJobs.size(); i++) {
			AppDownloadJob old = mJobs.get(i);
			if (old.getAppRecommand().getName().equals(name)) {
				if (old.getState() != AppDownloadJob.STATE_DOWNLOADING
						&& old.getState() != AppDownloadJob.STATE_WAITING) {
					mJobs.set(i, job);
				}
				return;
			}
		}
		mJobs.add(job);
	}

	public void addJobs(ArrayList<AppDownloadJob> jobs) {
		for (AppDownloadJob job : jobs) {
			addJob(job);
		}
	}

	public void registerObserver(AppDownloadObserver observer) {
		if (!mObservers.contains(observer)) {
			mObservers.add(observer);
		}
	}

	public void unregisterObserver(AppDownloadObserver observer) {
		mObservers.remove(observer);
	}

	void notifyObservers(AppDownloadJob job) {
		for (AppDownloadObserver o : mObservers) {
			o.onAppDownloadStateChanged(job);
		}
	}

	void execute(Runnable download) {
		mExecutor.execute(download);
	}

	/** Starts the download of the job added under this name. */
	public static void downloadApp(Context context, String name) {
		Intent intent = new Intent(context, AppDownloadService.class);
		intent.setAction(AppDownloadService.ACTION_ADD_TO_DOWNLOAD);
		intent.putExtra("appname", name);
		context.startService(intent);
	}

	public static void cancelDownload(Context context, String name) {
		Intent intent = new Intent(context, AppDownloadService.class);
		intent.setAction(AppDownloadService.ACTION_CANCEL_DOWNLOAD);
		intent.putExtra("appname", name);
		context.startService(intent);
	}

	/** Hands the downloaded APK to the installer. */
	public static void installApp(Context context, String name) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(getAppDownloadedPath(name))),
				"application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** Where the app's APK is saved: <root>/app/<name>.apk (a '/' in the name becomes '_'). */
	public static String getAppDownloadedPath(String name) {
		return MRadar.SDPath.SDPATH_ROOT_PATH_DORESO + File.separator + "app" + File.separator
				+ name.replace('/', '_') + ".apk";
	}

	/**
	 * The jobs of a get_app_recommend answer:
	 * {"status":1,"data":[{name,desc,size,icon,pic1,pic2,pic3,download,package}]}; empty when the
	 * answer is not that.
	 */
	public static ArrayList<AppDownloadJob> parseAppDownlaodJob(Context context, String json) {
		ArrayList<AppDownloadJob> jobs = new ArrayList<AppDownloadJob>();
		try {
			JSONObject o = new JSONObject(json);
			if (o.optInt("status") != 1) {
				return jobs;
			}
			JSONArray data = o.getJSONArray("data");
			for (int i = 0; i < data.length(); i++) {
				JSONObject a = data.getJSONObject(i);
				AppRecommend app = new AppRecommend();
				app.setName(a.getString("name"));
				app.setDesc(a.optString("desc"));
				app.setSize(a.optString("size"));
				app.setIcon(a.optString("icon"));
				app.setPic1(a.optString("pic1"));
				app.setPic2(a.optString("pic2"));
				app.setPic3(a.optString("pic3"));
				app.setDownload(a.getString("download"));
				app.setPackage(a.optString("package"));
				jobs.add(new AppDownloadJob(context, app));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jobs;
	}
}
