package com.brirebex.musicclient.api;

import android.view.View;

/** One cell of the song's "more" menu: icon, label and what a tap does. */
public class MoreItem {

	private int iconId;
	private int stringId;
	private View.OnClickListener clickListener;

	public int getIconId() {
		return iconId;
	}

	public void setIconId(int iconId) {
		this.iconId = iconId;
	}

	public int getStringId() {
		return stringId;
	}

	public void setStringId(int stringId) {
		this.stringId = stringId;
	}

	public View.OnClickListener getClickListener() {
		return clickListener;
	}

	public void setClickListener(View.OnClickListener clickListener) {
		this.clickListener = clickListener;
	}
}
