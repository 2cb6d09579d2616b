/*
 * Puts two lists end to end in one adapter. Positions below the unidentified count map to
 * OrmUnidentify, and the rest map to OrmHistory shifted by that count. In delete mode, setCheck
 * and delAll keep a position-keyed map of Status entries, which getList hands to the caller to
 * find the ids to delete; setDelete empties it.
 */
package com.brirebex.musicclient.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brirebex.musicclient.googleplay.R;
import com.brirebex.musicclient.orm.history.OrmHistory;
import com.brirebex.musicclient.orm.history.OrmUnidentify;
import com.brirebex.musicclient.record.DoresoJSON;
import com.brirebex.musicclient.record.DoresoMusicTrack;

import java.util.List;

/**
 * The rows of a history page: the unidentified recordings first (when given), then the results.
 * In delete mode each row has a check box; the marked rows are kept by position.
 */
public class AdapterHistory extends BaseAdapter {

	/** A marked row: type 0 a history row, 1 an unidentified recording. */
	public static class Status {
		/**
		 * 1 for an unidentified recording and 0 for a history row, telling which list _id came
		 * from.
		 */
		public int type;
		public long _id;
		public int position;
	}

	private final Context mContext;
	private final List<OrmHistory> mHistory;
	private final List<OrmUnidentify> mUnidentify;
	private boolean mDelete;
	private final SparseArray<Status> mChecked = new SparseArray<Status>();

	public AdapterHistory(Context context, List<OrmHistory> history, List<OrmUnidentify> unidentify) {
		mContext = context;
		mHistory = history;
		mUnidentify = unidentify;
	}

	/** The songs of a saved result. */
	public static DoresoMusicTrack[] getHistoryData(OrmHistory history) {
		// The stored bytes become a String in the platform's default charset before DoresoJSON
		// parses them into tracks.
		return DoresoJSON.GetJSONString(new String(history.getData()));
	}

	private int unidentified() {
		return mUnidentify == null ? 0 : mUnidentify.size();
	}

	@Override
	public int getCount() {
		return unidentified() + mHistory.size();
	}

	@Override
	public Object getItem(int position) {
		// With 2 unidentified and 3 history rows the count is 5, and position 3 gives history
		// index 1.
		return position < unidentified() ? mUnidentify.get(position) : mHistory.get(position - unidentified());
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public boolean getDelete() {
		return mDelete;
	}

	public void setDelete(boolean delete) {
		mDelete = delete;
		// Marks are keyed by position, so they are dropped whenever the mode changes instead of
		// being carried over.
		mChecked.clear();
		notifyDataSetChanged();
	}

	public SparseArray<Status> getList() {
		return mChecked;
	}

	/** Marks or unmarks the row. */
	public void setCheck(int position) {
		if (mChecked.get(position) != null) {
			mChecked.remove(position);
		} else {
			Status s = new Status();
			s.position = position;
			s.type = position < unidentified() ? 1 : 0;
			s._id = position < unidentified() ? mUnidentify.get(position).get_id()
					: mHistory.get(position - unidentified()).get_id();
			mChecked.put(position, s);
		}
		notifyDataSetChanged();
	}

	/** Marks every row, or none. */
	public void delAll(boolean all) {
		// Clearing first makes each setCheck below a mark, never an unmark.
		mChecked.clear();
		if (all) {
			for (int i = 0; i < getCount(); i++) {
				setCheck(i);
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : View.inflate(mContext, R.layout.item_history, null);
		TextView title = (TextView) view.findViewById(R.id.tv_title);
		TextView status = (TextView) view.findViewById(R.id.tv_unidentfy_status);
		TextView date = (TextView) view.findViewById(R.id.tv_date);
		CheckBox check = (CheckBox) view.findViewById(R.id.cb_check);
		if (position < unidentified()) {
			title.setText(R.string.noresult_title_nosong1);
			status.setText(R.string.noresult_msg_nonet);
			status.setVisibility(View.VISIBLE);
			date.setText("");
		} else {
			OrmHistory h = mHistory.get(position - unidentified());
			// The description is trimmed and its line breaks become " / ", so "A\nB\n" shows as "A
			// / B".
			title.setText(h.getDesc().trim().replace("\n", " / "));
			status.setVisibility(View.GONE);
			date.setText(h.getDate());
		}
		check.setVisibility(mDelete ? View.VISIBLE : View.GONE);
		check.setChecked(mChecked.get(position) != null);
		return view;
	}
}
