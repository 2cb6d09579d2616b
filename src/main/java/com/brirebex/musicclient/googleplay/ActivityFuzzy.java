/*
 * Shows up to five candidate matches for a hum, each a page in a ViewPager with a matching grid
 * cell, and lets the user play back, share or ask for help with the recording. The pager and grid
 * stay in step: a grid tap moves the pager, and a page change marks the grid cell and updates the
 * similarity score and arrow buttons. One Handler serves two jobs. It counts the first candidate's
 * score up on screen, and it receives the player's start and end messages to swap the play icon.
 * The recording is found from the history id, and its presence decides whether the score and
 * playback area or the grid is shown.
 */
package com.brirebex.musicclient.googleplay;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.brirebex.musicclient.adapter.AdapterFuzzyGV;
import com.brirebex.musicclient.adapter.AdapterFuzzyPager;
import com.brirebex.musicclient.audiotrack.AudioParam;
import com.brirebex.musicclient.audiotrack.AudioPlayer;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.util.Pcm2Amr;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityFuzzy extends ActivityBase implements View.OnClickListener {

    private ViewPager viewpager;
    private List<View> list_viewpager;
    /**
     * Candidates actually shown, copied from the intent and cut to at most NUM entries; page, grid
     * cell and array index share the same position.
     */
    private DoresoMusicTrack[] tracks;
    private AudioPlayer mAudioPlayer;
    private LinearLayout linear_gridview, linear_rate;
    private ImageView iv_play, iv_right, iv_left, iv_user;
    private RelativeLayout relative_record;
    private AdapterFuzzyGV adapter_gv;
    private long historyId;
    /**
     * Score the counter animation has reached so far; it only climbs by steps of 4 up to the first
     * candidate's score.
     */
    private int current;
    private TextView tv_num, tv_similar_text;
    private Animation anim_show;
    private boolean mIsFromHistory;// 是否由历史啊记录activity过来
    private static int NUM = 5;
    /**
     * Message code for one counter step; 1000 is chosen to sit apart from the player's own message
     * codes in the shared handler.
     */
    private static final int NUM_PLUS = 1000;

    private ProgressDialog mProgressDialog;

    /**
     * The three extra keys must match the ones initView reads back; the tracks go in as a
     * Parcelable array and are cast back one by one there.
     */
    public static void toActivityFuzzy(Context mContext, DoresoMusicTrack[] mDoresoMusicTracks, boolean isFromHistory,
            long historyId) {
        Intent mIntent = new Intent(mContext, ActivityFuzzy.class);
        mIntent.putExtra("tofuzzy", mDoresoMusicTracks);
        mIntent.putExtra("isFromHistory", isFromHistory);
        mIntent.putExtra("historyid", historyId);
        mContext.startActivity(mIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fuzzy);
        initView();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initView() {
        setTitle(R.string.title_fuzzy);
        showBackBtn();
        historyId = getIntent().getLongExtra("historyid", 0);
        mProgressDialog = new ProgressDialog(this);
        viewpager = (ViewPager) findViewById(R.id.viewpager);
        GridView gridview = (GridView) findViewById(R.id.gridview);
        findViewById(R.id.tv_share).setOnClickListener(this);
        findViewById(R.id.get_help).setOnClickListener(this);
        iv_play = (ImageView) findViewById(R.id.iv_play);
        iv_play.setOnClickListener(this);
        mIsFromHistory = getIntent().getBooleanExtra("isFromHistory", false);
        iv_left = (ImageView) findViewById(R.id.iv_left);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        iv_user = (ImageView) findViewById(R.id.iv_user);
        if (!TextUtils.isEmpty(MRadar.Login.UID)) {
            AppMRadar.getInstance().getFinalBitmap().display(iv_user, MRadarUtil.LoginUtil.getIconUrl(), false);
        }
        tv_num = (TextView) findViewById(R.id.tv_num);
        tv_similar_text = (TextView) findViewById(R.id.tv_similar_text);
        linear_rate = (LinearLayout) findViewById(R.id.linear_rate);
        relative_record = (RelativeLayout) findViewById(R.id.rela_record);
        linear_gridview = (LinearLayout) findViewById(R.id.linear_gridview);
        Parcelable[] track = getIntent().getParcelableArrayExtra("tofuzzy");
        list_viewpager = new ArrayList<View>();
        // Only the first NUM tracks are kept, e.g. eight incoming tracks give five pages, and two
        // give two pages.
        int count = NUM;
        if (count > track.length) {
            count = track.length;
        }
        tracks = new DoresoMusicTrack[count];
        for (int i = 0; i < count; i++) {
            tracks[i] = (DoresoMusicTrack) track[i];
            View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_fuzzy_viewpager, null);
            list_viewpager.add(view);
        }
        // tracks[0] is read here and by the counter, so the intent must carry at least one track.
        int rate = (int) (tracks[0].getRating() * 100);
        tv_num.setText(rate + "");

        AdapterFuzzyPager adapter_pager = new AdapterFuzzyPager(this, list_viewpager, tracks);
        viewpager.setAdapter(adapter_pager);
        // With at most five pages, a limit of 4 on each side keeps every page alive, so the alpha
        // fading in onPageScrolled always has real views to change.
        viewpager.setOffscreenPageLimit(4);

        adapter_gv = new AdapterFuzzyGV(getApplicationContext(), tracks);
        gridview.setAdapter(adapter_gv);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                viewpager.setCurrentItem(position);
            }
        });

        // The score is recomputed here from the rating, so once the user leaves page 0 the text
        // shows the full value and not the counter's part-way value.
        viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                adapter_gv.setCurrent(position);
                int rate = (int) (tracks[position].getRating() * 100);
                tv_num.setText(rate + "");
                // A score of 90 or more is drawn in red, anything lower in a fixed color; the
                // counter in mHandler applies the same threshold.
                if (rate >= 90) {
                    tv_num.setTextColor(Color.RED);
                    tv_similar_text.setTextColor(Color.RED);
                } else {
                    tv_num.setTextColor(0xFF5CB5FF);
                    tv_similar_text.setTextColor(0xFF5CB5FF);
                }
                // The left arrow hides on the first page and the right arrow on the last, so
                // neither points past the ends of the pager.
                if (position == 0) {
                    iv_left.setVisibility(View.GONE);
                    iv_right.setVisibility(View.VISIBLE);
                } else if (position == list_viewpager.size() - 1) {
                    iv_left.setVisibility(View.VISIBLE);
                    iv_right.setVisibility(View.GONE);
                } else {
                    iv_left.setVisibility(View.VISIBLE);
                    iv_right.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // ViewPager passes the offset from 0 to 1 as the page moves away, so flipping it
                // gives the leaving page's alpha; e.g. offset 0.25 gives the current page alpha
                // 0.75 and the next page 0.25.
                positionOffset = 1 - positionOffset;
                // View.setAlpha exists only from Honeycomb on; on older platforms the call throws
                // NoSuchMethodError, which the outer catch logs so scrolling still works without
                // the fade.
                try {
                    if (positionOffset < 0) {
                        positionOffset += 1;
                        try {
                            list_viewpager.get(position).setAlpha(positionOffset);// 让前一个画面从有到无
                            // On the last page position + 1 is past the end of the list; the
                            // IndexOutOfBounds exception is caught and only logged.
                            list_viewpager.get(position + 1).setAlpha(1 - positionOffset);// 让后一个画面从无到有
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            list_viewpager.get(position).setAlpha(positionOffset);// 让前一个画面从有到无
                            list_viewpager.get(position + 1).setAlpha(1 - positionOffset);// 让后一个画面从无到有
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (NoSuchMethodError e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

        });

        anim_show = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.alpha_show);
        anim_show.setFillAfter(true);

        anim_show.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }
        });

        // If a recording exists for this history id, the score and playback area is shown and the
        // grid is hidden; with no recording, only the grid is shown, since there is nothing to
        // play or share.
        File file = new File(Pcm2Amr.getHumPath(historyId));
        if (!file.exists()) {
            linear_gridview.setVisibility(View.VISIBLE);
            linear_rate.setVisibility(View.GONE);
            relative_record.setVisibility(View.GONE);
        } else {
            linear_gridview.setVisibility(View.GONE);
            linear_rate.setVisibility(View.VISIBLE);
            relative_record.setVisibility(View.VISIBLE);
        }

        // Starts the score counter at once; every later step is scheduled from inside mHandler.
        Message message = new Message();
        message.what = NUM_PLUS;
        mHandler.sendMessageDelayed(message, 0);
        Logger.e(TAG, "md5:" + tracks[0].getMd5());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // An upload still running goes on without its dialog; dismissing it again in onFinish
        // does nothing.
        mProgressDialog.dismiss();
        if (mAudioPlayer != null) {
            try {
                mAudioPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shared by the counter and by AudioPlayer, which is handed this handler in play() and posts
     * MSG_START and MSG_END to it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            case AudioPlayer.MSG_END:// playback ended
                iv_play.setBackgroundResource(R.drawable.fuzzy_iv_play);
                break;
            case AudioPlayer.MSG_START:// playback started
                iv_play.setBackgroundResource(R.drawable.fuzzy_iv_pause);
                break;
            case NUM_PLUS:
                // Worked example: a rating of 0.87 gives rate 87, and current runs 4, 8, … 84,
                // then 88 is clamped to 87 and no further step is posted, so the count takes 22
                // steps about 30 ms apart.
                current = current + 4;
                int rate = (int) (tracks[0].getRating() * 100);
                if (current > rate) {
                    current = rate;
                }
                // The counter only advances while page 0 is on screen; if the user has moved away
                // it stops without rescheduling, and onPageSelected shows the exact score instead.
                if (viewpager.getCurrentItem() == 0) {
                    tv_num.setText(current + "");
                    if (current >= 90) {
                        tv_num.setTextColor(Color.RED);
                        tv_similar_text.setTextColor(Color.RED);
                    } else {
                        tv_num.setTextColor(0xFF5CB5FF);
                        tv_similar_text.setTextColor(0xFF5CB5FF);
                    }
                    if (current != rate) {
                        Message message = new Message();
                        message.what = NUM_PLUS;
                        mHandler.sendMessageDelayed(message, 30);
                    }
                }
                break;
            }
        }
    };

    /**
     * Without a logged-in user this opens the login screen instead; otherwise it reads the
     * recording, converts it with Pcm2Amr.pcm2amr and posts it with the current candidate's md5
     * and score.
     */
    private void shareHum() {
        if (TextUtils.isEmpty(MRadar.Login.UID)) {
            ActivityLogin.toActivity(this);
        } else {
            byte[] buffer = MRadarUtil.getByteArray(Pcm2Amr.getHumPath(historyId));
            byte[] amr = Pcm2Amr.pcm2amr(buffer);
            InputStream inputStream = new ByteArrayInputStream(amr);
            RequestParams mPostParams = new RequestParams();
            try {
                mPostParams.put("data", inputStream);
                mPostParams.put("uid", MRadar.Login.UID);
                // The shared hum is named as the candidate on view, with its score.
                mPostParams.put("md5sum", tracks[viewpager.getCurrentItem()].getMd5());
                mPostParams.put("score", ((int) (tracks[viewpager.getCurrentItem()].getRating() * 100)) + "");
                // The duration is the raw byte count divided by ActivitySendHelp.ONE in integer
                // arithmetic, so any fraction is dropped.
                int duration = buffer.length / ActivitySendHelp.ONE;
                Logger.e(TAG, "duration:" + duration);
                mPostParams.put("duration", duration + "");
                mPostParams.put("share", "leida");
            } catch (Exception e) {
                e.printStackTrace();
            }

            mPostParams.put("uid", MRadar.Login.UID);

            mProgressDialog.setMessage(MRadarUtil.getString(ActivityFuzzy.this, R.string.fuzzy_loading));
            mProgressDialog.show();

            // The progress dialog stays up until onFinish, which the handler calls after both
            // success and failure.
            MRadarRestClient.post("https://api.service.example/v4/humming", mPostParams, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    Logger.e(TAG, "onSuccess:" + responseString);
                    try {
                        JSONObject json = new JSONObject(responseString);
                        // A missing status defaults to 0, so only an explicit status of 1 counts
                        // as success; any other value shows the server's msg after the error text.
                        int status = json.optInt("status", 0);
                        String msg = json.optString("msg", "unknown");

                        if (status == 1) {
                            if (MRadarUtil.isCH(ActivityFuzzy.this)) {
                                MRadarUtil.show(ActivityFuzzy.this, R.string.fuzzy_load_complete);
                            } else {
                                MRadarUtil.show(ActivityFuzzy.this, R.string.forward_share_success);
                            }
                            json.optJSONObject("data");
                        } else {
                            MRadarUtil.show(ActivityFuzzy.this, MRadarUtil.getString(ActivityFuzzy.this,
                                    R.string.fuzzy_load_error) + "\n" + msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        MRadarUtil.show(ActivityFuzzy.this, MRadarUtil.getString(ActivityFuzzy.this,
                                R.string.fuzzy_load_error));
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Logger.e(TAG, "responseString:" + responseString);
                    MRadarUtil.show(ActivityFuzzy.this, MRadarUtil.getString(ActivityFuzzy.this, R.string.fuzzy_load_error) + "\n"
                            + responseString);
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    mProgressDialog.dismiss();
                }
            });
        }
    }

    /**
     * Describes the recording for playback as 8000 Hz, 16-bit PCM; play() passes these values to
     * the player together with the raw bytes of the recording.
     */
    public AudioParam getAudioParam() {
        AudioParam mAudioParam = new AudioParam();
        mAudioParam.mFrequency = 8000;
        mAudioParam.mChannel = 2;
        mAudioParam.mSampBit = AudioFormat.ENCODING_PCM_16BIT;
        return mAudioParam;
    }

    /**
     * The player is built and loaded only on the first call; later calls reuse it with the bytes
     * read then, and onDestroy releases it.
     */
    private void play() {
        if (mAudioPlayer == null) {
            mAudioPlayer = new AudioPlayer(mHandler, getAudioParam());
            mAudioPlayer.setDataSource(MRadarUtil.getByteArray(Pcm2Amr.getHumPath(historyId)));
            mAudioPlayer.prepare();
        }
        mAudioPlayer.play();
    }

    /**
     * The player object is kept after stopping, so the next play() goes straight to play() on the
     * same player.
     */
    private void stop() {
        if (mAudioPlayer != null) {
            mAudioPlayer.stop();
        }
    }

    @Override
    public void onClick(View src) {
        switch (src.getId()) {
        case R.id.tv_share:
            // On one branch of MRadarUtil.isCH the share goes through ActivityShareFuzzy with the
            // candidate on view; on the other, shareHum uploads the recording directly.
            if (MRadarUtil.isCH(ActivityFuzzy.this)) {
                ActivityShareFuzzy.toActivity(this, tracks[viewpager.getCurrentItem()], historyId);
            } else {
                shareHum();
            }
            break;
        case R.id.get_help:
            ActivitySendHelp.toActivity(this, false, null, historyId);
            break;

        case R.id.iv_play:
            // status 2: currently playing
            if (mAudioPlayer != null && mAudioPlayer.getStatus() == AudioPlayer.STATE_PLAYING) {
                stop();
            } else {
                play();
            }
            break;

        default:
            break;
        }
    }

}
