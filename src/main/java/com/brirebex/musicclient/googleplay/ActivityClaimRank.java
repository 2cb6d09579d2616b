/*
 * Two-tab ranking screen, today and all-time, with each tab a pull-to-refresh list inside a
 * ViewPager. On create, both lists are filled from the per-user local tables so the screen has
 * content before the network answers. The today list is fetched at once if its refresh interval
 * has passed or it is empty; the all-time list waits until its page is selected. A refresh
 * replaces a list and its table with the server's first page, and load-more asks for 10 rows
 * starting at the current list size and appends them. The two RefreshableViews are told apart by
 * identity, so the same callbacks serve both pages.
 */
package com.brirebex.musicclient.googleplay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brirebex.musicclient.adapter.AdapterClaim;
import com.brirebex.musicclient.adapter.AdapterPager;
import com.brirebex.musicclient.orm.social.OrmClaim;
import com.brirebex.musicclient.orm.social.OrmClaimAll;
import com.brirebex.musicclient.orm.social.OrmClaimDay;
import com.brirebex.musicclient.orm.social.SocialHelperAware;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.widget.RefreshableView;
import com.brirebex.musicclient.widget.TopicUtil;
import com.brirebex.musicclient.widget.UITabSwitcherPager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class ActivityClaimRank extends ActivityBase implements UITabSwitcherPager.UITabSwitcherListener,
		RefreshableView.PullToRefreshListener,ViewPager.OnPageChangeListener, View.OnClickListener {
	private UITabSwitcherPager mSwitch;
	private RefreshableView mClaimDayView;
	private RefreshableView mClaimAllView;
	private ViewPager mViewPager;
	
	private AdapterClaim mAdapterClaimDay;
	private AdapterClaim mAdapterClaimAll;
	
	/**
	 * These are the lists handed to the adapters. They are only changed in place with clear and
	 * addAll, so each adapter keeps seeing the same list.
	 */
	private List<OrmClaim> mClaimAlls = new ArrayList<OrmClaim>();
	private List<OrmClaim> mClaimDays = new ArrayList<OrmClaim>();
	private SocialHelperAware mSocialHelperAware ;
	
	public static void toActivity(Context context){
		Intent intent=new Intent(context,ActivityClaimRank.class);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_claim_rank);
		initView();
	}
	
	private void initView(){
		findViewById(R.id.btn_help).setOnClickListener(this);
		
		mSocialHelperAware = new SocialHelperAware(this, MRadar.Login.UID);
		// If reading the database fails, the lists stay empty, and the empty-list checks then
		// trigger a network refresh.
		try {
			mClaimAlls.addAll(mSocialHelperAware.getHelper(MRadar.Login.UID).getDaoClaimAll().queryForAll()) ;
			mClaimDays.addAll(mSocialHelperAware.getHelper(MRadar.Login.UID).getDaoClaimDay().queryForAll()) ;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		mSwitch = (UITabSwitcherPager)findViewById(R.id.uitabswitcher);
		mViewPager = (ViewPager)findViewById(R.id.viewpager);
		
		// Both pages inflate the same layout; from here on they are told apart only by comparing
		// against these two fields.
		mClaimDayView = (RefreshableView)LayoutInflater.from(this).inflate(R.layout.refreshableview, null);
		mClaimAllView = (RefreshableView)LayoutInflater.from(this).inflate(R.layout.refreshableview, null);
		
		mClaimDayView.setOnRefreshListener(this);
		mClaimAllView.setOnRefreshListener(this);
		
		mAdapterClaimDay = new AdapterClaim(this, mClaimDays, 0);
		mAdapterClaimAll = new AdapterClaim(this, mClaimAlls, 0);
		
		// The page order fixes the indexes: 0 is today and 1 is all-time, as onPageSelected
		// assumes.
		List<View> views = new ArrayList<View>();
		views.add(mClaimDayView);
		views.add(mClaimAllView);
		
		AdapterPager mAdapter = new AdapterPager(views);
		
		mClaimDayView.getListView().setAdapter(mAdapterClaimDay);
		mClaimAllView.getListView().setAdapter(mAdapterClaimAll);
		
		mSwitch.setListener(this);
		mSwitch.setViewPager(mViewPager);

		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnPageChangeListener(this);

		// Only the first page loads at once; the all-time page waits for onPageSelected(1).
		if(MRadarUtil.isRefresh(this, "plaza_claim_day_lasttime")||mClaimDays.size()==0){
			mClaimDayView.Refresh();
		}
	}
	
	@Override
	public void onRefresh(final RefreshableView view) {
		RequestParams params = new RequestParams();
		// The range value picks the list, and only the today request adds ts.
		params.put("range", (view == mClaimAllView ? "all":"today"));
		if(view==mClaimDayView){
			Logger.e(TAG,"//////"+TopicUtil.Unix2LocalStamp2(this,System.currentTimeMillis()));
			// ts is the current time in whole seconds: for example, 123456789012 ms sends
			// "123456789".
			params.put("ts", ((System.currentTimeMillis()/1000))+"");
		}
		MRadarRestClient.get("https://app.service.example/v4/rank/discover"
				, params,new JsonHttpResponseHandler(){
			@SuppressWarnings("all")
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
					// A refresh replaces everything: the list is cleared and refilled, then the
					// table is cleared and rewritten, so the cache holds only the latest first
					// page.
					if(view==mClaimAllView){
						List<OrmClaimAll> claimList =  OrmClaim.parseJsonClaimList(response,OrmClaimAll.class);
						mClaimAlls.clear();
						mClaimAlls.addAll(claimList);
						mAdapterClaimAll.notifyDataSetChanged();
						try {
							// A cache failure is only logged, because the list on screen has
							// already been updated.
							mSocialHelperAware.getHelper(MRadar.Login.UID).clearTable(OrmClaimAll.class);
							mSocialHelperAware.getHelper(MRadar.Login.UID).saveClaimAllInBatchTasks(claimList);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}else{
						List<OrmClaimDay> claimList = OrmClaim.parseJsonClaimList(response,OrmClaimDay.class);
						mClaimDays.clear();
						mClaimDays.addAll(claimList);
						mAdapterClaimDay.notifyDataSetChanged();
						try {
							mSocialHelperAware.getHelper(MRadar.Login.UID).clearTable(OrmClaimDay.class);
							mSocialHelperAware.getHelper(MRadar.Login.UID).saveClaimDayInBatchTasks(claimList);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				
				// On success this marks the refresh as done. onFinish runs after both success and
				// failure and calls finishRefreshing(false) as well.
				view.finishRefreshing(true);
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				// A failure only shows a toast; the list and the cache keep their previous
				// contents.
				MRadarUtil.show(mContext, R.string.dofail);
			}
			@Override
			public void onFinish() {
				super.onFinish();
				view.finishRefreshing(false);
			}
		});
	}

	@SuppressWarnings("all")
	@Override
	public void onLoadMore(final RefreshableView view) {
		RequestParams params = new RequestParams();
		params.put("range", (view == mClaimAllView ? "all":"today"));
		// Paging is by offset: with 25 rows shown, the request asks for start 25 and limit 10.
		params.put("limit", "10");
		params.put("start", (view == mClaimAllView ? mClaimAlls.size() : mClaimDays.size())+"");
		if(view==mClaimDayView){
			params.put("ts",((System.currentTimeMillis()/1000))+"");
		}
		MRadarRestClient.get("https://app.service.example/v4/rank/discover"
				, params,new JsonHttpResponseHandler(){
			@SuppressWarnings("all")
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
					if(view == mClaimAllView){
						List<OrmClaimAll> claimList =  OrmClaim.parseJsonClaimList(response,OrmClaimAll.class);
						// Load-more appends to the list and adds the rows to the table without
						// clearing it first.
						mClaimAlls.addAll(claimList);
						mAdapterClaimAll.notifyDataSetChanged();
						
						try {
							mSocialHelperAware.getHelper(MRadar.Login.UID).saveClaimAllInBatchTasks(claimList);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Passes true when the page came back short, for example 7 rows out of a
						// limit of 10.
						view.finishLoadMore(claimList.size() < 10);
					}else{
						List<OrmClaimDay>claimList = OrmClaim.parseJsonClaimList(response,OrmClaimDay.class);
						mClaimDays.addAll(claimList);
						mAdapterClaimDay.notifyDataSetChanged();
						
						try {
							mSocialHelperAware.getHelper(MRadar.Login.UID).saveClaimDayInBatchTasks(claimList);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						view.finishLoadMore(claimList.size() < 10);
					}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				MRadarUtil.show(mContext, R.string.dofail);
			}
			@Override
			public void onFinish() {
				super.onFinish();
				// Runs after both success and failure, so the load-more state is closed even when
				// the request fails.
				view.finishLoadMore();
			}
		});
	}

	@Override
	public long getLastUpdateTime(RefreshableView view) {
		// Each page reads its own preferences key, which is the same key isRefresh checks; any
		// other view gets 0.
		if(view == mClaimAllView)
			return MRadarUtil.getRefreshLastTime(this, "plaza_claim_all_lasttime");
		else if(view == mClaimDayView)
			return MRadarUtil.getRefreshLastTime(this, "plaza_claim_day_lasttime");
		return 0;
	}

	@Override
	public void setLastUpdateTime(RefreshableView view, long lastUpdateTime) {
		// Stores the time under the key that getLastUpdateTime and isRefresh read for that page.
		if(view == mClaimAllView)
			MRadarUtil.saveRefreshLastTime(this, lastUpdateTime, "plaza_claim_all_lasttime");
		else if(view  == mClaimDayView)
			MRadarUtil.saveRefreshLastTime(this, lastUpdateTime, "plaza_claim_day_lasttime");
	}

	@Override
	public void onTabSelect(int id) {
		// Tab changes need no action here, because page changes are handled in onPageSelected.
		switch (id) {
		default:
			break;
		}
	}
	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Keeps the tab strip in step when the user swipes between pages.
		mSwitch.select(position);
		switch (position) {
		case 0:
			// Same rule as at startup: the list refreshes when stale or still empty, so returning
			// to a loaded tab within the interval does nothing.
			if(MRadarUtil.isRefresh(this, "plaza_claim_day_lasttime")||mClaimDays.size()==0){
				mClaimDayView.Refresh();
			}
			break;
		case 1:
			if(MRadarUtil.isRefresh(this, "plaza_claim_all_lasttime")||mClaimAlls.size()==0){
				mClaimAllView.Refresh();
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_help:
			// Opens the help screen with the argument 1.
			ActivityHumHelp.toActivity(this,1);
			break;

		default:
			break;
		}
	}

}
