/*
 * Backs the list of text-search results, each row showing a DoresoMusicTrack's name and artist.
 * Both TextViews are found once when a row is inflated and then kept in a ResultViewHolder on the
 * row's tag, so recycled rows skip findViewById.
 */
package com.brirebex.musicclient.googleplay;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brirebex.musicclient.record.DoresoMusicTrack;

import java.util.List;

/**
 * 文字搜索的结果：歌名和歌手。
 */
class SearchResultAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<DoresoMusicTrack> mList;

	public SearchResultAdapter(Context context, List<DoresoMusicTrack> list) {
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
		// The position serves as the id, so ids do not stay with a track when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ResultViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_search_result, parent, false);
			holder = new ResultViewHolder();
			holder.mTvTitle = (TextView) convertView.findViewById(R.id.tv_title);
			holder.mTvArtist = (TextView) convertView.findViewById(R.id.tv_artist);
			convertView.setTag(holder);
		} else {
			holder = (ResultViewHolder) convertView.getTag();
		}
		// Both texts are set on every call, because a recycled row still shows the previous track.
		DoresoMusicTrack track = mList.get(position);
		holder.mTvTitle.setText(track.getName());
		holder.mTvArtist.setText(track.getArtist());
		return convertView;
	}
}
