package com.brirebex.musicclient.synchronization;

import android.content.Context;
import android.text.TextUtils;

import com.brirebex.musicclient.orm.playlist.OrmFavorite;
import com.brirebex.musicclient.orm.playlist.PlaylistHelper;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUrl;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Syncs the favourite songs with the account (kind "fav", keyed by md5; the rows carry name,
 * artist, album and md5 as in DoresoJSON). Unlike the other synchronizers it works in the
 * background (its callers are on the UI thread): pull takes in the account's favourites, drops the
 * ones removed elsewhere, then sends the ones added or removed here (push, which MRadarUtil.addFav
 * calls for each change).
 */
public class FavSynchronizator {

	private final Context mContext;

	public FavSynchronizator(Context context) {
		mContext = context.getApplicationContext();
	}

	private static RequestParams params() {
		RequestParams params = new RequestParams();
		params.put("token", MRadar.Login.TOKEN);
		params.put("uid", MRadar.Login.UID);
		params.put("kind", "fav");
		return params;
	}

	public void pull() {
		if (TextUtils.isEmpty(MRadar.Login.UID)) {
			return;
		}
		MRadarRestClient.post(MRadarUrl.SYNC_PULL, params(), new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response.optInt("status") == 1) {
					merge(response.optJSONArray("data"));
				}
			}
		});
	}

	private void merge(JSONArray data) {
		PlaylistHelper helper = PlaylistHelper.getHelper(mContext);
		try {
			Set<String> server = new HashSet<String>();
			for (int i = 0; data != null && i < data.length(); i++) {
				JSONObject o = data.getJSONObject(i);
				String md5 = o.optString("md5");
				server.add(md5);
				if (helper.getFavouriteDao().queryForEq("md5", md5).isEmpty()) {
					OrmFavorite fav = new OrmFavorite();
					fav.setMd5(md5);
					fav.setTitle(o.optString("name", null));
					fav.setArtist(o.optString("artist", null));
					fav.setAblum(o.optString("album", null));
					fav.setType(0);
					helper.getFavouriteDao().create(fav);
				}
			}
			List<OrmFavorite> all = helper.getFavouriteDao().queryForAll();
			for (OrmFavorite fav : all) {
				if (fav.getType() == 0 && !server.contains(fav.getMd5())) {
					helper.getFavouriteDao().delete(fav);
				} else if (fav.getType() != 0) {
					push(mContext, fav);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			helper.close();
		}
	}

	/**
	 * Sends one change of the favourites when an account is logged in: type 1 adds, type 2
	 * removes; once the server has it the row becomes type 0, or goes.
	 */
	public static void push(Context context, OrmFavorite fav) {
		if (fav == null || TextUtils.isEmpty(MRadar.Login.UID)) {
			return;
		}
		final Context app = context.getApplicationContext();
		final int id = fav.getId();
		final int type = fav.getType();
		RequestParams params = params();
		String url;
		try {
			if (type == 1) {
				JSONObject o = new JSONObject();
				o.put("synkey", fav.getMd5());
				o.put("md5", fav.getMd5());
				o.put("name", fav.getTitle());
				o.put("artist", fav.getArtist());
				o.put("album", fav.getAblum());
				params.put("data", new JSONArray().put(o).toString());
				url = MRadarUrl.SYNC_PUSH;
			} else if (type == 2) {
				params.put("keys", new JSONArray().put(fav.getMd5()).toString());
				url = MRadarUrl.SYNC_DELETE;
			} else {
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		MRadarRestClient.post(url, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response.optInt("status") != 1) {
					return;
				}
				PlaylistHelper helper = PlaylistHelper.getHelper(app);
				try {
					OrmFavorite row = helper.getFavouriteDao().queryForId(id);
					// Changed again meanwhile: that change sends itself.
					if (row != null && row.getType() == type) {
						if (type == 1) {
							row.setType(0);
							helper.getFavouriteDao().update(row);
						} else {
							helper.getFavouriteDao().delete(row);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					helper.close();
				}
			}
		});
	}
}
