/*
 * Caches the icon, title and unread-count views of one row.
 */
package com.brirebex.musicclient.googleplay;

import android.widget.ImageView;
import android.widget.TextView;

class NotifyViewHolder {
	ImageView mIcon;
	TextView mTitle;
	TextView mUnreadCount;
}
