package com.brirebex.musicclient.widget;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brirebex.musicclient.googleplay.R;

/**
 * A ListView under a pull-down refresh header. The header is a sibling of the list, not a list
 * header, so list positions are the adapter's own positions. Scrolling to the end asks the
 * listener for more through a footer row, unless the list is empty, a load is running, the last
 * load said there is no more, or the footer is switched off.
 */
public class RefreshableView extends LinearLayout implements AbsListView.OnScrollListener {

	public interface PullToRefreshListener {
		void onRefresh(RefreshableView view);

		void onLoadMore(RefreshableView view);

		/** The time of the last refresh in ms, 0 if none. */
		long getLastUpdateTime(RefreshableView view);

		void setLastUpdateTime(RefreshableView view, long time);
	}

	private static final int STATUS_NORMAL = 0;
	private static final int STATUS_PULL = 1;
	private static final int STATUS_RELEASE = 2;
	private static final int STATUS_REFRESHING = 3;

	private PullToRefreshListener mListener;
	private AbsListView.OnScrollListener mScrollListener;
	private View mHeader;
	private TextView mHeaderText;
	private TextView mHeaderTime;
	private ProgressBar mHeaderProgress;
	private ListView mListView;
	private View mFooter;
	private int mHeaderHeight;
	private LinearLayout.LayoutParams mHeaderParams;
	private int mStatus = STATUS_NORMAL;
	private boolean mHasFooter = true;
	private boolean mFooterAdded;
	private boolean mLoading;
	private boolean mLoadEnd;
	private int mTouchSlop;
	private float mDownY;
	private boolean mDragging;

	public RefreshableView(Context context) {
		super(context);
		init(context);
	}

	public RefreshableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeaderHeight = getResources().getDimensionPixelSize(R.dimen.refreshable_header_height);

