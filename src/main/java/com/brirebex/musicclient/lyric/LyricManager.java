/*
 * Loads a track's lyric file in the background and drives a ScrollLrcView from handler messages.
 * setTrack builds the .lrc path from the track md5 and submits a LoadLrcTask, whose MSG_LOADED or
 * MSG_FAILED message reaches mHandler. On success the handler loads and sets up the lyrics,
 * notifies the observer and, when auto-scroll is on, starts AutoRefreshLrcTask, which posts an
 * estimated position every second. mLrcReady and mScrollLrcReady gate scrolling: nothing scrolls
 * before lyrics load, and the first refresh goes through the handler so update() runs first.
 */
package com.brirebex.musicclient.lyric;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.brirebex.musicclient.googleplay.AppMRadar;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadar;

import java.util.concurrent.Future;

public class LyricManager{
    /**
     * Built as the lyric SD path plus md5 plus ".lrc", so md5 "abc" maps to the file abc.lrc in
     * that folder.
     */
    private String mLyricFile;

    /**
     * Future of the pending load, cancelled with interruption when a new track replaces it.
     */
    private Future<?> mLrcFuture;
    private Future<?> mScrollLrcFuture;
    private LoadLrcTask mLoadLrcTask;
    private ScrollLrcView mScrollLrcView;
    private DoresoMusicTrack mTrack;
    private LyricLoadObserver mObserver;
    /**
     * Start time in milliseconds that AutoRefreshLrcTask compares with System.currentTimeMillis to
     * estimate elapsed playback.
     */
    private long mStartTime;
    /**
     * True only after loadLyrics succeeded for the current file; while false, both refreshLrc
     * methods do nothing.
     */
    private boolean mLrcReady = false;
    /**
     * Set once the view's update() has run; until then refresh requests are routed through
     * messages 3 or 4.
     */
    private boolean mScrollLrcReady = false;
    private boolean mIsAutoScrollLrc = false;

