/*
 * Builds a new full-bleed ImageView for a RankTop banner each time a page is instantiated, loading
 * its picture through the shared FinalBitmap loader and using the title as its content
 * description. destroyItem removes that view again.
 */
package com.brirebex.musicclient.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brirebex.musicclient.api.RankTop;
import com.brirebex.musicclient.googleplay.AppMRadar;

import java.util.List;

/**
 * 排行页顶部的广告：每个 banner 一页，点击打开 banner 的页面。
 */
public class AdapterRankTopPager extends PagerAdapter {
	private Context mContext;
	private List<RankTop> mList;

	public AdapterRankTopPager(Context context, List<RankTop> list) {
		mContext = context;
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		final RankTop banner = mList.get(position);
		ImageView image = new ImageView(mContext);
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		image.setContentDescription(banner.getTitle());
		AppMRadar.getInstance().getFinalBitmap().display(image, banner.getPic(), true);
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty or null URL ends the tap here, so Uri.parse is never reached with it.
				if (TextUtils.isEmpty(banner.getUrl())) {
					return;
				}
				try {
					// Opens the URL with ACTION_VIEW. FLAG_ACTIVITY_NEW_TASK is needed when
					// mContext is not an Activity, and a device with no app for the URL only logs
					// ActivityNotFoundException.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(banner.getUrl()));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		});
		container.addView(image);
		return image;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
