/*
 * Binds RankItem entries to item_rank_list rows through a tag-stored view holder. Each bind writes
 * the rank from the position, resets and reloads the cover, and fills the count text from a
 * template chosen by contentType. It also installs a click handler that opens the item's track in
 * ActivitySingle with FROM_RANK_LIST.
 */
package com.brirebex.musicclient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirebex.musicclient.api.RankItem;
import com.brirebex.musicclient.googleplay.ActivitySingle;
import com.brirebex.musicclient.googleplay.AppMRadar;
import com.brirebex.musicclient.googleplay.R;

import java.util.List;

/**
 * 一个榜单里的歌曲：名次、封面、歌名、歌手和榜单的数字。contentType 决定数字的含义
 * （1 发现次数，2 哼唱次数，3 播放次数）。点一行打开这首歌。
 */
public class AdapterRankList extends BaseAdapter {
	/** ActivitySingle's "from" code for a song opened from a rank list. */
	public static final int FROM_RANK_LIST = 7;

	private Context mContext;
	private LayoutInflater mInflater;
	private List<RankItem> mList;
	private int contentType;

	public AdapterRankList(Context context, List<RankItem> list, int contentType) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mList = list;
		this.contentType = contentType;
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
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_rank_list, parent, false);
			holder = new ViewHolder();
			holder.tv_rank = (TextView) convertView.findViewById(R.id.tv_rank);
			holder.iv_pic = (ImageView) convertView.findViewById(R.id.iv_pic);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_artist = (TextView) convertView.findViewById(R.id.tv_artist);
			holder.tv_count = (TextView) convertView.findViewById(R.id.tv_count);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final RankItem item = mList.get(position);
		// The rank is the position plus one, so the first row reads 1; it follows list order, not
		// a value on the item.
		holder.tv_rank.setText(String.valueOf(position + 1));
		// Resets to the default cover before the load, so a reused row does not start out with
		// another song's picture.
		holder.iv_pic.setImageResource(R.drawable.single_album_default);
		AppMRadar.getInstance().getFinalBitmap().display(holder.iv_pic, item.getPic(), true);
		holder.tv_name.setText(item.getName());
		holder.tv_artist.setText(item.getArtist());
		// Each % in the chosen string is replaced by the count; with a count of 35, every % reads
		// 35.
		holder.tv_count.setText(mContext.getString(countText()).replace("%", String.valueOf(item.getCount())));
		// Rebuilt on every bind so the captured item matches the row now shown.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivitySingle.toActivitySingle(mContext, item.getTrack(), false, FROM_RANK_LIST, 0L);
			}
		});
		return convertView;
	}

	/**
	 * contentType 2 and 3 get their own strings; 1 and any other value fall to the claim string.
	 */
	private int countText() {
		switch (contentType) {
		case 2:
			return R.string.rank_count_hum;
		case 3:
			return R.string.rank_count_play;
		default:
			return R.string.rank_count_claim;
		}
	}

	static class ViewHolder {
		TextView tv_rank;
		ImageView iv_pic;
		TextView tv_name;
		TextView tv_artist;
		TextView tv_count;
	}
}
