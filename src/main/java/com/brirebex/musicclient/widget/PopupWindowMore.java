/*
 * Builds a bottom-anchored popup menu with reply, use, copy, delete and cancel entries. While it
 * is open, it shows a separate overlay view behind it and hides that view again on dismiss. show
 * sets whether the delete and use entries appear, closes the soft keyboard and opens the popup.
 * Each tap closes the popup, and all but cancel report the choice to an optional PopMoreListener.
 */
package com.brirebex.musicclient.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brirebex.musicclient.googleplay.R;

public class PopupWindowMore implements View.OnClickListener {

	
	
	private PopupWindow mDeletePopupWindow;
	private View view_shape;
	/**
	 * show casts this to Activity, so it must be one.
	 */
	private Context context;
	public void setListener(PopMoreListener listener) {
		this.listener = listener;
	}
	/**
	 * Optional; with none set, taps only close the popup.
	 */
	private PopMoreListener listener;
	private TextView tv_del,tv_use;
	
	class ViewHolder {
		TextView tv_name;
	}

	public PopupWindowMore(Context _context, final View _shape) {
		this.context = _context;
		this.view_shape = _shape;
		// The popup is created once and reused for every show.
		mDeletePopupWindow = new PopupWindow(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.pop_delete_tip, null);
		tv_del = (TextView) view.findViewById(R.id.delete);
		tv_del.setOnClickListener(this);
		view.findViewById(R.id.cancel).setOnClickListener(this);
		view.findViewById(R.id.reply).setOnClickListener(this);
		view.findViewById(R.id.copy).setOnClickListener(this);
		tv_use = (TextView) view.findViewById(R.id.caina);
		tv_use.setOnClickListener(this);
		
		mDeletePopupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		mDeletePopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		mDeletePopupWindow.setContentView(view);
		// A fully transparent background together with outside touch lets a tap outside the popup
		// close it.
		ColorDrawable dw = new ColorDrawable(0x00000000);
		mDeletePopupWindow.setBackgroundDrawable(dw);
		mDeletePopupWindow.setOutsideTouchable(true);
		mDeletePopupWindow.setFocusable(true);
		mDeletePopupWindow.setAnimationStyle(R.style.AnimationSleep);
		mDeletePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener(){
			@Override
			public void onDismiss() {
				// Every way of closing, whether a tap, outside touch or dismiss(), ends here and
				// hides the overlay.
				view_shape.setVisibility(View.GONE);
			}
		});
	}
	
	
	
	public boolean isShow(){
		return mDeletePopupWindow.isShowing();
	}
	
	public void dismiss(){
		mDeletePopupWindow.dismiss();
	}
	
	
	
	
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void show(boolean isShowDel,boolean isShowUse) {
		
		// The visibilities are set on every call, so a later show can hide entries an earlier one
		// revealed.
		tv_del.setVisibility(isShowDel?View.VISIBLE:View.GONE);
		tv_use.setVisibility(isShowUse?View.VISIBLE:View.GONE);
		
		view_shape.setVisibility(View.VISIBLE);
		// peekDecorView returns null if the window has no decor yet; the keyboard step is then
		// skipped.
		View focusView =  ((Activity) context).getWindow().peekDecorView();
		if (focusView != null) {
			InputMethodManager inputmanger = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputmanger.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
		}
		
		mDeletePopupWindow.showAtLocation(view_shape, Gravity.BOTTOM, 0, 0);
	}

	

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Each branch dismisses before calling the listener, so the popup is already closed when
		// the callback runs.
		case R.id.reply:
			mDeletePopupWindow.dismiss();
			if(listener!=null){
				listener.onReplyClicked();
			}
			break;
			
		case R.id.caina:
			mDeletePopupWindow.dismiss();
			if(listener!=null){
				listener.onUsedClicked();
			}
			break;
		case R.id.copy:
			mDeletePopupWindow.dismiss();
			if(listener!=null){
				listener.onCopyClicked();
			}
			break;
		case R.id.delete:
			mDeletePopupWindow.dismiss();
			if(listener!=null){
				listener.onDelClicked();
			}
			break;

		case R.id.cancel:
			mDeletePopupWindow.dismiss();
			break;
		}
	}


	public interface PopMoreListener{
		void onReplyClicked();
		void onUsedClicked();
		void onCopyClicked();
		void onDelClicked();
	}
	
	
}
