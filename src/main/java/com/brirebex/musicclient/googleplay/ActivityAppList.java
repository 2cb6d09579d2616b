/*
 * Lists recommended apps with per-row download, progress, install and detail controls, backed by
 * the job list held by the AppDownloadManager singleton. onCreate builds the adapter over that
 * list, starts pullData, and registers both as a download observer and for package add and remove
 * broadcasts; onDestroy undoes both registrations. pullData fetches recommendations, turns them
 * into jobs, adds them to the manager and refreshes the list. Download state callbacks and package
 * broadcasts only call notifyDataSetChanged, and each redraw calls refreshState on the job before
 * choosing which row controls to show.
 */
package com.brirebex.musicclient.googleplay;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.brirebex.musicclient.downloadapp.AppDownloadJob;
import com.brirebex.musicclient.downloadapp.AppDownloadManager;
import com.brirebex.musicclient.downloadapp.AppDownloadObserver;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.widget.FloatImageView;

import java.util.ArrayList;

import org.apache.http.Header;

public class ActivityAppList extends ActivityBase implements OnItemClickListener, AppDownloadObserver
{
    public final static String TAG = "ActivityRecommandAppList";

    /**
     * Created once in onCreate; the network callback, the observer callback and the broadcast
     * receiver all refresh the list through it.
     */
    private AppAdapter mAdapter;
    private AppStatusReceiver mAppReceiver;
    /**
     * Built lazily by the first pullData and reused by later calls from onNewIntent, so one dialog
     * object serves every request of this activity.
     */
    private ProgressDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_list);
        ListView listView = (ListView) findViewById(R.id.app_list);

        // Must exist before pullData and the observer registration below, because the request
        // callback and download state callbacks both call notifyDataSetChanged on it.
        mAdapter = new AppAdapter();

        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        findViewById(R.id.close).setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        pullData();
        AppDownloadManager.getInstance().registerObserver(this);

        mAppReceiver = new AppStatusReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package added and removed broadcasts carry a package: data URI, so without this scheme
        // the filter would match none of them.
        filter.addDataScheme("package");
        registerReceiver(mAppReceiver, filter);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Both registrations made in onCreate are undone here; leaving either in place would keep
        // delivering callbacks to this finished activity.
        AppDownloadManager.getInstance().unregisterObserver(this);
        unregisterReceiver(mAppReceiver);
        // A request still loading leaves its dialog up; the late callback's dismiss then does nothing.
        mDialog.dismiss();
    }

    private void pullData()
    {
        // Only the first call creates the dialog; it is not cancelable, so the back key cannot
        // close it while the request runs.
        if (mDialog == null)
        {
            mDialog = new ProgressDialog(mContext);
            mDialog.setMessage("一大波游戏即将来袭");
            mDialog.setCancelable(false);
        }
        mDialog.show();
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        RequestParams params = new RequestParams();
        params.put("uuid", tm.getDeviceId());
        MRadarRestClient.get("http://app.musicapi.example/app/view1/get_app_recommend", params, new TextHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString)
            {
                // The response text is parsed into download jobs and handed to the shared manager;
                // the adapter's list, taken from getJobs when the adapter was built, is then
                // redrawn.
                ArrayList<AppDownloadJob> jobs = AppDownloadManager.parseAppDownlaodJob(mContext, responseString);
                AppDownloadManager.getInstance().addJobs(jobs);
                mAdapter.notifyDataSetChanged();
                mDialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
            {
                // A failed request only closes the dialog; the list keeps whatever jobs it already
                // had.
                mDialog.dismiss();
            }
        });

    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // A new intent delivered to this running activity fetches the recommendations again,
        // reusing the dialog created on the first call.
        pullData();
    }

    /**
     * Adapter over the job list taken from AppDownloadManager once, at construction; getView maps
     * each job's state to which of the download button, progress text and install button is
     * visible.
     */
    class AppAdapter extends BaseAdapter
    {
        /**
         * Held by reference, so jobs the manager adds to this same list appear after
         * notifyDataSetChanged without rebuilding the adapter.
         */
        private ArrayList<AppDownloadJob> mJobs = AppDownloadManager.getInstance().getJobs();

        public AppAdapter()
        {
        }

        @Override
        public int getCount()
        {
            return mJobs.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mJobs.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Listeners are attached only when a row view is first inflated; they capture this
            // holder, and holder.position, updated on every bind below, tells them which job the
            // row now shows.
            if (convertView == null)
            {
                final ViewHolder holder = new ViewHolder();
                convertView = LayoutInflater.from(getBaseContext()).inflate(R.layout.listview_item_app_list, parent, false);
                convertView.setTag(holder);
                holder.mIvIcon = (FloatImageView) convertView.findViewById(R.id.app_list_icon);
                holder.mTvName = (TextView) convertView.findViewById(R.id.app_list_title);
                holder.mTvDesc = (TextView) convertView.findViewById(R.id.app_list_desc);
                holder.mIvDownload = (ImageView) convertView.findViewById(R.id.app_list_download);
                holder.mTvProgress = (TextView) convertView.findViewById(R.id.app_list_progress);
                holder.mTvProgress.setOnClickListener(new OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        cancelDownload(holder);
                    }
                });
                holder.mTvInstall = (TextView) convertView.findViewById(R.id.app_list_install);
                holder.mTvInstall.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        installApp(holder);
                    }
                });
                holder.mIvDownload.setOnClickListener(new OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        downloadApp(holder);
                    }
                });
                convertView.setOnClickListener(new OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        startDetail(holder);
                    }
                });
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            // Example: a row first built for position 0 and later recycled for position 7 gets 7
            // here, so its download button then acts on job 7.
            holder.position = position;

            // Each bind first has the job refresh its state with the context, so the redraws
            // triggered by package broadcasts and download callbacks pick up the current state.
            mJobs.get(position).refreshState(mContext);
            // A nonzero id is used as a drawable resource for the icon; otherwise the job's icon
            // string is loaded through the shared bitmap loader.
            if (mJobs.get(position).getAppRecommand().getId() != 0)
                holder.mIvIcon.setImageResource(mJobs.get(position).getAppRecommand().getId());
            else
                AppMRadar.getInstance().getFinalBitmap().display(holder.mIvIcon, mJobs.get(position).getAppRecommand().getIcon(), false);
            holder.mTvName.setText(mJobs.get(position).getAppRecommand().getName());
            holder.mTvDesc.setText(mJobs.get(position).getAppRecommand().getDesc());
            // One of the three controls is made visible per state; any state other than these four
            // leaves the recycled row's previous visibility unchanged.
            switch (mJobs.get(position).getState())
            {
                case AppDownloadJob.STATE_NONE:
                    holder.mIvDownload.setVisibility(View.VISIBLE);
                    holder.mTvProgress.setVisibility(View.INVISIBLE);
                    holder.mTvInstall.setVisibility(View.INVISIBLE);
                    break;
                case AppDownloadJob.STATE_DOWNLOADING:
                // Waiting and downloading look the same: the progress text shows the job's
                // progress with a percent sign, for example 42%, and tapping it cancels.
                case AppDownloadJob.STATE_WAITING:
                    holder.mIvDownload.setVisibility(View.INVISIBLE);
                    holder.mTvProgress.setVisibility(View.VISIBLE);
                    holder.mTvInstall.setVisibility(View.INVISIBLE);
                    holder.mTvProgress.setText(mJobs.get(position).getProgress() + "%");
                    break;
                case AppDownloadJob.STATE_DOWNLOADED:
                    holder.mIvDownload.setVisibility(View.INVISIBLE);
                    holder.mTvProgress.setVisibility(View.INVISIBLE);
                    holder.mTvInstall.setVisibility(View.VISIBLE);
                    // Enabled here and disabled for installed apps, because the same recycled view
                    // can move between those two states.
                    holder.mTvInstall.setEnabled(true);
                    holder.mTvInstall.setText(R.string.more_app_not_install);
                    break;
                case AppDownloadJob.STATE_INSTALLED:
                    holder.mIvDownload.setVisibility(View.INVISIBLE);
                    holder.mTvProgress.setVisibility(View.INVISIBLE);
                    holder.mTvInstall.setVisibility(View.VISIBLE);
                    holder.mTvInstall.setEnabled(false);
                    holder.mTvInstall.setText(R.string.more_app_installed);
                    break;
                default:
                    break;
            }

            return convertView;
        }

        /**
         * Same destination as onItemClick; the detail screen receives the app's name under the
         * "app" extra.
         */
        private void startDetail(ViewHolder holder)
        {
            Intent intent = new Intent(getBaseContext(), ActivityAppDetail.class);
            intent.putExtra("app", mJobs.get(holder.position).getAppRecommand().getName());
            startActivity(intent);
        }

        /**
         * Install, download and cancel all identify the app to the manager by its name, not by
         * position.
         */
        private void installApp(ViewHolder holder)
        {
            AppDownloadManager.installApp(mContext, mJobs.get(holder.position).getAppRecommand().getName());

        }

        private void downloadApp(ViewHolder holder)
        {
            AppDownloadManager.downloadApp(mContext, mJobs.get(holder.position).getAppRecommand().getName());

        }

        private void cancelDownload(ViewHolder holder)
        {
            AppDownloadManager.cancelDownload(mContext, mJobs.get(holder.position).getAppRecommand().getName());
        }

    }

    static class ViewHolder
    {
        FloatImageView mIvIcon;
        TextView mTvName;
        TextView mTvDesc;
        TextView mTvProgress;
        TextView mTvInstall;
        ImageView mIvDownload;
        int position;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Intent intent = new Intent(getBaseContext(), ActivityAppDetail.class);
        // The clicked position indexes the manager's job list; the app name goes to the detail
        // screen under the "app" extra, as in startDetail.
        intent.putExtra("app", AppDownloadManager.getInstance().getJobs().get(position).getAppRecommand().getName());
        startActivity(intent);
    }

    @Override
    public void onAppDownloadStateChanged(AppDownloadJob job)
    {
        // notifyDataSetChanged must run on the UI thread, so the refresh is posted there whichever
        // thread reports the state change.
        runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * An install or removal of any package triggers a redraw, which re-runs refreshState for every
     * visible row.
     */
    class AppStatusReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            mAdapter.notifyDataSetChanged();

        }
    }

}
