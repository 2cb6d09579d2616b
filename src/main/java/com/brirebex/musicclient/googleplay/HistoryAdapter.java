/*
 * Backs the list of past text-search keywords, one OrmTextHistory per row showing its content. A
 * row is inflated only when no recycled view is offered; its TextView is found once and kept in a
 * holder, so later calls skip findViewById.
 */
package com.brirebex.musicclient.googleplay;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brirebex.musicclient.orm.texthistory.OrmTextHistory;

import java.util.List;

/**
 * 文字搜索的历史记录：每行一个关键字。The row's tag is its HistoryViewHoler, whose mTextView
 * ActivityTextSearch reads back when a row is tapped.
 */
class HistoryAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<OrmTextHistory> mList;

	public HistoryAdapter(Context context, List<OrmTextHistory> list) {
		mInflater = LayoutInflater.from(context);
		// The list is kept by reference, so changes the caller makes show once the adapter is told
		// of them.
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
		// The id is simply the position, so it does not stay with an entry when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HistoryViewHoler holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_search_history, parent, false);
			holder = new HistoryViewHoler();
			holder.mTextView = (TextView) convertView.findViewById(R.id.tv_keyword);
			convertView.setTag(holder);
		} else {
			holder = (HistoryViewHoler) convertView.getTag();
		}
		// Set on every call, since a recycled row still shows the keyword it was last given.
		holder.mTextView.setText(mList.get(position).getContent());
		return convertView;
	}
}
