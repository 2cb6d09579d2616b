/*
 * Shows one of two help pages in a WebView under a panel that slides down into view when the
 * activity starts. The panel slides back out before the activity closes. The "type" extra picks
 * the page and title, and MRadarUtil.isCH picks between the Chinese and English asset for that
 * page. Back presses and taps on the panel both start the exit animation, and the activity
 * finishes only when that animation ends.
 */
package com.brirebex.musicclient.googleplay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brirebex.musicclient.util.MRadarUtil;

public class ActivityHumHelp extends ActivityBase implements View.OnClickListener {
    private FrameLayout frame_text;
    private WebView mWebView;
    private Animation anim_donw_in, anim_down_out;
    private int type;

    public static void toActivity(Context context,int type){
        Intent intent = new Intent(context,ActivityHumHelp.class);
        intent.putExtra("type",type);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hum_help);
        initView();
    }

    private void initView() {
        // A missing extra gives 0, which falls to the default branch: the humming page and title.
        type = getIntent().getIntExtra("type",0);
        mWebView = (WebView) findViewById(R.id.webview);
        frame_text = (FrameLayout) findViewById(R.id.frame_text);
        frame_text.setOnClickListener(this);

        anim_donw_in = AnimationUtils.loadAnimation(this, R.anim.move_down_in);
        // Fill-after keeps the panel where the animation leaves it, so it doesn't snap back to its
        // layout position between the animations.
        anim_donw_in.setFillAfter(true);
        anim_down_out = AnimationUtils.loadAnimation(this, R.anim.move_down_out);
        anim_down_out.setFillAfter(true);
        anim_down_out.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // Turning clicks off here makes the isClickable check in onBackPressed fail from
                // now on, so more back presses or taps can't restart the exit animation.
                frame_text.setClickable(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Finishing waits for the slide-out to end so that the animation is seen.
                finish();
            }
        });
        mWebView.getSettings().setJavaScriptEnabled(true);
        switch (type) {
            case 1:
                if (MRadarUtil.isCH(this)){
                    mWebView.loadUrl("file:///android_asset/discover_rank_cn.html");
                } else {
                    mWebView.loadUrl("file:///android_asset/discover_rank_en.html");
                }
                ((TextView) findViewById(R.id.tv_title)).setText(R.string.rank_claim_title);
                break;
            default:
                if (MRadarUtil.isCH(this)){
                    mWebView.loadUrl("file:///android_asset/humming_rank_cn.html");
                } else {
                    mWebView.loadUrl("file:///android_asset/humming_rank_en.html");
                }
                ((TextView) findViewById(R.id.tv_title)).setText(R.string.rank_hum_title);
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs in onStart, so the panel slides in again each time the activity comes back to the
        // foreground.
        frame_text.startAnimation(anim_donw_in);
    }

    @Override
    public void onBackPressed() {
        // super is never called: the activity closes only through the exit animation's listener,
        // and a back press while that animation runs is ignored.
        if (frame_text.isClickable())
            frame_text.startAnimation(anim_down_out);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.frame_text:
                // A tap on the panel takes the same guarded path as the back key.
                onBackPressed();
                break;
            default:
                break;
        }
    }

}
