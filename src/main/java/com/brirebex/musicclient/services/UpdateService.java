/*
 * Downloads an APK named by the start intent, shows progress in a notification and opens the
 * system package installer when done. onHandleIntent runs on the IntentService worker thread: it
 * reads the extras, picks the target file under the update folder, posts createNotification to the
 * main-thread handler, then downloads on the same worker thread. Every notification change is
 * posted through that handler, so it runs after createNotification has built mContentView and
 * mNotification. On failure the same notification ID shows a failure text instead.
 */
package com.brirebex.musicclient.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.widget.RemoteViews;

import com.brirebex.musicclient.googleplay.R;
import com.brirebex.musicclient.googleplay.SplashActivity;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarRestClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateService extends IntentService{
	public static final String TAG = "UpdateService";
	private int mTitleId;
    private String mUrl;
    private String mAppName;
    /**
     * Built in onCreate on the main thread; all notification work is posted through it because
     * onHandleIntent runs on a worker thread.
     */
    private Handler mMainThreadHandler;
    private File mUpdateFile;
    private NotificationManager mNotificationManager ;
    private Notification mNotification;
    private RemoteViews mContentView;

	public UpdateService(){
		super("UpdateIntentService");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		mMainThreadHandler = new Handler();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		// titleId serves both as the notification ID and as the request code of its content
		// PendingIntent.
		mTitleId       =      intent.getIntExtra("titleId", 0);
		mUrl		   =      intent.getStringExtra("downloadurl");
		mAppName	   =      intent.getStringExtra("app_name");
		
		// With no mounted external storage the target file is not chosen here.
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){ 
           File rootDir = new File(MRadar.SDPath.SDPATH_DORESO_UPDATE); 
           if(!rootDir.exists()){ 
                rootDir.mkdirs();
           }
           //下载的apk文件
           File apkFile = new File(rootDir,mAppName+".apk"); 
           // A name that resolves outside the update folder, for example one containing "../",
           // leaves mUpdateFile null; opening the stream then throws, and the catch shows the
           // failure text.
           mUpdateFile = isInDirectory(rootDir, apkFile) ? apkFile : null;
		}
		
		mMainThreadHandler.post(new Runnable() {
			public void run() {
				createNotification();				
				Logger.e(TAG, "createNotification");
			}					
		});
		download();
	}
	
	private static boolean isInDirectory(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			// The trailing separator stops a sibling such as "/x/update2/a.apk" from matching the
			// base "/x/update".
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	public void createNotification(){
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNotification = new Notification();
		mNotification.icon = R.drawable.noti_icon;
		mNotification.tickerText = getResources().getString(R.string.more_version_begin_download);
		//自定义的RemoteView
		mContentView = new RemoteViews(this.getPackageName(),R.layout.notification_item);
		mContentView.setTextViewText(R.id.notificationTitle, getResources().getString(R.string.more_version_downloading));
		mContentView.setTextViewText(R.id.notificationPercent, "0%");
		// The bar runs from 0 to 100, so it takes the integer percent directly.
		mContentView.setProgressBar(R.id.notificationProgress, 100, 0, false);
		mNotification.contentView=mContentView;
		//自定义的切换程序PendingIntent
		Intent updateIntent = new Intent(this, SplashActivity.class);
		updateIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// SINGLE_TOP reuses a SplashActivity already on top instead of stacking a new one.
		mNotification.contentIntent = PendingIntent.getActivity(this, mTitleId, updateIntent, 0);
		mNotificationManager.notify(mTitleId, mNotification);
	}
	
	private void download() {
		URL url;
		HttpURLConnection conn = null;
		FileOutputStream os = null;
		InputStream is = null;
		try {
			url = new URL(MRadarRestClient.mapUrl(mUrl));
			conn = (HttpURLConnection) url.openConnection();
			// Connect timeout 10 s, read timeout 20 s; a timeout throws into the failure path.
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(20 * 1000);
			int total = conn.getContentLength();
			int count = 0;
			// A 404 is turned into an exception so it reaches the same failure notification as any
			// other error.
			if (conn.getResponseCode() == 404) {
				throw new Exception("connect error");
			}
			int oldProgress = -1, progress = 0;
			is = conn.getInputStream();
			os = new FileOutputStream(mUpdateFile);
            
			// Reads in 10 KB chunks.
			byte[] buffer = new byte[1024*10];
			int length = -1;
			while ((length = is.read(buffer)) != -1) {
				os.write(buffer, 0, length);
				count += length;
				// Integer percent of bytes so far; for example 40960 of 2000000 bytes gives
				// 4096000 / 2000000 = 2.
				progress = count * 100 / total;

				// Posts only when the whole percent rises, so the notification is redrawn at most
				// about 101 times, not once per chunk.
				if (progress > oldProgress) {
					oldProgress = progress;
					final int percent = oldProgress;
					mMainThreadHandler.post(new Runnable() {
						public void run() {
							mContentView.setTextViewText(R.id.notificationTitle, mAppName);
							mContentView.setTextViewText(R.id.notificationPercent, percent+"%");
							mContentView.setProgressBar(R.id.notificationProgress, 100, percent, false);
							mNotificationManager.notify(mTitleId, mNotification);
						}					
					});
				}
			}
    
			// Closing before the installer starts flushes the file; setting it to null keeps the
			// finally block from closing it again.
			os.close();
			os = null;
			Uri uri = Uri.fromFile(mUpdateFile);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// The APK MIME type makes the system offer the package installer; NEW_TASK is needed
			// to start an activity from a service.
			intent.setDataAndType(uri, "application/vnd.android.package-archive");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			mMainThreadHandler.post(new Runnable() {
				public void run() {
					Logger.e(TAG, "download complete");
					mNotificationManager.cancel(mTitleId);
				}					
			});
			

		} catch (Exception e) {
			e.printStackTrace();
			mMainThreadHandler.post(new Runnable() {
				public void run() {
					Logger.e(TAG, "download error");
					// Reuses the progress notification's ID, so the failure text replaces the
					// progress bar.
					mNotification.setLatestEventInfo(UpdateService.this, mAppName, getResources().getString(R.string.more_version_download_fail), null);
					mNotificationManager.notify(mTitleId, mNotification);
				}					
			});
		} finally {
			// Runs on success and on failure, closing whatever was opened and disconnecting.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if(conn != null) {
				conn.disconnect();
			}

		}
	}

}
