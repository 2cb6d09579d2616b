/*
 * Binds MoreItem entries to item_more cells, taking the icon and label from resource ids stored on
 * the item. The item's own click listener becomes the cell's, so the adapter holds no actions
 * itself.
 */
package com.brirebex.musicclient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirebex.musicclient.api.MoreItem;
import com.brirebex.musicclient.googleplay.R;

import java.util.List;

/** The cells of the song's "more" menu: icon and label; a tap runs the item's action. */
public class AdapterMore extends BaseAdapter {

	private final Context mContext;
	private final List<MoreItem> mItems;

	public AdapterMore(Context context, List<MoreItem> items) {
		mContext = context;
		mItems = items;
	}

	@Override
	public int getCount() {
		return mItems == null ? 0 : mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_more, parent, false);
		}
		MoreItem item = mItems.get(position);
		ImageView icon = (ImageView) convertView.findViewById(R.id.iv_icon);
		TextView text = (TextView) convertView.findViewById(R.id.tv_name);
		icon.setImageResource(item.getIconId());
		// getStringId is a string resource id, so the int overload of setText looks the text up.
		text.setText(item.getStringId());
		// Set on every bind, so a reused cell drops the previous item's action; a null listener
		// leaves the cell with none.
		convertView.setOnClickListener(item.getClickListener());
		return convertView;
	}
}
