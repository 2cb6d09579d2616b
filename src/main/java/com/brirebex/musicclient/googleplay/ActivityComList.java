/*
 * Shows one user's list of tracks as favorites, discover claims or play history, chosen by an int
 * extra, and loads them page by page into a pull-to-refresh list. toActivity packs uid, userName
 * and type into the Intent, and initView reads them back. initView then picks the title, binds the
 * adapter to the shared mClaims list and starts the first refresh. onRefresh and onLoadMore both
 * go through getData, which either replaces or appends to mClaims. Tapping a row opens
 * ActivitySingle for that claim, with a source code chosen by type.
 */
package com.brirebex.musicclient.googleplay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brirebex.musicclient.adapter.AdapterComClaimList;
import com.brirebex.musicclient.api.Claim;
import com.brirebex.musicclient.orm.history.HistoryHelper;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.widget.RefreshableView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityComList extends ActivityBase implements RefreshableView.PullToRefreshListener{
	
	public final static int FAV_LIST = 1;
	public final static int CLAIM_LIST = 2;//发现列表
	public final static int PLAY_LIST = 3;
	/**
	 * Holds one of FAV_LIST, CLAIM_LIST or PLAY_LIST and selects the title, endpoint and adapter
	 * flag; any other value leaves the title unset and the request URL empty.
	 */
	private int type;
	private String userName;
	private String uid;
	private RefreshableView mRefreshableView;
	private AdapterComClaimList  mAdapterComClaimList;
	/**
	 * The adapter is built over this same list object, so getData changes it in place and then
	 * notifies; assigning a new list here would leave the adapter showing the old one.
	 */
	private List<Claim> mClaims;
	
	/**
	 * These three extras are the only input initView reads.
	 */
	public static void toActivity(Context context ,String uid,String userName ,int type){
		Intent it = new Intent(context, ActivityComList.class);
		it.putExtra("type", type);
		it.putExtra("userName", userName);
		it.putExtra("uid", uid);
		context.startActivity(it);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comlist);
		initView();
	}
	
	private void initView(){
		// When the extra is missing the screen behaves as the favorites list.
		type = getIntent().getIntExtra("type", FAV_LIST);
		userName = getIntent().getStringExtra("userName");
		uid = getIntent().getStringExtra("uid");
		showBackBtn();
		switch (type) {
		case FAV_LIST:
			// The title suffix is the generic own-label when uid is the logged-in user, and the
			// passed userName otherwise; the same rule repeats for each type.
			if(MRadar.Login.UID.equals(uid)){
				setTitle(MRadarUtil.getString(this,R.string.personal_btn_favorite)+"("+MRadarUtil.getString(this,R.string.main_per_text)+")");
			}else{
				setTitle(MRadarUtil.getString(this,R.string.personal_btn_favorite)+"("+userName+")");
			}
			break;
		case CLAIM_LIST:
			if(MRadar.Login.UID.equals(uid)){
				setTitle(MRadarUtil.getString(this,R.string.claim_num)+"("+MRadarUtil.getString(this,R.string.main_per_text)+")");
			}else{
				setTitle(MRadarUtil.getString(this,R.string.claim_num)+"("+userName+")");
			}
			break;
		case PLAY_LIST:
			if(MRadar.Login.UID.equals(uid)){
				setTitle(MRadarUtil.getString(this,R.string.user_play_history)+"("+MRadarUtil.getString(this,R.string.main_per_text)+")");
			}else{
				setTitle(MRadarUtil.getString(this,R.string.user_play_history)+"("+userName+")");
			}
			break;
		default:
			break;
		}
		mRefreshableView = (RefreshableView) findViewById(R.id.refreshableview);
		mRefreshableView.setOnRefreshListener(this);
		mClaims = new ArrayList<Claim>();
		// Only the discover list gets the adapter flag true, and opening it also clears the
		// new-claim history flags.
		if(type == CLAIM_LIST){
			mAdapterComClaimList = new AdapterComClaimList(this, mClaims,true);
			HistoryHelper.getHelper(mContext).clealAllNewClaimHistoryFlag();
		}else{
			mAdapterComClaimList = new AdapterComClaimList(this, mClaims,false);
		}
		mRefreshableView.getListView().setAdapter(mAdapterComClaimList);
		mRefreshableView.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Stays -1 when type matches none of the three constants.
				int from = -1;
				switch (type) {
				case FAV_LIST:
					from = 23;
					break;
				case CLAIM_LIST:
					from = 22;
					break;
				case PLAY_LIST:
					from = 24;
					break;
				default:
					break;
				}
				// position indexes mClaims directly, so the list and the adapter must stay in
				// step.
				ActivitySingle.toActivitySingle(ActivityComList.this, MRadarUtil.getDoresoMusicTrack(mClaims.get(position)), false, from, 0L);
			}
		});
		// Runs last, after the listener, list and adapter are in place, to start the first refresh
		// cycle.
		mRefreshableView.Refresh();
	}

	/**
	 * With isLoadMore false no paging params are sent and the list is replaced; with true it asks
	 * for 10 more from the current count, e.g. 20 rows loaded gives start=20, limit=10.
	 */
	private void getData(final boolean isLoadMore){
		String url = "";
		switch (type) {
		case FAV_LIST:
			url = "https://app.service.example/v4/collect";
			break;
		case CLAIM_LIST:
			url = "https://app.service.example/v4/discover";
			break;
		case PLAY_LIST:
			url = "https://app.service.example/v4/play";
			break;
		default:
			break;
		}
		RequestParams params = new RequestParams();
		params.put("uid", uid);
		if(isLoadMore){
			params.put("limit", "10");
			params.put("start", mClaims.size()+"");
		}
		MRadarRestClient.get(url, params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						// Clearing only once the response arrives keeps the old rows visible while
						// the request runs.
						if(!isLoadMore){
							mClaims.clear();
						}
						List<Claim> claims = Claim.parseJsonFromCommonList(response);
						mClaims.addAll(claims);
						mAdapterComClaimList.notifyDataSetChanged();
						if(mClaims.size() == 0){
							MRadarUtil.show(getApplicationContext(), R.string.noinfo);
						}
						// A response with no "data" object, or with no or an empty "results" array,
						// is passed to finishLoadMore as true.
						JSONObject object = response.optJSONObject("data");
						if(object == null){
							mRefreshableView.finishLoadMore(true);
						}else{
							JSONArray array = object.optJSONArray("results");
							mRefreshableView.finishLoadMore(array == null || array.length() == 0);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString, throwable);
						MRadarUtil.show(getApplicationContext(), R.string.noinfo);
					}

					@Override
					public void onFinish() {
						super.onFinish();
						// onFinish follows both success and failure, so it always ends whichever
						// indicator this request started.
						if(isLoadMore){
							mRefreshableView.finishLoadMore();
						}else{
							mRefreshableView.finishRefreshing(true);
						}
					}
				});
	}
	
	@Override
	public void onRefresh(RefreshableView view) {
		getData(false);
	}

	@Override
	public void onLoadMore(RefreshableView view) {
		getData(true);
	}

	@Override
	public long getLastUpdateTime(RefreshableView view) {
		// This screen keeps no refresh time: it reports 0 and ignores updates.
		return 0;
	}

	@Override
	public void setLastUpdateTime(RefreshableView view, long time) {

	}
}
