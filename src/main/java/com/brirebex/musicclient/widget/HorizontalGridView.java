/*
 * Puts a GridView inflated from a layout inside a horizontal scroll view, so its columns scroll
 * sideways. The grid's width does not come from the adapter: callers set column width and spacing,
 * then call refreshGridView with a column count. Item clicks are passed to a listener set from
 * outside. Touch events are also copied to an optional parent ScrollView so that vertical drags
 * still move the page.
 */
package com.brirebex.musicclient.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import com.brirebex.musicclient.googleplay.R;

public class HorizontalGridView extends HorizontalScrollView implements AdapterView.OnItemClickListener{

	private GridView mGridView;
	
	private int mStatusBarHeight;
	
	private ScrollView mParentScrollView;
	
	private int item_width;
	private int hori_space;
	
	private AdapterView.OnItemClickListener listener;
	
	public HorizontalGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		Rect frame = new Rect();
		((Activity)context).getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		// Status bar height, taken at construction from the top of the visible window frame; the
		// context must be an Activity for the cast above.
		mStatusBarHeight = frame.top;
		
		init(context);
		
		item_width = getResources().getDimensionPixelSize(R.dimen.others_item_width);
		hori_space = getResources().getDimensionPixelSize(R.dimen.item_hori_space);
	}

	private void init(Context context){
		FrameLayout frame = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.hori_gridview, null);
		mGridView = (GridView) frame.findViewById(R.id.gridview);
		mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		addView(frame);
		
		mGridView.setOnItemClickListener(this);
	}
	
	public void setParentScrollView(ScrollView scrollView) {
		this.mParentScrollView = scrollView;
	}
	
	public void setColumnWidth(int width){
		item_width = width;
		mGridView.setColumnWidth(width);
	}
	
	public void setHorizontalSpacing(int spacing){
		hori_space = spacing;
		mGridView.setHorizontalSpacing(spacing);
	}

	public void setAdapter(BaseAdapter adapter) {
		
		mGridView.setAdapter(adapter);
	}
	
	public void refreshGridView(int cols){
		LayoutParams params = (LayoutParams) mGridView.getLayoutParams();
		// Width for cols columns with gaps only between them: width 100, spacing 10 and 4 columns
		// give 400 + 30 = 430.
		params.width = item_width*cols + hori_space * (cols-1);
		mGridView.setLayoutParams(params);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		if(listener != null)
			listener.onItemClick(parent, view, position, id);
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener){
		this.listener = listener;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if(mParentScrollView != null){
			MotionEvent nEv = MotionEvent.obtain(ev);
			// The copy is moved into the parent's coordinates by subtracting its top and the
			// status bar from the screen position; the original event still goes to this view.
			nEv.setLocation(ev.getRawX(), ev.getRawY()-mParentScrollView.getTop()-mStatusBarHeight);
			mParentScrollView.onTouchEvent(nEv);
		}
		return super.onTouchEvent(ev);
	}
}
