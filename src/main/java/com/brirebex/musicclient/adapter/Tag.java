/*
 * Groups three TextView references for a row's index, song and artist.
 */
package com.brirebex.musicclient.adapter;

import android.widget.TextView;

class Tag {
	TextView mIndex, mSong, mArtist;
}
