/*
 * Fetches up to three hums of the song ActivitySingle shows and lays them out as rows in
 * linear_hums, with a "more" link to ActivityHumPlay when the server reports further hums.
 * onAttach hands the fragment to ActivitySingle, which calls loadData. The HTTP answer goes
 * through show, which refills mList, the list AdapterHumming reads, and buildRows then inflates
 * one row per entry. The adapter's change notifications rebuild the rows as well, and the whole
 * block stays hidden while the list is empty.
 */
package com.brirebex.musicclient.googleplay;

import android.app.Activity;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.brirebex.musicclient.adapter.AdapterHumming;
import com.brirebex.musicclient.api.HummingSong;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The song screen's part that lists users' hums of the song (a few, with "more" opening
 * ActivityHumPlay). It sits in activity_single and registers itself with ActivitySingle, which
 * calls loadData() whenever it shows a song.
 */
public class FragmentHumming extends Fragment implements View.OnClickListener {

	private static final String TAG = "FragmentHumming";
	/** How many hums the song screen shows. */
	private static final int COUNT = 3;

	private View mRoot;
	private LinearLayout mHums;
	private View mMore;
	private AdapterHumming mAdapter;
	private final List<HummingSong> mList = new ArrayList<HummingSong>();
	/**
	 * The track of the latest request; answers for any other track are dropped.
	 */
	private DoresoMusicTrack mTrack;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof ActivitySingle) {
			((ActivitySingle) activity).setFragmentHumming(this);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.fragment_humming, container, false);
		mHums = (LinearLayout) mRoot.findViewById(R.id.linear_hums);
		mMore = mRoot.findViewById(R.id.tv_more);
		mMore.setOnClickListener(this);
		// Hidden until a load brings at least one hum.
		mRoot.setVisibility(View.GONE);
		mAdapter = new AdapterHumming(getActivity(), mList);
		// The rows are not in a list view: they are built again when the adapter changes (play/stop).
		mAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				buildRows();
			}
		});
		return mRoot;
	}

	/** Lists the hums of the song the screen shows now. */
	public void loadData() {
		// Before onCreateView mRoot is null and show could not run, so no request is sent.
		if (!(getActivity() instanceof ActivitySingle) || mRoot == null) {
			return;
		}
		final DoresoMusicTrack track = ((ActivitySingle) getActivity()).mTrack;
		if (track == null) {
			return;
		}
		mTrack = track;
		RequestParams params = new RequestParams();
		params.put("md5sum", track.getMd5());
		params.put("limit", String.valueOf(COUNT));
		MRadarRestClient.get("https://app.vendor.example/v4/song/humming", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// A later loadData for another song replaces mTrack, so a slow answer for the old
				// song is ignored, as is any answer that arrives once the fragment is detached.
				if (track != mTrack || getActivity() == null) {
					return;
				}
				JSONObject data = response.optJSONObject("data");
				List<HummingSong> songs = HummingSong.parseJsonHummingSongs(data, track);
				// Without a "total" field the count of parsed hums is used, so "more" stays
				// hidden.
				show(songs, data == null ? 0 : data.optInt("total", songs.size()));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				Logger.e(TAG, "hums not loaded: " + throwable);
				if (track == mTrack) {
					show(new ArrayList<HummingSong>(), 0);
				}
			}
		});
	}

	private void show(List<HummingSong> songs, int total) {
		// The adapter is stopped before its list is swapped.
		mAdapter.stop();
		mList.clear();
		mList.addAll(songs);
		buildRows();
		// With a total of 5 and 3 hums shown, "more" appears; with a total of 3 it does not.
		mMore.setVisibility(total > mList.size() ? View.VISIBLE : View.GONE);
		mRoot.setVisibility(mList.isEmpty() ? View.GONE : View.VISIBLE);
	}

	private void buildRows() {
		mHums.removeAllViews();
		for (int i = 0; i < mList.size(); i++) {
			// Each row is inflated fresh (null convertView) because the previous rows were just
			// removed.
			mHums.addView(mAdapter.getView(i, null, mHums));
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tv_more && mTrack != null) {
			ActivityHumPlay.toActivity(getActivity(), mTrack);
		}
	}

	@Override
	public void onDestroyView() {
		mAdapter.release();
		super.onDestroyView();
	}
}
