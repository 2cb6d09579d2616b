/*
 * Shows each offered tag as a check box row and keeps the checked ones in a list separate from the
 * full list it was given. A tap toggles the tag in that list, re-syncs the box and reports the new
 * count to the listener if one is set. getList hands out that same live list, so callers also see
 * later taps.
 */
package com.brirebex.musicclient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.brirebex.musicclient.api.LoginInfoTag;
import com.brirebex.musicclient.googleplay.R;

import java.util.ArrayList;
import java.util.List;

/** Every tag the server offers, each with a check box; tells the listener how many are checked. */
public class AdapterLogininfoTypeTotal extends BaseAdapter {

	public interface TextCheckListener {
		void checkChange(int num);
	}

	private final Context mContext;
	private final List<LoginInfoTag> mList;
	/**
	 * Membership goes by contains and remove, so it follows LoginInfoTag's equals.
	 */
	private final List<LoginInfoTag> mChecked = new ArrayList<LoginInfoTag>();
	private TextCheckListener mListener;

	public AdapterLogininfoTypeTotal(Context context, List<LoginInfoTag> list) {
		mContext = context;
		mList = list;
	}

	public void setListener(TextCheckListener listener) {
		mListener = listener;
	}

	/** The checked tags, in the order they were checked. */
	public List<LoginInfoTag> getList() {
		return mChecked;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_logininfo_type_total, parent, false);
			// Attached once per inflated box. The tag is read from the view at tap time, so the
			// handler follows whatever row the box is rebound to.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LoginInfoTag tag = (LoginInfoTag) v.getTag();
					if (mChecked.contains(tag)) {
						mChecked.remove(tag);
					} else {
						mChecked.add(tag);
					}
					((CheckBox) v).setChecked(mChecked.contains(tag));
					if (mListener != null) {
						mListener.checkChange(mChecked.size());
					}
				}
			});
		}
		LoginInfoTag tag = mList.get(position);
		CheckBox box = (CheckBox) convertView;
		box.setTag(tag);
		box.setText(tag.getTag_name());
		// Restores the state from mChecked, since a reused box still shows its last tag's state.
		box.setChecked(mChecked.contains(tag));
		return convertView;
	}
}
