/*
 * Works through recognition requests stored while offline, one at a time, and may also start a tag
 * thread. When a start finds a network, no pass running and stored items, a RecognizeThread is
 * started for the first item. Its result arrives in onComplete, is handed to the handler, parsed
 * into tracks, saved as a history row and shown in a notification. Success and error both delete
 * the item and load the next, until none remain and the service stops itself. isRecognizer, set in
 * threadStart, keeps a later start from beginning a second pass.
 */
package com.brirebex.musicclient.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.mradar.sdk.record.ConfigInfoUtils;
import com.brirebex.musicclient.googleplay.ActivityBase;
import com.brirebex.musicclient.googleplay.ActivityHistory;
import com.brirebex.musicclient.googleplay.R;
import com.brirebex.musicclient.image.display.ThreadListener;
import com.brirebex.musicclient.orm.history.HistoryHelper;
import com.brirebex.musicclient.orm.history.OrmHistory;
import com.brirebex.musicclient.orm.history.OrmUnidentify;
import com.brirebex.musicclient.record.DoresoJSON;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.thread.RecognizeThread;
import com.brirebex.musicclient.thread.TagThread;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.util.NetUtil;
import com.brirebex.musicclient.util.Pcm2Amr;
import com.brirebex.musicclient.widget.TopicUtil;

import java.util.List;

public class RecognizerService extends Service implements ThreadListener {
    /**
     * One fixed ID, so each new result replaces the previous recognizer notification instead of
     * stacking.
     */
    public static final int RECOGNIZER_NOTIFY_ID = 10020;

    private static final int SUCCESS = 1001;

    /**
     * true from threadStart until doResult() runs; while true, onStartCommand begins no new pass.
     */
    private boolean isRecognizer;

    /**
     * Reloaded on each step. Element 0 is the item being processed, and showNotification also
     * reads its id.
     */
    private List<OrmUnidentify> list_unidentify;

    private HistoryHelper mHistoryHelper;

    private RecognizeThread mRecognizerThread;

    private TagThread mTagThread;

    private static final String TAG = "RecognizerService";

