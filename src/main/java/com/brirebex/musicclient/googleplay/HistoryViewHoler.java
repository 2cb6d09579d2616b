/*
 * Caches one TextView reference for a reused history row.
 */
package com.brirebex.musicclient.googleplay;

import android.widget.TextView;

class HistoryViewHoler {
	public TextView mTextView;
}
