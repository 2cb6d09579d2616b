/*
 * Moves a header view with a list's scrolling by changing the header's top margin, and slides it
 * back into view when scrolling stops. onScroll turns each scroll event into a pixel delta through
 * getScrollY, adds the delta to the current margin and clamps it in setLayoutParams.
 * onScrollStateChanged and flush start RelativeAllAnimation, which steps the margin to 0 on a
 * background thread and writes it on the UI thread. One LayoutParams object, taken from the
 * header, is changed in place and reapplied on every update.
 */
package com.brirebex.musicclient.util;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.brirebex.musicclient.googleplay.R;

import java.util.Dictionary;
import java.util.Hashtable;

public class PlazaListViewOnScrollListener implements AbsListView.OnScrollListener {

	private static final String TAG = "PlazaListViewOnScrollListener";
	/**
	 * Scroll estimate from the previous onScroll call; it starts at 0, so the first event is
	 * measured from the list's top.
	 */
	private int mPrevScrollY = 0;
	private int lastvisibleItem = -1;
	/**
	 * Header's layout height in pixels, read once in the constructor; it is how far up the header
	 * can be pushed (topMargin -height).
	 */
	private int height;

	private View headView;
	private LinearLayout.LayoutParams params;
	private Context context;
	
	/**
	 * Height of each position seen as the first visible child, keyed by adapter position; a
	 * position never recorded adds nothing to the estimate.
	 */
	private Dictionary<Integer, Integer> sListViewItemHeights = new Hashtable<Integer, Integer>();

	public PlazaListViewOnScrollListener(Context context, View headView) {
		this.context = context;
		this.headView = headView;
		// The header must sit in a LinearLayout for this cast to succeed.
		params = (LinearLayout.LayoutParams) headView.getLayoutParams();
		height = params.height;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:

			// 刷新悬浮
			new RelativeAllAnimation(true).execute();

			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			break;
		}
	}

	public void flush() {
		new RelativeAllAnimation(true).execute();
	}
	
	private void setLayoutParams(int top, boolean isDown){
		Logger.e(TAG, isDown + "top:" + top);
		// Moving down only caps the margin at 0 (fully shown), and moving up only floors it at
		// -height (fully hidden). With height 100 and margin -30, a delta of 50 gives 20, clamped
		// to 0, and a delta of -90 gives -120, clamped to -100.
		params.topMargin = isDown ? Math.min(top, 0) : Math.max(top, -height);
		headView.setLayoutParams(params);
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
		int scrollY = getScrollY(view);
		// Positive when the estimate shrank, meaning the content moved down and the header should
		// come out.
		int detalscrollY = mPrevScrollY - scrollY;
		int top = params.topMargin;
		
		Logger.e(TAG, "scrollY:" + scrollY);
		Logger.e(TAG, "diff:" + detalscrollY);

		top = top + detalscrollY;
		if(detalscrollY > 0){			
			//向下滑动
			setLayoutParams(top, true);
		}else{
			setLayoutParams(top, false);
		}
		
		// Saved after applying, so the next event measures only its own movement.
		mPrevScrollY = scrollY;
	}

	/**
	 * Estimates the list's offset as how far the first visible child sits above the top, plus the
	 * recorded heights of all earlier positions. For position 2 at top -15, with heights 80 and 60
	 * recorded for positions 0 and 1, it returns 15 + 140 = 155; an empty list returns 0.
	 */
	public int getScrollY(AbsListView listView) {
	    View c = listView.getChildAt(0);
	    if (c == null) {
	        return 0;
	    }

	    int firstVisiblePosition = listView.getFirstVisiblePosition();
	    int top = c.getTop();

	    int scrollY = -top;

	    // Height of list view item may be different depend on its content.
	    // So record height of each list view item is necessary.
	    sListViewItemHeights.put(listView.getFirstVisiblePosition(), c.getHeight());

	    // A first child that starts below the list's top would give a negative value, so it counts
	    // as 0.
	    if (scrollY < 0) {
	        scrollY = 0;
	    }

	    for (int i = 0; i < firstVisiblePosition; ++i) {
	        if (sListViewItemHeights.get(i) != null) // (this is a sanity check)
	            scrollY += sListViewItemHeights.get(i); // add all
	    }

	    return scrollY;
	}
	
	class RelativeAllAnimation extends AsyncTask<Void, Integer, Integer> {
		/**
		 * Pixel step per frame from a dimension resource, positive when showing and negative
		 * otherwise.
		 */
		private int SCROLL;
		private boolean isShow;

		protected RelativeAllAnimation(boolean isShow) {
			this.isShow = isShow;
			if (isShow)
				SCROLL = context.getResources().getDimensionPixelSize(R.dimen.common_history_item_down);
			else {
				SCROLL = -context.getResources().getDimensionPixelSize(R.dimen.common_history_item_down);
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Steps the margin every 5 ms, publishing each step, then publishes the end value so
			// the last step cannot overshoot. From -100 with a step of 30 it publishes -70, -40,
			// -10 and then 0.
			int top = PlazaListViewOnScrollListener.this.params.topMargin;
			while (true) {
				top += SCROLL;

				if (isShow) {
					if (top >= 0)
						break;
				} else if (top <= height)
					break;
				publishProgress(top);
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (isShow)
				publishProgress(0);
			else
				publishProgress(height);
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Runs on the UI thread, which is why the layout change happens here and not in
			// doInBackground.
			PlazaListViewOnScrollListener.this.params.topMargin = values[0];
			headView.setLayoutParams(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
		}
	}
}
