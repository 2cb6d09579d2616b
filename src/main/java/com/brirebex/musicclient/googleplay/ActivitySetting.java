/*
 * Runs the settings screen: switches for vibration and network audio search, a sleep timer, cache
 * clearing with a size readout, an update check, account and logout entries, and two
 * recommendation strips filled from a fixed list and a server banner feed. onCreate builds the
 * recommendation data and adapters, then initView binds views, bindListener routes clicks to
 * onClick, and setGridView sizes the grid. Switch states live in the static MRadar.MOREKEY flags,
 * so they are shared with other screens. The sleep timer is split between SleepModeService, which
 * counts down, and mSleepModeReceiver, which shows each tick in tv_time.
 */
package com.brirebex.musicclient.googleplay;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;
import com.brirebex.musicclient.api.RankTop;
import com.brirebex.musicclient.downloadapp.AppDownloadJob;
import com.brirebex.musicclient.downloadapp.AppDownloadManager;
import com.brirebex.musicclient.orm.history.HistoryHelper;
import com.brirebex.musicclient.recommend.app.AppRecommend;
import com.brirebex.musicclient.recommend.app.AppRecommendAdapter;
import com.brirebex.musicclient.recommend.game.GameRecommendAdapter;
import com.brirebex.musicclient.record.DoresoJSON;
import com.brirebex.musicclient.services.SleepModeService;
import com.brirebex.musicclient.util.CheckVersionAsync;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.widget.MyDialog;
import com.brirebex.musicclient.widget.PopupWindowSleep;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySetting extends ActivityBase implements View.OnClickListener {

    private TextView mTvAccount;
    private TextView mTvAutoSearch;
    private TextView mTvVibrator;
    private TextView mTvSleepMode;
    private TextView mTvVote;
    private TextView mTvGuide;
    private View mVersion;
    private TextView mTvClearCache;
    private TextView mTvFeedback;
    private TextView mTvAbout;
    private TextView mTvCacheSize;
    private TextView mTvExit;
    private MyDialog dialog;
    private ProgressDialog progress;
    private HistoryHelper mHistoryHelper;

    private ImageView mIvMoreGames;

    /**
     * Running byte total that getCacheSize adds to during a directory walk; showCacheSize sets it
     * to zero before each walk so totals do not pile up.
     */
    private long mCacheSize = 0;
    private GameRecommendAdapter mGameAdapter;
    /**
     * Backing list of mGameAdapter, changed in place by getBannerData so the pager adapter sees
     * new items after notifyDataSetChanged; while empty, each onResume requests the banner again.
     */
    private List<RankTop> list_ranktop;

    /**
     * Items of the recommendation grid, in grid order; a click position is used directly as an
     * index into this list.
     */
    private ArrayList<AppRecommend> mAppRecommends;
    private AppRecommendAdapter mAppRecommendAdapter;
    private GridView mGvAppRecommend;
    /**
     * Mask shown behind the sleep popup; it becomes visible when the popup opens and is hidden
     * again by the popup's dismiss listener.
     */
    private View mMaskSleep;
    private PopupWindowSleep mPwSleep;
    private TextView tv_time;
    private ImageView iv_audio_search;
    private ImageView iv_vibrator;
    /**
     * Null whenever it is not registered: every path that unregisters it also sets it to null, and
     * registration goes through initSleepModeReceiver first.
     */
    private BroadcastReceiver mSleepModeReceiver;
    private ImageView iv_sleepmode;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mHistoryHelper is only null-checked and released here, so this is safe whether or not it
        // was ever set.
        if (mHistoryHelper != null) {
            mHistoryHelper.close();
            mHistoryHelper = null;
        }
        // Unregisters the countdown receiver while it is still registered, so it is not leaked
        // past the activity; a receiver that already unregistered itself has nulled the field and
        // is skipped.
        if (mSleepModeReceiver != null) {
            unregisterReceiver(mSleepModeReceiver);
            mSleepModeReceiver = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setTitle(R.string.setting_title);
        showBackBtn();
        // ids, names and urls are parallel arrays read by the same index; the loop bound is
        // ids.length, so all three must have the same length or the loop throws
        // ArrayIndexOutOfBoundsException.
        int[] ids = new int[] {
                R.drawable.app1, R.drawable.app2, R.drawable.app3, R.drawable.app4
        };
        String[] names = new String[] {
                "哼唱点歌", "歌曲识别", "豌豆荚", "加速宝"
        };
        String[] urls = new String[] {
                "http://music.vendor.example/downloads/android/d_wechat.php",
                "http://music.vendor.example/downloads/android/d_tag.php",
                "http://dl.wandoujia.com/files/phoenix/latest/wandoujia-c37_sf.apk",
                "http://jiasu.flashapp.cn/downloadApp/doreso.apk"
        };
        // Builds one AppRecommend per index, for example index 2 pairs the third drawable, the
        // third name and the third url.
        mAppRecommends = new ArrayList<AppRecommend>();
        for (int i = 0; i < ids.length; i++) {
            AppRecommend app = new AppRecommend();
            app.setName(names[i]);
            app.setDownload(urls[i]);
            app.setId(ids[i]);
            mAppRecommends.add(app);
        }
        mAppRecommendAdapter = new AppRecommendAdapter(this, mAppRecommends);

        list_ranktop = new ArrayList<RankTop>();
        mGameAdapter = new GameRecommendAdapter(this, list_ranktop);
        // Order matters: initView assigns mGvAppRecommend and binds the views, bindListener then
        // attaches to them, and setGridView needs both the grid and the finished mAppRecommends
        // list.
        initView();
        bindListener();
        setGridView();
        mGvAppRecommend.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent,
                    View view, int position, long id) {
                // The service finds the job by name: like the update below, it is added first.
                AppDownloadManager.getInstance().addJob(new AppDownloadJob(ActivitySetting.this,
                        mAppRecommends.get(position)));
                AppDownloadManager.downloadApp(ActivitySetting.this,
                        mAppRecommends.get(position).getName());

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        getBannerData();
        // Shows the logout entry only while a user id is stored; this runs on every resume, so
        // returning from the login screen updates it.
        if (TextUtils.isEmpty(MRadar.Login.UID)) {
            mTvExit.setVisibility(View.GONE);
        } else {
            mTvExit.setVisibility(View.VISIBLE);
        }
    }

    private void initView() {
        // The banner pager gets mGameAdapter, which starts empty and is filled later by
        // getBannerData.
        ViewPager gameViewPager = (ViewPager) (findViewById(R.id.viewpager));
        gameViewPager.setAdapter(mGameAdapter);
        mTvAccount = (TextView) findViewById(R.id.account);
        mTvAutoSearch = (TextView) findViewById(R.id.auto_search);
        mTvVibrator = (TextView) findViewById(R.id.vibrator);
        mTvSleepMode = (TextView) findViewById(R.id.sleep_mode);
        mTvVote = (TextView) findViewById(R.id.vote);
        mVersion = findViewById(R.id.version);
        TextView version_tip = (TextView) findViewById(R.id.version_tip);
        // Shows the installed version string taken from MRadarUtil.getVersion.
        version_tip.setText(MRadarUtil.getVersion(this));
        mTvGuide = (TextView) findViewById(R.id.guide);
        mTvClearCache = (TextView) findViewById(R.id.clear_cache);
        mTvCacheSize = (TextView) findViewById(R.id.cache_size);
        showCacheSize();
        mTvFeedback = (TextView) findViewById(R.id.feedback);
        mTvAbout = (TextView) findViewById(R.id.about);
        mTvExit = (TextView) findViewById(R.id.exit);
        mIvMoreGames = (ImageView) findViewById(R.id.more_game);
        tv_time = (TextView) findViewById(R.id.sleep_time);
        iv_sleepmode = (ImageView) findViewById(R.id.iv_sleepmode);
        // When a sleep timer is already running, for example when the screen is reopened during a
        // countdown, it shows the service's remaining time at once and registers the receiver
        // again so the ticks keep updating tv_time.
        if (MRadar.MOREKEY.IS_SLEEP) {
            tv_time.setText(MRadarUtil.Time.secondsToString(SleepModeService.mSleepTime));
            tv_time.setVisibility(View.VISIBLE);
            initSleepModeReceiver();
            // 注册睡眠模式广播接收器
            registerReceiver(mSleepModeReceiver, new IntentFilter("sleep_mode_broadcast"));
            iv_sleepmode.setImageDrawable(AppMRadar.getInstance().getDrawableFromCache(
                    R.drawable.more_item_btn_on));
        } else {
            iv_sleepmode.setImageDrawable(AppMRadar.getInstance().getDrawableFromCache(
                    R.drawable.more_item_btn_off));
        }
        mGvAppRecommend = (GridView) findViewById(R.id.app_recommend);
        mMaskSleep = findViewById(R.id.sleep_mask);
        // The sleep popup's layout is inflated with no parent, and PopupWindowSleep is built
        // around it once, so the same popup is reused on every open.
        View sleepView = LayoutInflater.from(this).inflate(R.layout.popupwindow_sleep, null);
        mPwSleep = new PopupWindowSleep(sleepView, this);
        iv_audio_search = (ImageView) findViewById(R.id.iv_audio_search);
        iv_vibrator = (ImageView) findViewById(R.id.iv_vibrator);
        // Both switch icons start from the stored static flags, not from the views.
        refreshSwitch(iv_vibrator, MRadar.MOREKEY.IS_VIBRATOR);
        refreshSwitch(iv_audio_search, MRadar.MOREKEY.IS_SERACH_3G);
    }

    private void showCacheSize() {
        // The reset happens on the calling thread before the task runs. doclearFile also calls
        // this from inside its own task to read the size again after deleting.
        mCacheSize = 0;
        AppMRadar.getInstance().submitTask(new Runnable() {

            @Override
            public void run() {
                // Walks the cache root, adds byte counts into mCacheSize, then sets the label
                // through runOnUiThread, because views may only be touched on the UI thread. For
                // example, two files of 1024 and 2048 bytes outside any Music folder give 3072,
                // which formatFileSize turns into a readable size.
                File f = new File(MRadar.SDPath.SDPATH_ROOT_PATH_DORESO);
                getCacheSize(f);
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mTvCacheSize.setText(Formatter
                                .formatFileSize(mContext, mCacheSize));
                    }
                });
            }
        });
    }

    /**
     * Chooses the on or off icon from the flag; the icons come from AppMRadar's drawable cache and
     * are not loaded again each time.
     */
    private void refreshSwitch(ImageView view, boolean show) {
        if (show) {
            view.setImageDrawable(AppMRadar.getInstance()
                    .getDrawableFromCache(R.drawable.more_item_btn_on));
        } else {
            view.setImageDrawable(AppMRadar.getInstance()
                    .getDrawableFromCache(R.drawable.more_item_btn_off));
        }
    }

    private void setGridView() {
        mGvAppRecommend.setAdapter(mAppRecommendAdapter);
        // The grid is made exactly as wide as its items, with one column per item and no
        // stretching, so all items sit in a single centered row. For example, 4 items at a width
        // of 80 px give a 320 px wide grid with 4 columns.
        int size = mAppRecommends.size();
        int width = getResources().getDimensionPixelSize(R.dimen.more_app_recommend_item_width);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width * size,
                LinearLayout.LayoutParams.MATCH_PARENT);
        mGvAppRecommend.setLayoutParams(params);
        mGvAppRecommend.setGravity(Gravity.CENTER);
        mGvAppRecommend.setColumnWidth(width);
        mGvAppRecommend.setStretchMode(GridView.NO_STRETCH);
        mGvAppRecommend.setNumColumns(size);

    }

    private void getBannerData() {
        // Requests the banner only while the list is empty, so one success with data stops later
        // requests on resume. A failure, or a reply that parses to no items, leaves the list
        // empty, and the next onResume tries again.
        if (list_ranktop.size() <= 0) {

            RequestParams params = new RequestParams();
            // Query parameters are the device country from MRadarUtil.getCountry, a fixed location
            // of 2 and the platform type.
            params.add("lang", MRadarUtil.getCountry(this));
            params.add("location", "2");
            params.add("type", "android");

            MRadarRestClient.get("http://music.vendor.example/apptest/v2.php/banner/get", params,
                    new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                byte[] responseBody) {
                            // The body is decoded with the platform's default charset and parsed
                            // by DoresoJSON.getRankTop. clear followed by addAll replaces the old
                            // items without replacing the list object the adapter holds.
                            String result = new String(responseBody);

                            list_ranktop.clear();
                            list_ranktop.addAll(DoresoJSON.getRankTop(result));

                            mGameAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                byte[] responseBody, Throwable error) {

                        }
                    });
        }
    }

    private void bindListener() {
        mTvAccount.setOnClickListener(this);
        mTvAutoSearch.setOnClickListener(this);
        mTvVibrator.setOnClickListener(this);
        mTvSleepMode.setOnClickListener(this);
        mTvVote.setOnClickListener(this);
        mVersion.setOnClickListener(this);
        mTvGuide.setOnClickListener(this);
        mTvClearCache.setOnClickListener(this);
        mTvFeedback.setOnClickListener(this);
        mTvAbout.setOnClickListener(this);
        mTvExit.setOnClickListener(this);
        mIvMoreGames.setOnClickListener(this);
        mMaskSleep.setOnClickListener(this);
        // Hides the mask whenever the popup closes, whether a time was chosen or not.
        mPwSleep.setOnDis(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                mMaskSleep.setVisibility(View.INVISIBLE);
            }
        });
        // Only onTimeSet acts. A cancel leaves sleep mode off, because the popup is opened only
        // while IS_SLEEP is false.
        mPwSleep.setOnTimeSetListener(new PopupWindowSleep.OnTimeSetListener() {

            @Override
            public void onTimeSetCancel() {
            }

            @Override
            public void onTimeSet(int checkedID, int time) {
                openSleepMode(time);
            }
        });
    }

    private void openSleepMode(int time) {
        // Sets the icon and the static flag before the service starts, so the switch shows the new
        // state at once.
        iv_sleepmode.setImageDrawable(AppMRadar.getInstance().getDrawableFromCache(
                R.drawable.more_item_btn_on));
        MRadar.MOREKEY.IS_SLEEP = true;
        // 开启睡眠模式
        Intent mSleepModeIntent = new Intent(this, SleepModeService.class);
        // The service is told to start counting with the chosen time in the sleep_time extra; the
        // receiver registered after it shows the service's ticks.
        mSleepModeIntent.setAction("action_start_sleepmode");
        mSleepModeIntent.putExtra("sleep_time", time);
        startService(mSleepModeIntent);
        initSleepModeReceiver();
        // 注册睡眠模式广播接收器
        registerReceiver(mSleepModeReceiver, new IntentFilter("sleep_mode_broadcast"));
    }

    private void initSleepModeReceiver() {
        // Creates the receiver only once; a later call reuses the existing instance.
        if (mSleepModeReceiver == null) {
            mSleepModeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals(
                            "sleep_mode_broadcast")) {
                        // curTime defaults to 0 when the extra is missing, and it is shown as
                        // seconds through secondsToString.
                        int curTime = intent.getIntExtra(
                                "curTime", 0);
                        // At a value of 1000 the receiver unregisters itself and clears the field,
                        // so onDestroy and the cancel path skip unregistering it again; any
                        // exception from unregistering is only printed.
                        if (curTime == 1000) {
                            try {
                                unregisterReceiver(this);
                                mSleepModeReceiver = null;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // The label is updated on every broadcast, including the one that
                        // unregistered the receiver.
                        tv_time.setText(MRadarUtil.Time
                                .secondsToString(curTime));
                        tv_time.setVisibility(View.VISIBLE);
                    }
                }
            };
        }
    }

    @Override
    public void onClick(View v) {
        // Every view bound in bindListener sends its clicks here; the id decides the action. The
        // sleep mask's id has no case, so taps on the mask do nothing.
        switch (v.getId()) {
            case R.id.version:
                checkVersion();
                MobclickAgent.onEvent(this, "more_checkversion");
                break;
            case R.id.more_game:
                startRecommendAppList();
                break;
            case R.id.account:
                startAccount();
                break;
            case R.id.auto_search:
                audio_search();
                break;
            case R.id.vibrator:
                vibrator();
                break;
            case R.id.sleep_mode:
                // Has three states: while the popup is showing, a tap does nothing; while a timer
                // is running, the tap cancels it; otherwise the popup opens with the mask.
                if (mPwSleep.isShowing()) {

                } else if (MRadar.MOREKEY.IS_SLEEP) {
                    // 关闭睡眠模式
                    Intent mSleepModeIntent = new Intent(this, SleepModeService.class);
                    mSleepModeIntent.setAction("action_cancel_sleepmode");
                    // The receiver is removed before the cancel request is sent, so no later tick
                    // can write to tv_time after it has been reset to 00:00 and hidden.
                    if (mSleepModeReceiver != null) {
                        unregisterReceiver(mSleepModeReceiver);
                        mSleepModeReceiver = null;
                    }
                    startService(mSleepModeIntent);
                    MRadar.MOREKEY.IS_SLEEP = false;
                    tv_time.setText("00:00");
                    iv_sleepmode.setImageDrawable(AppMRadar.getInstance().getDrawableFromCache(
                            R.drawable.more_item_btn_off));
                    tv_time.setVisibility(View.GONE);
                } else {
                    // reset is called before show, so each opening starts from the popup's default
                    // choice and not from the last one.
                    mPwSleep.reset();
                    mPwSleep.show(getWindow().getDecorView());
                    mMaskSleep.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.clear_cache:
                // One MyDialog is shared by clear cache and logout. The message and listener are
                // set again on every use so that the shared dialog runs the action for the entry
                // that opened it.
                if (dialog == null) {
                    dialog = new MyDialog(this, R.style.TransparentDialog);
                }
                dialog.setMsg(MRadarUtil.getString(this, R.string.more_clearcache_msg));
                dialog.setListener(new MyDialog.TVOnClickListener() {

                    @Override
                    public void onSureListener() {
                        // The delete runs in the background inside doclearFile, so this dialog
                        // closes right away while the progress dialog takes over.
                        doclearFile();
                        dialog.dismiss();
                        MobclickAgent.onEvent(ActivitySetting.this, "more_clearcache");
                    }

                    @Override
                    public void onCancelListener() {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;
            case R.id.vote:
                goodReputation();
                break;
            case R.id.feedback:
                startFeedback();
                break;
            case R.id.about:
                startAbout();
                break;
            case R.id.guide:
                Intent i = new Intent(this, ActivityHelp.class);
                startActivity(i);
                break;
            case R.id.exit:
                if (dialog == null) {
                    dialog = new MyDialog(this, R.style.TransparentDialog);
                }
                dialog.setMsg(MRadarUtil.getString(this, R.string.more_exit_msg));
                dialog.setListener(new MyDialog.TVOnClickListener() {

                    @Override
                    public void onSureListener() {
                        // Clears the stored login and the personal last-time value, then opens the
                        // login screen; the exit entry is hidden again on the next resume because
                        // the user id is now empty.
                        MRadarUtil.LoginUtil.clearLoginInfo(ActivitySetting.this);
                        MRadarUtil.clearPersonalLastTime(ActivitySetting.this);
                        ActivityLogin.toActivity(ActivitySetting.this);
                        dialog.dismiss();
                        MobclickAgent.onEvent(ActivitySetting.this, "more_exit");
                    }

                    @Override
                    public void onCancelListener() {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;
        }
    }

    private void delete(File f) {
        // Files directly inside a folder named Music, in any letter case, are kept; all other
        // files are deleted.
        if (f.isFile()) {
            String n = f.getParentFile().getName();
            if (!n.equalsIgnoreCase("Music")) {
                f.delete();
            }
        } else if (f.isDirectory()) {
            File[] files = f.listFiles();

            // A directory that is empty or cannot be listed, where listFiles returns null, is
            // deleted at once.
            if (files == null || files.length == 0) {
                f.delete();
                return;
            }
            for (File fs : files) {
                delete(fs);
            }
            // Deletes the directory after its children. File.delete fails on a directory that is
            // not empty, so any folder that still holds kept Music files stays.
            f.delete();
        }

    }

    private void getCacheSize(File f) {
        // Counts file lengths with the same Music-parent exclusion as delete, so the size shown
        // matches what clearing can remove.
        if (f.isFile()) {
            String n = f.getParentFile().getName();
            if (!n.equalsIgnoreCase("Music")) {
                mCacheSize = mCacheSize + f.length();
            }
        } else {
            // Anything that is not a file is treated as a directory; a missing path also ends up
            // here.
            File[] files = f.listFiles();
            // the cache directory may not exist, e.g. right after clearing it
            if (files != null) {
                for (File fs : files) {
                    getCacheSize(fs);
                }
            }
        }
    }

    private void doclearFile() {
        // The progress dialog is created once and reused; its message is set only when it is
        // created.
        if (progress == null) {
            progress = new ProgressDialog(this);
            progress.setMessage(MRadarUtil.getString(this, R.string.loading_feedback));
        }
        progress.show();
        AppMRadar.getInstance().submitTask(new Runnable() {
            public void run() {
                // Deletes the cache root itself, which delete keeps only if kept Music files
                // remain under it, then starts a fresh size count before reporting success on the
                // UI thread.
                File f = new File(MRadar.SDPath.SDPATH_ROOT_PATH_DORESO);
                delete(f);
                showCacheSize();
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        progress.dismiss();
                        MRadarUtil.show(ActivitySetting.this, R.string.dosuccess);
                    }
                });
            }
        });

    }

    private void vibrator() {
        // Saves the new state, the opposite of the current flag, before flipping the in-memory
        // flag, so the stored and static values match. Turning it on vibrates once as feedback.
        MRadarUtil.saveMoreData(this, "audio_search", !MRadar.MOREKEY.IS_VIBRATOR);
        MRadar.MOREKEY.IS_VIBRATOR = !MRadar.MOREKEY.IS_VIBRATOR;
        if (MRadar.MOREKEY.IS_VIBRATOR) {
            MRadarUtil.vibrate(this);
        }
        refreshSwitch(iv_vibrator, MRadar.MOREKEY.IS_VIBRATOR);
    }

    private void audio_search() {
        // Same toggle pattern: save the opposite value, flip the static flag, then redraw the
        // icon.
        MRadarUtil.saveMoreData(this, "search_wifi", !MRadar.MOREKEY.IS_SERACH_3G);
        MRadar.MOREKEY.IS_SERACH_3G = !MRadar.MOREKEY.IS_SERACH_3G;
        refreshSwitch(iv_audio_search, MRadar.MOREKEY.IS_SERACH_3G);
    }

    private void goodReputation() {
        try {
            // Opens the store page for this package through a market URI. When no app can handle
            // it, startActivity throws ActivityNotFoundException, which is caught here and shown
            // as a failure toast.
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(i);
        } catch (Exception e) {
            MRadarUtil.show(this, R.string.dofail);
        }
    }

    private void startAccount() {
        // Users who are not logged in go to the login screen; users who are logged in go to
        // account binding.
        if (!MRadarUtil.LoginUtil.isLogin()) {
            ActivityLogin.toActivity(this);
        } else {
            Intent intent = new Intent(this, ActivityBindAccount.class);
            startActivity(intent);
        }
    }

    private void startRecommendAppList() {
        Intent intent = new Intent(this, ActivityAppList.class);
        startActivity(intent);
    }

    private void checkVersion() {
        // Cancelling this progress dialog calls MRadarRestClient.cancel with this activity as the
        // context, so a pending version request stops.
        final ProgressDialog dialog = new ProgressDialog(ActivitySetting.this);
        dialog.setMessage(getResources().getString(R.string.loading));
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                MRadarRestClient.cancel(ActivitySetting.this);
            }
        });
        dialog.show();
        RequestParams params = new RequestParams();
        // The app parameter is sent only when the package name is the Google Play one; for any
        // other package the query is empty.
        if (getPackageName().equals("com.brirebex.musicclient.googleplay")) {
            params.add("app", "android_doreso_gp");
        }
        MRadarRestClient.get("https://music.vendor.example/vendorData/getVersion.php", params,
                new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                dialog.dismiss();
                // A plain noupdate reply only closes the progress dialog and shows nothing. Any
                // other reply must be JSON with versionName, and may also carry versionInfo and
                // url.
                if (!responseString.equals("noupdate")) {
                    try {
                        JSONObject result = new JSONObject(responseString);
                        String version = result.optString("versionName");
                        String oldVersion = getPackageManager().getPackageInfo(
                                getPackageName(), 0).versionName;
                        // as numbers: "2.10.0" is newer than "2.8.4"
                        if (CheckVersionAsync.compareVersion(oldVersion, version) < 0) {
                            // versionInfo falls back to a stock update message, and the dialog
                            // title is the update heading followed by the new version name.
                            String versionInfo = result.optString("versionInfo", getResources()
                                    .getString(R.string.more_version_have_update));
                            final String downloadurl = result.optString("url");
                            new AlertDialog.Builder(ActivitySetting.this)
                                    .setTitle(
                                            getResources().getString(R.string.more_version_find_update)
                                                    + version)
                                    .setMessage(versionInfo)
                                    .setPositiveButton(
                                            getResources().getString(R.string.more_version_update),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Packs the update url into an AppRecommend with the
                                                    // app's name and package, then adds the job before
                                                    // downloadApp looks it up by that same name.
                                                    AppRecommend app = new AppRecommend();
                                                    app.setDownload(downloadurl);
                                                    app.setName(MRadarUtil.getString(ActivitySetting.this,
                                                            R.string.app_name));
                                                    app.setPackage("com.brirebex.musicclient");
                                                    AppDownloadJob job = new AppDownloadJob(
                                                            ActivitySetting.this, app);
                                                    AppDownloadManager.getInstance().addJob(job);
                                                    AppDownloadManager.downloadApp(ActivitySetting.this,
                                                            app.getName());
                                                    dialog.dismiss();
                                                }
                                            }).setNegativeButton(
                                            getResources().getString(R.string.more_version_cancel),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            }).show();
                        } else {
                            // The installed version is equal to or newer than the server's, so
                            // only an information dialog is shown.
                            new AlertDialog.Builder(ActivitySetting.this).setTitle(
                                    getResources().getString(R.string.more_version_tips))
                                    .setMessage(
                                            getResources().getString(R.string.more_version_no_update))
                                    .setPositiveButton(
                                            getResources().getString(R.string.sure),
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(
                                                        DialogInterface dialogInterface,
                                                        int which) {
                                                }
                                            }).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(ActivitySetting.this, R.string.more_version_fail,
                                Toast.LENGTH_SHORT).show();
                    } catch (PackageManager.NameNotFoundException e) {
                        Toast.makeText(ActivitySetting.this, R.string.more_version_fail,
                                Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                    Throwable throwable) {
                // On a network or HTTP failure the progress dialog is closed first, so it does not
                // stay on screen over the error toast.
                dialog.dismiss();
                Toast.makeText(ActivitySetting.this, R.string.more_version_fail,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void startFeedback() {
        Intent intent = new Intent(this, ActivityFeedback.class);
        startActivity(intent);
    }

    private void startAbout() {
        Intent intent = new Intent(this, ActivityAbout.class);
        startActivity(intent);
    }

}