    public LyricManager(long startTime, ScrollLrcView scrollLrcView,
            LyricLoadObserver observer, boolean isAutoScrollLrc) {
        mStartTime = startTime;
        mScrollLrcView = scrollLrcView;
        mObserver = observer;
        mIsAutoScrollLrc = isAutoScrollLrc;
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs this manager, so
     * all view calls below run on that thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            case LoadLrcTask.MSG_LOADED:
                // 歌词加载完成
                boolean has = reLoadLrc();
                updateLrc();
                if (mObserver != null) {
                    if (has) {
                        Logger.i("sssss", "加载成功，有歌词");
                        mObserver.onLoadSucc();
                    } else {
                        Logger.i("sssss", "加载成功，无歌词");
                        mObserver.onLoadFail();
                    }
                }
                if (has && mIsAutoScrollLrc) {
                    Logger.i("sssss", "启动歌词刷新线程");
                    // The previous track's refresh task stops before the new one replaces it.
                    stopAutoScrollLrc();
                    mScrollLrcFuture = AppMRadar.getInstance()
                            .submitTask(
                            new AutoRefreshLrcTask());
                }
                break;
            case LoadLrcTask.MSG_FAILED:
                // 歌词加载失败
                Logger.i("sssss", "加载歌词失败");
                if(mScrollLrcView != null){
                    mScrollLrcView.loadEmptyLyric();
                }
                if (mObserver != null) {
                    mObserver.onLoadFail();
                }
                break;
            // Posted by refreshLrc() when the view has not yet been updated; after the flag is
            // set, the call at the end of this case scrolls to the player position.
            case 3:
                if (mScrollLrcView != null) {
                    // 更新歌词视图
                    mScrollLrcView.update();
                    // 更改歌词状态
                    mScrollLrcReady = true;
                }
                refreshLrc();
                break;
            // Posted by refreshLrc(int) and AutoRefreshLrcTask, with arg1 carrying the target time
            // in milliseconds.
            case 4:
                // 按给定时间刷新歌词
                if (mScrollLrcView != null) {
                    // 更新歌词视图
                    mScrollLrcView.update();
                    // 更改歌词状态
                    mScrollLrcReady = true;
                }
                refreshLrc(msg.arg1);
                break;
            }
        }
    };

    public Handler getHandler() {
        return mHandler;
    }

    public void setTrack(DoresoMusicTrack track) {
        this.mTrack = track;
        // mScrollLrcView and track are dereferenced without checks here and must be non-null.
        mScrollLrcView.setTrack(mTrack);
        mLyricFile = MRadar.SDPath.SDPATH_DORESO_LYRIC + mTrack.getMd5()
                + ".lrc";
        loadLyric(mTrack);
    }

    public boolean isAutoScrollLrc() {
        return mIsAutoScrollLrc;
    }

    /**
     * Does the same as stopAutoScrollLrc; the future is not cleared, and cancelling a finished
     * future has no effect.
     */
    public void closeAutoScrollLrc() {
        if (null != mScrollLrcFuture) {
            mScrollLrcFuture.cancel(true);
        }
    }

    private void loadLyric(DoresoMusicTrack item) {
        try {
            String md5 = item.getMd5();
            if (TextUtils.isEmpty(md5)) {
                // An empty md5 skips onLoadStart and goes straight to the failure path, which
                // shows empty lyrics.
                mHandler.sendEmptyMessage(LoadLrcTask.MSG_FAILED);
            } else {
                // mLrcFuture is assigned together with mLoadLrcTask, so it is non-null here, and
                // cancel(true) interrupts the previous load.
                if (mLoadLrcTask != null) {
                    mLoadLrcTask = null;
                    mLrcFuture.cancel(true);
                    mLrcFuture = null;
                }

                if (mObserver != null) {
                    mObserver.onLoadStart();
                }
                mLoadLrcTask = new LoadLrcTask(item, mHandler);
                mLrcFuture = AppMRadar.getInstance().submitTask(mLoadLrcTask);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopAutoScrollLrc() {
        if (mScrollLrcFuture != null) {
            mScrollLrcFuture.cancel(true);
        }
    }

    public void refreshLrc() {
        if (mLrcReady) {
            if (mScrollLrcReady) {
                try {
                    if(mScrollLrcView != null){
                        // The player position is cast to int, and any exception from the service
                        // lookup is only printed.
                        mScrollLrcView.scrollLyrics((int) AppMRadar.getInstance()
                                .getIPlayerService().getPosition());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                mHandler.sendEmptyMessage(3);
            }
        }
    }

    private void refreshLrc(int time) {
        if (mLrcReady) {
            if (mScrollLrcReady) {
                if(mScrollLrcView != null){
                    mScrollLrcView.scrollLyrics(time);
                }
            } else {
                Message msg = mHandler.obtainMessage();
                msg.what = 4;
                msg.arg1 = time;
                mHandler.sendMessage(msg);
            }
        }
    }

    private void updateLrc() {
        try {
            // setupLyrics runs only until the view has been updated once for the current load.
            if (!mScrollLrcReady && mScrollLrcView != null) {
                // 设置歌词视图
                mScrollLrcView.setupLyrics(mLyricFile);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean reLoadLrc() {
        boolean result = false;
        if (mTrack != null) {
            // 重置歌词状态
            mLrcReady = false;
            mScrollLrcReady = false;
            // 加载歌词资源
            if(mScrollLrcView != null){
                mLrcReady = mScrollLrcView.loadLyrics(mLyricFile);
            }
            result = mLrcReady;
        }
        return result;
    }

    /**
     * Estimates the playback position without querying the player, starting from the track offset
     * plus elapsed wall-clock time.
     */
    class AutoRefreshLrcTask implements Runnable {
        private int offset = 0;

        public AutoRefreshLrcTask() {
            // Example: a track offset of 500 ms, started 3000 ms after mStartTime, gives 500 +
            // 2000 + 3000 = 5500, so the first message carries 6500 and each later one adds 1000.
            offset = (int) mTrack.getOffset() + 2000;
            long startRefreshTime = System.currentTimeMillis();
            offset += (startRefreshTime - mStartTime);
        }

        public void run() {
            // Runs until the future is cancelled with interruption; an interrupt during sleep
            // clears the flag, which is why the catch breaks out explicitly.
            while (!Thread.currentThread().isInterrupted()) {
                offset += 1000;
                // Sends the time through mHandler so scrolling happens on the handler's thread,
                // not on this worker thread.
                mHandler.obtainMessage(4,
                        offset, 0).sendToTarget();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }

    }
}
