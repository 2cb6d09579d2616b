/*
 * Shows a dialog with a message, an optional checkbox row, and cancel and confirm buttons from a
 * fixed layout. The checkbox is a TextView whose left icon is swapped on each tap, and isSelect
 * reports its state. The buttons only call the TVOnClickListener; the dialog never dismisses
 * itself, so closing it is left to the caller.
 */
package com.brirebex.musicclient.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brirebex.musicclient.googleplay.R;

public class MyDialog extends Dialog implements View.OnClickListener {
	private TVOnClickListener mListener;
	// 用来判断checkbox是否被选中了
	private boolean mIsSelect = false;
	private TextView mCheckBox;
	private TextView mCancel;
	private TextView mOk;
	private TextView mMsg;

	public MyDialog(Context context, int theme) {
		super(context, theme);
		View view = LayoutInflater.from(context).inflate(R.layout.mydialog,
				null);
		super.setContentView(view);
		mMsg = (TextView) view.findViewById(R.id.tv_msg);
		mCheckBox = (TextView) view.findViewById(R.id.check_box);
		mCheckBox.setOnClickListener(this);
		mCancel = (TextView) view.findViewById(R.id.tv_cancel);
		mCancel.setOnClickListener(this);
		mOk = (TextView) view.findViewById(R.id.tv_sure);
		mOk.setOnClickListener(this);
	}

	public void setListener(TVOnClickListener mListener) {
		this.mListener = mListener;
	}

	/**
	 * 默认居中显示提示信息
	 */
	public void setMsg(String msg) {
		setMsg(msg, true);
	}

	/**
	 * Also makes the message visible. The text is centred, or left-aligned and vertically centred
	 * when isCenter is false.
	 */
	public void setMsg(String msg, boolean isCenter) {
		mMsg.setText(msg);
		if (isCenter)
			mMsg.setGravity(Gravity.CENTER);
		else
			mMsg.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		mMsg.setVisibility(View.VISIBLE);
	}

	/**
	 * Also makes the checkbox row visible and gives it a fixed text color.
	 */
	public void setCheckBox(String msg) {
		mCheckBox.setText(msg);
		mCheckBox.setTextColor(0xff8E8E8E);
		mCheckBox.setVisibility(View.VISIBLE);
	}

	public void setCancelText(String cancelText) {
		this.mCancel.setText(cancelText);
	}
	
	/**
	 * Colors both buttons but not the message or checkbox.
	 */
	public void setTextColor(int color) {
		this.mCancel.setTextColor(color);
		this.mOk.setTextColor(color);
	}

	public void setSureText(String sureText) {
		this.mOk.setText(sureText);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.check_box:
			// The selection starts as false whatever icon the layout shows; each tap flips it and
			// shows the matching checked or unchecked icon.
			if (mIsSelect) {
				mIsSelect = false;
				mCheckBox.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.common_list_check_nor, 0, 0, 0);
			} else {
				mCheckBox.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.common_list_check_pre, 0, 0, 0);
				mIsSelect = true;
			}
			break;
		case R.id.tv_cancel:
			// With no listener set, the button does nothing.
			if (mListener != null)
				mListener.onCancelListener();
			break;
		case R.id.tv_sure:
			if (mListener != null)
				mListener.onSureListener();
			break;

		default:
			break;
		}
	}

	public boolean isSelect() {
		return mIsSelect;
	}

	/**
	 * 两个按钮的监听事件
	 * 
	 */
	public interface TVOnClickListener {

		public void onCancelListener();

		public void onSureListener();

	}
}
