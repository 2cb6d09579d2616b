/*
 * Shows a feedback panel for one music track, plays an entry animation on it, and plays an exit
 * animation before closing. Tapping one of three rows sends a GET request to the feedback
 * endpoint. The request carries the track's md5, a type string and the phone's user id. A
 * successful reply shows a toast and plays the exit animation, whose end listener finishes the
 * activity. The back key and a tap on the outer area take the same exit path, and the request
 * callbacks show and hide the progress dialog.
 */
package com.brirebex.musicclient.googleplay;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.util.JSONLogin;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUrl;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.util.PhoneUtil;

import org.apache.http.Header;

/**
 * <b>功能描述：</b>用于反馈信息<br>
 */
public class ActivityErrorInfo extends ActivityBase implements View.OnClickListener {
    /**
     * 跳转至该界面并带参数
     * @param context 上下文对象
     * @param track 当前歌曲对象
     */
    public static void toActivity(Context context, DoresoMusicTrack track) {
        // The track travels under the "toactivitymore" extra, which initView reads back with
        // getParcelableExtra, so the two keys must stay the same.
        context.startActivity(new Intent(context, ActivityErrorInfo.class)
                .putExtra("toactivitymore", track));
    }
    private DoresoMusicTrack track;
    private LinearLayout linear_view;
    private ProgressDialog progress;
    private Animation anim_out;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_errorinfo);

        initView();

    }

    private void initView() {
        // This is null when the activity is started without the extra; onClick checks track before
        // each send, so taps then do nothing.
        track = getIntent().getParcelableExtra("toactivitymore");

        findViewById(R.id.linear_lrc).setOnClickListener(this);
        findViewById(R.id.linear_search).setOnClickListener(this);
        linear_view = (LinearLayout) findViewById(R.id.linear_view);
        findViewById(R.id.linear_music).setOnClickListener(this);
        // The outer area is made clickable and focusable so a tap outside the panel reaches
        // onClick and closes it.
        View linear = findViewById(R.id.linear);
        linear.setOnClickListener(this);
        linear.setFocusable(true);
        linear.setFocusableInTouchMode(true);

        Animation anim_fade_in = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);
        Animation anim_in = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move_up_in);
        // anim_out is kept as a field because back, an outer tap and a successful send all play
        // it, and its end listener holds the one finish() call in this class.
        anim_out = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move_down_out);
        anim_out.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                finish();
            }
        });

        progress = new ProgressDialog(this);
        progress.setMessage(MRadarUtil.getString(this, R.string.loading_feedback));
        // Cancelable lets the user hide the dialog with back; that does not stop the request,
        // whose callbacks still run.
        progress.setCancelable(true);


        linear_view.startAnimation(anim_in);
        linear.startAnimation(anim_fade_in);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog goes with the screen. Callbacks test progress for null, so a reply arriving
        // after destroy skips show and dismiss.
        if (progress != null)
            progress.dismiss();
        progress = null;

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back plays the exit animation and returns false without calling super, so the default
        // back handling does not start here and the activity closes when the animation ends.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    linear_view.startAnimation(anim_out);

                    return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 发送反馈信息至服务器
     * @param type 反馈类型
     * @param md5 歌曲md5值
     */
    private void sendErrorInfo(String type, String md5) {
        // type is one of "lyric", "pic" or "listen", chosen by onClick from the row that was
        // tapped.
        RequestParams params = new RequestParams();
        params.add("md5sum", md5);
        params.add("type", type);
        params.add("uuid", PhoneUtil.getUserid(this));
        MRadarRestClient.get(MRadarUrl.ERRORINFO, params, new TextHttpResponseHandler() {

            // onFinish runs after both success and failure, so the dialog is hidden on either
            // outcome.
            @Override
            public void onFinish() {
                super.onFinish();
                if (progress != null)
                    progress.dismiss();
            }

            @Override
            public void onStart() {
                super.onStart();
                if (progress != null)
                    progress.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // JSONLogin.isSuccess decides the outcome; only success closes the panel, and a
                // rejected report leaves it open for another try.
                if (JSONLogin.isSuccess(responseString)) {
                    MRadarUtil.show(getApplicationContext(), R.string.more_feedback_success);
                    linear_view.startAnimation(anim_out);
                } else {
                    MRadarUtil.show(getApplicationContext(), R.string.dofail);
                }
            }

            // Network or HTTP failures show the same fail toast and keep the panel open.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                MRadarUtil.show(getApplicationContext(), R.string.dofail);
            }

        });
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.linear:
                linear_view.startAnimation(anim_out);
                break;
            case R.id.linear_lrc:
                // Rows map to types as linear_lrc to "lyric", linear_search to "pic" and
                // linear_music to "listen".
                if(track != null){
                    sendErrorInfo("lyric", track.getMd5());
                }
                break;
            case R.id.linear_search:
                if(track != null){
                    sendErrorInfo("pic", track.getMd5());
                }
                break;
            case R.id.linear_music:
                if(track != null){
                    sendErrorInfo("listen", track.getMd5());
                }
                break;
            default:
                break;
        }
    }
}
