package com.brirebex.musicclient.googleplay;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirebex.musicclient.widget.RoundImageView;

/** The views of one row of ActivityMoreCollect's list (collect_user_item). */
class CollectInfo {

	RoundImageView user;
	TextView name;
	TextView time;
	View follow;
	ImageView followIcon;
	TextView followText;
}