		mHeader = LayoutInflater.from(context).inflate(R.layout.refreshableview_header, this, false);
		mHeaderText = (TextView) mHeader.findViewById(R.id.refresh_text);
		mHeaderTime = (TextView) mHeader.findViewById(R.id.refresh_time);
		mHeaderProgress = (ProgressBar) mHeader.findViewById(R.id.refresh_progress);
		mHeaderParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, mHeaderHeight);
		mHeaderParams.topMargin = -mHeaderHeight;
		addView(mHeader, mHeaderParams);

		mListView = new ListView(context);
		mListView.setCacheColorHint(0);
		mListView.setOnScrollListener(this);
		addView(mListView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		mFooter = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_footer, mListView, false);
	}

	public ListView getListView() {
		return mListView;
	}

	public void setOnRefreshListener(PullToRefreshListener listener) {
		mListener = listener;
	}

	/** A listener told of the list's scrolling as well. */
	public void setScrollListener(AbsListView.OnScrollListener listener) {
		mScrollListener = listener;
	}

	/** false: the end of the list asks for nothing more. */
	public void setHasFooter(boolean hasFooter) {
		mHasFooter = hasFooter;
		if (!hasFooter) {
			removeFooter();
		}
	}

	public boolean isRefreshing() {
		return mStatus == STATUS_REFRESHING;
	}

	public boolean isLoading() {
		return mLoading;
	}

	/** Shows the header refreshing and asks the listener to refresh. */
	public void Refresh() {
		if (mStatus == STATUS_REFRESHING) {
			return;
		}
		setStatus(STATUS_REFRESHING);
		setHeaderTop(0);
		if (mListener != null) {
			mListener.onRefresh(this);
		}
	}

	/**
	 * Ends a refresh; ok stores the time through the listener and lets the end of the list load
	 * again. A second call for the same refresh changes nothing.
	 */
	public void finishRefreshing(boolean ok) {
		if (mStatus != STATUS_REFRESHING) {
			return;
		}
		if (ok) {
			mLoadEnd = false;
			if (mListener != null) {
				mListener.setLastUpdateTime(this, System.currentTimeMillis());
			}
		}
		setStatus(STATUS_NORMAL);
		setHeaderTop(-mHeaderHeight);
	}

	/** Ends a refresh; noMore tells that the refreshed list is all there is. */
	public void finishRefreshing(boolean ok, boolean noMore) {
		boolean refreshing = mStatus == STATUS_REFRESHING;
		finishRefreshing(ok);
		if (refreshing) {
			mLoadEnd = noMore;
		}
	}

	/** Ends a load; keeps what the last finishLoadMore(noMore) said. */
	public void finishLoadMore() {
		mLoading = false;
		removeFooter();
	}

	/** Ends a load; noMore stops further loads until the next refresh. */
	public void finishLoadMore(boolean noMore) {
		mLoadEnd = noMore;
		finishLoadMore();
	}

	private void removeFooter() {
		if (mFooterAdded) {
			mListView.removeFooterView(mFooter);
			mFooterAdded = false;
		}
	}

	private int dataCount() {
		if (mListView.getAdapter() == null) {
			return 0;
		}
		return mListView.getAdapter().getCount() - mListView.getHeaderViewsCount() - mListView.getFooterViewsCount();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mScrollListener != null) {
			mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
		if (visibleItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
			loadMoreAtEnd();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (mScrollListener != null) {
			mScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	private void loadMoreAtEnd() {
		if (!mHasFooter || mLoading || mLoadEnd || mListener == null || mStatus == STATUS_REFRESHING
				|| dataCount() <= 0) {
			return;
		}
		mLoading = true;
		if (!mFooterAdded) {
			mListView.addFooterView(mFooter, null, false);
			mFooterAdded = true;
		}
		mListener.onLoadMore(this);
	}

	private boolean listAtTop() {
		if (mListView.getChildCount() == 0) {
			return true;
		}
		return mListView.getFirstVisiblePosition() == 0 && mListView.getChildAt(0).getTop() >= mListView.getPaddingTop();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mDownY = ev.getRawY();
				mDragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (mStatus != STATUS_REFRESHING && ev.getRawY() - mDownY > mTouchSlop && listAtTop()) {
					mDragging = true;
					return true;
				}
				break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mDragging) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				// The header follows half the drag.
				int top = (int) ((ev.getRawY() - mDownY) / 2) - mHeaderHeight;
				if (top < -mHeaderHeight) {
					top = -mHeaderHeight;
				}
				setHeaderTop(top);
				setStatus(top > 0 ? STATUS_RELEASE : STATUS_PULL);
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mDragging = false;
				if (mStatus == STATUS_RELEASE) {
					Refresh();
				} else {
					setStatus(STATUS_NORMAL);
					setHeaderTop(-mHeaderHeight);
				}
				return true;
		}
		return true;
	}

	private void setHeaderTop(int top) {
		mHeaderParams.topMargin = top;
		mHeader.setLayoutParams(mHeaderParams);
	}

	private void setStatus(int status) {
		if (mStatus == status) {
			return;
		}
		mStatus = status;
		switch (status) {
			case STATUS_PULL:
			case STATUS_NORMAL:
				mHeaderText.setText(R.string.refreshable_pull);
				mHeaderProgress.setVisibility(View.GONE);
				break;
			case STATUS_RELEASE:
				mHeaderText.setText(R.string.refreshable_release);
				mHeaderProgress.setVisibility(View.GONE);
				break;
			case STATUS_REFRESHING:
				mHeaderText.setText(R.string.refreshable_refreshing);
				mHeaderProgress.setVisibility(View.VISIBLE);
				break;
		}
		long last = mListener == null ? 0 : mListener.getLastUpdateTime(this);
		if (last > 0) {
			mHeaderTime.setVisibility(View.VISIBLE);
			mHeaderTime.setText(getResources().getString(R.string.refreshable_updated,
					DateUtils.getRelativeTimeSpanString(last, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)));
		} else {
			mHeaderTime.setVisibility(View.GONE);
		}
	}
}