    /**
     * Created while the service is constructed, so it runs on the main thread, and
     * doResult(String) with its database writes runs there rather than on the recognition thread.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SUCCESS:
                    doResult(msg.obj.toString());
                    break;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        ActivityBase.mAllService.add(this);
        mHistoryHelper = HistoryHelper.getHelper(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // All three must hold: no pass already running, a network, and at least one stored item.
        if (!isRecognizer && NetUtil.isNetworkEnable(this) && mHistoryHelper.getOutlineHistoryCount() > 0) {
            handleFirstOutlineHistory();
        }
        Logger.e(TAG, "ConfigInfoUtils.TAG_RECOGNIZE:" + ConfigInfoUtils.TAG_RECOGNIZE);
        // A new TagThread is made on every start while the flag equals 1.
        if (NetUtil.isNetworkEnable(this) && ConfigInfoUtils.TAG_RECOGNIZE == 1) {
            mTagThread = new TagThread(this);
            mTagThread.start();
        } else if (mRecognizerThread == null) {
            // Stops only when no offline recognition was started above.
            stopSelf();
        }
        // Returns the base class's default start mode.
        return super.onStartCommand(intent, flags, startId);
    }

    private void handleFirstOutlineHistory() {
        list_unidentify = mHistoryHelper.getOutlineHistory();
        // An empty list ends the pass by stopping the service.
        if (list_unidentify.size() > 0) {
            // Only the first item is recognized; the rest wait until doResult() deletes it and
            // calls back here.
            mRecognizerThread = new RecognizeThread(this, this, list_unidentify.get(0), handler);
            mRecognizerThread.start();
        } else {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The thread is cancelled and the helper closed only if onCreate got as far as creating
        // the helper.
        if(mHistoryHelper != null) {
            if(mRecognizerThread != null) mRecognizerThread.cancel();
            mHistoryHelper.close();
        }
        if(mTagThread != null) {
            mTagThread.reqCancel();
        }
        ActivityBase.mAllService.remove(this);
    }

    private void doResult() {
        isRecognizer = false;
        // Deletes the item held by the current thread, whether recognition succeeded or failed, so
        // a failing item is dropped and not retried.
        mHistoryHelper.deleteOutlineHistory(mRecognizerThread.getOrmUnidentify().get_id());
        handleFirstOutlineHistory();
    }

    private void doResult(String result) {
        if (!TextUtils.isEmpty(result)) {
            // A null parse result is handled like no match: nothing is saved and the queue still
            // moves on.
            DoresoMusicTrack[] tracks = DoresoJSON.GetJSONString(result);
            if(tracks != null) {
                switch (tracks.length) {
                    case 0: //没有结果
                        break;
                    case 1: //只有1首
                        toSingle(tracks[0], result);
                        break;
                    default: //多首结果
                        toFuzzy(tracks, result);
                        break;
                }
            }
        }
        // An empty answer moves the queue on too.
        doResult();
    }

    private void toSingle(DoresoMusicTrack doresoMusicTrack, String result) {
        OrmHistory ormHistory = new OrmHistory();
        long cur = System.currentTimeMillis();
        ormHistory.set_id(cur);
        // Keeps the whole server answer as bytes in the platform default charset.
        ormHistory.setData(result.getBytes());
        ormHistory.setDate(MRadarUtil.Time.getCurrentTime());
        ormHistory.setDesc(doresoMusicTrack.getName());
        ormHistory.setDuration(10);
        ormHistory.setMark(0);
        ormHistory.setMd5(doresoMusicTrack.getMd5());
        ormHistory.setSuccess(1);
        ormHistory.setType(OrmHistory.TYPE_SERVICE);
        mHistoryHelper.save(ormHistory);

        showNotification(doresoMusicTrack);
    }

    private void toFuzzy(DoresoMusicTrack[] doresoMusicTrack, String result) {
        // Joins every candidate name with a trailing newline, for example "A\nB\n" for two tracks.
        StringBuilder stringBuilder = new StringBuilder();
        for(DoresoMusicTrack track : doresoMusicTrack) {
            stringBuilder.append(track.getName()).append("\n");
        }

        OrmHistory ormHistory = new OrmHistory();
        long cur = System.currentTimeMillis();
        ormHistory.set_id(cur);
        ormHistory.setData(result.getBytes());
        ormHistory.setDate(MRadarUtil.Time.getCurrentTime());
        ormHistory.setDesc(stringBuilder.toString());
        ormHistory.setDuration(10);
        ormHistory.setMark(0);
        // Several candidates have no single md5, so none is stored.
        ormHistory.setMd5(null);
        ormHistory.setSuccess(1);
        ormHistory.setType(OrmHistory.TYPE_SERVICE);
        mHistoryHelper.save(ormHistory);
        // The hum is kept under the row's id, as ActivityFuzzy plays and shares it from there.
        MRadarUtil.saveFile(Pcm2Amr.getHumPath(cur), mRecognizerThread.getOrmUnidentify().getData());

        // The notification names only the first candidate.
        showNotification(doresoMusicTrack[0]);
    }


    @Override
    public void threadStart() {
        // Called when the recognition thread starts; marks a pass as running.
        isRecognizer = true;
    }

    @Override
    public void onComplete(String result) {
        Logger.e(TAG, result);
        // Wraps the result in a SUCCESS message so it is parsed on the handler's thread;
        // handleMessage reads it back with toString().
        Message msg = new Message();
        msg.what = SUCCESS;
        msg.obj = result;
        handler.sendMessage(msg);
    }

    @Override
    public void onError(String error) {
        Logger.e(TAG, error);
        // Errors skip parsing and go straight to deleting the item and loading the next, on the
        // thread that reports the error.
        doResult();
    }

    private void showNotification(DoresoMusicTrack track) {
        if(track == null) return;
        // Tapping opens ActivityHistory with the two flag arguments false and true.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                ActivityHistory.getIntent(this, false, true), PendingIntent.FLAG_UPDATE_CURRENT);

        String notificationMessage = track.getArtist();
        Notification notification = new Notification(R.drawable.icon_notification_recognizer, notificationMessage,
                System.currentTimeMillis());

        notification.contentIntent = contentIntent;

        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_recognizer);
        contentView.setTextViewText(R.id.tv_title, track.getName());
        contentView.setTextViewText(R.id.tv_artist, track.getArtist());
        // The time shown is the queued item's id passed to TopicUtil.Unix2LocalStamp_Ago.
        contentView.setTextViewText(R.id.tv_time, TopicUtil.Unix2LocalStamp_Ago(this, list_unidentify.get(0).get_id()));
        contentView.setImageViewResource(R.id.iv_player, R.drawable.icon_notification_recognizer);

        notification.contentView = contentView;
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(RECOGNIZER_NOTIFY_ID, notification);
    }



}
