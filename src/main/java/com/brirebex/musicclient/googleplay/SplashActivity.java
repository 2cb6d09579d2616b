/*
 * Splash screen that shows a Chinese or English background and, after 500 ms, calls toMain. toMain
 * opens ActivityMain if the flag stored under NEW_KEY is already set. Otherwise it stores the flag
 * and opens ActivitySplash, so that screen appears only on the first run for that key. The app
 * singleton is initialised in onResume.
 */
package com.brirebex.musicclient.googleplay;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.brirebex.musicclient.util.MRadarUtil;

public class SplashActivity extends ActivityBase {
    private FrameLayout frame;
    private static final String SPLASH = "splash";
    /**
     * Changing this key string makes every install read the flag as unset, so the first-run screen
     * appears once more.
     */
    private static final String NEW_KEY = "mradar2.8.4_new";
    private SharedPreferences mPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppMRadar.getInstance().init();
    }

    private void init() {
        mPreferences = getSharedPreferences(SPLASH, 0);
        frame = (FrameLayout) findViewById(R.id.frame);

        // 改变引导页图片
        if (MRadarUtil.isCH(this)) {
            frame.setBackgroundResource(R.drawable.splash_bg_ch);// 中文版
        } else {
            frame.setBackgroundResource(R.drawable.splash_bg_en);// 英文版
        }

        try {
            // The delayed run is posted on the frame view; if posting throws, the catch goes to
            // toMain at once.
            frame.postDelayed(new Runnable() {
                @Override
                public void run() {
                    toMain();
                }
            }, 500);
        } catch (Exception e) {
            e.printStackTrace();
            toMain();
        }
    }

    private void toMain() {
        // Defaults to false, so a fresh install takes the else branch.
        boolean isNew = mPreferences.getBoolean(NEW_KEY, false);
        if (isNew) {
            Intent i = new Intent(this, ActivityMain.class);
            startActivity(i);
            finish();
        } else {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putBoolean(NEW_KEY, true);
            // commit() writes synchronously before this activity leaves, so the next launch reads
            // true.
            editor.commit();
            Intent i = new Intent(this, ActivitySplash.class);
            startActivity(i);
            finish();
        }
    }

}
