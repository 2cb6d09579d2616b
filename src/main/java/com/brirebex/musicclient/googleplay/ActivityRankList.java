/*
 * Shows one ranking list described by a RankBottom passed in the launching intent. The header is
 * filled from that object. The rows come from a per-URL cache in the activity's private
 * preferences when that cache is under six hours old, and otherwise from a GET request to the
 * ranking's URL. A successful response replaces the rows, refreshes the adapter and is saved back
 * to the cache with a timestamp. A progress dialog spans the request and is dropped in onDestroy.
 */
package com.brirebex.musicclient.googleplay;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.brirebex.musicclient.adapter.AdapterRankList;
import com.brirebex.musicclient.api.RankBottom;
import com.brirebex.musicclient.api.RankItem;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityRankList extends ActivityBase {
	private RankBottom rank_bottom;
	private List<RankItem> list_ranks;
	private AdapterRankList adapter;
	private TextView tv_desc;
	private ListView listview;
	private ProgressDialog progress;
	private ImageView iv_type;
	private LinearLayout linear_type;
	private SharedPreferences mCacheManager;
	/**
	 * Prefix of the timestamp key: each URL keeps its response under the URL itself and its save
	 * time under TIME-<url>.
	 */
	private final static String TIME_FLAG = "TIME";

	/**
	 * Starts the screen with rank stored as the "rank" parcelable extra, which initViews reads
	 * back.
	 */
	public static void toActivity(Context context, RankBottom rank) {
		Intent intent = new Intent(context, ActivityRankList.class);
		intent.putExtra("rank", rank);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ranklist);
		// getPreferences gives a file private to this activity, so the cache is kept apart from
		// other screens.
		mCacheManager = getPreferences(MODE_PRIVATE);
		// initViews must run before bindData, which needs rank_bottom, list_ranks and the views it
		// finds.
		initViews();
		bindData();
		boolean isNeedLoadData = true;
		if (rank_bottom != null) {
			String data = readFromCache(rank_bottom.getUrl());
			// A cache hit is used only if it parses. On a JSONException the list stays cleared and
			// isNeedLoadData stays true, so the network is tried.
			if (!TextUtils.isEmpty(data)) {
				list_ranks.clear();
				try {
					list_ranks.addAll(RankItem.parseRankListJson(new JSONObject(
							data)));
					adapter.notifyDataSetChanged();
					isNeedLoadData = false;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}
		if (isNeedLoadData) {
			getData();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The dialog is closed with the screen. With progress null, a network callback that
		// arrives after destroy skips showing or dismissing it.
		dismissDialog();
		progress = null;
	}

	private void initViews() {
		showBackBtn();
		// If no extra was passed this is null; bindData and getData then do nothing, and no
		// adapter is created.
		rank_bottom = getIntent().getParcelableExtra("rank");
		list_ranks = new ArrayList<RankItem>();
		findViewById(R.id.btn_back).setOnClickListener(mBaseClickListener);
		tv_desc = (TextView) findViewById(R.id.tv_desc);
		listview = (ListView) findViewById(R.id.list_view);
		progress = new ProgressDialog(this);
		progress.setCancelable(true);
		progress.setMessage(MRadarUtil.getString(this, R.string.loading));
		iv_type = (ImageView) findViewById(R.id.iv_type);
		linear_type = (LinearLayout) findViewById(R.id.linear_type);
	}

	private void bindData() {
		if (rank_bottom != null) {
			setTitle(rank_bottom.getDesc1());
			tv_desc.setText(rank_bottom.getDesc2());
			AppMRadar.getInstance()
					.getFinalBitmap()
					.display(iv_type, rank_bottom.getIcon_url2(), false);
			AppMRadar.getInstance()
					.getFinalBitmap()
					.display(linear_type, rank_bottom.getIcon_url3(), false);
			adapter = new AdapterRankList(this, list_ranks,
					Integer.parseInt(rank_bottom.getContent_type()));
			listview.setAdapter(adapter);
		}

	}

	private void showDialog() {
		if (progress != null) {
			progress.show();
		}
	}

	private void dismissDialog() {
		if (progress != null) {
			progress.dismiss();
		}
	}

	private void getData() {
		if (rank_bottom != null) {
			MRadarRestClient.get(rank_bottom.getUrl(), null,
					new JsonHttpResponseHandler() {
						@Override
						public void onStart() {
							super.onStart();
							showDialog();
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							super.onSuccess(statusCode, headers, response);
							// Rows are replaced rather than appended, so repeated loads do not
							// duplicate items.
							list_ranks.clear();
							list_ranks.addAll(RankItem
									.parseRankListJson(response));
							adapter.notifyDataSetChanged();
							// The raw response text is cached so that readFromCache can later pass
							// it to the same parser.
							saveToCache(rank_bottom.getUrl(),
									response.toString());
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								String responseString, Throwable throwable) {
							super.onFailure(statusCode, headers,
									responseString, throwable);
							// A failure only shows a message, and any rows already in the list
							// stay.
							MRadarUtil.show(ActivityRankList.this,
									R.string.loadfail);
						}

						@Override
						public void onFinish() {
							super.onFinish();
							// onFinish follows both success and failure, so the dialog closes
							// either way.
							dismissDialog();
						}
					});
		}
	}

	private void saveToCache(String url, String data) {
		SharedPreferences.Editor editor = mCacheManager.edit();
		editor.putString(url, data);
		editor.putLong(TIME_FLAG + "-" + url, System.currentTimeMillis());
		editor.commit();
	}

	private String readFromCache(String url) {
		// A missing timestamp reads as 0 and counts as no cache. For data saved at time t, a read
		// at t + 21600000 still returns it, while a read at t + 21600001 returns null.
		long time = mCacheManager.getLong(TIME_FLAG + "-" + url, 0);
		// cached data is valid for 6 hours
		if (time == 0 || System.currentTimeMillis() - time > 21600000) {
			return null;
		}
		return mCacheManager.getString(url, null);
	}

}
