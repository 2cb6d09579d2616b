/*
 * Shows every adapter item in one row inside a horizontal scroll view, with a fixed gap between
 * neighbours.
 */
package com.brirebex.musicclient.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.brirebex.musicclient.googleplay.R;

public class HorizontalView extends HorizontalScrollView {

	private LinearLayout linearLayout;

	private int item_hori_space;
	
	private int mStatusBarHeight;
	
	public HorizontalView(Context context, AttributeSet attrs) {
		super(context, attrs);

		Rect frame = new Rect();
		((Activity)context).getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		// Needs an Activity context for this cast.
		mStatusBarHeight = frame.top;
		
		init(context);
		
		item_hori_space = getResources().getDimensionPixelSize(R.dimen.item_hori_space);
	}

	private void init(Context context){
		linearLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.hori, null);
		addView(linearLayout);
	}

	/**
	 * Rebuilds the row from scratch on each call, creating views without recycling; each item
	 * after the first gets a left margin of item_hori_space, so n items have n-1 gaps.
	 */
	public void setAdapter(BaseAdapter adapter) {
		
		linearLayout.removeAllViews();
		for(int i = 0; i < adapter.getCount(); i++){
			
			View childView = adapter.getView(i, null, null);
			linearLayout.addView(childView);
			
			if(i != 0){
				// The margin is set after addView because the child receives LinearLayout
				// parameters there if it had none.
				LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) childView.getLayoutParams();
				params.leftMargin = item_hori_space;
				childView.setLayoutParams(params);
			}
		}
	}
}
