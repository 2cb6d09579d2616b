/*
 * Handles the buttons of the ongoing player notification and redraws that notification. Each
 * button fires a PendingIntent that starts this service with an "action" extra of play, next or
 * cancel. onStartCommand applies the command to the player service held by AppMRadar, then
 * rebuilds the notification under PlayerService's notification ID, so the same entry is replaced
 * rather than a new one added. The service registers itself in ActivityBase.mAllService for its
 * lifetime and asks not to be restarted if the system kills it.
 */
package com.brirebex.musicclient.services;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.brirebex.musicclient.googleplay.ActivityBase;
import com.brirebex.musicclient.googleplay.ActivityLocalPlayEn;
import com.brirebex.musicclient.googleplay.ActivitySingle;
import com.brirebex.musicclient.googleplay.AppMRadar;
import com.brirebex.musicclient.googleplay.R;
import com.brirebex.musicclient.player.MusicTrack;
import com.brirebex.musicclient.player.PlayerService;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadarUtil;

public class NotificationService extends Service {

    /**
     * Starts true and is set to false only when a pause comes from the notification's play button;
     * nothing in this class sets it back.
     */
    public static boolean IsHide = true;

    public static final String ACTION_PLAY = "play";
    public static final String ACTION_NEXT = "next";
    public static final String ACTION_CANCEL = "cancel";

    public NotificationService() {
    }

    /**
     * The command travels as an extra named "action", not as the Intent action, so the three
     * button intents share component and action and differ only in their extras.
     */
    public static Intent getIntent(Context context, String action) {
        Intent intent = new Intent(context, NotificationService.class);
        intent.putExtra("action", action);
        return intent;
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service: returning null refuses binding.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered in the shared static list from onCreate until onDestroy removes it.
        ActivityBase.mAllService.add(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ActivityBase.mAllService.remove(this);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getStringExtra("action");
            if (action != null) {
                Logger.e("action", action);
                // Toggles the player: a playing track is paused, anything else is told to play.
                if (action.equals(ACTION_PLAY)) {
                    try {
                        if (AppMRadar.getInstance().getIPlayerService().isPlaying()) {
                            IsHide = false;
                            AppMRadar.getInstance().getIPlayerService().pause();
                            // true makes showNotification draw the play image, because playback is
                            // now paused.
                            showNotification(true);
                        } else {
                            AppMRadar.getInstance().getIPlayerService().play();
                            showNotification(false);
                        }
                    } catch (Exception e) {
                        // A failing player call is only printed, and the notification is left as
                        // it was.
                        e.printStackTrace();
                    }
                } else if (action.equals(ACTION_NEXT)) {
                    try {
                        AppMRadar.getInstance().getIPlayerService().next();
                        showNotification(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (action.equals(ACTION_CANCEL)) {
                    try {
                        // The notification is removed below even when the pause call throws.
                        AppMRadar.getInstance().getIPlayerService().pause();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    NotificationManager nm = (NotificationManager) AppMRadar.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
                    // Uses the same ID that showNotification posts under, so this clears the entry
                    // built there.
                    nm.cancel(PlayerService.PLAYING_NOTIFY_ID);
                }
            }
        }
        // START_NOT_STICKY: if the process is killed the system does not restart the service with
        // a null intent.
        return START_NOT_STICKY;
    }

    /**
     *  显示当前歌曲的常驻播放通知
     */

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void showNotification(boolean isPlay) {
        PendingIntent contentItent;

        String notificationMessage = null;

        MusicTrack curTrack = null;
        try {
            // A failing lookup leaves curTrack null, which ends the method below without posting
            // anything.
            curTrack = AppMRadar.getInstance().getIPlayerService().getCurTrack();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (curTrack != null) {
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one content PendingIntent and
            // replaces its extras with the current track each time the notification is redrawn.
            contentItent = PendingIntent.getActivity(this, 0, getIntent(curTrack), PendingIntent.FLAG_UPDATE_CURRENT);
            notificationMessage = curTrack.getArtist();
        } else {
            return;
        }

        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_player);
        contentView.setTextViewText(R.id.tv_title, curTrack.getTitle());
        contentView.setTextViewText(R.id.tv_artist, curTrack.getArtist());
        contentView.setImageViewResource(R.id.iv_player, R.drawable.icon_noti);

        // Each button uses its view id as request code. PendingIntent equality ignores extras, so
        // with one shared code the three service intents would collapse into one, and
        // FLAG_UPDATE_CURRENT would make every button send the last action.
        PendingIntent play = PendingIntent.getService(NotificationService.this, R.id.iv_play,
                getIntent(NotificationService.this, ACTION_PLAY), PendingIntent.FLAG_UPDATE_CURRENT);

        if (isPlay) {
            contentView.setImageViewResource(R.id.iv_play, R.drawable.sel_notification_play);
        } else {
            contentView.setImageViewResource(R.id.iv_play, R.drawable.sel_notification_pause);
        }
        contentView.setOnClickPendingIntent(R.id.iv_play, play);

        PendingIntent next = PendingIntent.getService(NotificationService.this, R.id.iv_next,
                getIntent(NotificationService.this, ACTION_NEXT), PendingIntent.FLAG_UPDATE_CURRENT);
        contentView.setOnClickPendingIntent(R.id.iv_next, next);

        PendingIntent cancel = PendingIntent.getService(NotificationService.this, R.id.iv_cancel,
                getIntent(NotificationService.this, ACTION_CANCEL), PendingIntent.FLAG_UPDATE_CURRENT);
        contentView.setOnClickPendingIntent(R.id.iv_cancel, cancel);

        Notification notification;
        // Notification.Builder.build() needs API 16, so older releases fill the fields of the
        // legacy constructor directly.
        if (Build.VERSION.SDK_INT < 16) {
            notification = new Notification(R.drawable.noti_icon, notificationMessage,
                    System.currentTimeMillis());
            notification.contentIntent = contentItent;
            notification.contentView = contentView;
        } else {
            notification = new Notification.Builder(this)
                    .setContentIntent(contentItent)
                    .setContentTitle(notificationMessage)
                    .setSmallIcon(R.drawable.noti_icon)
                    .setContent(contentView)
                    .build();
        }

        // An ongoing event cannot be cleared by the user; only the cancel button removes it.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(PlayerService.PLAYING_NOTIFY_ID, notification);
    }


    private Intent getIntent(MusicTrack musicTrack) {
        Class c;
        // MRadarUtil.isCH picks both the target activity here and the matching extra key below.
        if (MRadarUtil.isCH(this)) {
            c = ActivitySingle.class;
        } else {
            c = ActivityLocalPlayEn.class;
        }
        Intent intent = new Intent(this, c);

        if (MRadarUtil.isCH(this)) {
            intent.putExtra("tosingle", MRadarUtil.getDoresoMusicTrack(musicTrack));
        } else {
            intent.putExtra("toactivityenlocalplay", MRadarUtil.getDoresoMusicTrack(musicTrack));
        }
        // Needed because the activity is started from outside an activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }


}
