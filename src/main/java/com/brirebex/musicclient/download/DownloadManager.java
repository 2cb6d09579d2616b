/*
 * Keeps the in-memory view of song downloads for the whole process and forwards each user command
 * to DownloadService as an intent keyed by md5. getInstance builds one instance. Its constructor
 * loads unfinished and finished rows from DownloadEntryHelper into two lists and an md5 map.
 * Commands such as download, pause, resume and remove only send intents. The lists change when the
 * service calls back through the notify methods, which also pass the event on to every registered
 * DownloadObserver. The service resolves each md5 through getEntry, so an entry must be in the map
 * before its intent is sent.
 */
package com.brirebex.musicclient.download;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.brirebex.musicclient.googleplay.R;
import com.brirebex.musicclient.orm.download.DownloadEntryHelper;
import com.brirebex.musicclient.orm.download.OrmDownloadEntry;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadManager {
	public static final String TAG = "DownloadManager";
	/**
	 * Created on the first getInstance call and then kept; later calls ignore the Context they
	 * pass.
	 */
	private static DownloadManager mInstance = null;
	private Context mContext;
	/**
	 * Entries not yet finished; a plain ArrayList, unlike the two other collections.
	 */
	private List<OrmDownloadEntry> mDownloadingEntrys;
	private List<OrmDownloadEntry> mDownloadedEntrys;
	/**
	 * Every known entry from both lists, keyed by md5; a later entry with the same md5 replaces an
	 * earlier one.
	 */
	private Map<String, OrmDownloadEntry> mAllEntrys;
	private List<DownloadObserver> mObservers;

	public static synchronized DownloadManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new DownloadManager(context);
		}
		return mInstance;
	}

	private DownloadManager(Context context) {
		mContext = context;
		mAllEntrys = new HashMap<String, OrmDownloadEntry>();
		mDownloadingEntrys = new ArrayList<OrmDownloadEntry>();
		mDownloadedEntrys = Collections
				.synchronizedList(new ArrayList<OrmDownloadEntry>());
		DownloadEntryHelper helper = DownloadEntryHelper.getHelper(context);
		try {
			List<OrmDownloadEntry> noCompleteEntrys = helper
					.getNoCompleteDownload();

			for (OrmDownloadEntry entry : noCompleteEntrys) {
				// Unfinished rows are reset to state 0 on load, which is the state
				// startDownloadAll resumes.
				entry.setDownloadState(0);
				mDownloadingEntrys.add(entry);
				mAllEntrys.put(entry.getMd5(), entry);
			}

			List<OrmDownloadEntry> completeEntrys = helper
					.getCompleteDownload();
			for (OrmDownloadEntry entry : completeEntrys) {
				mDownloadedEntrys.add(entry);
				mAllEntrys.put(entry.getMd5(), entry);
			}
		} catch (Exception e) {
			// A failure keeps whatever was loaded so far, and the helper is still closed in
			// finally.
			e.printStackTrace();
		} finally {
			if (helper != null) {
				helper.close();
			}
		}

		// Built after the load, so it exists even if loading threw.
		mObservers = Collections
				.synchronizedList(new ArrayList<DownloadObserver>());
	}

	/**
	 * Rebuilds the finished list and the md5 map from the database but keeps the in-memory
	 * downloading list, re-adding its entries to the map first so they can still be resolved.
	 */
	public void reloadData() {
		Logger.e(TAG, "reloadData");
		DownloadEntryHelper helper = DownloadEntryHelper.getHelper(mContext);
		try {
			mDownloadedEntrys.clear();
			mAllEntrys.clear();
			for (OrmDownloadEntry entry : mDownloadingEntrys) {
				mAllEntrys.put(entry.getMd5(), entry);
			}

			List<OrmDownloadEntry> completeEntrys = helper
					.getCompleteDownload();
			for (OrmDownloadEntry entry : completeEntrys) {
				mDownloadedEntrys.add(entry);
				mAllEntrys.put(entry.getMd5(), entry);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (helper != null) {
				helper.close();
			}
		}

	}

	/**
	 * Returns the live list, not a copy, so callers see later changes.
	 */
	public List<OrmDownloadEntry> getDownloadingEntrys() {
		return mDownloadingEntrys;
	}

	public List<OrmDownloadEntry> getDownloadedEntrys() {
		return mDownloadedEntrys;
	}

	public OrmDownloadEntry getEntry(String md5) {
		return mAllEntrys.get(md5);
	}

	public void download(Context context, DoresoMusicTrack track) {
		if (track == null) {
			return;
		}

		// Records action code 8 with the track's md5 on every call, even when no download starts.
		MRadarUtil.Action.saveAction(context, 8, track.getMd5());

		// The checks below use list contains and so rely on OrmDownloadEntry equality. An entry
		// already queued or finished only shows a message, and a track with an empty md5 is
		// reported as local and is not queued.
		OrmDownloadEntry entry = MRadarUtil.getOrmDownloadEntry(track);
		if (mDownloadingEntrys.contains(entry)) {
			MRadarUtil.show(context, R.string.download_downloading);
		} else if (mDownloadedEntrys.contains(entry)) {
			MRadarUtil.show(context, R.string.download_downloaded);
		} else if (TextUtils.isEmpty(track.getMd5())) {
			MRadarUtil.show(context, R.string.download_local);
		} else {
			MRadarUtil
					.show(context, context
							.getString(R.string.download_will_download)
							+ track.getName());
			// 加入下载列表，启动download service下载
			mDownloadingEntrys.add(entry);
			// Must be mapped before the intent goes out, because onStartCommand resolves the md5
			// through getEntry and ignores an unknown one.
			mAllEntrys.put(entry.getMd5(), entry);

			Intent intent = new Intent(context, DownloadService.class);
			intent.setAction(DownloadService.ACTION_ADD_TO_DOWNLOAD);
			intent.putExtra(DownloadService.EXTRA_MD5, entry.getMd5());
			context.startService(intent);
		}

	}

	/**
	 * Changes no list itself, and an md5 not in the map is ignored; delLocalFile picks the action
	 * that also deletes the finished file.
	 */
	public void remove(Context context, OrmDownloadEntry entry,
			boolean delLocalFile) {
		if (!mAllEntrys.containsKey(entry.getMd5())) {
			return;
		}

		Intent intent = new Intent(context, DownloadService.class);
		if (delLocalFile) {
			intent.setAction(DownloadService.ACTION_REMOVE_DOWNLOAD_DELLOCAL);
			intent.putExtra(DownloadService.EXTRA_MD5, entry.getMd5());
		} else {
			intent.setAction(DownloadService.ACTION_REMOVE_DOWNLOAD);
			intent.putExtra(DownloadService.EXTRA_MD5, entry.getMd5());
		}
		context.startService(intent);
	}

	/**
	 * Only entries in the downloading list are sent, and the service does nothing for an entry
	 * with no tracked job.
	 */
	public void pause(Context context, OrmDownloadEntry entry) {
		if (mDownloadingEntrys.contains(entry)) {
			Intent intent = new Intent(context, DownloadService.class);
			intent.setAction(DownloadService.ACTION_PAUSE_DOWNLOAD);
			intent.putExtra(DownloadService.EXTRA_MD5, entry.getMd5());
			context.startService(intent);
		}
	}

	/**
	 * The service also creates a job when it has none for the entry, which is how entries loaded
	 * at startup get going.
	 */
	public void resume(Context context, OrmDownloadEntry entry) {
		if (mDownloadingEntrys.contains(entry)) {
			Intent intent = new Intent(context, DownloadService.class);
			intent.setAction(DownloadService.ACTION_RESUME_DOWNLOAD);
			intent.putExtra(DownloadService.EXTRA_MD5, entry.getMd5());
			context.startService(intent);
		}
	}

	/**
	 * Resumes only state 0 entries, such as those reset by the constructor.
	 */
	public void startDownloadAll(Context context) {
		for (OrmDownloadEntry entry : mDownloadingEntrys) {
			if (entry.getDownloadState() == 0) {
				resume(context, entry);
			}
		}
	}

	/**
	 * Pauses entries in state 2 or 3.
	 */
	public void pauseDownloadAll(Context context) {
		for (OrmDownloadEntry entry : mDownloadingEntrys) {
			if (entry.getDownloadState() == 3
					|| entry.getDownloadState() == 2) {
				pause(context, entry);
			}
		}
	}

	/**
	 * Removes entries in states 0, 2 and 3 and asks for their local files to be deleted.
	 */
	public void removeDownloadingAll(Context context) {
		for (OrmDownloadEntry entry : mDownloadingEntrys) {
			if (entry.getDownloadState() == 3
					|| entry.getDownloadState() == 2
					|| entry.getDownloadState() == 0) {
				remove(context, entry, true);
			}
		}
	}

	/**
	 * Removes finished entries in state 1 and asks for their files to be deleted.
	 */
	public void removeDownloadedAll(Context context) {
		for (OrmDownloadEntry entry : mDownloadedEntrys) {
			if (entry.getDownloadState() == 1) {
				remove(context, entry, true);
			}
		}
	}

	/**
	 * Builds the partial-file path from the two-digit track number and the cleaned name; for track
	 * 3 named "AC/DC" it is SDPATH_DORESO_MUSIC + "/03 - AC_DC.tdl".
	 */
	public static String getDownloadingPath(OrmDownloadEntry entry) {
		return String.format(MRadar.SDPath.SDPATH_DORESO_MUSIC
				+ File.separator + "%02d - %s.tdl", entry.getAlbumTrackNum(),
				toFileNamePart(entry.getTrackName()));
	}

	/**
	 * Replaces '/', '\\' and NUL with '_' so the name stays one path segment; null is returned as
	 * is.
	 */
	private static String toFileNamePart(String name) {
		if (name == null) {
			return null;
		}
		return name.replace('/', '_').replace('\\', '_').replace('\0', '_');
	}

	/**
	 * Uses the same name as getDownloadingPath with .mp3 in place of .tdl, so a finished file sits
	 * where its partial file was.
	 */
	public static String getDownloadedPath(OrmDownloadEntry entry) {
		return String.format(MRadar.SDPath.SDPATH_DORESO_MUSIC
				+ File.separator + "%02d - %s.mp3", entry.getAlbumTrackNum(),
				toFileNamePart(entry.getTrackName()));
	}

	/** 注销观察者 */
	public synchronized void unRegisterObserver(DownloadObserver observer) {

		if (mObservers != null && mObservers.contains(observer)) {
			mObservers.remove(observer);
		}
	}

	/** 注册观察者 */
	public synchronized void registerObserver(DownloadObserver observer) {
		mObservers.add(observer);
	}

	public synchronized void notifyDownloadStart(OrmDownloadEntry entry) {
		for (DownloadObserver observer : mObservers) {
			observer.onDownloadStart(entry);
		}

	}

	/**
	 * Moves the entry to the finished list before observers run, so they read the updated lists.
	 */
	public synchronized void notifyDownloadEnd(OrmDownloadEntry entry) {
		mDownloadedEntrys.add(entry);
		mDownloadingEntrys.remove(entry);

		for (DownloadObserver observer : mObservers) {
			observer.onDownloadEnd(entry);
		}
	}

	public synchronized void notifyDownloadPause(OrmDownloadEntry entry) {
		for (DownloadObserver observer : mObservers) {
			observer.onDownloadPause(entry);
		}

	}

	/**
	 * Drops the entry from both lists and the map, so a later download of the same md5 is accepted
	 * again.
	 */
	public synchronized void notifyDownloadRemove(OrmDownloadEntry entry) {
		mDownloadingEntrys.remove(entry);
		mDownloadedEntrys.remove(entry);
		mAllEntrys.remove(entry.getMd5());
		for (DownloadObserver observer : mObservers) {
			observer.onDownloadRemove(entry);
		}
	}

	public synchronized void notifyDownloadProgress(OrmDownloadEntry entry) {
		for (DownloadObserver observer : mObservers) {
			observer.onDownloadProgress(entry);
		}
	}

	public synchronized void notifyDownloadException(OrmDownloadEntry entry) {
		for (DownloadObserver observer : mObservers) {
			observer.onDownloadException(entry);
		}
	}

	public synchronized void notifyDownloadWaiting(OrmDownloadEntry entry) {
		for (DownloadObserver observer : mObservers) {
			observer.onDownloadWaiting(entry);
		}
	}

	/**
	 * Builds an entry from the track and checks the finished list by equality.
	 */
	public boolean isDownloadEnd(DoresoMusicTrack track) {
		return mDownloadedEntrys.contains(MRadarUtil
				.getOrmDownloadEntry(track));
	}

}
