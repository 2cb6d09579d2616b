/*
 * Binds song-list songs to item_locallist_totalsong rows and marks the one now playing by
 * comparing titles with the title given to setPlaying, which redraws every row. The row's check
 * view is kept hidden.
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
import com.brirebex.musicclient.orm.playlist.OrmSongMenuSongs;

import java.util.List;

/** Rows of a song list's songs (ActivityPlayBase's list); the playing row is marked by its title. */
public class AdapterSongMenuSongs extends BaseAdapter {

	private Context mContext;
	private List<OrmSongMenuSongs> mList;
	/**
	 * Null until setPlaying is first called, and then no row matches, since equals(null) is false.
	 */
	private String mPlayingTitle;

	public AdapterSongMenuSongs(Context context, List<OrmSongMenuSongs> list) {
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
		OrmSongMenuSongs song = mList.get(position);
		((TextView) convertView.findViewById(R.id.tv_title)).setText(song.getTitle());
		((TextView) convertView.findViewById(R.id.tv_artist)).setText(song.getSinger());
		// Matching is by title only, so every row whose title equals mPlayingTitle shows the
		// playing icon; a row with a null title never does.
		boolean playing = song.getTitle() != null && song.getTitle().equals(mPlayingTitle);
		((ImageView) convertView.findViewById(R.id.iv_playing)).setVisibility(playing ? View.VISIBLE : View.GONE);
		((ImageView) convertView.findViewById(R.id.iv_nor)).setVisibility(playing ? View.GONE : View.VISIBLE);
		// The layout has a check view that this list does not use, so it is hidden on each bind.
		convertView.findViewById(R.id.iv_check).setVisibility(View.GONE);
		return convertView;
	}

	/** Marks the row of the song with this title; "" marks none. */
	public void setPlaying(String title) {
		this.mPlayingTitle = title;
		notifyDataSetChanged();
	}
}
