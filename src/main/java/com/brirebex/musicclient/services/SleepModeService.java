/*
 * Counts down a sleep timer and exits the app when it runs out. ACTION_START sets the length in
 * minutes and arms a repeating alarm that restarts this service with ACTION_TIME about once a
 * second. Each tick takes 1000 ms off mSleepTime and broadcasts the rest. The tick that reaches
 * zero cancels the alarm, calls ActivityBase.exit() and stops the service, while ACTION_CANCEL
 * ends the countdown early.
 */
package com.brirebex.musicclient.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.brirebex.musicclient.googleplay.ActivityBase;

public class SleepModeService extends Service {

    public static final String ACTION_BROADCAST = "sleep_mode_broadcast";
    public static final String ACTION_TIME = "sleep_mode_count";

    public static final String ACTION_START = "action_start_sleepmode";
    public static final String ACTION_CANCEL = "action_cancel_sleepmode";

    private Intent mIntent;
    private AlarmManager mAlarm;
    private PendingIntent mSender;
    /**
     * Milliseconds left, shared statically; the 10-minute value holds only until ACTION_START
     * overwrites it.
     */
    public static int mSleepTime = 10*60*1000;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ActivityBase.mAllService.add(this);
        mAlarm = (AlarmManager) getSystemService(ALARM_SERVICE);
        mIntent = new Intent(ACTION_BROADCAST);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action.equals(ACTION_START)){
               // A missing extra means 5 minutes: 5*60*1000 = 300000 ms, which is 300 ticks.
               mSleepTime = intent.getIntExtra("sleep_time", 5)*60*1000;
                long firstTime = System.currentTimeMillis();
                mSender = PendingIntent.getService(this, 0, getServiceIntent(), 0);
                // RTC alarms do not wake the device; the first fires now and then every 1000 ms,
                // each starting this service with ACTION_TIME.
                mAlarm.setRepeating(AlarmManager.RTC, firstTime, 1000, mSender);
            }
            if(action.equals(ACTION_TIME)) {
                sendTimeBroadCast();
            }
            if(action.equals(ACTION_CANCEL)) {
                // The repeating alarm outlives the service: without this it restarts the countdown
                // every second and the app still exits at the chosen time. An equal PendingIntent
                // cancels it, also in an instance that did not set it.
                mAlarm.cancel(PendingIntent.getService(this, 0, getServiceIntent(), 0));
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private Intent getServiceIntent() {
        return new Intent(this, SleepModeService.class).setAction(ACTION_TIME);
    }

    private void sendTimeBroadCast() {
        // Exact equality with 0 works because START always sets a multiple of 1000 and each tick
        // removes 1000; for example 300000 reaches 0 on the 300th tick.
        mSleepTime = mSleepTime-1000;
        if(mSleepTime == 0) {
            mAlarm.cancel(mSender); //取消定时器
            ActivityBase.exit();
            stopSelf();
        } else {
            // Listeners receive the milliseconds still left under "curTime".
            mIntent.putExtra("curTime", mSleepTime);
            sendBroadcast(mIntent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ActivityBase.mAllService.remove(this);
    }
}
