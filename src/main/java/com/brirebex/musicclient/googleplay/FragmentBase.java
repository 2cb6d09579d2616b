package com.brirebex.musicclient.googleplay;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

/**
 * Base of the app's fragments. onShow and onHidden pair up: onShow when the fragment becomes
 * visible (its tab is chosen, or the screen resumes with it showing), onHidden when it stops
 * being visible. The title bar of the fragment's layout (include_title) is driven through the
 * title helpers; its left button calls onLeftMenuClicked and its right one onOperateMenuClicked.
 */
public class FragmentBase extends Fragment {

	protected Activity mActivity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View left = findView(R.id.btn_back);
		if (left != null) {
			left.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onLeftMenuClicked();
				}
			});
		}
		View operate = findView(R.id.btn_operate);
		if (operate != null) {
			operate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onOperateMenuClicked();
				}
			});
		}
		initFragment();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!isHidden()) {
			onShow();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (!isHidden()) {
			onHidden();
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (isResumed()) {
			if (hidden) {
				onHidden();
			} else {
				onShow();
			}
		}
	}

	/** Sets up the title bar; subclasses set their title here. */
	public void initFragment() {
	}

	protected void onShow() {
	}

	protected void onHidden() {
	}

	protected void onLeftMenuClicked() {
	}

	public void onOperateMenuClicked() {
	}

	private View findView(int id) {
		return getView() == null ? null : getView().findViewById(id);
	}

	public void setTitle(int resId) {
		TextView tv = (TextView) findView(R.id.title);
		if (tv != null) {
			tv.setText(resId);
		}
	}

	public void setOperateBtnText(int resId) {
		TextView tv = (TextView) findView(R.id.btn_operate);
		if (tv != null) {
			tv.setText(resId);
			tv.setVisibility(View.VISIBLE);
		}
	}

	public void setOperateBtnVisibility(int visibility) {
		View v = findView(R.id.btn_operate);
		if (v != null) {
			v.setVisibility(visibility);
		}
	}

	public void setLeftMenuBackground(int resId) {
		View v = findView(R.id.btn_back);
		if (v != null) {
			v.setBackgroundResource(resId);
			v.setVisibility(View.VISIBLE);
		}
	}
}
