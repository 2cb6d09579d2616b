/*
 * Shows OrmUser rows with icon, name, tag text and a follow button whose look depends on each
 * user's relationship value, and hides that button on the logged-in user's own row. Each row's
 * ViewHolderFollow is also its click listener. The follow button opens a MyDialog prompt, and
 * confirming it posts to the follow or unfollow endpoint with the login token and both user ids. A
 * status 1 reply toggles the user's relationship value and redraws the list, while status 0 is
 * passed to the login check. Tapping the icon or the row opens ActivityOthers for that user.
 */
package com.brirebex.musicclient.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brirebex.musicclient.googleplay.ActivityOthers;
import com.brirebex.musicclient.googleplay.AppMRadar;
import com.brirebex.musicclient.googleplay.R;
import com.brirebex.musicclient.orm.social.OrmUser;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.widget.MyDialog;
import com.brirebex.musicclient.widget.RoundImageView;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class AdapterUsers extends BaseAdapter{
	private final static String TAG = "AdapterUsers";
	private Context mContext;
	/**
	 * Backing rows, held by reference from the caller. The network callbacks change relationship
	 * values in it or remove entries, then call notifyDataSetChanged.
	 */
	private List<OrmUser> mUserList;
	/**
	 * Created on the first follow tap and reused afterwards. Each tap replaces its message and
	 * listener.
	 */
	private MyDialog dialog;
	/**
	 * Shown while a request is in flight and dismissed in both the success and failure callbacks.
	 */
	private ProgressDialog progress;
	private String obj_uid;
	
	public AdapterUsers (Context context,List<OrmUser> userList,String obj_uid) {
		this.mUserList = userList;
		this.mContext = context;
		this.obj_uid = obj_uid;
		progress = new ProgressDialog(mContext);
		progress.setMessage(MRadarUtil.getString(mContext, R.string.loading));
	}
	
	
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Views are inflated and wired only here. A recycled convertView already carries its
		// holder as tag, and that holder as listener on the row, the icon and the follow button.
		if (convertView == null) {
			ViewHolderFollow holder = new ViewHolderFollow();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_adduser, parent,false);
			convertView.setTag(holder);
			convertView.setOnClickListener(holder);
			holder.mIcon = (RoundImageView) convertView.findViewById(R.id.icon);
			holder.mIcon.setOnClickListener(holder);
			holder.mTvName = (TextView) convertView.findViewById(R.id.name);
			holder.mTvFollow = (TextView) convertView.findViewById(R.id.follow);
			holder.mTvFollow.setOnClickListener(holder);
			holder.mTvIdesc = (TextView) convertView.findViewById(R.id.tv_idesc);
			
			convertView.setOnClickListener(holder);
		}
		final OrmUser user =  mUserList.get(position);
		final ViewHolderFollow holder = (ViewHolderFollow) convertView.getTag();
		// Storing the position on every bind makes clicks on a recycled row act on the user now
		// shown, not the one the row was first created for.
		holder.mPosition = position;
		holder.mTvName.setText(user.getUserName());
		holder.mTvIdesc.setText(user.getTag());
		AppMRadar.getInstance().getFinalBitmap().display(holder.mIcon, user.getIconUrl(), false);
		
		// The logged-in user's own row hides the button. Every other row makes it visible again,
		// because a recycled view may arrive hidden.
		if(user.getUserID().equals(MRadar.Login.UID)){
			holder.mTvFollow.setVisibility(View.GONE);
		}else{
			// Values 1 and 2 get the gray background, each with its own icon and text. 3 and any
			// other value share the relationship3 look. Values 1 and 2 are also the ones
			// onFollowClicked and clickFollow send to unfollow.
			if(user.getRelationship() == 1){
				holder.mTvFollow.setBackgroundResource(R.drawable.personal_fan_follow_gray_selector);
				holder.mTvFollow.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.relationship1), null, null, null);
				holder.mTvFollow.setText(R.string.relationship1);
			}else if(user.getRelationship() == 2){
				holder.mTvFollow.setBackgroundResource(R.drawable.personal_fan_follow_gray_selector);
				holder.mTvFollow.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.relationship2), null, null, null);
				holder.mTvFollow.setText(R.string.relationship2);
			}else if(user.getRelationship() == 3){
				holder.mTvFollow.setBackgroundResource(R.drawable.personal_fan_follow_selector);
				holder.mTvFollow.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.relationship3), null, null, null);
				holder.mTvFollow.setText(R.string.relationship3);
			}else{
				holder.mTvFollow.setBackgroundResource(R.drawable.personal_fan_follow_selector);
				holder.mTvFollow.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.relationship3), null, null, null);
				holder.mTvFollow.setText(R.string.relationship3);
			}
			holder.mTvFollow.setVisibility(View.VISIBLE);
		}
		
		return convertView;
	}

	class ViewHolderFollow implements View.OnClickListener {
		RoundImageView mIcon;
		TextView mTvName;
		TextView mTvIdesc;
		TextView mTvFollow;
		int mPosition;
		@Override
		public void onClick(View view) {
			// Only the follow button is matched by id. Taps on the icon and on the row itself both
			// fall into the default case.
			switch (view.getId()) {
			case R.id.follow:
				onFollowClicked(this);
				break;
			default:
				onIconClicked(this);
				break;
			}
		}
	}
	
	/**
	 * Reads the user at the holder's bound position and picks the prompt by the same 1-or-2 test
	 * that clickFollow uses. The request is sent only from the dialog's confirm callback.
	 */
	private void onFollowClicked(ViewHolderFollow holder) {
		final OrmUser user = mUserList.get(holder.mPosition);
		if(dialog == null){
			dialog = new MyDialog(mContext,R.style.TransparentDialog);
		}
		if(user.getRelationship() != 1 && user.getRelationship() != 2){
			dialog.setMsg(MRadarUtil.getString(mContext, R.string.personal_follow));
		}else{
			dialog.setMsg(MRadarUtil.getString(mContext, R.string.personal_defollow));
		}
		dialog.setListener(new MyDialog.TVOnClickListener() {
			
			@Override
			public void onSureListener() {
				dialog.dismiss();
				clickFollow(user);
			}
			
			@Override
			public void onCancelListener() {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	/**
	 * Posts the same unfollow request as clickFollow, but on status 1 it removes the user from the
	 * list instead of changing the relationship value.
	 */
	private void unfollow(final OrmUser user){
		progress.show();
		RequestParams params = new RequestParams();
		params.put("token", MRadar.Login.TOKEN);
		RequestParams body = new RequestParams();
		body.put("uid", MRadar.Login.UID);
		body.put("obj_uid", String.valueOf(user.getUserID()));
		MRadarRestClient.post("https://music.example/apptest/v2.php/sns/user/unfollow", params, body, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Logger.e(TAG, "onSuccess = "+response.toString());
				progress.dismiss();
				// optInt gives 0 when status is absent, so such a reply goes to the login check.
				// Statuses other than 0 and 1 only dismiss the progress dialog.
				int status = response.optInt("status");
				if (status == 0) {
					MRadarUtil.LoginUtil.checkLogin(mContext, response);
				}else if (status == 1) {
					mUserList.remove(user);
					notifyDataSetChanged();
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				Logger.e(TAG, "onFailure statusCode = " + statusCode+" responseString = "+responseString);
				progress.dismiss();
				MRadarUtil.show(mContext, R.string.loadfail);
			}
		});
	}
	/**
	 * Toggles the relationship value of the first row whose id matches: 0 becomes 2, 2 becomes 0,
	 * 1 becomes 3 and 3 becomes 1. Each value therefore flips between a gray look (1, 2) and a
	 * non-gray one (0, 3). For example, confirming on a row with value 1 posts unfollow, and the
	 * status 1 reply makes it 3. Other values are left unchanged, and the list is redrawn even
	 * when no id matches.
	 */
	private void updateSquareFollowed(String obj_uid) {
		for (OrmUser user : mUserList) {
			if (!user.getUserID().equals(obj_uid))
				continue;
			switch (user.getRelationship()) {
			case 0:
				user.setRelationship(2);
				break;
			case 1:
				user.setRelationship(3);
				break;
			case 2:
				user.setRelationship(0);
				break;
			case 3:
				user.setRelationship(1);
				break;
			}
			break;
		}
		notifyDataSetChanged();
	}
	/**
	 * Chooses the endpoint from the current relationship value: 1 or 2 posts unfollow, anything
	 * else posts follow. Both paths send the token as params and uid plus obj_uid as body, and
	 * both handle the reply the same way.
	 */
	private void clickFollow(final OrmUser user){
		progress.show();
		// 加关注 user/follow token uid obj_uid
		RequestParams params = new RequestParams();
		params.put("token", MRadar.Login.TOKEN);
		RequestParams body = new RequestParams();
		body.put("uid", MRadar.Login.UID);
		body.put("obj_uid", String.valueOf(user.getUserID()));
		Logger.e(TAG, "clickFollow:"+user.getRelationship());
		if (user.getRelationship() == 1 || user.getRelationship() == 2) {
			MRadarRestClient.post("https://music.example/apptest/v2.php/sns/user/unfollow",params, body,new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
					Logger.e(TAG, "onSuccess = " + response.toString());
					progress.dismiss();
					int status = response.optInt("status");
					if (status == 0) {
						MRadarUtil.LoginUtil.checkLogin(mContext, response);
					} else if (status == 1) {
						updateSquareFollowed(user.getUserID());
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,String responseString, Throwable throwable) {
					Logger.e(TAG, "onFailure statusCode = " + statusCode);
					progress.dismiss();
					MRadarUtil.show(mContext, R.string.loadfail);
				}
			});

		} else {
			MRadarRestClient.post("https://music.example/apptest/v2.php/sns/user/follow", params, body,new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
					Logger.e(TAG, "onSuccess = " + response.toString());
					progress.dismiss();
					int status = response.optInt("status");
					if (status == 0) {
						MRadarUtil.LoginUtil.checkLogin(mContext, response);
					} else if (status == 1) {
						updateSquareFollowed(user.getUserID());
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,String responseString, Throwable throwable) {
					Logger.e(TAG, "onFailure statusCode = " + statusCode);
					progress.dismiss();
					MRadarUtil.show(mContext, R.string.loadfail);
				}
			});
		}
	}
	
	private void onIconClicked(ViewHolderFollow holder) {
		OrmUser user = mUserList.get(holder.mPosition);
		ActivityOthers.toActivity(mContext, user.getUserID(), user.getUserName(), user.getIconUrl(), user.isFollowedByMe());
	}

}
