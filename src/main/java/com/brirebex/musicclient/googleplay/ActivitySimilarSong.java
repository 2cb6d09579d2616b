/*
 * Lists songs similar to one identified by an md5 passed in the intent. onCreate builds the list
 * and its adapter, then getData sends a GET with that md5 as "id". A JSON reply is parsed by
 * getListTrack into list_tracks, which is the list the adapter was built with, and
 * notifyDataSetChanged shows the new rows. Tapping a row opens ActivitySingle for that track.
 */
package com.brirebex.musicclient.googleplay;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brirebex.musicclient.adapter.AdapterSimilarSong;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySimilarSong extends ActivityBase {

	private String md5;
	private ProgressDialog progress;
	/**
	 * The adapter holds this same list. Rows appear by adding to it and then notifying the
	 * adapter.
	 */
	private List<DoresoMusicTrack> list_tracks;
	private AdapterSimilarSong adapter;

	public static void toActivity(Context context, String md5) {
		Intent intent = new Intent(context, ActivitySimilarSong.class);
		intent.putExtra("md5", md5);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_similar);
		initView();
		// initView must run first because the request callbacks use progress, adapter and
		// list_tracks.
		getData();
	}

	private void initView() {
		setTitle(R.string.similarsong_title);
		showBackBtn();
		md5 = getIntent().getStringExtra("md5");
		progress = new ProgressDialog(this);
		progress.setMessage(MRadarUtil.getString(getApplicationContext(),
				R.string.loading));
		progress.setCancelable(true);
		ListView listView = (ListView) findViewById(R.id.listview);
		list_tracks = new ArrayList<DoresoMusicTrack>();
		adapter = new AdapterSimilarSong(this, list_tracks);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Passes the tapped track with the fixed arguments false, 7 and 0.
				ActivitySingle.toActivitySingle(ActivitySimilarSong.this,
						list_tracks.get(position), false, 7,0);
			}
		});
	}

	private void getData() {
		RequestParams params = new RequestParams();
		params.add("id", md5);
		MRadarRestClient.get(
				"http://music.service.example/api/song/similar.php",
				params, new JsonHttpResponseHandler() {
					@Override
					public void onStart() {
						super.onStart();
						// Shown on start and dismissed in onFinish, so it closes on success and on
						// failure.
						progress.show();
					}

					@Override
					public void onFinish() {
						super.onFinish();
						progress.dismiss();
					}

					// A reply that is not a JSON object only reaches super, so no rows are added.
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {
						super.onSuccess(statusCode, headers, responseString);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						// Parsing adds tracks to the list before the adapter is notified, so the
						// new rows are drawn in one pass.
						getListTrack(response);
						adapter.notifyDataSetChanged();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);
						// On failure a toast is shown and the list stays as it was, usually empty.
						MRadarUtil.show(getApplicationContext(),
								R.string.loadfail);
					}
				});
	}

	/**
	 * A reply without a "playlist" array adds nothing. Elements that are not objects are skipped
	 * one by one, so three entries with one bad entry give two rows. Tracks are appended; the list
	 * is never cleared first.
	 */
	private void getListTrack(JSONObject obj) {
		JSONArray array;
		try {
			array = obj.getJSONArray("playlist");
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		for (int i = 0; i < array.length(); i++) {
			try {
				list_tracks.add(build(array.getJSONObject(i)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each field falls back to "" on any exception, so a missing key gives an empty value instead
	 * of dropping the track. The md5 is filled from the "image" key.
	 */
	private DoresoMusicTrack build(JSONObject json) {
		DoresoMusicTrack track = new DoresoMusicTrack();
		try {
			track.setName(json.getString("name"));
		} catch (Exception e1) {
			track.setName("");
		}
		try {
			track.setArtist(json.getString("artist_name"));
		} catch (Exception e1) {
			track.setArtist("");
		}
		try {
			track.setAlbum(json.getString("album"));
		} catch (Exception e1) {
			track.setAlbum("");
		}
		try {
			track.setMd5(json.getString("image"));
		} catch (Exception e1) {
			track.setMd5("");
		}
		return track;
	}
}
