/*
 * Lists music videos for a track and opens a chosen one in whatever app the user picks. toActivity
 * passes the track as a parcelable extra, and onCreate builds the views before bindData reads it.
 * bindData prepares a cancelable progress dialog and, depending on MRadarUtil.isCH, queries either
 * a music-data endpoint by artist and title or the YouTube feed by title. Both response handlers
 * parse the reply into the shared list, create the adapter on the first non-empty result and only
 * notify it after that. The dialog is shown when a request starts and dismissed when it finishes.
 */
package com.brirebex.musicclient.googleplay;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brirebex.musicclient.adapter.AdapterMV;
import com.brirebex.musicclient.api.MV;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.util.JSONLogin;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.util.NetUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityMV extends ActivityBase {
	/**
	 * Shared by both response handlers and the click listener; the adapter is built on this same
	 * instance, so later additions show up after notifyDataSetChanged.
	 */
	private List<MV> list;
	private ListView listview;
	private AdapterMV adapter;
	private DoresoMusicTrack track;
	private ProgressDialog progress;

	public static void toActivity(Context context,
			DoresoMusicTrack track) {
		Intent intent = new Intent(context, ActivityMV.class);
		intent.putExtra("tomv", track);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mv);
		initView();
		bindData();
	}

	private void initView() {
		showBackBtn();
		listview = (ListView) findViewById(R.id.listview);
		View emptyView = findViewById(R.id.noinfo_view);
		emptyView.setVisibility(View.GONE);
		listview.setEmptyView(emptyView);
	}

	private void bindData() {
		track = getIntent().getParcelableExtra("tomv");
		progress = new ProgressDialog(ActivityMV.this);
		progress.setMessage(MRadarUtil.getString(getApplicationContext(), R.string.loading));
		// Cancelling only dismisses the dialog; the request is not tied to it here and its
		// callbacks still run.
		progress.setCancelable(true);
		list = new ArrayList<MV>();
		// The locale check picks both the screen title and which source is queried.
		if (MRadarUtil.isCH(getApplicationContext())) {
			setTitle("音悦台MV");
			getData();
		} else {
			setTitle("Youtube videos");
			getDataFromYouTube();
		}
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Any exception from building or starting the intent, such as a null MV URL, is
				// printed and the tap is ignored.
				try{
					Intent it = new Intent(Intent.ACTION_VIEW);
					it.setData(Uri.parse(list.get(position).getMvUrl()));
					//此方法可以让用户自行选择打开方式，包括系统浏览器
					it = Intent.createChooser(it, null);
					startActivity(it);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
	}

	private void getData() {
		if (!NetUtil.isNetworkEnable(getApplicationContext())) {
			MRadarUtil.show(getApplicationContext(), R.string.connect_error);
		} else {
			// With no track there is no artist or title to search, so no request is sent and no
			// dialog appears.
			if (track == null) {
				return;
			}
			RequestParams params = new RequestParams();
			params.add("artist", track.getArtist());
			params.add("title", track.getName());
			MRadarRestClient.get("http://music.vendor.example/musicData/getmv_yyt.php", params,
					new JsonHttpResponseHandler() {
						// Only the JSONArray form of onSuccess is handled for this endpoint.
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONArray response) {
							super.onSuccess(statusCode, headers, response);
							// Results are appended without clearing the list, and an empty result
							// shows no message on this path.
							list.addAll(JSONLogin.getMVList(response));
							if (list.size() > 0) {
								// The adapter is created once, on the first non-empty result;
								// later results reuse it and only need a refresh.
								if (adapter == null) {
									adapter = new AdapterMV(ActivityMV.this,
											list);
									listview.setAdapter(adapter);
								} else {
									adapter.notifyDataSetChanged();
								}
							}
						}

						// The two onFailure overloads cover a plain-text body and a JSON-object
						// error body, and both show the same load-failure toast.
						@Override
						public void onFailure(int statusCode, Header[] headers,
								String responseString, Throwable throwable) {
							super.onFailure(statusCode, headers, responseString,
									throwable);
							MRadarUtil.show(getApplicationContext(), R.string.loadfail);
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							super.onFailure(statusCode, headers, throwable,
									errorResponse);
							MRadarUtil.show(getApplicationContext(), R.string.loadfail);
						}

						@Override
						public void onStart() {
							super.onStart();
							// progress may already be null after onDestroy, so a late callback
							// skips the dialog.
							if (progress != null) {
								progress.show();
							}
						}

						@Override
						public void onFinish() {
							super.onFinish();
							if (progress != null) {
								progress.dismiss();
							}
						}
					});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the reference makes callbacks that arrive after destroy skip show and dismiss.
		progress = null;
	}

	/*
	 * gdata.youtube.com/feeds/api/videos?vq=<title>&start-index=1&max-results=10&alt=json
	 */
	private void getDataFromYouTube() {
		if (!NetUtil.isNetworkEnable(getApplicationContext())) {
			MRadarUtil.show(getApplicationContext(), R.string.connect_error);
		} else {
			RequestParams params = new RequestParams();
			// Searches by track title only; start-index 1 with max-results 10 asks for the first
			// ten entries as JSON.
			params.add("vq", track.getName());
			params.add("start-index", "1");
			params.add("max-results", "10");
			params.add("alt", "json");
			MRadarRestClient.get("http://gdata.youtube.com/feeds/api/videos", params,
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							super.onSuccess(statusCode, headers, response);
							// Clearing first means a repeated response replaces the list instead
							// of growing it.
							list.clear();
							list.addAll(JSONLogin.getMVListFromYouTube(response));
							if (list.size() > 0) {
								if (adapter == null) {
									adapter = new AdapterMV(ActivityMV.this,
											list);
									listview.setAdapter(adapter);
								} else {
									adapter.notifyDataSetChanged();
								}
							}else{
								MRadarUtil.show(getApplicationContext(), R.string.noinfo);
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								String responseString, Throwable throwable) {
							super.onFailure(statusCode, headers, responseString,
									throwable);
							MRadarUtil.show(getApplicationContext(), R.string.loadfail);
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							super.onFailure(statusCode, headers, throwable,
									errorResponse);
							MRadarUtil.show(getApplicationContext(), R.string.loadfail);
						}

						@Override
						public void onStart() {
							super.onStart();
							if (progress != null) {
								progress.show();
							}
						}

						@Override
						public void onFinish() {
							super.onFinish();
							if (progress != null) {
								progress.dismiss();
							}
						}
					});
		}
	}
}
