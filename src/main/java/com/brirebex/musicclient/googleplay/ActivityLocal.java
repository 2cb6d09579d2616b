/*
 * Runs a scan for local audio as a background task and shows its progress. AudioScanner reports
 * through the AudioScanObserver callbacks. Each callback posts a message to handler_data, and its
 * handleMessage updates status and the views. When the scan ends with results, onScanEnd stores
 * them through PlaylistHelper before posting completion.
 */
package com.brirebex.musicclient.googleplay;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirebex.musicclient.orm.playlist.PlaylistHelper;
import com.brirebex.musicclient.util.AudioInfo;
import com.brirebex.musicclient.util.AudioScanner;
import com.brirebex.musicclient.util.MRadarUtil;

import java.util.List;

public class ActivityLocal extends ActivityBase implements View.OnClickListener, AudioScanner.AudioScanObserver {
    private AudioScanner mMediaScanner;
    private Button mBtnCancel;
    private ImageView iv_loading;
    private TextView tv_num_total;

    private Animation anim;
    /**
     * Written only in handleMessage. onScanEnd reads it to skip saving when a CANCEL message has
     * already been handled.
     */
    private int status = STATUS_NULL;

    /**
     * These values are both the message what codes and the recorded status. STATUS_NULL holds
     * until the first message is handled.
     */
    private static final int STATUS_NULL = 0;
    private static final int STATUS_START = 1;
    private static final int STATUS_LOADING = 2;
    private static final int STATUS_CANCEL = 3;
    private static final int STATUS_COMPLETE = 4;
    private static final int STATUS_ERROR = 5;
    private static final int STATUS_NODATA = 6;

    /**
     * Built without a Looper argument, so it binds to the thread that creates the activity, and
     * every view update below runs there.
     */
    private Handler handler_data = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case STATUS_START:
                    status = STATUS_START;
                    iv_loading.startAnimation(anim);
                    break;
                case STATUS_LOADING:
                    status = STATUS_LOADING;
                    // Every '%' in the local_loaded string is replaced by the count from arg1. A
                    // count of 25 puts 25 in its place.
                    tv_num_total.setText(getString(R.string.local_loaded).replace("%", msg.arg1 + ""));
                    break;
                case STATUS_CANCEL:
                    status = STATUS_CANCEL;
                    iv_loading.clearAnimation();
                    finish();
                    break;
                case STATUS_COMPLETE:
                    status = STATUS_COMPLETE;
                    iv_loading.clearAnimation();
                    mBtnCancel.setText(MRadarUtil.getString(getApplicationContext(), R.string.local_complete));
                    break;
                case STATUS_ERROR:
                    status = STATUS_ERROR;
                    // An error only records the status; no view changes.
                    break;
                case STATUS_NODATA:
                    // Status is left as it was. onScanEnd posts COMPLETE right after NODATA, so
                    // the complete text still appears.
                    MRadarUtil.show(getApplicationContext(), R.string.local_nodata);
                    break;
                default:
                    break;
            }
        }

        ;
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local);
        initViews();
        mMediaScanner = new AudioScanner(getContentResolver(), this);
        // The scanner runs on the app-wide task executor, and the observer callbacks come from
        // that task.
        AppMRadar.getInstance().submitTask(mMediaScanner);
    }

    private void initViews() {
        mBtnCancel = (Button) findViewById(R.id.btn_cancel);// 取消按钮
        mBtnCancel.setOnClickListener(this);
        tv_num_total = (TextView) findViewById(R.id.tv_num_total);
        iv_loading = (ImageView) findViewById(R.id.iv_loading);
        anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rote_local_scan);
        // Infinite restarts with a linear interpolator give a steady spin until a CANCEL or
        // COMPLETE message clears it.
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.RESTART);
        anim.setInterpolator(AnimationUtils.loadInterpolator(getApplicationContext(), android.R.anim.linear_interpolator));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:// 取消按钮
                // While a scan is running, the button asks the scanner to cancel, and the activity
                // finishes when the CANCEL message arrives. After the scan ends the scanner is
                // null, so the button finishes directly.
                // Read once: the scan thread may clear the field between a check and a use.
                AudioScanner scanner = mMediaScanner;
                if (scanner != null)
                    scanner.cancel();
                else {
                    finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * handleMessage reads only what and arg1. str is put in obj but never read there.
     */
    public void sendMessage(int what, String str, int arg) {
        Message message = handler_data.obtainMessage(what);
        message.obj = str;
        message.arg1 = arg;
        message.sendToTarget();
    }

    @Override
    public void onScanStart() {
        sendMessage(STATUS_START, null, 0);
    }

    @Override
    public void onScanCancel() {
        sendMessage(STATUS_CANCEL, null, 0);
    }

    @Override
    public void onScanning(int count) {
        sendMessage(STATUS_LOADING, null, count);
    }

    @Override
    public void onScanEnd() {
        // Read before mMediaScanner is set to null below.
        List<AudioInfo> localSongs = mMediaScanner.getScanResult();
        if (localSongs != null && localSongs.size() > 0) {
            // If the cancel has already been handled, the activity is finishing. Nothing is saved,
            // CANCEL is posted again, and the return skips clearing the scanner and posting
            // COMPLETE.
            if (status == STATUS_CANCEL) {
                sendMessage(STATUS_CANCEL, null, 0);
                return;
            }
            PlaylistHelper ormLocalHelper = PlaylistHelper.getHelper(mContext);
            ormLocalHelper.insertLocalSongs(localSongs);
            // The helper is closed right after the bulk insert.
            ormLocalHelper.close();
        } else {
            // Covers both a null result and an empty one.
            sendMessage(STATUS_NODATA, null, 0);
        }
        mMediaScanner=null;
        // The field is cleared before COMPLETE is posted, so once the complete text shows, the
        // button closes the activity directly.
        sendMessage(STATUS_COMPLETE, null, 0);


    }

}
