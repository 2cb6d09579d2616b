/*
 * Backs a grid of AppRecommend entries from a list it holds by reference. getCount and getItem
 * read that list directly, and getView reuses or inflates an item view and fills in its icon and
 * name.
 */
package com.brirebex.musicclient.recommend.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirebex.musicclient.googleplay.R;

import java.util.ArrayList;

/** The settings screen's grid of built-in recommended apps: icon (a local drawable) and name. */
public class AppRecommendAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * The list is not copied, so its changes show once the grid is told the data changed.
	 */
	private ArrayList<AppRecommend> mApps;

	public AppRecommendAdapter(Context context, ArrayList<AppRecommend> apps) {
		mContext = context;
		mApps = apps;
	}

	@Override
	public int getCount() {
		return mApps.size();
	}

	@Override
	public Object getItem(int position) {
		return mApps.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids do not stay with an app when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflates only when there is no recycled view, and with attachToRoot false because
			// the grid adds the view itself.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_app_recommend, parent, false);
		}
		// getId is used as a drawable resource, so only entries with a local drawable id suit this
		// grid.
		AppRecommend app = mApps.get(position);
		((ImageView) convertView.findViewById(R.id.app_recommend_icon)).setImageResource(app.getId());
		((TextView) convertView.findViewById(R.id.app_recommend_name)).setText(app.getName());
		return convertView;
	}
}
