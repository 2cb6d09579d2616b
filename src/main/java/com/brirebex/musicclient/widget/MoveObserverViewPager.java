package com.brirebex.musicclient.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * A ViewPager that tells an observer how far the pages have moved: position plus the offset into
 * the next page, so 0 is the first page and 1 the second.
 */
public class MoveObserverViewPager extends ViewPager {

	public interface MoveObserver {
		void onMove(float offset);
	}

	private MoveObserver mObserver;

	public MoveObserverViewPager(Context context) {
		super(context);
	}

	public MoveObserverViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setObserver(MoveObserver observer) {
		mObserver = observer;
	}

	@Override
	protected void onPageScrolled(int position, float offset, int offsetPixels) {
		super.onPageScrolled(position, offset, offsetPixels);
		if (mObserver != null) {
			mObserver.onMove(position + offset);
		}
	}
}
