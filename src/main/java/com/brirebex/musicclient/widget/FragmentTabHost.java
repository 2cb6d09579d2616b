package com.brirebex.musicclient.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

/**
 * A TabHost whose tabs are fragments in one container. A tab's fragment is added the first time
 * it is chosen and then shown and hidden, so that it keeps its state; a FragmentBase hears this
 * through onShow and onHidden.
 */
public class FragmentTabHost extends TabHost implements TabHost.OnTabChangeListener {

	private Context mContext;
	private FragmentManager mFragmentManager;
	private int mContainerId;
	private final Map<String, Class<?>> mClasses = new HashMap<String, Class<?>>();
	private final Map<String, Bundle> mArgs = new HashMap<String, Bundle>();
	private String mCurrentTag;

	public FragmentTabHost(Context context) {
		super(context);
	}

	public FragmentTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setup(Context context, FragmentManager manager, int containerId) {
		setup();
		mContext = context;
		mFragmentManager = manager;
		mContainerId = containerId;
		setOnTabChangedListener(this);
	}

	public void addTab(TabSpec tabSpec, Class<?> cls, Bundle args) {
		tabSpec.setContent(new TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				View v = new View(mContext);
				v.setMinimumWidth(0);
				v.setMinimumHeight(0);
				return v;
			}
		});
		mClasses.put(tabSpec.getTag(), cls);
		mArgs.put(tabSpec.getTag(), args);
		// The first tab added becomes the current one, through onTabChanged.
		addTab(tabSpec);
	}

	@Override
	public void onTabChanged(String tabId) {
		if (tabId.equals(mCurrentTag) && mFragmentManager.findFragmentByTag(tabId) != null) {
			return;
		}
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		if (mCurrentTag != null) {
			Fragment old = mFragmentManager.findFragmentByTag(mCurrentTag);
			if (old != null) {
				ft.hide(old);
			}
		}
		Fragment next = mFragmentManager.findFragmentByTag(tabId);
		if (next == null) {
			ft.add(mContainerId, Fragment.instantiate(mContext, mClasses.get(tabId).getName(), mArgs.get(tabId)), tabId);
		} else {
			ft.show(next);
		}
		mCurrentTag = tabId;
		ft.commitAllowingStateLoss();
		mFragmentManager.executePendingTransactions();
	}
}
