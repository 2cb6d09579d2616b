/*
 * The pages are views made by the caller. instantiateItem fills the view at a position from the
 * track at the same index and adds it to the pager, and destroyItem takes it out again. The view
 * list sets the page count, so the track array needs at least as many entries as there are views.
 */
package com.brirebex.musicclient.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirebex.musicclient.googleplay.ActivitySingle;
import com.brirebex.musicclient.googleplay.AppMRadar;
import com.brirebex.musicclient.googleplay.R;
import com.brirebex.musicclient.record.DoresoMusicTrack;

import java.util.List;

/** One page per candidate of a hum: its album art, name and artist; a tap opens the song. */
public class AdapterFuzzyPager extends PagerAdapter {

	/** The EventAction type of a song opened from the candidates. */
	private static final int EVENT_FUZZY = 9;

	private final Context mContext;
	private final List<View> mViews;
	private final DoresoMusicTrack[] mTracks;

	public AdapterFuzzyPager(Context context, List<View> views, DoresoMusicTrack[] tracks) {
		mContext = context;
		mViews = views;
		mTracks = tracks;
	}

	@Override
	public int getCount() {
		return mViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The object returned by instantiateItem is the page view itself, so identity is the
		// match.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The same view object comes back each time its page is rebuilt, so its texts and listener
		// are set afresh.
		View view = mViews.get(position);
		final DoresoMusicTrack track = mTracks[position];
		((TextView) view.findViewById(R.id.tv_name)).setText(track.getName());
		((TextView) view.findViewById(R.id.tv_artist)).setText(track.getArtist());
		AppMRadar.getInstance().getFinalBitmap().display((ImageView) view.findViewById(R.id.iv_album),
				"http://app.example/apptest/v2.php/image/get_album?size=big&md5=" + track.getMd5(), false);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the track with the candidate event type EVENT_FUZZY and a last argument of
				// 0.
				ActivitySingle.toActivitySingle(mContext, track, false, EVENT_FUZZY, 0);
			}
		});
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
