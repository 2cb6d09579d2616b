/*
 * Maps history rows to the sync JSON and back, keyed by the row's _id. The package-private
 * constructor lets HistoryAutoSynchronizator reuse this mapping under the kind "auto_history"
 * while flipping isMine, so the two kinds split one table between them.
 */
package com.brirebex.musicclient.synchronization;

import android.content.Context;

import com.brirebex.musicclient.orm.history.HistoryHelper;
import com.brirebex.musicclient.orm.history.OrmHistory;
import com.j256.ormlite.dao.Dao;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;

/** Syncs the recognition history (the rows that are not auto history) with the account. */
public class HistorySynchronizator extends RowSynchronizator<OrmHistory, HistoryHelper> {

	/**
	 * The row's data bytes travel as UTF-8 text in the JSON and are turned back into bytes on
	 * pull.
	 */
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public HistorySynchronizator(Context context) {
		this(context, "history");
	}

	HistorySynchronizator(Context context, String kind) {
		super(context, kind);
	}

	@Override
	protected HistoryHelper openHelper() {
		return HistoryHelper.getHelper(mContext);
	}

	@Override
	protected Dao<OrmHistory, ?> getDao(HistoryHelper helper) {
		return helper.getDaoHistory();
	}

	@Override
	protected boolean isMine(OrmHistory row) {
		return !row.isAuto();
	}

	@Override
	protected String keyOf(OrmHistory row) {
		// The _id as text, so 42 gives "42". fromJson restores that _id, so a pulled row's key
		// matches the synkey it came with.
		return String.valueOf(row.get_id());
	}

	@Override
	protected JSONObject toJson(OrmHistory row) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("_id", row.get_id());
		// Null data is sent as "", so a pull brings it back as an empty array, not null.
		o.put("data", row.getData() == null ? "" : new String(row.getData(), UTF8));
		o.put("date", row.getDate());
		o.put("desc", row.getDesc());
		o.put("duration", row.getDuration());
		o.put("mark", row.getMark());
		o.put("md5", row.getMd5());
		o.put("success", row.getSuccess());
		o.put("type", row.getType());
		return o;
	}

	@Override
	protected OrmHistory fromJson(JSONObject o) throws JSONException {
		OrmHistory row = new OrmHistory();
		// Required: a pulled item without _id throws and ends the pull's loop.
		row.set_id(o.getLong("_id"));
		row.setData(o.optString("data").getBytes(UTF8));
		row.setDate(o.optString("date", null));
		row.setDesc(o.optString("desc", null));
		row.setDuration(o.optInt("duration"));
		row.setMark(o.optInt("mark"));
		row.setMd5(o.optString("md5", null));
		row.setSuccess(o.optInt("success"));
		row.setType(o.optInt("type"));
		return row;
	}
}
