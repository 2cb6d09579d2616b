/*
 * Lets the user post a help request made of a recorded clip, a category and text, or edit an
 * existing one. In new mode a background task Speex-encodes the PCM, taken from the in-memory
 * stream or a history file, into a fixed file. Posting then uploads that file, takes the returned
 * rid and calls sendAskData. In edit mode posting calls sendAskData directly with the stored
 * record id. New recordings play through a local AudioPlayer and edited ones through the shared
 * SpeexPlayerManager; both drive the mic icon and circular progress through mHandler or the
 * listener callbacks, scaled by the shared duration field.
 */
package com.brirebex.musicclient.googleplay;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.brirebex.musicclient.audiotrack.AudioParam;
import com.brirebex.musicclient.audiotrack.AudioPlayer;
import com.brirebex.musicclient.audiotrack.SpeexPlayerManager;
import com.brirebex.musicclient.nativemethod.SpeexWrapper;
import com.brirebex.musicclient.orm.social.OrmUserHelp;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.util.Pcm2Amr;
import com.brirebex.musicclient.widget.CircleProgressView;
import com.brirebex.musicclient.widget.CircleView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySendHelp extends ActivityBase implements View.OnClickListener, SpeexPlayerManager.SpeexPlayerListener {

    private ImageView iv_mic;
    private CircleView circle_hum;
    private CircleView circle_single;
    private TextView tv_single;
    private TextView tv_hum;
    private int text_color_nor;
    private int hum_color_pre;
    private int single_color_pre;
    private int line_color_nor;
    private ProgressBar progressbar;
    private AutoCompleteTextView edittext;
    private CircleProgressView progress;
    private ProgressDialog progressDialog;
    /**
     * HUM and SINGLE are the only category values selType highlights, and mType is sent as the
     * "type" parameter. mType stays 0 until one is chosen, and sendData refuses to post while it
     * is 0.
     */
    private static final int HUM = 2;
    private static final int SINGLE = 3;
    /**
     * Divisor that turns a byte count into duration units, used both for the saved duration and
     * for playback progress; for example 163840 bytes give a duration of 10.
     */
    public static final int ONE = 16384;
    private int mType = 0;
    private boolean isEdit;
    private OrmUserHelp help;
    /**
     * Zero means the recording comes from the app's in-memory stream; any other value selects the
     * file at Pcm2Amr.getHumPath(historyId).
     */
    private long historyId;

    @Override
    protected void onResume() {
        super.onResume();
        // Registered under TAG only while in the foreground, so the shared player's callbacks
        // reach this screen only between onResume and onPause.
        SpeexPlayerManager.getInstance().addListener(TAG, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SpeexPlayerManager.getInstance().removeListener(TAG);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the shared player whatever URL it is on, then releases the local player; release
        // errors are only logged.
        if (SpeexPlayerManager.getInstance().isPlaying()) {
            SpeexPlayerManager.getInstance().stop();
        }
        if (mAudioPlayer != null) {
            try {
                mAudioPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The extra keys must match those read in initView. help is read back with getParcelableExtra
     * and is used only when isEdit is true.
     */
    public static void toActivity(Context context, boolean isEdit, OrmUserHelp help, long historyId) {
        Intent intent = new Intent(context, ActivitySendHelp.class);
        intent.putExtra("isEdit", isEdit);
        intent.putExtra("help", help);
        intent.putExtra("historyId", historyId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sendhelp);
        initView();
    }

    private void initView() {

        setTitle(R.string.sendhelp_title);
        showBackBtn();

        // Gray line and text colors mark an unselected category; selType applies the pressed
        // colors, which come from resources.
        line_color_nor = 0xFFCCD1D3;
        text_color_nor = 0xFF6E7072;
        hum_color_pre = getResources().getColor(R.color.sendhelp_hum);
        single_color_pre = getResources().getColor(R.color.sendhelp_single);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.loading_feedback));

        isEdit = getIntent().getBooleanExtra("isEdit", false);
        historyId = getIntent().getLongExtra("historyId", 0);

        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.post).setOnClickListener(this);

        iv_mic = (ImageView) findViewById(R.id.iv_mic);

        circle_hum = (CircleView) findViewById(R.id.circle_hum);
        circle_hum.setOnClickListener(this);
        circle_single = (CircleView) findViewById(R.id.circle_single);
        circle_single.setOnClickListener(this);
        circle_hum.setColor(line_color_nor);
        circle_hum.setType(2);
        circle_single.setColor(line_color_nor);
        circle_single.setType(2);
        Button btn_play = (Button) findViewById(R.id.btn_play);
        tv_single = (TextView) findViewById(R.id.tv_single);
        tv_hum = (TextView) findViewById(R.id.tv_hum);
        tv_single.setTextColor(text_color_nor);
        tv_hum.setTextColor(text_color_nor);

        progressbar = (ProgressBar) findViewById(R.id.progressbar);
        edittext = (AutoCompleteTextView) findViewById(R.id.content);
        // Suggestions can appear after a single typed character.
        edittext.setThreshold(1);
        progress = (CircleProgressView) findViewById(R.id.progress);

        // In new mode encoding runs off the UI thread so the screen opens at once; sendData
        // retries it if the result is still false when posting.
        if (!isEdit) {
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    isSaveSuccess = saveRecord();
                }
            };
            AppMRadar.getInstance().submitTask(run);

        } else {
            // Edit mode requires the help extra, whose text, stored duration and category prefill
            // the screen. A category other than HUM or SINGLE leaves mType at 0.
            help = getIntent().getParcelableExtra("help");
            edittext.setText(help.getText());
            // Puts the cursor at the end of the prefilled text.
            edittext.setSelection(help.getText().length());
            duration = (int) help.getDuration();
            switch (help.getType()) {
            case HUM:
                selType(HUM);
                break;
            case SINGLE:
                selType(SINGLE);
                break;

            default:
                break;
            }
        }
        btn_play.setOnClickListener(this);

    }

    /**
     * Highlights the chosen circle and label, resets the other pair, then stores the choice in
     * mType. Any other value changes no colors but is still stored.
     */
    private void selType(int type) {
        switch (type) {
        case HUM:
            circle_hum.setColor(hum_color_pre);
            circle_single.setColor(line_color_nor);

            tv_hum.setTextColor(hum_color_pre);
            tv_single.setTextColor(text_color_nor);
            break;

        case SINGLE:
            circle_single.setColor(single_color_pre);
            circle_hum.setColor(line_color_nor);

            tv_hum.setTextColor(text_color_nor);
            tv_single.setTextColor(single_color_pre);
        default:
            break;
        }
        mType = type;
    }

    /**
     * path stays null until a save reaches the write step, and sendData treats null as failure.
     */
    private String path;
    private SpeexWrapper speex;
    private boolean isSaveSuccess;
    private int duration;

    /**
     * 保存录音
     */
    private synchronized boolean saveRecord() {

        // Synchronized because it can run in the background task from initView and again on the UI
        // thread from sendData; the lock keeps the shared encoder and output file from being used
        // twice at once. Returns true only when encoded bytes were written. result stays false if
        // encoding yields null or the write fails.
        boolean result = false;
        // The encoder is created and configured once, then reused by later calls.
        if (speex == null) {
            speex = new SpeexWrapper();
            speex.encodeInit(0);
            speex.setQuality(10, 10);
        }
        byte[] data = null;
        byte[] pcm = null;
        if (historyId == 0) {
            pcm = AppMRadar.getInstance().getStream().toByteArray();
        } else {
            pcm = MRadarUtil.getByteArray(Pcm2Amr.getHumPath(historyId));
        }

        // Integer division drops any remainder under ONE bytes, so 40000 bytes give 40000/16384 =
        // 2.
        duration = pcm.length / ONE;
        data = speex.encode(pcm, false);

        if (data != null) {
            // The file name is fixed, so each save replaces the previous upload file. The old file
            // is deleted first, and missing parent directories are created.
            path = MRadar.SDPath.SDPATH_DORESO_RECORD + "record_data.pcm";
            File file = new File(path);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            if (file.exists()) {
                file.delete();
            }

            FileOutputStream os = null;
            try {
                os = new FileOutputStream(file);
                os.write(data);
                result = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Flush and close run even after a failed write, so the stream is not left open.
                if (os != null) {
                    try {
                        os.flush();
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_back:
            finish();
            break;
        case R.id.post:

            String keyword = edittext.getText().toString();
            MobclickAgent.onEvent(this, "sendhelp_post");
            if (isEdit) {
                // Editing reuses the existing record id, so no audio is uploaded again.
                sendAskData(keyword, help.getRecord_id());
            } else {
                sendData(keyword);
            }

            break;

        case R.id.btn_play:
            if (isEdit) {
                // Tapping again while the same URL plays stops it. Otherwise the shared player is
                // stopped first, so two tracks never overlap.
                if (SpeexPlayerManager.getInstance().getCurrentUrl().equals(help.getPlay_url()) && SpeexPlayerManager.getInstance().isPlaying()) {
                    SpeexPlayerManager.getInstance().stop();
                } else {
                    SpeexPlayerManager.getInstance().stop();
                    SpeexPlayerManager.getInstance().play(help.getPlay_url());
                }
            } else {
                // the local recording is currently playing
                if (mAudioPlayer != null && mAudioPlayer.getStatus() == AudioPlayer.STATE_PLAYING) {
                    stop();
                } else {
                    play();
                }
            }
            break;
        case R.id.circle_hum:
            selType(HUM);
            break;

        case R.id.circle_single:
            selType(SINGLE);
            break;
        default:
            break;
        }
    }

    private AudioPlayer mAudioPlayer;

    /**
     * The player is built and loaded once, on the first play. Later taps replay the same bytes,
     * which come from the same source saveRecord encodes.
     */
    private void play() {
        if (mAudioPlayer == null) {
            mAudioPlayer = new AudioPlayer(mHandler, getAudioParam());
            mAudioPlayer.setDataSource(historyId == 0 ? AppMRadar.getInstance().getStream().toByteArray()
                    : MRadarUtil.getByteArray(Pcm2Amr.getHumPath(historyId)));
            mAudioPlayer.prepare();
        }
        mAudioPlayer.play();
    }

    private void stop() {
        if (mAudioPlayer != null) {
            mAudioPlayer.stop();
        }
    }

    /**
     * 8000 Hz, mono and 16-bit describe the raw bytes handed to setDataSource in play.
     */
    public AudioParam getAudioParam() {
        AudioParam audioParam = new AudioParam();
        audioParam.mFrequency = 8000;
        audioParam.mChannel = AudioFormat.CHANNEL_CONFIGURATION_MONO;
        audioParam.mSampBit = AudioFormat.ENCODING_PCM_16BIT;
        return audioParam;
    }

    private void sendAskData(String content, String rid) {
        // In new mode sendData has already shown the dialog, so it is opened here only for edit
        // mode.
        if (isEdit) {
            showProgressDialog();
        }

        // token, duration, type and recordid go in the first parameter set passed to
        // MRadarRestClient.post, and uid plus the encoded text go in the second. duration comes
        // from saveRecord in new mode or from the stored help in edit mode.
        RequestParams urlParams = new RequestParams();
        urlParams.put("token", MRadar.Login.TOKEN);
        urlParams.put("duration", String.valueOf(duration));
        urlParams.put("type", String.valueOf(mType));
        urlParams.put("recordid", rid);

        RequestParams postParams = new RequestParams();
        postParams.put("uid", MRadar.Login.UID);
        postParams.put("text", MRadarUtil.encode(content));

        MRadarRestClient.post("https://music.service.example/apptest/v2.php/sns/ask/add_ask", urlParams, postParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, org.apache.http.Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // Only status 1 counts as success. A missing status defaults to 0 and shows
                // failure.
                switch (response.optInt("status", 0)) {
                case 1:
                    MobclickAgent.onEvent(ActivitySendHelp.this, "sendhelp_post_success");
                    MRadarUtil.show(getApplicationContext(), R.string.dosuccess);
                    break;

                default:
                    MRadarUtil.show(getApplicationContext(), R.string.dofail);

                    break;
                }
            }

            @Override
            public void onFailure(int statusCode, org.apache.http.Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Logger.e("responseString", "responseString:" + responseString);
                MRadarUtil.show(getApplicationContext(), R.string.dofail);
            }

            // A failed request with no body or a JSON body arrives here, not in the String overload.
            @Override
            public void onFailure(int statusCode, org.apache.http.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
            }

            // Runs after success or failure alike, so the dialog is always dismissed and the
            // screen closes whatever the outcome.
            @Override
            public void onFinish() {
                super.onFinish();
                dismissProgressDialog();
                finish();
            }

        });
    }

    private void showProgressDialog() {
        if (progressDialog != null) {
            progressDialog.show();
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void sendData(final String keyword) {
        // The checks run in order: login, non-blank text, then a chosen category. Each failure
        // opens login or shows a message, then returns before any request is made.
        if (TextUtils.isEmpty(MRadar.Login.TOKEN) || TextUtils.isEmpty(MRadar.Login.UID)) {
            ActivityLogin.toActivity(this);
            return;
        }
        if (TextUtils.isEmpty(keyword.trim())) {
            MRadarUtil.show(this, R.string.text_search_invalid_keyword);
            return;
        }
        if (mType == 0) {
            MRadarUtil.show(this, R.string.sendhelp_notype);
            return;

        }
        showProgressDialog();
        RequestParams urlParams = new RequestParams();
        urlParams.add("token", MRadar.Login.TOKEN);

        RequestParams postParams = new RequestParams();
        postParams.add("uid", MRadar.Login.UID);
        // If the background save has not succeeded yet, it runs again here on the UI thread and
        // waits on the lock if the background task is still encoding.
        if (!isSaveSuccess) {
            saveRecord();
        }
        if (path == null) {
            MRadarUtil.show(getApplicationContext(), R.string.dofail);
            return;
        }
        File file = null;
        try {
            file = new File(path);
            // put with a File can throw FileNotFoundException, which is handled as a failed post.
            postParams.put("record_data", file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            MRadarUtil.show(getApplicationContext(), R.string.dofail);
            return;
        }

        MRadarRestClient.post("https://audio-upload.service.example/ask_upload/upload", urlParams, postParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // When checkLogin returns false for this response, nothing more is done here.
                if (!MRadarUtil.LoginUtil.checkLogin(ActivitySendHelp.this, response)) {
                    return;
                }
                switch (response.optInt("status", 0)) {
                case 1:
                    try {
                        // A successful upload yields data.rid, which chains into sendAskData; the
                        // dialog stays up until that second request finishes. If data or rid is
                        // missing, the JSONException falls through into default, which reports
                        // failure and dismisses the dialog.
                        String rid = response.getJSONObject("data").getString("rid");
                        sendAskData(keyword, rid);
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                default:
                    MRadarUtil.show(ActivitySendHelp.this, R.string.dofail);
                    dismissProgressDialog();
                    break;
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                MRadarUtil.show(ActivitySendHelp.this, R.string.dofail);
                dismissProgressDialog();
            }

            // A failed request with no body or a JSON body arrives here, not in the String overload.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
            }
        });
    }

    /**
     * Turns AudioPlayer messages into UI updates. The shared-player listener callbacks also post
     * MSG_START and MSG_END here.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case AudioPlayer.MSG_PROGRESS: // playback progress
                int progress_c = (Integer) msg.obj;
                if (duration != 0) {
                    // Bytes are divided by ONE before scaling. With duration 10 and 81920 bytes
                    // played: 81920/16384 = 5, then 500/10 = 50 percent. Progress therefore moves
                    // in whole steps of 100/duration. A zero duration shows 0 instead of dividing
                    // by zero.
                    ActivitySendHelp.this.progress.setProgress(progress_c / ONE * 100 / duration);
                } else {
                    ActivitySendHelp.this.progress.setProgress(0);
                }
                break;
            case AudioPlayer.MSG_END: // playback finished or failed
                iv_mic.setBackgroundResource(R.drawable.sendhelp_mic_play);
                break;
            case AudioPlayer.MSG_START: // playback started
                iv_mic.setBackgroundResource(R.drawable.sendhelp_mic_pause);
                break;
            default:
                break;
            }
        };
    };

    @Override
    public void onThreadStart() {
        // Shows the loading bar while the shared player's thread works, and switches the mic icon
        // to pause through mHandler.
        progressbar.setVisibility(View.VISIBLE);
        mHandler.sendEmptyMessage(AudioPlayer.MSG_START);
    }

    @Override
    public void onThreadComplete() {
        progressbar.setVisibility(View.GONE);
    }

    @Override
    public void onThreadError(String e) {
        // Both error callbacks show a load failure and reset the mic icon through MSG_END.
        MRadarUtil.show(getApplicationContext(), R.string.loadfail);
        mHandler.sendEmptyMessage(AudioPlayer.MSG_END);
    }

    @Override
    public void onPlayerStart() {

    }

    @Override
    public void onPlayerError(String e) {
        MRadarUtil.show(getApplicationContext(), R.string.loadfail);
        mHandler.sendEmptyMessage(AudioPlayer.MSG_END);
    }

    @Override
    public void onPlayerProgress(int progress) {
        // Uses the same scaling as MSG_PROGRESS in mHandler: bytes become ONE units, then a
        // percentage of duration.
        progress /= ONE;
        if (duration != 0) {
            ActivitySendHelp.this.progress.setProgress(progress * 100 / duration);
        } else {
            ActivitySendHelp.this.progress.setProgress(0);
        }

    }

    @Override
    public void onPlayerComplete() {
        // On completion the mic icon goes back to the play image.
        mHandler.sendEmptyMessage(AudioPlayer.MSG_END);
    }

}
