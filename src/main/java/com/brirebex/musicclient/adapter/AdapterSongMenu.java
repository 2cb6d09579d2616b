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
import com.brirebex.musicclient.orm.playlist.OrmSongMenu;

import java.util.List;

/**
 * Rows of the song lists screen: name and song count. In delete mode each row shows a check of its
 * own (a tap on the rest of the row still opens the list); the selection maps the row's position to
 * the list's _id.
 */
public class AdapterSongMenu extends BaseAdapter {

	private Context mContext;
	private List<OrmSongMenu> mList;
	private boolean isDel;
	private SparseIntArray mDeleteSongMenus;

	public AdapterSongMenu(Context context, List<OrmSongMenu> list) {
		this.mContext = context;
		this.mList = list;
		this.mDeleteSongMenus = new SparseIntArray();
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
		TextView tv_name;
		TextView tv_num;
		ImageView iv_check;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_songmenu, parent, false);
			holder = new ViewHolder();
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_num = (TextView) convertView.findViewById(R.id.tv_num);
			holder.iv_check = (ImageView) convertView.findViewById(R.id.iv_check);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		OrmSongMenu menu = mList.get(position);
		holder.tv_name.setText(menu.getName());
		holder.tv_num.setText(menu.getNum() + mContext.getString(R.string.songmenu_shou));
		holder.iv_check.setVisibility(isDel ? View.VISIBLE : View.GONE);
		if (isDel) {
			holder.iv_check.setBackgroundResource(mDeleteSongMenus.indexOfKey(position) < 0 ? R.drawable.locallist_item_check_nor
					: R.drawable.locallist_item_check_pre);
			holder.iv_check.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setCheck(position);
				}
			});
		} else {
			holder.iv_check.setOnClickListener(null);
		}
		return convertView;
	}

	private void setCheck(int position) {
		if (mDeleteSongMenus.indexOfKey(position) >= 0) {
			mDeleteSongMenus.delete(position);
		} else {
			mDeleteSongMenus.put(position, mList.get(position).get_id());
		}
		notifyDataSetChanged();
	}

	public boolean getDel() {
		return isDel;
	}

	/** Enters or leaves delete mode; leaving it drops the selection. */
	public void setDel(boolean isDel) {
		this.isDel = isDel;
		if (!isDel) {
			mDeleteSongMenus.clear();
		}
		notifyDataSetChanged();
	}

	/** The selection: key = position, value = the song list's _id. */
	public SparseIntArray getDeleteSongMenus() {
		return mDeleteSongMenus;
	}
}
