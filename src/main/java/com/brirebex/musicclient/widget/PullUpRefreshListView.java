/*
 * A ListView that asks for more rows when the user scrolls to the end. onScroll records the index
 * just past the last visible row. onScrollStateChanged compares it with the adapter count and,
 * unless loading was ended, shows a footer and calls PullToLoadMoreListener. finishLoadMore clears
 * the busy flag so the next load can start. The view is its own scroll listener and forwards each
 * event to the one set through setExternalOnScrollListener. Touches hide the soft keyboard, and
 * mostly horizontal drags are left to child views.
 */
package com.brirebex.musicclient.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ListView;

import com.brirebex.musicclient.googleplay.R;

public class PullUpRefreshListView extends ListView implements
		AbsListView.OnScrollListener,View.OnTouchListener {
	public interface PullToLoadMoreListener {
		public void onLoadMore(PullUpRefreshListView pullToLoadMoreView);
	}

	private View mFooter;
	private OnScrollListener mExternalOnScrollListener;
	private PullToLoadMoreListener mOnLoadMoreListener;
	/**
	 * One past the last visible position, compared with the adapter count to detect the end of the
	 * list.
	 */
	private int mLastVisibleItem;
	private boolean mLoading;
	/**
	 * Set only by finishLoadMore(boolean); while true, reaching the end neither shows the footer
	 * nor requests more rows.
	 */
	private boolean mLoadEnd;
	boolean mFooterAdded = false;
	private Context context;

	public PullUpRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullUpRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullUpRefreshListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Distances add up from ACTION_DOWN, so the choice reflects the whole gesture so far, not one
	 * move event.
	 */
	private float xDistance, yDistance, xLast, yLast;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			xDistance = yDistance = 0f;
			xLast = ev.getX();
			yLast = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			final float curX = ev.getX();
			final float curY = ev.getY();
			// Moves of (10, 3) then (5, 4) give x 15 and y 7, so this event is not intercepted and
			// the horizontal drag stays with the child.
			xDistance += Math.abs(curX - xLast);
			yDistance += Math.abs(curY - yLast);
			xLast = curX;
			yLast = curY;
			if (xDistance > yDistance) {
				return false;
			}
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	void init(Context context) {
		this.context = context;
		mLoadEnd = false;
		// The footer is inflated with this list as parent for its layout params but not attached;
		// it is added only on demand.
		mFooter = LayoutInflater.from(context).inflate(
				R.layout.pull_to_refresh_footer, this, false);

		// The view must be its own scroll listener for load-more to work; calling
		// setOnScrollListener from outside would replace it.
		this.setOnScrollListener(this);
		this.setOnTouchListener(this);
	}

	/**
	 * Removes the footer and clears mLoading so the next end-of-list scroll can trigger another
	 * load.
	 */
	public void finishLoadMore() {
		this.removeFooterView(mFooter);
		mFooterAdded = false;
		mLoading = false;
	}

	public void finishLoadMore(boolean noMore) {
		this.removeFooterView(mFooter);
		mFooterAdded = false;
		mLoadEnd = noMore;
		mLoading = false;
	}

	public void setExternalOnScrollListener(OnScrollListener l) {
		mExternalOnScrollListener = l;
	}

	public void setOnLoadMoreListener(PullToLoadMoreListener l) {
		mOnLoadMoreListener = l;
	}

	@Override
	public Object getItemAtPosition(int position) {
		return super.getItemAtPosition(position);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		mLastVisibleItem = firstVisibleItem + visibleItemCount;

		// Trigger external listener for onScroll
		if (mExternalOnScrollListener != null) {
			mExternalOnScrollListener.onScroll(view, firstVisibleItem,
					visibleItemCount, totalItemCount);
		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		try {
			// First make sure that the visible item is at the end
			if (this.getAdapter().getCount() <= mLastVisibleItem && !mLoadEnd) {
				// Show the footer, adding it first if it was removed
				if (mFooterAdded && this.getAdapter().getCount() > 0) {
					mFooter.setVisibility(View.VISIBLE);
				} else {
					this.addFooterView(mFooter);
					mFooterAdded = true;
				}

				// mLoading blocks further requests until finishLoadMore is called. With no
				// listener or no rows, the footer is removed right away, unless a load is running.
				if (mOnLoadMoreListener != null
						&& this.getAdapter().getCount() > 0 && !mLoading) {
					mOnLoadMoreListener.onLoadMore(this);
					mLoading = true;
				} else if (!mLoading) {
					this.finishLoadMore();
				}

			}
		} catch (Exception e) {
            e.printStackTrace();
		}

		// Forward the event
		if (mExternalOnScrollListener != null) {
			mExternalOnScrollListener.onScrollStateChanged(view, scrollState);
		}

	}

	/**
	 * When the input method is active, hides the keyboard using the focused view's window token. A
	 * context that is not an Activity, or no focused view, throws and is caught. Returning false
	 * lets the list handle the touch as usual.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		boolean isOpen = imm.isActive();
		if (isOpen) {
			try {
				((InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE))
						.hideSoftInputFromWindow(((Activity) context)
								.getCurrentFocus().getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

}
