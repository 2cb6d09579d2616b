/*
 * Shows the name of each track in a fixed array, one TextView per cell, and puts the selected
 * state on the cell at the current index. setCurrent moves that mark and redraws every cell.
 */
package com.brirebex.musicclient.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brirebex.musicclient.googleplay.R;
import com.brirebex.musicclient.record.DoresoMusicTrack;

/** The candidates of a hum as a row of names; the one on show is marked. */
public class AdapterFuzzyGV extends BaseAdapter {

	private final Context mContext;
	private final DoresoMusicTrack[] mTracks;
	/**
	 * Starts at 0, so the first candidate is marked until setCurrent is called.
	 */
	private int mCurrent;

	public AdapterFuzzyGV(Context context, DoresoMusicTrack[] tracks) {
		mContext = context;
		mTracks = tracks;
	}

	public void setCurrent(int current) {
		mCurrent = current;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mTracks.length;
	}

	@Override
	public Object getItem(int position) {
		return mTracks[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The item layout's root must be a TextView, because the view itself is cast and reused as
		// the cell.
		TextView tv = (TextView) (convertView != null ? convertView : View.inflate(mContext, R.layout.item_fuzzy_gv, null));
		tv.setText(mTracks[position].getName());
		tv.setSelected(position == mCurrent);
		return tv;
	}
}
