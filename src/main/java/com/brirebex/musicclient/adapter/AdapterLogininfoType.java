/*
 * Shows each LoginInfoTag's name in a row of its own, reusing the rows the list hands back.
 */
package com.brirebex.musicclient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brirebex.musicclient.api.LoginInfoTag;
import com.brirebex.musicclient.googleplay.R;

import java.util.List;

/** The tags the user has chosen, one name a row. */
public class AdapterLogininfoType extends BaseAdapter {

	private final Context mContext;
	private final List<LoginInfoTag> mList;

	public AdapterLogininfoType(Context context, List<LoginInfoTag> list) {
		mContext = context;
		// The list is held and not copied, so later changes by the caller show up after
		// notifyDataSetChanged.
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The item layout's root must be a TextView, since the row itself is cast to one
			// below.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_logininfo_type, parent, false);
		}
		((TextView) convertView).setText(mList.get(position).getTag_name());
		return convertView;
	}
}
