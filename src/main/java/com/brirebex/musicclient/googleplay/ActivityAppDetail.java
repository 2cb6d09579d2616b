/*
 * Shows one recommended app's details and drives its download and install through three controls,
 * only one of which is shown at a time. The app comes from the AppDownloadJob that
 * AppDownloadManager holds under the name in the "app" extra. The screen hears of state changes in
 * two ways: as a registered AppDownloadObserver, and through a receiver for package add and remove
 * broadcasts that refreshes the job's state. Both routes end in onAppDownloadStateChanged, which
 * picks the visible control. Tapping a screenshot opens a full-size overlay, and tapping the
 * overlay closes it. The observer and receiver registered in onCreate are removed in onDestroy.
 */
package com.brirebex.musicclient.googleplay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirebex.musicclient.downloadapp.AppDownloadJob;
import com.brirebex.musicclient.downloadapp.AppDownloadManager;
import com.brirebex.musicclient.downloadapp.AppDownloadObserver;
import com.brirebex.musicclient.recommend.app.AppRecommend;

public class ActivityAppDetail extends ActivityBase implements View.OnClickListener,
        AppDownloadObserver {

    private TextView mTvName;
    private TextView mTvSize;
    private TextView mTvDesc;
    private TextView mTvInstall;
    private TextView mTvProgress;
    private ImageView mIvDownload;
    private ImageView mIvIcon;
    private ImageView mIvShot1;
    private ImageView mIvShot2;
    private ImageView mIvShot3;
    private ImageView mIvBig;
    private LinearLayout mLayoutBig;

    /**
     * Taken from mJob, so both describe the same app.
     */
    private AppRecommend mApp;
    private AppDownloadJob mJob;
    private AppStatusReceiver mAppReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_detail);
        initView();

        // The job is looked up by the name in the "app" extra; mApp and every state check read
        // from it for the whole life of the screen.
        mJob = AppDownloadManager.getInstance().getJob(
                getIntent().getStringExtra("app"));

        mApp = mJob.getAppRecommand();
        // Registered here and unregistered in onDestroy, so updates keep arriving while the screen
        // is paused.
        AppDownloadManager.getInstance().registerObserver(this);

        mAppReceiver = new AppStatusReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: data URI, and the filter must name this scheme to
        // match any of them.
        filter.addDataScheme("package");
        registerReceiver(mAppReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinding on every resume redraws the text, the images and the visible control from the
        // job's current state.
        handleData();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppDownloadManager.getInstance().unregisterObserver(this);
        unregisterReceiver(mAppReceiver);
    }

    private void handleData() {
        setTitle(mApp.getName());
        mTvName.setText(mApp.getName());
        mTvDesc.setText(mApp.getDesc());
        mTvSize.setText(mApp.getSize());
        // Called directly so the controls match the job's current state without waiting for the
        // next change.
        onAppDownloadStateChanged(mJob);
        AppMRadar.getInstance().getFinalBitmap().display(mIvIcon, mApp.getIcon(), false);
        AppMRadar.getInstance().getFinalBitmap().display(mIvShot1, mApp.getPic1(), false);
        AppMRadar.getInstance().getFinalBitmap().display(mIvShot2, mApp.getPic2(), false);
        AppMRadar.getInstance().getFinalBitmap().display(mIvShot3, mApp.getPic3(), false);
    }

    private void initView() {
        showBackBtn();
        mTvName = (TextView) findViewById(R.id.app_title);
        mTvSize = (TextView) findViewById(R.id.app_size);
        mTvDesc = (TextView) findViewById(R.id.app_detail_desc);

        mTvInstall = (TextView) findViewById(R.id.app_detail_install);
        mTvInstall.setOnClickListener(this);

        mTvProgress = (TextView) findViewById(R.id.app_detail_progress);
        mTvProgress.setOnClickListener(this);

        mIvDownload = (ImageView) findViewById(R.id.app_detail_download);
        mIvDownload.setOnClickListener(this);

        mIvIcon = (ImageView) findViewById(R.id.app_icon);

        mIvShot1 = (ImageView) findViewById(R.id.shot1);
        mIvShot1.setOnClickListener(this);
        mIvShot2 = (ImageView) findViewById(R.id.shot2);
        mIvShot2.setOnClickListener(this);
        mIvShot3 = (ImageView) findViewById(R.id.shot3);
        mIvShot3.setOnClickListener(this);

        mIvBig = (ImageView) findViewById(R.id.app_big_img);
        mLayoutBig = (LinearLayout) findViewById(R.id.big_layout);
        mLayoutBig.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_detail_install:
                // All three actions go through AppDownloadManager by app name rather than through
                // the job object.
                AppDownloadManager.installApp(this, mApp.getName());
                break;
            case R.id.app_detail_download:
                AppDownloadManager.downloadApp(this, mApp.getName());
                break;
            // The progress label also works as a cancel button while a download is running or
            // waiting.
            case R.id.app_detail_progress:
                AppDownloadManager.cancelDownload(this, mApp.getName());
                break;

            case R.id.shot1:
                showBig(1);
                break;
            case R.id.shot2:
                showBig(2);
                break;
            case R.id.shot3:
                showBig(3);
                break;
            case R.id.big_layout:
                dismissBig();
                break;
            default:
                break;
        }
    }

    private void dismissBig() {
        mLayoutBig.setVisibility(View.GONE);
    }

    /**
     * A flag from 1 to 3 picks the screenshot; any other value still shows the overlay with
     * whatever image it last held.
     */
    private void showBig(int flag) {
        switch (flag) {
            case 1:
                AppMRadar.getInstance().getFinalBitmap().display(mIvBig, mApp.getPic1(), false);
                break;
            case 2:
                AppMRadar.getInstance().getFinalBitmap().display(mIvBig, mApp.getPic2(), false);
                break;
            case 3:
                AppMRadar.getInstance().getFinalBitmap().display(mIvBig, mApp.getPic3(), false);
                break;
            default:
                break;
        }
        mLayoutBig.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAppDownloadStateChanged(AppDownloadJob job) {
        // Observers are told about every job, so updates for other apps are ignored here.
        if (job.equals(mJob)) {
            // States not listed here leave the controls as they were.
            switch (job.getState()) {
                // show the download button
                case AppDownloadJob.STATE_NONE:

                    mIvDownload.setVisibility(View.VISIBLE);
                    mTvProgress.setVisibility(View.INVISIBLE);
                    mTvInstall.setVisibility(View.INVISIBLE);
                    break;

                // show the progress
                case AppDownloadJob.STATE_DOWNLOADING:
                // A waiting job looks the same as a downloading one and shows its current
                // percentage, so a progress of 0 shows "0%".
                case AppDownloadJob.STATE_WAITING:

                    mIvDownload.setVisibility(View.INVISIBLE);
                    mTvProgress.setVisibility(View.VISIBLE);
                    mTvInstall.setVisibility(View.INVISIBLE);
                    mTvProgress.setText(mJob.getProgress() + "%");
                    break;

                // downloaded, not yet installed
                case AppDownloadJob.STATE_DOWNLOADED:

                    mIvDownload.setVisibility(View.INVISIBLE);
                    mTvProgress.setVisibility(View.INVISIBLE);
                    mTvInstall.setVisibility(View.VISIBLE);
                    // Enabled so that a tap reaches installApp; the installed state below disables
                    // it again.
                    mTvInstall.setEnabled(true);
                    mTvInstall.setText(R.string.more_app_not_install);
                    break;

                // installed
                case AppDownloadJob.STATE_INSTALLED:

                    mIvDownload.setVisibility(View.INVISIBLE);
                    mTvProgress.setVisibility(View.INVISIBLE);
                    mTvInstall.setVisibility(View.VISIBLE);
                    mTvInstall.setEnabled(false);
                    mTvInstall.setText(R.string.more_app_installed);
                    break;
            }
        }
    }

    /**
     * Fires for any package added or removed, not only this app; mJob refreshes its state with the
     * receiver's context before the controls are updated.
     */
    class AppStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            mJob.refreshState(context);
            onAppDownloadStateChanged(mJob);
        }
    }

}
