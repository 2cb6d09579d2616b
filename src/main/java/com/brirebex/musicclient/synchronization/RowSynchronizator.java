package com.brirebex.musicclient.synchronization;

import android.content.Context;
import android.text.TextUtils;

import com.brirebex.musicclient.orm.main.SyncRow;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUrl;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Mirrors one kind of row (see SyncRow) between a local table and the logged-in account on the
 * server, on the calling thread (HistorySynService's worker): pushAdd sends the new and changed
 * rows, pushDelete the deletions, pull takes in what the account has, closeAllOldData drops the
 * rows of another account. Rows are written straight through the DAO, so nothing is reported to
 * the observers again. The server tells rows apart by "synkey" (keyOf). The constructor only
 * keeps the context: HistorySynService builds its synchronizers before it is attached.
 */
abstract class RowSynchronizator<T extends SyncRow, H extends OrmLiteSqliteOpenHelper> {

	protected final Context mContext;
	private final String mKind;

	RowSynchronizator(Context context, String kind) {
		mContext = context;
		mKind = kind;
	}

	protected abstract H openHelper();

	protected abstract Dao<T, ?> getDao(H helper);

	/** Whether a row of the table is of this synchronizer's kind. */
	protected abstract boolean isMine(T row);

	protected abstract String keyOf(T row);

	protected abstract JSONObject toJson(T row) throws JSONException;

	protected abstract T fromJson(JSONObject o) throws JSONException;

	/** Whether a pending row is ready to be sent. */
	protected boolean isToPush(T row) {
		return true;
	}

	/** Removes a row of this device only. */
	protected void removeLocal(H helper, T row) throws Exception {
		getDao(helper).delete(row);
	}

	private List<T> rows(H helper, int syn, String uid) throws Exception {
		List<T> list = new ArrayList<T>();
		for (T row : getDao(helper).queryForEq(SyncRow.SYN, syn)) {
			if (isMine(row) && uid.equals(row.getUid())) {
				list.add(row);
			}
		}
		return list;
	}

	public void pushAdd() {
		String uid = MRadar.Login.UID;
		if (TextUtils.isEmpty(uid)) {
			return;
		}
		H helper = openHelper();
		try {
			List<T> rows = new ArrayList<T>();
			JSONArray data = new JSONArray();
			for (T row : rows(helper, SyncRow.SYN_ADD, uid)) {
				if (isToPush(row)) {
					rows.add(row);
					data.put(toJson(row).put("synkey", keyOf(row)));
				}
			}
			if (rows.isEmpty()) {
				return;
			}
			RequestParams params = new RequestParams();
			params.put("data", data.toString());
			if (request(MRadarUrl.SYNC_PUSH, params) == null) {
				return;
			}
			for (T row : rows) {
				// A row changed again (or deleted) meanwhile is sent by the next command.
				getDao(helper).refresh(row);
				if (row.getSyn() == SyncRow.SYN_ADD) {
					row.setSyn(SyncRow.SYN_DONE);
					getDao(helper).update(row);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			helper.close();
		}
	}

	public void pushDelete() {
		String uid = MRadar.Login.UID;
		if (TextUtils.isEmpty(uid)) {
			return;
		}
		H helper = openHelper();
		try {
			List<T> rows = rows(helper, SyncRow.SYN_DELETE, uid);
			if (rows.isEmpty()) {
				return;
			}
			JSONArray keys = new JSONArray();
			for (T row : rows) {
				keys.put(keyOf(row));
			}
			RequestParams params = new RequestParams();
			params.put("keys", keys.toString());
			if (request(MRadarUrl.SYNC_DELETE, params) != null) {
				for (T row : rows) {
					removeLocal(helper, row);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			helper.close();
		}
	}

	/**
	 * Adds the account's rows that are not here; drops the account's synced rows that the
	 * account no longer has. Rows waiting to be sent are left as they are.
	 */
	public void pull() {
		String uid = MRadar.Login.UID;
		if (TextUtils.isEmpty(uid)) {
			return;
		}
		JSONObject answer = request(MRadarUrl.SYNC_PULL, new RequestParams());
		if (answer == null) {
			return;
		}
		JSONArray data = answer.optJSONArray("data");
		H helper = openHelper();
		try {
			Map<String, T> local = new HashMap<String, T>();
			for (T row : getDao(helper).queryForAll()) {
				if (isMine(row)) {
					local.put(keyOf(row), row);
				}
			}
			Set<String> keys = new HashSet<String>();
			for (int i = 0; data != null && i < data.length(); i++) {
				JSONObject o = data.getJSONObject(i);
				String key = o.optString("synkey");
				keys.add(key);
				if (!local.containsKey(key)) {
					T row = fromJson(o);
					row.setUid(uid);
					row.setSyn(SyncRow.SYN_DONE);
					getDao(helper).create(row);
				}
			}
			for (Map.Entry<String, T> e : local.entrySet()) {
				T row = e.getValue();
				if (uid.equals(row.getUid()) && row.getSyn() == SyncRow.SYN_DONE && !keys.contains(e.getKey())) {
					removeLocal(helper, row);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			helper.close();
		}
	}

	/** Drops the rows of another account (they stay on the server); rows of nobody stay here. */
	public void closeAllOldData() {
		String uid = MRadar.Login.UID;
		H helper = openHelper();
		try {
			for (T row : getDao(helper).queryForAll()) {
				if (isMine(row) && !TextUtils.isEmpty(row.getUid()) && !row.getUid().equals(uid)) {
					removeLocal(helper, row);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			helper.close();
		}
	}

	/**
	 * A synchronous POST for the logged-in account, with the kind; the answer when its status is
	 * 1, else null.
	 */
	private JSONObject request(String url, RequestParams params) {
		params.put("token", MRadar.Login.TOKEN);
		params.put("uid", MRadar.Login.UID);
		params.put("kind", mKind);
		String body = MRadarRestClient.postSync(url, params);
		if (body == null) {
			return null;
		}
		try {
			JSONObject o = new JSONObject(body);
			return o.optInt("status") == 1 ? o : null;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
}
