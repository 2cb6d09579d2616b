/*
 * Binds RankBottom entries to item_rank_bottom rows using a view holder stored in each row's tag,
 * so the three views are looked up only when a row is first inflated. The title and description
 * come from desc1 and desc2, and the icon comes from icon_url1 through the shared FinalBitmap
 * loader.
 */
package com.brirebex.musicclient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirebex.musicclient.api.RankBottom;
import com.brirebex.musicclient.googleplay.AppMRadar;
import com.brirebex.musicclient.googleplay.R;

import java.util.List;

/**
 * 排行页下方的榜单分类：图标、标题和说明。点击由 FragmentRank 处理。
 */
public class AdapterRankBottom extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<RankBottom> mList;

	public AdapterRankBottom(Context context, List<RankBottom> list) {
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
		ViewHolder holder;
		// The first use of a row inflates it and caches its views; a reused row gets its holder
		// back from the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_rank_bottom, parent, false);
			holder = new ViewHolder();
			holder.iv_icon = (ImageView) convertView.findViewById(R.id.iv_icon);
			holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.tv_desc = (TextView) convertView.findViewById(R.id.tv_desc);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		RankBottom rank = mList.get(position);
		holder.tv_title.setText(rank.getDesc1());
		holder.tv_desc.setText(rank.getDesc2());
		AppMRadar.getInstance().getFinalBitmap().display(holder.iv_icon, rank.getIcon_url1(), false);
		return convertView;
	}

	static class ViewHolder {
		ImageView iv_icon;
		TextView tv_title;
		TextView tv_desc;
	}
}
