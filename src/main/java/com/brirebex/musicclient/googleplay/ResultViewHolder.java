/*
 * Caches the title and artist TextViews of one result row.
 */
package com.brirebex.musicclient.googleplay;

import android.widget.TextView;

class ResultViewHolder {
	public TextView mTvTitle, mTvArtist;

}
