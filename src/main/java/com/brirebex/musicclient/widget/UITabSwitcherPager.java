package com.brirebex.musicclient.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Two tabs (left 0, right 1) over a ViewPager. A tab click selects it, shows its page and tells
 * the listener; the screens that own the pager call select(position) when the page changes. The
 * tabs are the first two TextView children given in the layout, or two made here.
 */
public class UITabSwitcherPager extends LinearLayout implements View.OnClickListener {

	public interface UITabSwitcherListener {
		void onTabSelect(int id);
	}

	private static final int COLOR_SELECTED = 0xFF2F99F2;
	private static final int COLOR_NORMAL = 0xFF6E7072;

	private TextView[] mTabs = new TextView[2];
	private ViewPager mViewPager;
	private UITabSwitcherListener mListener;
	private int mSelected = -1;

	public UITabSwitcherPager(Context context) {
		super(context);
		initTabs();
	}

	public UITabSwitcherPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initTabs();
	}

	private void initTabs() {
		setOrientation(HORIZONTAL);
		for (int i = 0; i < 2; i++) {
			View child = getChildAt(i);
			if (child instanceof TextView) {
				mTabs[i] = (TextView) child;
			} else {
				TextView tab = new TextView(getContext());
				tab.setGravity(Gravity.CENTER);
				tab.setPadding(0, 16, 0, 16);
				tab.setTextColor(Color.BLACK);
				addView(tab, i, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
				mTabs[i] = tab;
			}
			mTabs[i].setTag(i);
			mTabs[i].setOnClickListener(this);
		}
		select(0);
	}

	public void setListener(UITabSwitcherListener listener) {
		mListener = listener;
	}

	/** Tab clicks turn the pager; until the screen sets its own listener, page changes select the tab. */
	public void setViewPager(ViewPager viewPager) {
		mViewPager = viewPager;
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				select(position);
			}
		});
	}

	public void setLeftText(String text) {
		mTabs[0].setText(text);
	}

	public void setRightText(String text) {
		mTabs[1].setText(text);
	}

	public TextView getTab(int index) {
		return mTabs[index];
	}

	public int getSelected() {
		return mSelected;
	}

	/** Marks tab 0 or 1 as selected. */
	public void select(int index) {
		mSelected = index;
		for (int i = 0; i < 2; i++) {
			mTabs[i].setSelected(i == index);
			mTabs[i].setTextColor(i == index ? COLOR_SELECTED : COLOR_NORMAL);
		}
	}

	@Override
	public void onClick(View v) {
		int index = (Integer) v.getTag();
		select(index);
		if (mViewPager != null) {
			mViewPager.setCurrentItem(index);
		}
		if (mListener != null) {
			mListener.onTabSelect(index);
		}
	}
}
