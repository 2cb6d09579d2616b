/*
 * Binds DoresoMusicTrack entries to item_similar_song rows, with the name on one line and the
 * artist, followed by the album when present, on the other; a null list counts as empty.
 */
package com.brirebex.musicclient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brirebex.musicclient.googleplay.R;
import com.brirebex.musicclient.record.DoresoMusicTrack;

import java.util.List;

/** Rows of similar songs: name, and artist with album. */
public class AdapterSimilarSong extends BaseAdapter {

	private final Context mContext;
	private final List<DoresoMusicTrack> mTracks;

	public AdapterSimilarSong(Context context, List<DoresoMusicTrack> tracks) {
		mContext = context;
		mTracks = tracks;
	}

	@Override
	public int getCount() {
		return mTracks == null ? 0 : mTracks.size();
	}

	@Override
	public Object getItem(int position) {
		return mTracks.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_similar_song, parent, false);
		}
		DoresoMusicTrack track = mTracks.get(position);
		((TextView) convertView.findViewById(R.id.tv_name)).setText(track.getName());
		String artist = track.getArtist();
		// The album is appended only if it is non-null and non-empty. For example, artist Foo with
		// album Bar gives "Foo - Bar", while an empty album leaves just Foo.
		if (track.getAlbum() != null && track.getAlbum().length() > 0) {
			artist = artist + " - " + track.getAlbum();
		}
		((TextView) convertView.findViewById(R.id.tv_artist)).setText(artist);
		return convertView;
	}
}
