/*
 * Lists songs from either a List of OrmLocal or an array of DoresoMusicTrack, preferring the list
 * when both are given. It switches between a normal mode that marks the playing song and a delete
 * mode with a checkbox per row. setDel and setPlaying change the mode or the playing path and
 * redraw every row. Checked rows are collected in a position-to-id map that callers read through
 * getDeleteMusics.
 */
package com.brirebex.musicclient.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirebex.musicclient.googleplay.R;
import com.brirebex.musicclient.orm.playlist.OrmLocal;
import com.brirebex.musicclient.record.DoresoMusicTrack;

import java.util.List;

public class LocalSongListAdapter extends BaseAdapter {

	private List<OrmLocal> mList;
	private Context mContext;
	private DoresoMusicTrack[] mTracks;
	/**
	 * Checkbox view last bound for each position, so setCheckBox can restyle it at once without a
	 * redraw.
	 */
	private SparseArray<ImageView> mCheckBoxs;
	/**
	 * Keys are row positions and values are OrmLocal ids. A missing key reads as -1 and means
	 * unchecked.
	 */
	private SparseIntArray mDeleteMusics;
	private boolean mIsDel;
	private String mMusicPath;

	public LocalSongListAdapter(Context context, List<OrmLocal> data, DoresoMusicTrack[] tracks) {
		this.mContext = context;
		this.mList = data;
		this.mTracks = tracks;
		this.mCheckBoxs = new SparseArray<ImageView>();
		this.mDeleteMusics = new SparseIntArray();
	}

	@Override
	public int getCount() {
		// Counts the list when present, otherwise the track array, and returns 0 when neither is
		// set.
		return mList != null ? mList.size() : (mTracks != null ? mTracks.length : 0);
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class ViewHolder {
		ImageView iv_nor;
		ImageView iv_playing;
		TextView tv_artist;
		TextView tv_title;
		ImageView iv_check;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_locallist_totalsong, null);
			holder = new ViewHolder();
			holder.iv_nor = (ImageView) convertView.findViewById(R.id.iv_nor);
			holder.iv_playing = (ImageView) convertView.findViewById(R.id.iv_playing);
			holder.tv_artist = (TextView) convertView.findViewById(R.id.tv_artist);
			holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.iv_check = (ImageView) convertView.findViewById(R.id.iv_check);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final ImageView iv_check = holder.iv_check;
		mCheckBoxs.put(position, iv_check);
		if (mList != null) {
			holder.tv_title.setText(mList.get(position).getTitle());
			holder.tv_artist.setText(mList.get(position).getSinger());
		} else if (mTracks != null) {
			holder.tv_title.setText(mTracks[position].getName());
			holder.tv_artist.setText(mTracks[position].getArtist());
		}
		if (mIsDel) {
			holder.iv_nor.setVisibility(View.GONE);
			holder.iv_playing.setVisibility(View.GONE);
			holder.iv_check.setVisibility(View.VISIBLE);
		} else {
			holder.iv_check.setVisibility(View.GONE);
			// This path is compared with mMusicPath, and an empty or null path shows the normal
			// icon. For example, after setPlaying is given a row's path, that row shows iv_playing
			// and the other rows show iv_nor.
			String musicPath = "";
			if (mList != null)
				musicPath = mList.get(position).getMusic_path();
			else if (mTracks != null)
				musicPath = mTracks[position].getMusicpath();
			if (TextUtils.isEmpty(musicPath)) {
				holder.iv_playing.setVisibility(View.GONE);
				holder.iv_nor.setVisibility(View.VISIBLE);
			} else {
				if (musicPath.equals(mMusicPath)) {
					holder.iv_playing.setVisibility(View.VISIBLE);
					holder.iv_nor.setVisibility(View.GONE);
				} else {
					holder.iv_playing.setVisibility(View.GONE);
					holder.iv_nor.setVisibility(View.VISIBLE);
				}
			}
			// Rows from the track array show neither icon, whatever the path check above chose.
			if (mTracks != null) {
				holder.iv_nor.setVisibility(View.GONE);
				holder.iv_playing.setVisibility(View.GONE);
			}
		}
		holder.iv_check.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setCheckBox(position);
			}
		});
		// Checkbox state is applied again on every bind in delete mode, because a recycled
		// checkbox keeps the background from its previous position.
		if (mIsDel) {
			if (mDeleteMusics == null || (mDeleteMusics != null && mDeleteMusics.get(position, -1) == -1)) {
				iv_check.setBackgroundResource(R.drawable.locallist_item_check_nor);
			} else {
				iv_check.setBackgroundResource(R.drawable.locallist_item_check_pre);
			}
		}
		return convertView;
	}

	/**
	 * Toggles the row. An unchecked row stores its OrmLocal id under the position and shows the
	 * pressed image. A checked row has its key removed and shows the normal image.
	 */
	public void setCheckBox(int position) {
		if (mDeleteMusics == null || (mDeleteMusics != null && mDeleteMusics.get(position, -1) == -1)) {
			int id = mList.get(position).getId();
			mDeleteMusics.put(position, id);
			mCheckBoxs.get(position).setBackgroundResource(R.drawable.locallist_item_check_pre);
		} else {
			mDeleteMusics.delete(position);
			mCheckBoxs.get(position).setBackgroundResource(R.drawable.locallist_item_check_nor);
		}
	}

	public SparseIntArray getDeleteMusics() {
		return mDeleteMusics;
	}

	public void setDel(boolean isDel) {
		this.mIsDel = isDel;
		notifyDataSetChanged();
	}

	public boolean isDel() {
		return mIsDel;
	}

	public void setPlaying(String path) {
		this.mMusicPath = path;
		notifyDataSetChanged();
	}
}
