package com.brirebex.musicclient.googleplay;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of one follow_new_item row of ActivityFollowNews; the adapter fills the fields.
 */
class FlowNewTag {
	ImageView user;
	TextView name;
	TextView time;
	TextView tip;
}
