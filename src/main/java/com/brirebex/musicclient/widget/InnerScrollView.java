package com.brirebex.musicclient.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView inside another vertical ScrollView (the lyric page inside the song screen). While a
 * finger is on it, the outer ScrollView set with setParentScrollView does not take the drag.
 */
public class InnerScrollView extends ScrollView {

	private ScrollView mParentScrollView;

	public InnerScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setParentScrollView(ScrollView scrollView) {
		mParentScrollView = scrollView;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			setParentScrollAble(false);
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			setParentScrollAble(true);
		}
		return super.onTouchEvent(ev);
	}

	private void setParentScrollAble(boolean able) {
		if (mParentScrollView != null) {
			mParentScrollView.requestDisallowInterceptTouchEvent(!able);
		}
	}
}
