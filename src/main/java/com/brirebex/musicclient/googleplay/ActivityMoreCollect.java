/*
 * Lists the users who collected the track identified by the "md5sum" extra, ten at a time, with a
 * follow or unfollow button on each row. Pull-to-refresh and load-more both call getCollect, and
 * mIsNeedClear tells them apart. Replies go through handleUserInfo into mUsers, which
 * CollectAdapter renders. A row tap opens that user's page. The follow button calls follow or
 * unFollow, and a successful reply inverts the row's local follow flag through
 * updateSquareFollowed.
 */
package com.brirebex.musicclient.googleplay;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brirebex.musicclient.core.UserInfo;
import com.brirebex.musicclient.image.FinalBitmap;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.widget.RefreshableView;
import com.brirebex.musicclient.widget.RoundImageView;
import com.brirebex.musicclient.widget.TopicUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMoreCollect extends ActivityBase implements View.OnClickListener, AdapterView.OnItemClickListener, RefreshableView.PullToRefreshListener {
	private RefreshableView mRefreshableView;
	/**
	 * Renders mUsers; rows carry their UserInfo in view tags, since getItem returns null.
	 */
	private CollectAdapter mAdapter;
	private FinalBitmap mFinalBitmap;
	/**
	 * Null until the first page parses; the adapter counts null as zero rows.
	 */
	private List<UserInfo> mUsers;
	private String mMd5sum;
	/**
	 * Offset sent as "start" by load-more. It counts the users shown, so two full pages give 20. An
	 * entry that fails to parse does not advance it. A refresh asks from 0 and resets it only when
	 * its users arrive, so after a failed refresh the next load-more goes on from the rows shown.
	 */
	private int mCurrentStartIndex = 0;
	/**
	 * True for a refresh, false for load-more. getCollect reads it for the start offset,
	 * handleUserInfo reads it to clear old rows, and onFinish reads it to choose which loading
	 * state to end.
	 */
	private boolean mIsNeedClear = false;
	/**
	 * Shown during follow and unfollow requests; the collect handlers also dismiss it.
	 */
	private ProgressDialog progress;

	public static void toActivity(Context context, String md5sum) {
		Intent intent = new Intent(context, ActivityMoreCollect.class);
		intent.putExtra("md5sum", md5sum);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_collect);
		showBackBtn();
		setTitle(R.string.fav_user);
		mMd5sum = getIntent().getStringExtra("md5sum");
		mFinalBitmap = AppMRadar.getInstance().getFinalBitmap();
		progress = new ProgressDialog(this);
		progress.setMessage(MRadarUtil.getString(getApplicationContext(), R.string.loading));
		mRefreshableView = (RefreshableView) findViewById(R.id.listView);
		mRefreshableView.setOnRefreshListener(this);
		mAdapter = new CollectAdapter();
		mRefreshableView.getListView().setAdapter(mAdapter);
		mRefreshableView.getListView().setOnItemClickListener(this);
		// Calls the refresh widget's Refresh method; the list stays empty until a page arrives.
		mRefreshableView.Refresh();
	}

	/**
	 * Asks for ten users per page. Example: after one full page, load-more sends start=10, while a
	 * refresh always sends start=0.
	 */
	private void getCollect() {
		RequestParams getParams = new RequestParams();
		getParams.add("md5sum", mMd5sum);
		getParams.add("uid", MRadar.Login.UID);
		getParams.add("limit", "10");
		getParams.add("start", "" + (mIsNeedClear ? 0 : mCurrentStartIndex));
		MRadarRestClient.get("https://app.example/v4/collect", getParams, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				progress.dismiss();
				try {
					// A missing field throws JSONException and nothing is added. If status is not
					// 1 or total is 0, handleUserInfo is skipped, so a refresh then leaves the old
					// rows in place.
					int status = response.getInt("status");
					if(status == 1) {
						JSONObject data = response.getJSONObject("data");
						int total = data.getInt("total");
						if(total > 0) {
							JSONArray result = data.getJSONArray("results");
							handleUserInfo(result);
							mAdapter.notifyDataSetChanged();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				progress.dismiss();
			}
			
			// The library calls onFinish after success or failure, so the matching spinner is
			// always stopped.
			@Override
			public void onFinish() {
				super.onFinish();
				if(mIsNeedClear) {
					mRefreshableView.finishRefreshing(true);
				} else {
					mRefreshableView.finishLoadMore();
				}
			}
		});
	}

	/**
	 * Clears mUsers and the offset only on refresh and only once a page has arrived, then appends
	 * each parsed user.
	 */
	private void handleUserInfo(JSONArray result) {
		if(mUsers == null) {
			mUsers = new ArrayList<UserInfo>();
		}
		if(mIsNeedClear) {
			mUsers.clear();
			mCurrentStartIndex = 0;
		}
		for(int i=0; i<result.length(); i++) {
			try {
				JSONObject info = result.getJSONObject(i);
				UserInfo user = new UserInfo();
				// The server time is multiplied by 1000, treating it as seconds; for example, 60
				// becomes 60000. A missing value gives 0.
				user.timeL = info.optLong("time", 0) * 1000;
				user.uid = info.optString("uid", "");
				user.isFollow = info.optBoolean("isfollowing", false);
				JSONObject meta = info.optJSONObject("meta");
				if(meta != null) {
					user.nickName = meta.optString("nickname");
					user.photoUrl = meta.optString("photourl");
				}
				mUsers.add(user);
				// Only users that were added advance the offset, so it always matches
				// mUsers.size() since the last clear.
				mCurrentStartIndex++;
			} catch (Exception e) {
                e.printStackTrace();
            }
		}
	}

	@Override
	public void onClick(View v) {
		// The follow button's tag is the row's UserInfo, set in getView; the current flag chooses
		// the request.
		UserInfo user = (UserInfo) v.getTag();
		if (user.isFollow) {
			unFollow(user.uid);
		} else {
			follow(user.uid);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Uses the UserInfo stored under the R.layout.collect_user_item key, because the row's
		// default tag holds the view holder.
		UserInfo user = (UserInfo) view.getTag(R.layout.collect_user_item);
		ActivityOthers.toActivity(this, user.uid, user.nickName, user.photoUrl, false);
	}

	@Override
	public void onRefresh(RefreshableView view) {
		mIsNeedClear = true;
		getCollect();
	}

	@Override
	public void onLoadMore(RefreshableView view) {
		mIsNeedClear = false;
		getCollect();
	}

	@Override
	public long getLastUpdateTime(RefreshableView view) {
		// Always 0, and setLastUpdateTime below stores nothing, so no refresh time is kept.
		return 0;
	}

	@Override
	public void setLastUpdateTime(RefreshableView view, long lastUpdateTime) {
	}

	class CollectAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			int size = 0;
			if (mUsers != null) {
				size = mUsers.size();
			}
			return size;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CollectInfo collect;
			// New rows are inflated and their views cached in a CollectInfo tag; recycled rows
			// reuse that holder.
			if (convertView == null) {
				convertView = LayoutInflater.from(ActivityMoreCollect.this).inflate(R.layout.collect_user_item, parent, false);
				collect = new CollectInfo();
				collect.user = (RoundImageView) convertView.findViewById(R.id.user);
				collect.name = (TextView) convertView.findViewById(R.id.name);
				collect.time = (TextView) convertView.findViewById(R.id.time);
				collect.follow = convertView.findViewById(R.id.follow);
				collect.followIcon = (ImageView) convertView.findViewById(R.id.follow_icon);
				collect.followText = (TextView) convertView.findViewById(R.id.follow_text);
				convertView.setTag(collect);
			} else {
				collect = (CollectInfo) convertView.getTag();
			}

			UserInfo item = mUsers.get(position);
			collect.name.setText(item.nickName);
			// An empty or missing photo URL falls back to the default user icon.
			if(TextUtils.isEmpty(item.photoUrl)) {
				collect.user.setImageResource(R.drawable.user_icon);
			} else {
				mFinalBitmap.display(collect.user, item.photoUrl, false);
			}
			// Followed rows hide the icon and show relationship2; other rows show the
			// relationship3 icon and text.
			if(item.isFollow) {
				collect.followIcon.setVisibility(View.GONE);
				collect.followText.setText(R.string.relationship2);
			} else {
				collect.followIcon.setImageResource(R.drawable.relationship3);
				collect.followIcon.setVisibility(View.VISIBLE);
				collect.followText.setText(R.string.relationship3);
			}
			// Tagging on every bind keeps recycled rows pointing at their current user for
			// onItemClick and onClick.
			convertView.setTag(R.layout.collect_user_item, item);
			collect.follow.setTag(item);
			collect.follow.setOnClickListener(ActivityMoreCollect.this);
			collect.time.setText(TopicUtil.Unix2LocalStamp(ActivityMoreCollect.this, item.timeL));
			
			return convertView;
		}

	}
	/**
	 * The token goes in the first parameter set, and uid and obj_uid in the second. Status 0
	 * passes the reply to checkLogin, status 1 updates the row, and any other status only
	 * dismisses the dialog.
	 */
	private void follow(final String userID) {
		progress.show();
		RequestParams paramsUrl = new RequestParams();
		paramsUrl.put("token", MRadar.Login.TOKEN);

		RequestParams params = new RequestParams();
		params.put("uid", MRadar.Login.UID);
		params.put("obj_uid", userID);
		MRadarRestClient.post("https://music.example/apptest/v2.php/sns/user/follow", paramsUrl, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Logger.e(TAG, "onSuccess = " + response.toString());
				progress.dismiss();
				int status = response.optInt("status");
				if (status == 0) {
					MRadarUtil.LoginUtil.checkLogin(ActivityMoreCollect.this, response);
				} else if (status == 1) {
					updateSquareFollowed(userID);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				Logger.e(TAG, "onFailure statusCode = " + statusCode + " responseString = " + responseString);
				progress.dismiss();
				Toast.makeText(getApplicationContext(), R.string.loadfail, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Mirrors follow against the unfollow endpoint; success takes the same toggle path.
	 */
	private void unFollow(final String userID) {
		progress.show();
		RequestParams paramsUrl = new RequestParams();
		paramsUrl.put("token", MRadar.Login.TOKEN);
		RequestParams params = new RequestParams();
		params.put("uid", MRadar.Login.UID);
		params.put("obj_uid", String.valueOf(userID));
		MRadarRestClient.post("https://music.example/apptest/v2.php/sns/user/unfollow", paramsUrl, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Logger.e(TAG, "onSuccess = " + response.toString());
				progress.dismiss();
				int status = response.optInt("status");
				if (status == 0) {
					MRadarUtil.LoginUtil.checkLogin(ActivityMoreCollect.this, response);
				} else if (status == 1) {
					updateSquareFollowed(userID);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				Logger.e(TAG, "onFailure statusCode = " + statusCode + " responseString = " + responseString);
				progress.dismiss();
				Toast.makeText(getApplicationContext(), R.string.loadfail, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Inverts the flag rather than setting it, so it serves both follow and unfollow but depends
	 * on the local flag matching the request that was sent. Only the first user with a matching
	 * uid changes; later duplicates keep their flag.
	 */
	private void updateSquareFollowed(String userID) {
		mAdapter.notifyDataSetChanged();
		for (UserInfo userInfo : mUsers) {
			if (userInfo.uid.equals(userID)) {
				userInfo.isFollow = !userInfo.isFollow;
				break;
			}
		}
		mAdapter.notifyDataSetChanged();
	}
}
