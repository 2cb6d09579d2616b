/*
 * Shows a bottom popup listing four sleep-timer choices from 10 to 40 minutes. The caller supplies
 * the content view, which must contain the sleeplist ListView. Tapping a row records its index,
 * closes the popup and reports the index and matching minutes to an optional OnTimeSetListener. It
 * also logs a "more_sleep" analytics event.
 */
package com.brirebex.musicclient.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.brirebex.musicclient.googleplay.R;

public class PopupWindowSleep {
	private PopupWindow pop;
	private ListView mSleepList;
	private OnTimeSetListener mListener;
	/**
	 * Labels and minutes are parallel arrays: index i's label describes mSleepTime[i].
	 */
	private String[] mSleepArray = { "10min", "20min", "30min", "40min" };
	private int[] mSleepTime = { 10, 20, 30, 40 };
	private SleepAdatper mSleepAdapter;
	/**
	 * Index of the last chosen row; -1 means none, which is the value reset restores.
	 */
	private int mCheckedID = -1;
	private Context context;

	public interface OnTimeSetListener {
		void onTimeSet(int position, int minutes);

		void onTimeSetCancel();
	}

	public PopupWindowSleep(final View v,Context _context) {
		this.context = _context;
		// The final true makes the popup focusable. Outside touches do not close it, since
		// setOutsideTouchable is false.
		pop = new PopupWindow(v,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,true);
		
		mSleepList = (ListView)v.findViewById(R.id.sleeplist);
		mSleepAdapter = new SleepAdatper(context, mSleepArray);
		mSleepList.setAdapter(mSleepAdapter);
		
		pop.setAnimationStyle(R.style.AnimationSleep);
		pop.setOutsideTouchable(false);
		pop.setBackgroundDrawable(new BitmapDrawable());
	}

	/**
	 * Whatever runs on dismiss is left entirely to the caller.
	 */
	public void setOnDis(PopupWindow.OnDismissListener mDismissListener){
		pop.setOnDismissListener(mDismissListener);
	}
	
	
	
	public void setOnTimeSetListener(OnTimeSetListener listener) {
		mListener = listener;
	}
	
	public void show(View v){
		pop.showAtLocation(v, Gravity.BOTTOM|Gravity.LEFT, 0, 0);
	}
    
	public boolean isShowing(){
		return pop.isShowing();
	}
	
	public void reset() {
		mCheckedID = -1;
	}

	class SleepAdatper extends BaseAdapter {
		private Context mContext;
		private String[] mArray;

		public SleepAdatper(Context context, String[] array) {
			mContext = context;
			mArray = array;
		}

		@Override
		public int getCount() {
			return mArray.length;
		}

		@Override
		public Object getItem(int position) {
			return mArray[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row gets one holder and one click listener. Later reuse keeps them and updates
			// only the holder's position, so the listener always reports the row the view now
			// shows.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.listview_item_sleep, parent, false);
				final TextViewHolder holder = new TextViewHolder();
				holder.listener = new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Tapping the third row, for example, gives position 2 and calls
						// onTimeSet(2, 30).
						mCheckedID = holder.position;
						pop.dismiss();
						if (mListener != null) {
							if (mCheckedID >= 0) {
								mListener.onTimeSet(mCheckedID,mSleepTime[mCheckedID]);
								MobclickAgent.onEvent(context, "more_sleep");
							} else {
								mListener.onTimeSetCancel();
							}
						}
					}
				};
				convertView.setTag(holder);
				convertView.setOnClickListener(holder.listener);
			}

			// The row layout's root must be a TextView, or this cast fails.
			TextView tv = (TextView) convertView;
			TextViewHolder holder = (TextViewHolder) convertView.getTag();
			holder.position = position;

			tv.setText(mArray[position]);
			// Colour and size are reapplied on every bind, so reused rows look the same as new
			// ones.
			tv.setTextColor(mContext.getResources().getColor(R.color.more_sleep_item_font_nor));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

			return convertView;

		}
	}

	class TextViewHolder {
		int position;
		View.OnClickListener listener;
	}
	

}
