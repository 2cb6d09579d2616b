package com.brirebex.musicclient.googleplay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brirebex.musicclient.adapter.AdapterClaim;
import com.brirebex.musicclient.orm.social.OrmClaim;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.widget.RefreshableView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows a ranking of humming claims in a pull-to-refresh list through AdapterClaim. Claims are
 * fetched ten at a time from the humming rank endpoint. onRefresh replaces the claims list, and
 * onLoadMore appends to it using the list size as the start offset. Both turn a response into
 * OrmClaim objects with parseJsonFromHum. The operate menu button opens ActivityHumHelp with type
 * 0, the humming help page.
 */
public class ActivityHumRank extends ActivityBase implements RefreshableView.PullToRefreshListener {
    private RefreshableView mRefreshView;
    /**
     * The adapter gets this same list, so both callbacks change it in place.
     */
    private List<OrmClaim> claims = new ArrayList<OrmClaim>();
    private AdapterClaim adapter;

    public static void toActivity(Context context) {
        Intent intent = new Intent(context, ActivityHumRank.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hum_rank);
        initViews();
    }

    private void initViews() {
        showBackBtn();
        findViewById(R.id.btn_back).setOnClickListener(mBaseClickListener);
        setTitle(getResources().getString(R.string.rank_hum_title));
        setOperateMenuBackground(R.drawable.sel_claim_rank_help);
        mRefreshView = (RefreshableView) findViewById(R.id.refreshview);
        mRefreshView.setOnRefreshListener(this);
        adapter = new AdapterClaim(this, claims, 1);
        mRefreshView.getListView().setAdapter(adapter);
        mRefreshView.Refresh();
    }

    /**
     * Reads data.result as an array of entries, each carrying a score and a meta object with
     * idesc, nickname, photourl and uid. Missing fields become 0 or "". An entry without meta is
     * skipped, so 3 entries with one lacking meta give 2 claims. A missing data or result gives an
     * empty list, never null.
     */
    private List<OrmClaim> parseJsonFromHum(JSONObject response) {
        List<OrmClaim> list = new ArrayList<OrmClaim>();
        JSONObject data = response.optJSONObject("data");
        if (data != null) {
            JSONArray result = data.optJSONArray("result");
            if (result != null) {
                for (int i = 0; i < result.length(); i++) {
                    JSONObject entry = result.optJSONObject(i);
                    JSONObject meta = entry.optJSONObject("meta");
                    if (meta == null)
                        continue;
                    OrmClaim claim = new OrmClaim();
                    // The score comes from the entry itself. The other fields come from its meta
                    // object.
                    claim.setScore(entry.optInt("score", 0));
                    claim.setIdesc(meta.optString("idesc", ""));
                    claim.setNickname(meta.optString("nickname", ""));
                    claim.setPhotoUrl(meta.optString("photourl", ""));
                    claim.setUid(meta.optString("uid", ""));
                    list.add(claim);
                }
                return list;
            }
        }
        return list;
    }

    @Override
    protected void onOperateMenuClicked() {
        super.onOperateMenuClicked();
        // 0 selects the humming help page in ActivityHumHelp.
        ActivityHumHelp.toActivity(this, 0);
    }

    @Override
    public void onRefresh(final RefreshableView view) {
        RequestParams params = new RequestParams();
        // The page size of 10 must match the "< 10" end check in onLoadMore.
        params.put("limit", "10");
        MRadarRestClient.get("https://app.doreso.com/v4/rank/humming", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // Clearing only after a successful response keeps the old rows on screen when the
                // request fails.
                claims.clear();
                claims.addAll(parseJsonFromHum(response));
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                MRadarUtil.show(mContext, R.string.dofail);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Runs after both success and failure, so the refresh always ends.
                view.finishRefreshing(false);
            }
        });
    }

    @Override
    public void onLoadMore(final RefreshableView view) {
        RequestParams params = new RequestParams();
        params.put("limit", "10");
        // The offset is the number of claims held. After a first refresh of 10, this sends start
        // "10".
        params.put("start", claims.size() + "");
        MRadarRestClient.get("https://app.doreso.com/v4/rank/humming", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                List<OrmClaim> list = parseJsonFromHum(response);
                claims.addAll(list);
                adapter.notifyDataSetChanged();
                // A short page marks the end. For example, 7 claims back gives true, and a full
                // page of 10 gives false.
                view.finishLoadMore(list.size() < 10);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                MRadarUtil.show(mContext, R.string.dofail);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Called after onSuccess's own call, and also on failure, so the loading state
                // always ends.
                view.finishLoadMore();
            }
        });
    }

    @Override
    public long getLastUpdateTime(RefreshableView view) {
        // Always returns 0. The setter below stores nothing.
        return 0;
    }

    @Override
    public void setLastUpdateTime(RefreshableView view, long time) {

    }

}
