/*
 * Shows each UserInfo as an avatar and a nickname, and a null list gives an empty strip. Rows are
 * reused, but their views are looked up with findViewById on every bind.
 */
package com.brirebex.musicclient.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirebex.musicclient.core.UserInfo;
import com.brirebex.musicclient.googleplay.AppMRadar;
import com.brirebex.musicclient.googleplay.R;

import java.util.List;

/** The strip of users who collected a song: avatar and nickname. */
public class AdapterCollectUser extends BaseAdapter {

	private final Context mContext;
	private final List<UserInfo> mUsers;

	public AdapterCollectUser(Context context, List<UserInfo> users) {
		mContext = context;
		mUsers = users;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the strip can be built before the users arrive.
		return mUsers == null ? 0 : mUsers.size();
	}

	@Override
	public Object getItem(int position) {
		return mUsers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_collect_user, parent, false);
		}
		UserInfo user = mUsers.get(position);
		ImageView icon = (ImageView) convertView.findViewById(R.id.iv_user);
		// An empty or null URL gets the default icon instead of a load, which also clears an image
		// left from the row's earlier user.
		if (TextUtils.isEmpty(user.photoUrl)) {
			icon.setImageResource(R.drawable.user_icon);
		} else {
			AppMRadar.getInstance().getFinalBitmap().display(icon, user.photoUrl, false);
		}
		((TextView) convertView.findViewById(R.id.tv_name)).setText(user.nickName);
		// The row's tag is the UserInfo it shows, so code holding the view can get the user back
		// from it.
		convertView.setTag(user);
		return convertView;
	}
}
