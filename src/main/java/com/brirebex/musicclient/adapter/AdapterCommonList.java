package com.brirebex.musicclient.adapter;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirebex.musicclient.googleplay.R;
import com.brirebex.musicclient.record.DoresoMusicTrack;

import java.util.List;

/**
 * Rows of the list screens (local music, favourites, a song list's songs): title and artist of each
 * track. In delete mode each row shows a check; the selection maps the row's position to the
 * track's DB id (Integer.parseInt(track.getId())).
 */
public class AdapterCommonList extends BaseAdapter {

	private Context mContext;
	private List<DoresoMusicTrack> mList;
	private boolean isDel;
	private SparseIntArray mDelArray;

	public AdapterCommonList(Context context, List<DoresoMusicTrack> list) {
		this.mContext = context;
		this.mList = list;
		this.mDelArray = new SparseIntArray();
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

	class ViewHolder {
		ImageView iv_nor;
		ImageView iv_playing;
		TextView tv_title;
		TextView tv_artist;
		ImageView iv_check;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_locallist_totalsong, parent, false);
			holder = new ViewHolder();
			holder.iv_nor = (ImageView) convertView.findViewById(R.id.iv_nor);
			holder.iv_playing = (ImageView) convertView.findViewById(R.id.iv_playing);
			holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.tv_artist = (TextView) convertView.findViewById(R.id.tv_artist);
			holder.iv_check = (ImageView) convertView.findViewById(R.id.iv_check);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		DoresoMusicTrack track = mList.get(position);
		holder.tv_title.setText(track.getName());
		holder.tv_artist.setText(track.getArtist());
		holder.iv_playing.setVisibility(View.GONE);
		holder.iv_nor.setVisibility(isDel ? View.GONE : View.VISIBLE);
		holder.iv_check.setVisibility(isDel ? View.VISIBLE : View.GONE);
		if (isDel) {
			holder.iv_check.setBackgroundResource(mDelArray.indexOfKey(position) < 0 ? R.drawable.locallist_item_check_nor
					: R.drawable.locallist_item_check_pre);
		}
		return convertView;
	}

	public boolean isDel() {
		return isDel;
	}

	/** Enters or leaves delete mode; leaving it drops the selection. */
	public void setDel(boolean isDel) {
		this.isDel = isDel;
		if (!isDel) {
			mDelArray.clear();
		}
		notifyDataSetChanged();
	}

	/** -1 selects every row, -2 none; a position toggles that row. */
	public void setCheck(int position) {
		if (position == -1) {
			mDelArray.clear();
			for (int i = 0; i < mList.size(); i++) {
				mDelArray.put(i, Integer.parseInt(mList.get(i).getId()));
			}
		} else if (position == -2) {
			mDelArray.clear();
		} else if (mDelArray.indexOfKey(position) >= 0) {
			mDelArray.delete(position);
		} else {
			mDelArray.put(position, Integer.parseInt(mList.get(position).getId()));
		}
		notifyDataSetChanged();
	}

	/** The selection: key = position, value = the track's DB id. */
	public SparseIntArray getDelArray() {
		return mDelArray;
	}
}
