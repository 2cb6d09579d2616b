/*
 * Lists humming entries for one track, which arrives as the parcelable "track" extra, in a
 * pull-to-refresh list. onRefresh replaces the list with the first page from the humming endpoint,
 * asking for the track's md5. onLoadMore appends the next page and uses the current list size as
 * the start offset. Both parse the response's "data" object with
 * HummingSong.parseJsonHummingSongs, then notify the adapter. The adapter is released in
 * onDestroy.
 */
package com.brirebex.musicclient.googleplay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brirebex.musicclient.adapter.AdapterHumPlay;
import com.brirebex.musicclient.api.HummingSong;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.widget.RefreshableView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class ActivityHumPlay extends ActivityBase implements RefreshableView.PullToRefreshListener {
    private RefreshableView mRefreshableView;
    private AdapterHumPlay mAdapterHumPlay;
    /**
     * The adapter holds this same list instance, so it is changed in place with clear and addAll
     * and never reassigned.
     */
    private List<HummingSong> list;
    private DoresoMusicTrack mTrack;

    public static void toActivity(Context context, DoresoMusicTrack track) {
        Intent intent = new Intent(context, ActivityHumPlay.class);
        intent.putExtra("track", track);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hummingplay);
        list = new ArrayList<>();
        setTitle(R.string.more);
        showBackBtn();
        mAdapterHumPlay = new AdapterHumPlay(this, list);
        // The extra must be present, because every refresh and every page load calls
        // mTrack.getMd5.
        mTrack = getIntent().getParcelableExtra("track");
        mRefreshableView = (RefreshableView) findViewById(R.id.refreshview);
        mRefreshableView.setOnRefreshListener(this);
        mRefreshableView.getListView().setAdapter(mAdapterHumPlay);
        mRefreshableView.getListView().setDivider(getResources().getDrawable(R.drawable.humplay_driver_line));
        mRefreshableView.getListView().setDividerHeight(1);
        // Called last, after the listener and the adapter are attached, so the first load goes to
        // a fully wired list.
        mRefreshableView.Refresh();
    }

    @Override
    public void onRefresh(RefreshableView refreshableView) {
        RequestParams params = new RequestParams();
        params.put("md5sum", mTrack.getMd5());
        MRadarRestClient.get("https://app.doreso.com/v4/song/humming", params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        // A refresh swaps out the whole list instead of appending to it.
                        list.clear();
                        list.addAll(HummingSong.parseJsonHummingSongs(response.optJSONObject("data"), mTrack));
                        mAdapterHumPlay.notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString,
                                          Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        MRadarUtil.show(ActivityHumPlay.this, R.string.dofail);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // onFinish runs after success or failure, so the refresh indicator stops
                        // in both cases.
                        mRefreshableView.finishRefreshing(true);
                    }
                });
    }

    @Override
    public void onLoadMore(RefreshableView refreshableView) {
        RequestParams params = new RequestParams();
        params.put("md5sum", mTrack.getMd5());
        // The offset is the number of entries already shown. For example, with 20 loaded the
        // request sends start "20". No limit is sent, so the server decides the page size.
        params.put("start", list.size() + "");
        MRadarRestClient.get("https://app.doreso.com/v4/song/humming", params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        List<HummingSong> songs = HummingSong.parseJsonHummingSongs(
                                response.optJSONObject("data"), mTrack);
                        list.addAll(songs);
                        // An empty page is passed on as true and also brings up the humplay_tip
                        // message.
                        mRefreshableView.finishLoadMore(songs.size() == 0);
                        mAdapterHumPlay.notifyDataSetChanged();
                        if (songs.size() == 0)
                            MRadarUtil.show(mContext, R.string.humplay_tip);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString,
                                          Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        MRadarUtil.show(ActivityHumPlay.this, R.string.dofail);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // This no-argument call in onFinish ends the loading state on failures
                        // too, where onSuccess never ran.
                        mRefreshableView.finishLoadMore();
                    }
                });
    }

    @Override
    public long getLastUpdateTime(RefreshableView view) {
        // Always returns 0, and the setter below stores nothing, so no last-update time is kept.
        return 0;
    }

    @Override
    public void setLastUpdateTime(RefreshableView view, long time) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAdapterHumPlay.release();
    }
}
