/*
 * Runs app downloads in the background and shows their progress in the status bar. Start intents
 * carry an action and an "appname" extra; the service looks the job up in the shared
 * AppDownloadManager, attaches its one listener and starts or cancels it. The listener redraws a
 * progress notification keyed by the app's id on start and progress, and removes it on failure or
 * cancel. On completion it opens the package installer for the downloaded file, removes the
 * notification and sends an install count request. The service adds itself to
 * ActivityBase.mAllService while alive.
 */
package com.brirebex.musicclient.downloadapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brirebex.musicclient.googleplay.ActivityBase;
import com.brirebex.musicclient.googleplay.R;
import com.brirebex.musicclient.util.MRadarRestClient;

import java.io.File;

import org.apache.http.Header;

public class AppDownloadService extends Service {

    private NotificationManager mNotificationManager;
    private Handler mHandler;
    /**
     * One Notification object is reused for every job; displayNotify gives it a fresh RemoteViews
     * each time, so jobs running together share it but are posted under their own ids.
     */
    private Notification notification;
    /**
     * Id of the job most recently added; onDestroy cancels the notification with this id.
     */
    private int id;
    private String notifyMsg;

    public static final String ACTION_ADD_TO_DOWNLOAD = "add_to_download";
    public static final String ACTION_CANCEL_DOWNLOAD = "cancel_download";

    /**
     * Shared by every job this service starts; each callback receives the job, so each
     * notification is addressed by that job's app id.
     */
    private AppDownloadListener listener = new AppDownloadListener() {

        @Override
        public void onDownloadStart(AppDownloadJob job) {
            displayNotify(job);
        }

        @Override
        public void onDownloadProgress(AppDownloadJob job) {
            displayNotify(job);
        }

        @Override
        public void onDownloadFailed(AppDownloadJob job) {
            mNotificationManager.cancel(job.getAppRecommand().getId());
        }

        @Override
        public void onDownloadEnd(AppDownloadJob job) {
            doEndDownload(job);
        }

        @Override
        public void onDownloadCancel(AppDownloadJob job) {
            mNotificationManager.cancel(job.getAppRecommand().getId());
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler();
        // Paired with the removal in onDestroy, so the shared list holds this service only while
        // it is alive.
        ActivityBase.mAllService.add(this);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notification = new Notification(android.R.drawable.stat_sys_download, notifyMsg,
                System.currentTimeMillis());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mNotificationManager.cancel(id);
        ActivityBase.mAllService.remove(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action.equals(ACTION_ADD_TO_DOWNLOAD)) {
                AppDownloadJob job = AppDownloadManager.getInstance().getJob(
                        intent.getStringExtra("appname"));
                // addtoDownload ignores a missing job, so an unknown name starts nothing and
                // leaves id unchanged.
                addtoDownload(job);
                if (job != null) {
                    id = job.getAppRecommand().getId();
                }
            } else if (action.equals(ACTION_CANCEL_DOWNLOAD)) {
                AppDownloadJob job = AppDownloadManager.getInstance().getJob(
                        intent.getStringExtra("appname"));
                if (job != null) {
                    job.cancelDownload();
                }
            }
        }
        // Asks the system to restart the service if its process is killed and to deliver the last
        // intent again.
        return START_REDELIVER_INTENT;
    }

    private void addtoDownload(AppDownloadJob job) {
        if (job != null) {
            // The listener is set before starting, so the first start callback already reaches
            // displayNotify.
            job.setListener(listener);
            job.startDownload();
        }
    }

    private void doEndDownload(final AppDownloadJob job) {
        // The installer is pointed at the path AppDownloadManager gives for this app's name.
        File file = new File(AppDownloadManager.getAppDownloadedPath(job.getAppRecommand()
                .getName()));
        Uri uri = Uri.fromFile(file);
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        // This MIME type makes ACTION_VIEW resolve to the package installer, and
        // FLAG_ACTIVITY_NEW_TASK is required because a Service has no task of its own to start an
        // activity in.
        installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
        installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(installIntent);
        mNotificationManager.cancel(job.getAppRecommand().getId());
        // The count request is queued on the Handler made in onCreate, so it runs on the main
        // thread after the current callback returns; both response handlers ignore the result.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                RequestParams params = new RequestParams();
                params.put("type", "install");
                params.put("name", job.getAppRecommand().getName());
                MRadarRestClient.get("http://app.vendor.example/app/count_down/count", params,
                        new AsyncHttpResponseHandler() {

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                    Throwable error) {
                            }
                        });
            }
        });
    }

    private void displayNotify(AppDownloadJob job) {
        notifyMsg = job.getAppRecommand().getName();

        // A new RemoteViews on each update replaces the previous one, so the only text that
        // carries over is the layout's own default text.
        notification.contentView = new RemoteViews(getApplication().getPackageName(),
                R.layout.notification_item);
        notification.contentView.setTextViewText(R.id.notificationTitle, notifyMsg);
        // The maximum is fixed at 100, so getProgress is read as a percentage; for example, 42
        // fills 42 percent of the bar and shows "42%".
        notification.contentView.setProgressBar(R.id.notificationProgress, 100,
                job.getProgress(), false);

        // At 0 the percent label is left at the layout's default text.
        if (job.getProgress() > 0) {
            notification.contentView.setTextViewText(R.id.notificationPercent, job.getProgress()
                    + "%");
        }

        // The request code is the app id, so each app gets its own PendingIntent, and
        // FLAG_CANCEL_CURRENT drops the earlier one for that id.
        notification.contentIntent = PendingIntent.getActivity(this, job.getAppRecommand().getId(),
                new Intent(), PendingIntent.FLAG_CANCEL_CURRENT);
        // Notifying again with the same id updates the existing notification in place instead of
        // adding another one.
        mNotificationManager.notify(job.getAppRecommand().getId(), notification);
    }
}
