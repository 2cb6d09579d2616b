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

import java.util.List;

/**
 * The covers and titles of a profile's favourites or plays strip (a HorizontalView, which asks
 * for every item once and keeps no views to reuse).
 */
public class AdapterFavGridView extends BaseAdapter {

	private final Context mContext;
	private final List<Claim> mClaims;

	public AdapterFavGridView(Context context, List<Claim> claims) {
		mContext = context;
		mClaims = claims;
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
		View view = LayoutInflater.from(mContext).inflate(R.layout.item_fav_grid, null);
		Claim claim = mClaims.get(position);
		ImageView cover = (ImageView) view.findViewById(R.id.iv_album);
		((TextView) view.findViewById(R.id.tv_title)).setText(claim.getName());
		cover.setBackgroundResource(R.drawable.single_album_default);
		AppMRadar.getInstance().getFinalBitmap().display(cover,
				"http://music.service.example/apptest/v2.php/image/get_album?size=mid&md5=" + claim.getMd5(), true);
		// HorizontalView sets a left margin on the item's LinearLayout params.
		view.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
				mContext.getResources().getDimensionPixelSize(R.dimen.others_item_width),
				ViewGroup.LayoutParams.WRAP_CONTENT));
		return view;
	}
}
