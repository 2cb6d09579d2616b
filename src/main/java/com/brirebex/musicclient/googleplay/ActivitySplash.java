/*
 * Shows a four-page introduction pager before the main screen. initView builds one full-screen
 * image per page, picking Chinese or English artwork with MRadarUtil.isCH, and links a circle
 * indicator to the pager. onPageSelected swaps the indicator for the start button on the last
 * page. That button opens ActivityMain and finishes this activity, so pressing back does not
 * return to the introduction.
 */
package com.brirebex.musicclient.googleplay;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.brirebex.musicclient.adapter.AdapterPager;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.widget.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

/** 运行初始化界面 */
public class ActivitySplash extends ActivityBase implements
		OnPageChangeListener {
	private TextView btn_start;
	private int[] drawables = { R.drawable.splash1, R.drawable.splash2,
			R.drawable.splash3, R.drawable.splash4 };
	/**
	 * This array must have at least as many entries as drawables, because the loop indexes both
	 * arrays by the same position up to drawables.length.
	 */
	private int[] drawables_en = { R.drawable.splash1_en, R.drawable.splash2_en,
			R.drawable.splash3_en, R.drawable.splash4_en };
	private CirclePageIndicator mCirclePageIndicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activitysplashch);
		initView();
	}

	private void initView() {
		ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
		mCirclePageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		List<View> list = new ArrayList<View>();
		for (int i = 0; i < drawables.length; i++) {
			ImageView imageView = new ImageView(this);
			imageView.setLayoutParams(new ViewGroup.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			imageView.setScaleType(ScaleType.FIT_XY);
			// The language is checked once per page, so every page of one run uses the same
			// artwork set.
			if (MRadarUtil.isCH(this)) {
				imageView.setImageResource(drawables[i]);
			} else {
				imageView.setImageResource(drawables_en[i]);
			}
			list.add(imageView);
		}
		AdapterPager adapterPager = new AdapterPager(list);
		viewPager.setAdapter(adapterPager);
		mCirclePageIndicator.setViewPager(viewPager);
		// Page changes are observed through the indicator rather than directly on the pager.
		mCirclePageIndicator.setOnPageChangeListener(this);
		// Unselected dots and the stroke use semi-transparent white, and the current dot is opaque
		// white.
		mCirclePageIndicator.setPageColor(0x4CFFFFFF);
		mCirclePageIndicator.setFillColor(0xFFFFFFFF);
		mCirclePageIndicator.setStrokeColor(0x4CFFFFFF);
		btn_start = (TextView) findViewById(R.id.btn_start);
		if (MRadarUtil.isCH(this)) {
			// The start button's background also follows the language check, matching the page
			// artwork.
			btn_start.setBackgroundResource(R.drawable.sel_splash_start);
		} else {
			btn_start.setBackgroundResource(R.drawable.sel_splash_start_en);
		}
		btn_start.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), ActivityMain.class);
				startActivity(i);
				finish();
			}
		});
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// With four images the start button shows only at position 3; scrolling back to an earlier
		// page hides it again and brings back the indicator.
		if (position == drawables.length - 1) {
			btn_start.setVisibility(View.VISIBLE);
			mCirclePageIndicator.setVisibility(View.GONE);
		} else {
			btn_start.setVisibility(View.GONE);
			mCirclePageIndicator.setVisibility(View.VISIBLE);
		}
	}
}
