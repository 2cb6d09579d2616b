/*
 * Shows a list of suggestion strings in a list view, one item_search_tip row per string, with each
 * row's position used as its id.
 */
package com.brirebex.musicclient.googleplay;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * 输入提示：服务器给出的建议关键字，每行一个。
 */
class AutoTipAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<String> mList;

	public AutoTipAdapter(Context context, List<String> list) {
		mInflater = LayoutInflater.from(context);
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
		// Recycled rows are reused and only a missing row is inflated; either way tv_tip is then
		// set for this position.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_search_tip, parent, false);
		}
		((TextView) convertView.findViewById(R.id.tv_tip)).setText(mList.get(position));
		return convertView;
	}
}
