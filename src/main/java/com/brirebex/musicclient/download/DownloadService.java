/*
 * Runs the download queue as an Android started service. onStartCommand maps each intent's action
 * and md5 to an entry held by DownloadManager, then adds, pauses, resumes or removes that entry's
 * DownloadJob. Jobs share one single-thread executor and are tracked in mJobs by entry. Job
 * callbacks are posted to a Handler made in onCreate. There they update the download row through
 * DownloadEntryHelper, show or clear notifications, add a local playlist row when a download ends,
 * and report to DownloadManager's notify methods. onDestroy stops the executor and closes both
 * database helpers.
 */
package com.brirebex.musicclient.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.brirebex.musicclient.PinyinComparator.PinyinUtils;
import com.brirebex.musicclient.googleplay.ActivityBase;
import com.brirebex.musicclient.googleplay.ActivityDownload;
import com.brirebex.musicclient.googleplay.R;
import com.brirebex.musicclient.orm.download.DownloadEntryHelper;
import com.brirebex.musicclient.orm.download.OrmDownloadEntry;
import com.brirebex.musicclient.orm.playlist.OrmLocal;
import com.brirebex.musicclient.orm.playlist.PlaylistHelper;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarUtil;

import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadService extends Service {
	public static final String TAG = "DownloadService";
	public static final String ACTION_ADD_TO_DOWNLOAD = "add_to_download";
	public static final String ACTION_PAUSE_DOWNLOAD = "pause_download";
	public static final String ACTION_RESUME_DOWNLOAD = "resume_download";
	public static final String ACTION_REMOVE_DOWNLOAD = "remove_download";
	public static final String ACTION_REMOVE_DOWNLOAD_DELLOCAL = "remove_download_dellocal";
	public static final String EXTRA_MD5 = "md5";

	/**
	 * Handed to each DownloadJob the service creates, so jobs share this one worker thread;
	 * shutdownNow in onDestroy interrupts it.
	 */
	private ExecutorService mSingleThreadExecutor = Executors
			.newSingleThreadExecutor();
	/**
	 * Jobs still tracked, keyed by entry, so lookups rely on OrmDownloadEntry's equals and
	 * hashCode; notifyScanCompleted stops the service only when this map is empty.
	 */
	private HashMap<OrmDownloadEntry, DownloadJob> mJobs = new HashMap<OrmDownloadEntry, DownloadJob>();
	private final static int DOWNLOAD_NOTIFY_START = 0;
	/**
	 * displayNotification treats any type other than DOWNLOAD_NOTIFY_START as the finished case.
	 */
	private final static int DOWNLOAD_NOTIFY_END = 2;
	private Context mContext;
	private Handler mHandler;
	private DownloadEntryHelper mDownloadMusicHelper;
	private PlaylistHelper mPlaylistHelper;
	private NotificationManager mNotificationManager;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;
		// A no-argument Handler binds to the looper of the thread running onCreate, the main
		// thread for a service, so each posted callback runs there, as onStartCommand does.
		mHandler = new Handler();
		// Added to the shared ActivityBase.mAllService list and removed again in onDestroy.
		ActivityBase.mAllService.add(DownloadService.this);
		mDownloadMusicHelper = DownloadEntryHelper.getHelper(this);
		mPlaylistHelper = PlaylistHelper.getHelper(this);
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is ignored. Each action looks up the entry by md5, and an md5 unknown to
		// DownloadManager gives null, which every handler below ignores.
		if (intent != null) {
			String action = intent.getAction();
			if (action.equals(ACTION_ADD_TO_DOWNLOAD)) {
				String md5 = intent.getStringExtra(EXTRA_MD5);
				OrmDownloadEntry downloadEntry = DownloadManager.getInstance(
						this).getEntry(md5);
				addToDownloadQueue(downloadEntry, startId);
			} else if (action.equals(ACTION_REMOVE_DOWNLOAD)) {
				String md5 = intent.getStringExtra(EXTRA_MD5);
				OrmDownloadEntry downloadEntry = DownloadManager.getInstance(
						this).getEntry(md5);
				removeDownload(downloadEntry, startId, false);
			} else if (action.equals(ACTION_REMOVE_DOWNLOAD_DELLOCAL)) {
				String md5 = intent.getStringExtra(EXTRA_MD5);
				OrmDownloadEntry downloadEntry = DownloadManager.getInstance(
						this).getEntry(md5);
				removeDownload(downloadEntry, startId, true);
			} else if (action.equals(ACTION_PAUSE_DOWNLOAD)) {
				String md5 = intent.getStringExtra(EXTRA_MD5);
				OrmDownloadEntry downloadEntry = DownloadManager.getInstance(
						this).getEntry(md5);
				pauseDownload(downloadEntry, startId);
			} else if (action.equals(ACTION_RESUME_DOWNLOAD)) {
				String md5 = intent.getStringExtra(EXTRA_MD5);
				OrmDownloadEntry downloadEntry = DownloadManager.getInstance(
						this).getEntry(md5);
				resumeDownload(downloadEntry, startId);
			}
		}
		// START_NOT_STICKY: if the process is killed, the system does not recreate the service for
		// these intents.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mSingleThreadExecutor.shutdownNow();
		if (mDownloadMusicHelper != null) {
			mDownloadMusicHelper.close();
			mDownloadMusicHelper = null;
		}
		if (mPlaylistHelper != null) {
			mPlaylistHelper.close();
			mPlaylistHelper = null;
		}
		ActivityBase.mAllService.remove(DownloadService.this);
	}

	/**
	 * The notification id is the job's startId, so the finished notice replaces the ongoing one
	 * for the same job, and the cancel calls in the callbacks remove it.
	 */
	private void displayNotification(DownloadJob job, int type) {
		// 设置点击消息时执行的动作（打开下载界面）
		if (job != null) {
			String title = job.getDownloadEntry().getTrackName()
					+ " - "
					+ job.getDownloadEntry().getArtistName();
			if (type == DOWNLOAD_NOTIFY_START) {
				Notification mNotification = new Notification(
						android.R.drawable.stat_sys_download, title,
						System.currentTimeMillis());
				Intent startActivityIntent = new Intent(this,
						ActivityDownload.class);
				startActivityIntent.putExtra("downloaded", false);
				// Every notification uses request code 0, so with FLAG_UPDATE_CURRENT the latest
				// notification's downloaded extra applies to all of them.
				PendingIntent contentIntent = PendingIntent.getActivity(this,
						0, startActivityIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				mNotification.setLatestEventInfo(this,
						getResources().getString(R.string.downloading), title,
						contentIntent);
				// Ongoing, so the user cannot swipe it away while the download runs.
				mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
				mNotificationManager.notify(job.getStartId(), mNotification);
			} else {
				Notification mNotification = new Notification(
						android.R.drawable.stat_sys_download_done, title,
						System.currentTimeMillis());
				Intent startActivityIntent = new Intent(this,
						ActivityDownload.class);
				startActivityIntent.putExtra("downloaded", true);
				PendingIntent contentIntent = PendingIntent.getActivity(this,
						0, startActivityIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				mNotification.setLatestEventInfo(this,
						getResources().getString(R.string.downloaded), title,
						contentIntent);

				// Auto cancel clears the finished notice when the user taps it.
				mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
				mNotificationManager.notify(job.getStartId(), mNotification);
			}
		}
	}

	private void addToDownloadQueue(OrmDownloadEntry downloadEntry, int startId) {
		if (downloadEntry == null) {
			return;
		}
		// Stamps the current login uid and saves the row before the job exists.
		downloadEntry.setUid(MRadar.Login.UID);
		mDownloadMusicHelper.save(downloadEntry);
		DownloadJob mCurrentJob = new DownloadJob(mSingleThreadExecutor,
				downloadEntry, startId);
		// The job is tracked and given the listener before start, so its first callbacks can find
		// and remove it; adding the same entry again replaces the tracked job.
		mJobs.put(downloadEntry, mCurrentJob);
		mCurrentJob.setListener(mDownloadJobListener);
		mCurrentJob.start();
		// Only logs; a zero size does not stop the job.
		if (mCurrentJob.getDownloadedSize() == 0) {
			Logger.e(TAG, "Downloaded size is 0.");
		}
	}

	private void pauseDownload(OrmDownloadEntry downloadEntry, int startId) {
		// With no tracked job nothing happens, and no pause callback follows.
		DownloadJob mCurrentJob = mJobs.get(downloadEntry);
		if (mCurrentJob != null)
			mCurrentJob.pause();
	}

	private void resumeDownload(OrmDownloadEntry downloadEntry, int startId) {
		if (downloadEntry == null) {
			return;
		}
		// Reuses the tracked job, such as one paused earlier, or makes one for entries with none,
		// like those loaded at startup; a new job takes this intent's startId as its notification
		// id.
		DownloadJob mCurrentJob = mJobs.get(downloadEntry);
		if (mCurrentJob == null) {
			mCurrentJob = new DownloadJob(mSingleThreadExecutor, downloadEntry,
					startId);
			mJobs.put(downloadEntry, mCurrentJob);
		}
		mCurrentJob.setListener(mDownloadJobListener);
		mCurrentJob.start();
	}

	private void removeDownload(OrmDownloadEntry entry, int startId,
			boolean delLocal) {
		if (entry == null) {
			return;
		}
		// State 2 is handled by cancelling the live job, and onDownloadCancel then removes the row
		// and the partial file. Every other state deletes the row here, using delete(entry) for
		// state 1, and also deletes the matching local playlist rows. A paused or queued entry's
		// job is cancelled too, so that it cannot run later, and its partial file goes.
		if (entry.getDownloadState() != 2) {
			// Taken out of mJobs, so notifyScanCompleted no longer counts it.
			DownloadJob queued = mJobs.remove(entry);
			if (queued != null) {
				queued.cancel();
			}
			new File(DownloadManager.getDownloadingPath(entry)).delete();
			// State 1 rows use delete(entry); the others use the three-argument form, the same
			// call the cancel path uses.
			if (entry.getDownloadState() == 1) {
				mDownloadMusicHelper.delete(entry);
			} else {
				mDownloadMusicHelper.delete(entry, true, false);
			}
			try {
				DeleteBuilder<OrmLocal, Integer> db = mPlaylistHelper
						.getDao_local().deleteBuilder();
				// Removes every local playlist row whose md5 column matches, so the song also
				// leaves the local list; a SQL failure is only printed and the removal goes on.
				db.where().eq("md5", entry.getMd5());
				db.delete();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			// Observers hear of the removal before the finished file, when asked for, is deleted.
			DownloadManager.getInstance(mContext).notifyDownloadRemove(entry);
			if (delLocal) {
				new File(DownloadManager.getDownloadedPath(entry)).delete();
				// Also drops the deleted file's record from the content resolver.
				MRadarUtil.deleteFromContentResolver(this,
						DownloadManager.getDownloadedPath(entry));
			}
		} else {
			// delLocal has no effect here, and with no tracked job the entry is left as it is and
			// nobody is notified.
			DownloadJob job = mJobs.get(entry);
			Logger.e(TAG, "job = " + job);
			if (job != null) {
				job.cancel();
				mDownloadMusicHelper.delete(entry, true, false);
			}
		}

	}

	/**
	 * 没有下载任务时停止service
	 */
	public void notifyScanCompleted() {
		// Paused jobs stay in mJobs and so keep the service from stopping; only end, exception,
		// cancel and removal take jobs out.
		if (mJobs.size() == 0) {
			stopSelf();
		}
	}

	/**
	 * Job threads call these methods; each posts its work to mHandler, so row updates, mJobs
	 * changes and observer calls happen on the handler's thread in the order they were posted.
	 */
	private DownloadJobListener mDownloadJobListener = new DownloadJobListener() {

		@Override
		public void onDownloadEnd(final DownloadJob job) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					OrmDownloadEntry downloadEntry = job.getDownloadEntry();
					displayNotification(job, DOWNLOAD_NOTIFY_END);
					mDownloadMusicHelper.updateDownloadEntryState(downloadEntry);
					// Records the finished file as a local playlist entry with its title, singer,
					// album, initials and final .mp3 path.
					OrmLocal ormLocal = new OrmLocal();
					ormLocal.setMd5(downloadEntry.getMd5());
					ormLocal.setTitle(downloadEntry.getTrackName());
					ormLocal.setSinger(downloadEntry.getArtistName());
					ormLocal.setAlbum(downloadEntry.getAlbumName());
					// A failed pinyin conversion leaves that initial unset, and the row is still
					// stored.
					try {
						ormLocal.setSingerfirst(PinyinUtils.converterToFirstSpell(downloadEntry.getArtistName()));
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						ormLocal.setFirst(PinyinUtils.converterToFirstSpell(downloadEntry.getTrackName()));
					} catch (Exception e) {
						e.printStackTrace();
					}
					ormLocal.setMusic_path(DownloadManager.getDownloadedPath(downloadEntry));
					try {
						mPlaylistHelper.getDao_local().createIfNotExists(ormLocal);
					} catch (SQLException e) {
						e.printStackTrace();
					}
					// The job leaves mJobs before DownloadManager moves the entry to its finished
					// list, and the media scanner gets the final path last.
					mJobs.remove(downloadEntry);
					DownloadManager.getInstance(mContext).notifyDownloadEnd(downloadEntry);
					new MediaScannerNotifier(DownloadService.this,
								ormLocal.getMusic_path());
				}
			});
		}

		@Override
		public void onDownloadException(final DownloadJob job) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// Clears the ongoing notice, saves the entry state and drops the job, so a
					// later resume builds a new job.
					mNotificationManager.cancel(job.getStartId());
					OrmDownloadEntry entry = job.getDownloadEntry();
					mDownloadMusicHelper.updateDownloadEntryState(entry);
					mJobs.remove(entry);
					// Shows the track name followed by the download-failure string.
					MRadarUtil.show(
							getApplicationContext(),
							entry.getTrackName()
									+ MRadarUtil.getString(
											getApplicationContext(),
											R.string.more_version_download_fail));
					DownloadManager.getInstance(mContext)
							.notifyDownloadException(entry);
				}
			});
		}

		@Override
		public void onDownloadProgress(final DownloadJob job) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// Only forwards progress; nothing is written to the database here.
					DownloadManager.getInstance(mContext).notifyDownloadProgress(
							job.getDownloadEntry());
				}
			});
		}

		@Override
		public void onDownloadStart(final DownloadJob job) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (job != null) {
						displayNotification(job, DOWNLOAD_NOTIFY_START);
						mDownloadMusicHelper.updateDownloadEntryState(job
								.getDownloadEntry());
						DownloadManager.getInstance(mContext)
								.notifyDownloadStart(job.getDownloadEntry());
					}
				}
			});

		}

		@Override
		public void onDownloadPause(final DownloadJob job) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// The job stays in mJobs, so a resume restarts the same job object.
					mNotificationManager.cancel(job.getStartId());
					OrmDownloadEntry entry = job.getDownloadEntry();
					mDownloadMusicHelper.updateDownloadEntryState(entry);
					DownloadManager.getInstance(mContext)
							.notifyDownloadPause(entry);
				}
			});
		}

		@Override
		public void onDownloadCancel(final DownloadJob job) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// Clears the notice, deletes the row, stops tracking the job, deletes the
					// partial .tdl file and tells DownloadManager, which drops the entry from its
					// lists and map.
					mNotificationManager.cancel(job.getStartId());
					OrmDownloadEntry entry = job.getDownloadEntry();
					mDownloadMusicHelper.delete(entry, true, false);
					mJobs.remove(entry);
					new File(DownloadManager.getDownloadingPath(entry))
							.delete();
					DownloadManager.getInstance(mContext)
							.notifyDownloadRemove(entry);
				}
			});
		}

		@Override
		public void onDownloadWaiting(final DownloadJob job) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// onDestroy sets the helper to null, and a runnable posted before that can run
					// afterwards, so it is checked here.
					if (job != null && mDownloadMusicHelper != null) {
						mDownloadMusicHelper.updateDownloadEntryState(job
								.getDownloadEntry());
						DownloadManager.getInstance(mContext)
								.notifyDownloadWaiting(job.getDownloadEntry());
					}
				}
			});

		}
	};
}
