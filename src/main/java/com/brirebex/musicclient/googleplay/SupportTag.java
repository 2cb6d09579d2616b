/*
 * Caches the views of one reused row so they are looked up only once.
 */
package com.brirebex.musicclient.googleplay;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

class SupportTag {
	View helpShowView;
	View shareShowView;
	ImageView image;
	TextView time;
	ImageView iv_play_anim;
	TextView tv_duration;
	ImageView user;
	TextView name;
	TextView content;
	TextView title;
	TextView tip;
	View rela;
	TextView artist;

}
