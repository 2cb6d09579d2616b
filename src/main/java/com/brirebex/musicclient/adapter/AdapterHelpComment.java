/*
 * Binds each OrmHelpComment to a row held in a public ViewHolder. The OrmUserHelp given at
 * construction is used only to find the adopted answer. Avatar taps go to the listener set by
 * setListener, which receives the row's holder and position. A text that answers another user gets
 * a reply prefix built from a string resource.
 */
package com.brirebex.musicclient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirebex.musicclient.googleplay.AppMRadar;
import com.brirebex.musicclient.googleplay.R;
import com.brirebex.musicclient.orm.social.OrmHelpComment;
import com.brirebex.musicclient.orm.social.OrmUserHelp;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.widget.RoundImageView;
import com.brirebex.musicclient.widget.TopicUtil;

import java.util.List;

/**
 * The answers to a help request (item_help_comment): author, time, text with the answered user,
 * and the adopted mark on the answer the asker adopted. A tap on the avatar goes to the listener.
 */
public class AdapterHelpComment extends BaseAdapter {

	public interface OnHelpCommentClickListener {
		void onUserClicked(ViewHolder holder, int pos);
	}

	public static class ViewHolder {
		public RoundImageView iv_user;
		public TextView tv_name;
		public TextView tv_time;
		public TextView tv_content;
		public ImageView iv_adoption;
		/**
		 * Updated on every bind, so after recycling it names the row the holder shows now.
		 */
		public int position;
	}

	private Context mContext;
	private List<OrmHelpComment> mComments;
	private OrmUserHelp mHelp;
	/**
	 * May stay null, and avatar taps are then ignored.
	 */
	private OnHelpCommentClickListener mListener;

	public AdapterHelpComment(Context context, List<OrmHelpComment> comments, OrmUserHelp help) {
		mContext = context;
		mComments = comments;
		mHelp = help;
	}

	public void setListener(OnHelpCommentClickListener listener) {
		mListener = listener;
	}

	@Override
	public int getCount() {
		return mComments.size();
	}

	@Override
	public Object getItem(int position) {
		return mComments.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_help_comment, parent, false);
			holder = new ViewHolder();
			holder.iv_user = (RoundImageView) convertView.findViewById(R.id.iv_user);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_posttime);
			holder.tv_content = (TextView) convertView.findViewById(R.id.content);
			holder.iv_adoption = (ImageView) convertView.findViewById(R.id.iv_adoption);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.position = position;
		OrmHelpComment comment = mComments.get(position);
		AppMRadar.getInstance().getFinalBitmap().display(holder.iv_user, comment.getUser_photourl(), false);
		holder.tv_name.setText(comment.getUser_nickname());
		holder.tv_time.setText(TopicUtil.Unix2LocalStamp(mContext, comment.getTime()));
		String text = comment.getText();
		// The prefix needs a non-empty answered nickname and an answered uid other than "0"; a
		// null uid also passes the last test.
		if (comment.getPuser_nickname() != null && comment.getPuser_nickname().length() > 0 && !"0".equals(comment.getPuid())) {
			// Each "%" in the reply template becomes the nickname, followed by a space and the
			// text: template "To %:", nickname "N" and text "hi" give "To N: hi".
			text = MRadarUtil.getString(mContext, R.string.helpinfo_reply).replace("%", comment.getPuser_nickname()) + " " + text;
		}
		holder.tv_content.setText(text);
		// Marked only when the help and the comment's id are both present and the id equals the
		// help's adopt id.
		boolean adopted = mHelp != null && comment.getId() != null && comment.getId().equals(mHelp.getAdopt_id());
		holder.iv_adoption.setVisibility(adopted ? View.VISIBLE : View.GONE);
		// Set on every bind, so the final holder and position it captures match what the row shows
		// now.
		holder.iv_user.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onUserClicked(holder, position);
				}
			}
		});
		return convertView;
	}
}
