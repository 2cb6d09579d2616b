package com.brirebex.musicclient.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView that hands every touch (down, move and up, even those a child takes) to a
 * listener first, so that a header above its content can stretch with the finger.
 */
public class StretchScrollView extends ScrollView {

	private OnTouchListener mTouchListener;

	public StretchScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTouchListener(OnTouchListener listener) {
		mTouchListener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mTouchListener != null) {
			mTouchListener.onTouch(this, ev);
		}
		return super.dispatchTouchEvent(ev);
	}
}
