/*
 * Fills reused rows from a list of Claim records and caches the child views in a ViewHolder tag.
 * The isClaim flag, fixed at construction, decides how the date line reads. The cover is fetched
 * by the claim's md5 through the shared bitmap loader.
 */
package com.brirebex.musicclient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirebex.musicclient.api.Claim;
import com.brirebex.musicclient.googleplay.AppMRadar;
import com.brirebex.musicclient.googleplay.R;
import com.brirebex.musicclient.widget.TopicUtil;

import java.util.List;

/**
 * Rows of a user's favourites, plays or discovers (ActivityComList): cover, title, artist and the
 * date. For discovers (isClaim) the date is the day the user found the song first; for plays the
 * play count is shown as well.
 */
public class AdapterComClaimList extends BaseAdapter {

	private final Context mContext;
	private final List<Claim> mClaims;
	private final boolean mIsClaim;

	public AdapterComClaimList(Context context, List<Claim> claims, boolean isClaim) {
		mContext = context;
		mClaims = claims;
		mIsClaim = isClaim;
	}

	@Override
	public int getCount() {
		return mClaims.size();
	}

	@Override
	public Object getItem(int position) {
		return mClaims.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_com_claim, parent, false);
			holder = new ViewHolder();
			holder.cover = (ImageView) convertView.findViewById(R.id.iv_album);
			holder.title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.artist = (TextView) convertView.findViewById(R.id.tv_artist);
			holder.time = (TextView) convertView.findViewById(R.id.tv_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Claim claim = mClaims.get(position);
		holder.title.setText(claim.getName());
		holder.artist.setText(claim.getArtist());
		// A time of zero or less shows no date instead of one built from that value.
		String time = claim.getTime() > 0 ? TopicUtil.Unix2LocalStamp4(claim.getTime()) : "";
		if (mIsClaim) {
			// For discovers, the date is the single argument of the comlist_claimed format string.
			holder.time.setText(mContext.getString(R.string.comlist_claimed, time));
		} else if (claim.getScore() > 1) {
			holder.time.setText(time + "  ×" + claim.getScore());
		} else {
			holder.time.setText(time);
		}
		// The placeholder replaces a recycled row's old cover until the album image for this md5
		// loads.
		holder.cover.setImageResource(R.drawable.history_item_img_ablum);
		AppMRadar.getInstance().getFinalBitmap().display(holder.cover,
				"http://music.service.example/apptest/v2.php/image/get_album?size=mid&md5=" + claim.getMd5(), true);
		return convertView;
	}

	static class ViewHolder {
		ImageView cover;
		TextView title, artist, time;
	}
}
