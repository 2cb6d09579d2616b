/*
 * Binds music video items to item_mv rows, loading the picture through the app's shared
 * FinalBitmap loader and filling both texts from the item; a null list counts as empty.
 */
package com.brirebex.musicclient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirebex.musicclient.api.MV;
import com.brirebex.musicclient.googleplay.AppMRadar;
import com.brirebex.musicclient.googleplay.R;

import java.util.List;

/** Rows of music videos: picture, title and artist. */
public class AdapterMV extends BaseAdapter {

	private final Context mContext;
	private final List<MV> mList;

	public AdapterMV(Context context, List<MV> list) {
		mContext = context;
		mList = list;
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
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
		// No holder is kept: views are found again on every bind, and a reused row is simply
		// overwritten with the new item's data.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_mv, parent, false);
		}
		MV mv = mList.get(position);
		AppMRadar.getInstance().getFinalBitmap().display(convertView.findViewById(R.id.iv_mv), mv.getImageUrl(), true);
		((TextView) convertView.findViewById(R.id.tv_title)).setText(mv.getTitle());
		((TextView) convertView.findViewById(R.id.tv_artist)).setText(mv.getArtist());
		return convertView;
	}
}
