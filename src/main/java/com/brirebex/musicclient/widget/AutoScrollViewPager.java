/*
 * Turns the pages of a ViewPager on a timer. startAutoScroll sets the flag and queues a delayed
 * message on a main-looper handler; each delivery turns one page and queues the next, so the loop
 * runs until stopAutoScroll clears the flag and drops the pending message. A touch-down pauses a
 * running loop and the matching up or cancel resumes it. Detaching drops the pending message but
 * keeps the flag, so attaching again restarts the loop. The speed of a turn comes from a Scroller
 * put in by reflection, whose duration is scaled only around the automatic forward turn.
 */
package com.brirebex.musicclient.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * 自动轮播的ViewPager（排行页顶部的广告）：每隔一段时间翻到下一页，到最后一页后回到第一页；
 * 手指按住时暂停。setScrollDurationFactor 放慢自动翻页的动画；setBorderAnimation(false) 让
 * 从最后一页回到第一页时不做滑动动画。
 */
public class AutoScrollViewPager extends ViewPager {
	public static final int DEFAULT_INTERVAL = 3000;
	private static final int SCROLL_WHAT = 0;

	private long interval = DEFAULT_INTERVAL;
	private boolean isAutoScroll = false;
	/**
	 * Set only when a touch paused a running loop, so lifting the finger restarts just what the
	 * touch stopped; a loop stopped by code stays stopped.
	 */
	private boolean isStoppedByTouch = false;
	private boolean isBorderAnimation = true;
	private double scrollDurationFactor = 1.0;
	private DurationScroller scroller;

	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// The flag check means a message arriving after stopAutoScroll turns nothing and
			// queues nothing more.
			if (msg.what == SCROLL_WHAT && isAutoScroll) {
				scrollOnce();
				sendScrollMessage(interval);
			}
		}
	};

	public AutoScrollViewPager(Context context) {
		super(context);
		initScroller();
	}

	public AutoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		initScroller();
	}

	/** Starts turning the pages every interval ms. */
	public void startAutoScroll() {
		isAutoScroll = true;
		sendScrollMessage(interval);
	}

	public void stopAutoScroll() {
		isAutoScroll = false;
		handler.removeMessages(SCROLL_WHAT);
	}

	public boolean isAutoScroll() {
		return isAutoScroll;
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}

	/** Makes an automatic page turn last factor times as long as a normal one. */
	public void setScrollDurationFactor(double factor) {
		scrollDurationFactor = factor;
	}

	/** Whether the turn from the last page back to the first one is animated. */
	public void setBorderAnimation(boolean isBorderAnimation) {
		this.isBorderAnimation = isBorderAnimation;
	}

	/** Turns to the next page, from the last one back to the first. */
	public void scrollOnce() {
		PagerAdapter adapter = getAdapter();
		int count = adapter == null ? 0 : adapter.getCount();
		// With no adapter or a single page nothing turns, but the loop keeps ticking.
		if (count <= 1) {
			return;
		}
		int next = getCurrentItem() + 1;
		if (next >= count) {
			setCurrentItem(0, isBorderAnimation);
		} else {
			if (scroller != null) {
				// The factor is raised only for this setCurrentItem call and reset right after, so
				// swipes and other page changes keep the normal speed.
				scroller.factor = scrollDurationFactor;
			}
			setCurrentItem(next, true);
			if (scroller != null) {
				scroller.factor = 1.0;
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN && isAutoScroll) {
			isStoppedByTouch = true;
			stopAutoScroll();
		} else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && isStoppedByTouch) {
			isStoppedByTouch = false;
			startAutoScroll();
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onDetachedFromWindow() {
		handler.removeMessages(SCROLL_WHAT);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (isAutoScroll) {
			sendScrollMessage(interval);
		}
	}

	private void sendScrollMessage(long delay) {
		// Removing first keeps at most one pending turn, so repeated start calls or re-attaching
		// never stack timers.
		handler.removeMessages(SCROLL_WHAT);
		handler.sendEmptyMessageDelayed(SCROLL_WHAT, delay);
	}

	/** ViewPager keeps its Scroller private: a slower one is put in its place. */
	private void initScroller() {
		try {
			Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
			scrollerField.setAccessible(true);
			Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
			interpolatorField.setAccessible(true);
			// ViewPager's own interpolator is reused so only the duration differs; if a field is
			// missing, scroller stays null and pages turn at normal speed.
			scroller = new DurationScroller(getContext(), (Interpolator) interpolatorField.get(null));
			scrollerField.set(this, scroller);
		} catch (Exception e) {
			e.printStackTrace();
			scroller = null;
		}
	}

	private static class DurationScroller extends Scroller {
		double factor = 1.0;

		DurationScroller(Context context, Interpolator interpolator) {
			super(context, interpolator);
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy, int duration) {
			// With factor 2.0, a 250 ms scroll asked for by ViewPager lasts 500 ms.
			super.startScroll(startX, startY, dx, dy, (int) (duration * factor));
		}
	}
}
