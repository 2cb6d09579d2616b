/*
 * Shows a list of ranking categories under a header that holds an auto-scrolling banner pager and
 * humming and claim counters. onCreate allocates the two data lists once, and onCreateView builds
 * the header and list through initView. On each onShow the fragment registers as the main
 * listener, binds or fetches the banner, fetches the category list only while it is empty, and
 * refreshes the counters every time. After a successful banner fetch, bindTopData calls itself
 * again, so the adapter is created in one place.
 */
package com.brirebex.musicclient.googleplay;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brirebex.musicclient.adapter.AdapterRankBottom;
import com.brirebex.musicclient.adapter.AdapterRankTopPager;
import com.brirebex.musicclient.api.RankBottom;
import com.brirebex.musicclient.api.RankTop;
import com.brirebex.musicclient.record.DoresoJSON;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.util.NetUtil;
import com.brirebex.musicclient.widget.AutoScrollViewPager;
import com.brirebex.musicclient.widget.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class FragmentRank extends FragmentBase implements ActivityMain.OnMainListener, View.OnClickListener {

	private ListView mListView;
	private AutoScrollViewPager viewpager_top;
	private CirclePageIndicator mPageIndicator;
	private List<RankTop> list_rankTop;
	private List<RankBottom> list_rankBottom;
	private TextView tv_humming_num;
	private TextView tv_claim_num;
	private int hum_num;
	private int claim_num;

	private View mPagerTop;
	private AdapterRankTopPager adapter_top;
	private AdapterRankBottom adapter_bottom;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The lists outlive view recreation and the adapters hold them, so replies clear and
		// refill them rather than replacing them.
		list_rankTop = new ArrayList<RankTop>();
		list_rankBottom = new ArrayList<RankBottom>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layoutView = inflater.inflate(R.layout.fragment_rank, null);
		initView(layoutView);
		return layoutView;
	}

	@Override
	protected void onShow() {
		ActivityMain.getInstance().setListener(this);
		if (mActivity != null) {
			((ActivityMain) mActivity).fragmentResume();
		}
		bindTopData();
		// Once categories have loaded, later shows reuse them without a request.
		if (list_rankBottom.size() == 0)
			refresh_bottom();
		getCountData();
	}

	private void getCountData() {
		RequestParams params = new RequestParams();
		params.put("kw", "all");
		MRadarRestClient.get("https://app.musicservice.example/v4/count", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				JSONObject data = response.optJSONObject("data");
				// Without a data object the counters keep their current text and visibility.
				if (data != null) {
					hum_num = data.optInt("humming", 0);
					claim_num = data.optInt("discover", 0);
					// Both counters use the rank_claim_num string with "%" replaced by the number,
					// so 1200 gives that text with 1200 in place of "%".
					tv_humming_num.setText(getResources().getString(R.string.rank_claim_num).replace("%", hum_num + ""));
					tv_humming_num.setVisibility(View.VISIBLE);
					tv_claim_num.setText(getResources().getString(R.string.rank_claim_num).replace("%", claim_num + ""));
					tv_claim_num.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	private void bindTopData() {
		if (list_rankTop.size() > 0) {
			// The adapter is created only once; later calls with a non-empty list do nothing.
			if (adapter_top == null) {
				adapter_top = new AdapterRankTopPager(mActivity, list_rankTop);
				viewpager_top.setAdapter(adapter_top);
				mPageIndicator.setViewPager(viewpager_top);
			}
		} else {
			// With no network nothing is requested, and the banner stays empty until a later
			// onShow.
			if (NetUtil.isNetworkEnable(mActivity)) {
				RequestParams params = new RequestParams();
				params.add("lang", MRadarUtil.getCountry(mActivity));
				params.add("location", "1");
				params.add("type", "android");
				MRadarRestClient.get("http://music.musicservice.example/apptest/v2.php/banner/get", params, new AsyncHttpResponseHandler() {
					public void onSuccess(int statusCode, org.apache.http.Header[] headers, byte[] responseBody) {
						String result = new String(responseBody);
						list_rankTop.clear();
						// After parsing, a non-empty list makes the pager visible and reruns
						// bindTopData, which now takes the adapter branch.
						list_rankTop.addAll(DoresoJSON.getRankTop(result));
						if (list_rankTop.size() > 0) {
							mPagerTop.setVisibility(View.VISIBLE);
							bindTopData();
						}
					};

					public void onFailure(int statusCode, org.apache.http.Header[] headers, byte[] responseBody, Throwable error) {
						MRadarUtil.show(mActivity, R.string.loadfail);
					};

					public void onStart() {
						super.onStart();
					}

				});

			}
		}
	}

	private void initView(View view) {
		mListView = (ListView) view.findViewById(R.id.listview);
		View headView = LayoutInflater.from(getActivity()).inflate(R.layout.rank_headview, null);
		// The header takes list position 0. It is not selectable, so a tap on it outside the two
		// counters does not reach onItemClick.
		mListView.addHeaderView(headView, null, false);

		headView.findViewById(R.id.linear_claim).setOnClickListener(this);
		headView.findViewById(R.id.linear_hum).setOnClickListener(this);
		tv_claim_num = (TextView) headView.findViewById(R.id.tv_claim_num);
		tv_humming_num = (TextView) headView.findViewById(R.id.tv_hum_num);

		adapter_bottom = new AdapterRankBottom(getActivity(), list_rankBottom);
		mListView.setAdapter(adapter_bottom);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The header occupies position 0, so position 1 maps to list index 0.
				RankBottom rankBottom = list_rankBottom.get(position - 1);
				ActivityRankList.toActivity(getActivity(), rankBottom);
			}

		});

		viewpager_top = (AutoScrollViewPager) headView.findViewById(R.id.viewpager_top);
		// Auto-scroll starts here, once per created view.
		viewpager_top.startAutoScroll();
		viewpager_top.setScrollDurationFactor(3);
		viewpager_top.setBorderAnimation(false);
		// Keeps up to two pages on each side of the current one.
		viewpager_top.setOffscreenPageLimit(2);

		mPagerTop = headView.findViewById(R.id.pager_top);
		mPageIndicator = (CirclePageIndicator) headView.findViewById(R.id.indicator);
		mPageIndicator.setSnap(true);
		// ARGB values: half-transparent white for pages and stroke, opaque white for the filled
		// page.
		mPageIndicator.setPageColor(0x80FFFFFF);
		mPageIndicator.setFillColor(0xFFFFFFFF);
		mPageIndicator.setStrokeColor(0x80FFFFFF);
	}

	@Override
	public boolean onBackListener() {
		return false;
	}

	@Override
	public boolean isRecord() {
		return false;
	}

	@Override
	public void widgetRecord() {

	}

	@Override
	public void refreshAgain() {

	}

	@Override
	public void guide(String value) {

	}

	private void refresh_bottom() {
		RequestParams params = new RequestParams();
		params.add("lang", MRadarUtil.getCountry(mActivity));
		params.add("client_type", "android");
		MRadarRestClient.get("http://music.musicservice.example/apptest/v3.php/new_ranking_3/get", params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, org.apache.http.Header[] headers, org.json.JSONArray response) {
				super.onSuccess(statusCode, headers, response);
				// Clearing and refilling in place keeps the adapter's reference valid.
				list_rankBottom.clear();
				list_rankBottom.addAll(RankBottom.parseJsonRankBottom(response));
				if (list_rankBottom.size() > 0) {
					adapter_bottom.notifyDataSetChanged();
				}
			}

			@Override
			public void onFailure(int statusCode, org.apache.http.Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				// On failure a load-fail message shows; the list stays empty, so the next onShow
				// tries again.
				MRadarUtil.show(getActivity(), R.string.loadfail);
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}

		});
	}

	public final String TAG = "FragmentRankList";

	@Override
	public void initFragment() {
		super.initFragment();
		setTitle(R.string.rank_title);
	}

	/**
	 * The two header counters open the claim ranking and the humming ranking.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.linear_claim:
			ActivityClaimRank.toActivity(getActivity());
			break;
		case R.id.linear_hum:
			ActivityHumRank.toActivity(getActivity());
			break;
		default:
			break;
		}
	}
}
