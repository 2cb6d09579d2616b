/*
 * Lists OrmFavorite rows on the shared track-list layout and marks the rows whose md5 matches the
 * one set through setPlaying. Each bind looks up its views again, and every setPlaying call
 * redraws the whole list.
 */
package com.brirebex.musicclient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirebex.musicclient.googleplay.R;
import com.brirebex.musicclient.orm.playlist.OrmFavorite;

import java.util.List;

/** Rows of the favourite songs (ActivityPlayBase's list); the playing row is marked by its md5. */
public class AdapterFavourite extends BaseAdapter {

	private Context mContext;
	private List<OrmFavorite> mList;
	/**
	 * Null until setPlaying is first called, so no row is marked at the start.
	 */
	private String mPlayingMd5;

	public AdapterFavourite(Context context, List<OrmFavorite> list) {
		this.mContext = context;
		this.mList = list;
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_locallist_totalsong, parent, false);
		}
		OrmFavorite fav = mList.get(position);
		((TextView) convertView.findViewById(R.id.tv_title)).setText(fav.getTitle());
		((TextView) convertView.findViewById(R.id.tv_artist)).setText(fav.getArtist());
		// A favourite with a null md5 is never marked, even while the playing md5 is null too.
		boolean playing = fav.getMd5() != null && fav.getMd5().equals(mPlayingMd5);
		((ImageView) convertView.findViewById(R.id.iv_playing)).setVisibility(playing ? View.VISIBLE : View.GONE);
		((ImageView) convertView.findViewById(R.id.iv_nor)).setVisibility(playing ? View.GONE : View.VISIBLE);
		// The layout is shared with the delete-mode lists, so its check box is kept hidden here.
		convertView.findViewById(R.id.iv_check).setVisibility(View.GONE);
		return convertView;
	}

	/** Marks the row of the song with this md5 (the player's music ID); "" marks none. */
	public void setPlaying(String md5) {
		this.mPlayingMd5 = md5;
		notifyDataSetChanged();
	}
}
