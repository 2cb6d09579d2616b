/*
 * Shows the user's favourite songs, merging a server-side collection list into a local favourites
 * table and displaying that table. On every resume, bindData fetches the collected songs and
 * inserts any track whose md5 is not yet stored, as type 0. It then rebuilds list_common from the
 * rows of type 0 or 1 and refreshes the adapter. The list, adapter, view and helper come from the
 * inherited ActivityCommonList state. Deleting does not remove rows: it sets them to type 2, which
 * drops them out of the list query.
 */
package com.brirebex.musicclient.googleplay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.AdapterView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brirebex.musicclient.adapter.AdapterCommonList;
import com.brirebex.musicclient.orm.playlist.OrmFavorite;
import com.brirebex.musicclient.record.DoresoJSON;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUtil;

import java.sql.SQLException;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class ActivityFavourite extends ActivityCommonList implements
		View.OnClickListener {

	/**
	 * Starts the screen with no extras; all data is loaded from the database and the server.
	 */
	public static void toActivity(Context context) {
		Intent intent = new Intent(context, ActivityFavourite.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_localsonglist);
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the screen, not only after creation, so each visit re-syncs with
		// the server.
		bindData();
	}

	private void bindData() {
		// 收藏列表
		RequestParams requestParams = new RequestParams();
		requestParams.add("type", "song");
		requestParams.add("token", MRadar.Login.TOKEN);

		// uid and obj_uid are both the logged-in user, so the request asks for this user's own
		// collection.
		RequestParams userParams = new RequestParams();
		userParams.add("uid", MRadar.Login.UID);
		userParams.add("obj_uid", MRadar.Login.UID);
		String url = "https://app.example/apptest/v2.php/sns/user/get_collect_list";
		MRadarRestClient.post(url, requestParams, userParams, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				// If the database helper is gone, the whole reply is ignored and nothing is
				// stored.
				if (mHelper != null) {
					Logger.e("result", response.toString());
					DoresoMusicTrack[] tracks = DoresoJSON
							.GetJSONString(response);
					// Tracks are matched by md5 and inserted only when no row has that md5, so
					// repeated syncs add nothing twice; for example, 3 returned tracks with 1
					// already stored add 2 rows.
					for (DoresoMusicTrack track : tracks) {
						String md5 = track.getMd5();
						try {
							List<OrmFavorite> favorites = mHelper
									.getFavouriteDao().queryForEq("md5", md5);
							if (favorites.size() == 0) {
								OrmFavorite fav = new OrmFavorite();
								fav.setAblum(track.getAlbum());
								fav.setMd5(md5);
								fav.setArtist(track.getArtist());
								fav.setTitle(track.getName());
								// Type 0 marks rows that came from the server; loadData shows
								// types 0 and 1.
								fav.setType(0);
								mHelper.getFavouriteDao().create(fav);
							}
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
					// The list is rebuilt from the database, not from the reply, so entries
					// already stored locally stay visible.
					loadData();
					adapter_common.notifyDataSetChanged();
				}
			}
			// String replies and failures are ignored, so the list keeps what loadData read from
			// the database.
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			}
		});
	}

	@Override
	protected void initView() {
		super.initView();
		// Stored favourites are loaded before the adapter is built, so they show at once, before
		// the network reply.
		loadData();
		findViewById(R.id.btn_bottom_del).setOnClickListener(this);
		findViewById(R.id.btn_bottom_fav).setOnClickListener(this);
		adapter_common = new AdapterCommonList(this, list_common);
		listView.setAdapter(adapter_common);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// In delete mode, a tap toggles the row's selection instead of opening the track.
				if (adapter_common.isDel()) {
					adapter_common.setCheck(position);
				} else {
					ActivitySingle.toActivitySingle(ActivityFavourite.this,
							list_common.get(position), false, 10, 0L);
				}
			}
		});
	}

	/**
	 * The list is cleared first, so each call replaces its contents; if the query fails, it stays
	 * empty or partial.
	 */
	private void loadData() {
		list_common.clear();
		try {
			List<OrmFavorite> mFavorites = mHelper.getFavouriteDao()
					.queryBuilder().where().eq("type", 0).or().eq("type", 1)
					.query();
			for (int i = 0; i < mFavorites.size(); i++) {
				list_common.add(MRadarUtil.getDoresoMusicTrack(mFavorites
						.get(i)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void delFav() {
		// Keys of the delete array are positions in list_common, so they must be read before
		// loadData rebuilds the list.
		SparseIntArray array = adapter_common.getDelArray();
		for (int i = 0; i < array.size(); i++) {
			try {
				// The track id is parsed as the integer primary key of the favourites row.
				OrmFavorite orm = mHelper.getFavouriteDao().queryForId(
						Integer.parseInt(list_common.get(array.keyAt(i))
								.getId()));
				// Type 2 hides the row from loadData's query, which only selects types 0 and 1.
				orm.setType(2);
				mHelper.getFavouriteDao().update(orm);
				MRadarUtil.addFav(ActivityFavourite.this, mHelper, orm);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		loadData();
		// Leaves delete mode by hiding the bottom bar once the selection has been processed.
		if (adapter_common.isDel()) {
			setBottomViewStatus(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_bottom_fav:
			// The collect button only acts while rows can be selected.
			if (adapter_common.isDel()) {
				addToGedan();
			}
			break;
		case R.id.btn_bottom_del:
			delFav();
			break;
		default:
			break;
		}
	}
}
