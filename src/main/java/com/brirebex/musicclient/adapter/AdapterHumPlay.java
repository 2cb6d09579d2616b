package com.brirebex.musicclient.adapter;

import android.content.Context;

import com.brirebex.musicclient.api.HummingSong;

import java.util.List;

/** The full list of a song's hums (ActivityHumPlay): the same rows and player as AdapterHumming. */
public class AdapterHumPlay extends AdapterHumming {

	public AdapterHumPlay(Context context, List<HummingSong> list) {
		super(context, list);
	}
}
