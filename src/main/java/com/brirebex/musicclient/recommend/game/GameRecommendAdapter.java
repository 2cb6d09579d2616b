/*
 * Shows banners as the pages of a pager: each page is a center-cropped ImageView with the banner's
 * picture, and a tap sends a view intent for the banner's URL. The page views are themselves the
 * page keys, added to the container in instantiateItem and removed in destroyItem. The adapter
 * keeps the caller's list object and reads it on every call.
 */
package com.brirebex.musicclient.recommend.game;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brirebex.musicclient.api.RankTop;
import com.brirebex.musicclient.googleplay.AppMRadar;

import java.util.List;

/** The settings screen's game banners: one page per banner; a tap opens the banner's page. */
public class GameRecommendAdapter extends PagerAdapter {
	private Context mContext;
	private List<RankTop> mList;

	public GameRecommendAdapter(Context context, List<RankTop> list) {
		mContext = context;
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as the key, so an identity comparison is
		// enough.
		return view == object;
	}

	/** The list may be refilled: every page is rebuilt after notifyDataSetChanged. */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		final RankTop banner = mList.get(position);
		final ImageView image = new ImageView(mContext);
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		image.setContentDescription(banner.getTitle());
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(banner.getUrl()));
					// Needed because the context may not be an Activity, and starting an activity
					// from another kind of context without a new task fails.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		});
		AppMRadar.getInstance().getFinalBitmap().display(image, banner.getPic(), true);
		container.addView(image);
		return image;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
