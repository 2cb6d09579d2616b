/*
 * Lists the users that the user obj_uid follows, and lets the viewer follow or unfollow them.
 * Entry goes through toActivity, which sends logged-out users to the login screen instead. refresh
 * posts once and appends the parsed JSON array to mUserList, which backs FollowedAdapter. Each
 * row's ViewHolderFollow stores its current position. A tap on the follow button opens a confirm
 * dialog; a tap elsewhere opens that user's profile. On the viewer's own list, confirming
 * unfollows and removes the row; on another user's list, it toggles following and updates the
 * row's relationship code in place. Per the row labels, codes mean 1 mutual, 2 followed, 3 fan,
 * anything else not followed.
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
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brirebex.musicclient.orm.social.OrmUser;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.widget.MyDialog;
import com.brirebex.musicclient.widget.RoundImageView;
import com.brirebex.musicclient.widget.TopicUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityFollowList extends ActivityBase implements
		View.OnClickListener {
	public static final String TAG = "ActivityFollowList";
	private ProgressDialog progress;
	/**
	 * The user whose following list is shown; comparing it with the login UID chooses both the
	 * title and what confirming does.
	 */
	private String obj_uid;
	/**
	 * Backs the adapter; replies are appended, not replaced.
	 */
	private ArrayList<OrmUser> mUserList = new ArrayList<OrmUser>();
	private FollowedAdapter mAdapter;
	/**
	 * Built once and reused; its message and listener are reset on every follow tap.
	 */
	private MyDialog dialog;

	public static void toActivity(Context context, String obj_uid, String name) {
		// With no login UID, the list is not opened; the user is sent to log in and shown a
		// prompt.
		if (TextUtils.isEmpty(MRadar.Login.UID)) {
			ActivityLogin.toActivity(context);
			MRadarUtil.show(context, R.string.login_login);
		} else {
			Intent intent = new Intent(context, ActivityFollowList.class);
			intent.putExtra("obj_uid", obj_uid);
			intent.putExtra("name", name);
			context.startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_follow_list);
		obj_uid = getIntent().getStringExtra("obj_uid");
		String name = getIntent().getStringExtra("name");
		// On the viewer's own list, a fixed title is used; otherwise "%" in the template is
		// replaced by the name, so "%'s follows" with name "X" becomes "X's follows".
		if (MRadar.Login.UID.equals(obj_uid)) {
			setTitle(R.string.personal_follow_title);
		} else {
			setTitle(MRadarUtil.getString(getApplicationContext(),
					R.string.common_others_follow).replace("%", name));
		}
		showBackBtn();

		ListView listView = (ListView) findViewById(R.id.listview);
		mAdapter = new FollowedAdapter();
		listView.setAdapter(mAdapter);
		progress = new ProgressDialog(this);
		progress.setMessage(MRadarUtil.getString(getApplicationContext(),
				R.string.loading));
		// The list is requested once per creation.
		refresh();
	}

	/**
	 * Sends the token in one parameter set, and the listed user and the viewer in the other.
	 */
	private void refresh() {
		progress.show();
		RequestParams urlParams = new RequestParams();
		urlParams.put("token", MRadar.Login.TOKEN);
		RequestParams userParams = new RequestParams();
		userParams.put("obj_uid", obj_uid);
		userParams.put("uid", MRadar.Login.UID);
		MRadarRestClient.post(
				"https://app.example/apptest/v2.php/sns/user/get_following_list",
				urlParams, userParams, new JsonHttpResponseHandler() {

					// A JSON object reply carries no list; it is only passed to the login check.
					@Override
					public void onSuccess(int httpCode, Header[] headers, JSONObject response) {
						Logger.e(TAG, "onSuccess = " + response.toString());
						progress.dismiss();
						MRadarUtil.LoginUtil.checkLogin(ActivityFollowList.this,
								response);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONArray response) {
						Logger.e(TAG, "onSuccess = " + response.toString());
						progress.dismiss();
						// An array reply is parsed into users and appended to the list, then the
						// rows are redrawn.
						List<OrmUser> list = TopicUtil
								.parseAndSaveUserJSON(response);
						mUserList.addAll(list);
						mAdapter.notifyDataSetChanged();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						Logger.e(TAG, "onFailure statusCode = " + statusCode
								+ " responseString = " + responseString);
						// Any failure closes the progress dialog and shows a load-failure toast,
						// leaving the list as it was.
						progress.dismiss();
						Toast.makeText(ActivityFollowList.this.getApplicationContext(),
								R.string.loadfail, Toast.LENGTH_SHORT).show();
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		}
	}

	private void onFollowClicked(final ViewHolderFollow holder) {
		// holder.mPosition is set on each bind, so it points at the row the tapped view shows now.
		final OrmUser user = mUserList.get(holder.mPosition);
		if (dialog == null) {
			dialog = new MyDialog(mContext, R.style.TransparentDialog);
		}
		// Codes 1 and 2 mean the viewer already follows this user, so the prompt asks to unfollow;
		// any other code asks to follow.
		if (user.getRelationship() == 1
				|| user.getRelationship() == 2) {
			dialog.setMsg(MRadarUtil.getString(mContext,
					R.string.personal_defollow));
		} else {
			dialog.setMsg(MRadarUtil.getString(mContext,
					R.string.personal_follow));
		}
		dialog.setListener(new MyDialog.TVOnClickListener() {

			@Override
			public void onSureListener() {
				dialog.dismiss();
				// 必须先判断如果是自己的取消关注列表
				if (MRadar.Login.UID.equals(obj_uid)) {
					unfollow(user);
				} else {
					clickFollow(user);
				}
			}

			@Override
			public void onCancelListener() {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * 取消关注
	 * 
	 * @param user
	 */
	private void unfollow(final OrmUser user) {
		progress.show();
		// 发起请求
		RequestParams urlParams = new RequestParams();
		urlParams.put("token", MRadar.Login.TOKEN);
		RequestParams userParams = new RequestParams();
		userParams.put("uid", MRadar.Login.UID);
		userParams.put("obj_uid", String.valueOf(user.getUserID()));
		MRadarRestClient
				.post("https://app.example/apptest/v2.php/sns/user/unfollow",
						urlParams, userParams, new JsonHttpResponseHandler() {
							@Override
							public void onSuccess(int statusCode, Header[] headers,
									JSONObject response) {
								Logger.e(TAG, "onSuccess = " + response.toString());
								progress.dismiss();
								int status = response.optInt("status");
								if (status == 0) {
									MRadarUtil.LoginUtil.checkLogin(ActivityFollowList.this,
											response);
								} else if (status == 1) {
									mUserList.remove(user);
									mAdapter.notifyDataSetChanged();
								}
							}

							@Override
							public void onFailure(int statusCode, Header[] headers,
									String responseString, Throwable throwable) {
								Logger.e(TAG, "onFailure statusCode = "
										+ statusCode + " responseString = "
										+ responseString);
								progress.dismiss();
								MRadarUtil.show(ActivityFollowList.this.getApplicationContext(),
										R.string.loadfail);
							}
						});

	}

	/**
	 * Chooses the endpoint from the current code: 1 or 2 call unfollow, any other code calls
	 * follow. Both replies handle status the same way, and on status 1 they flip the row's code
	 * rather than removing it.
	 */
	private void clickFollow(final OrmUser user) {
		progress.show();
		// 发起请求
		RequestParams urlParams = new RequestParams();
		urlParams.put("token", MRadar.Login.TOKEN);
		RequestParams userParams = new RequestParams();
		userParams.put("uid", MRadar.Login.UID);
		userParams.put("obj_uid", String.valueOf(user.getUserID()));
		if (user.getRelationship() == 1
				|| user.getRelationship() == 2) {
			MRadarRestClient.post("https://app.example/apptest/v2.php/sns/user/unfollow", urlParams,
					userParams, new JsonHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							Logger.e(TAG, "onSuccess = " + response.toString());
							progress.dismiss();
							int status = response.optInt("status");
							if (status == 0) {
								MRadarUtil.LoginUtil.checkLogin(mContext,
										response);
							} else if (status == 1) {
								// Flips the local relationship so the row updates without
								// reloading the list.
								updateSquareFollowed(user.getUserID());
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								String responseString, Throwable throwable) {
							Logger.e(TAG, "onFailure statusCode = "
									+ statusCode);
							progress.dismiss();
							MRadarUtil.show(ActivityFollowList.this.getApplicationContext(),
									R.string.loadfail);
						}
					});
		} else {
			MRadarRestClient.post("https://app.example/apptest/v2.php/sns/user/follow", urlParams,
					userParams, new JsonHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							Logger.e(TAG, "onSuccess = " + response.toString());
							progress.dismiss();
							int status = response.optInt("status");
							if (status == 0) {
								MRadarUtil.LoginUtil.checkLogin(mContext,
										response);
							} else if (status == 1) {
								updateSquareFollowed(user.getUserID());
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								String responseString, Throwable throwable) {
							Logger.e(TAG, "onFailure statusCode = "
									+ statusCode);
							progress.dismiss();
							MRadarUtil.show(ActivityFollowList.this.getApplicationContext(),
									R.string.loadfail);
						}
					});

		}

	}

	/**
	 * 更新界面上的关注状态
	 * 
	 * @param userid
	 *            需要更改关系的用户ID
	 */
	private void updateSquareFollowed(String userid) {
		for (OrmUser cUser : mUserList) {
			if (cUser.getUserID().equals(userid)) {
				switch (cUser.getRelationship()) {
				case 0:
					cUser.setRelationship(2);
					break;
				case 1:
					cUser.setRelationship(3);
					break;
				case 2:
					cUser.setRelationship(0);
					break;
				case 3:
					cUser.setRelationship(1);
					break;
				}
				break;
			}
		}
		// Redraws the list even when no row matched.
		mAdapter.notifyDataSetChanged();
	}

	private void onIconClicked(ViewHolderFollow holder) {
		// 到相应的个人页
		OrmUser user = mUserList.get(holder.mPosition);
		ActivityOthers.toActivity(mContext, user.getUserID(),
				user.getUserName(), user.getIconUrl(), user.isFollowedByMe());
	}

	class FollowedAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mUserList.size();
		}

		@Override
		public Object getItem(int position) {
			return mUserList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions serve as ids, since the rows have no stable id of their own.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A holder is made only for a new row view and kept as its tag. The same holder
			// handles clicks on the row, the icon and the follow button.
			if (convertView == null) {
				ViewHolderFollow holderfollow = new ViewHolderFollow();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.item_personal_fan, parent, false);
				convertView.setTag(holderfollow);
				convertView.setOnClickListener(holderfollow);
				holderfollow.mIcon = (RoundImageView) convertView
						.findViewById(R.id.icon);
				holderfollow.mIcon.setOnClickListener(holderfollow);
				holderfollow.mTvName = (TextView) convertView
						.findViewById(R.id.name);
				holderfollow.mTvFollow = (TextView) convertView
						.findViewById(R.id.follow);
				holderfollow.mTvFollow.setOnClickListener(holderfollow);
				convertView.setOnClickListener(holderfollow);
			}
			OrmUser user = mUserList.get(position);
			ViewHolderFollow holder = (ViewHolderFollow) convertView.getTag();
			// Updated on every bind, because recycled views move between positions.
			holder.mPosition = position;
			holder.mTvName.setText(user.getUserName());
			AppMRadar
					.getInstance()
					.getFinalBitmap()
					.display(holder.mIcon, user.getIconUrl(), false);

			// The viewer's own entry has no follow button.
			if (user.getUserID().equals(MRadar.Login.UID)) {
				holder.mTvFollow.setVisibility(View.GONE);
			} else {
				// 设置关系
				if (user.getRelationship() == 1) { // 相互关注
					holder.mTvFollow
							.setBackgroundResource(R.drawable.personal_fan_follow_gray_selector);
					holder.mTvFollow.setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(R.drawable.relationship1),
							null, null, null);
					holder.mTvFollow.setText(R.string.relationship1);
				} else if (user.getRelationship() == 2) { // 已经关注
					holder.mTvFollow
							.setBackgroundResource(R.drawable.personal_fan_follow_gray_selector);
					holder.mTvFollow.setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(R.drawable.relationship2),
							null, null, null);
					holder.mTvFollow.setText(R.string.relationship2);
				} else if (user.getRelationship() == 3) { // 粉丝
					holder.mTvFollow
							.setBackgroundResource(R.drawable.personal_fan_follow_selector);
					holder.mTvFollow.setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(R.drawable.relationship3),
							null, null, null);
					holder.mTvFollow.setText(R.string.relationship3);
				} else { // 未关注
					holder.mTvFollow
							.setBackgroundResource(R.drawable.personal_fan_follow_selector);
					holder.mTvFollow.setCompoundDrawablesWithIntrinsicBounds(
							getResources().getDrawable(R.drawable.relationship3),
							null, null, null);
					holder.mTvFollow.setText(R.string.relationship3);
				}
				holder.mTvFollow.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
	}

	/**
	 * Routes clicks by view id: the follow button starts the follow flow, and the row or icon
	 * opens the profile.
	 */
	class ViewHolderFollow implements View.OnClickListener {
		int mPosition;
		RoundImageView mIcon;
		TextView mTvName;
		TextView mTvFollow;

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.follow:
				onFollowClicked(this);
				break;
			default:
				onIconClicked(this);
				break;
			}
		}
	}
}
