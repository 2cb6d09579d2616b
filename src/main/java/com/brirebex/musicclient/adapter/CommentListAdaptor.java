/*
 * Binds OrmComment items into comment rows through a newView/bindView pair called from getView.
 * Each row shows the author's icon, name, text, converted post time and an optional reply label.
 * Icon taps are passed to a CommentListener that the caller sets.
 */
package com.brirebex.musicclient.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brirebex.musicclient.googleplay.AppMRadar;
import com.brirebex.musicclient.googleplay.R;
import com.brirebex.musicclient.orm.social.OrmComment;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.widget.RoundImageView;
import com.brirebex.musicclient.widget.TopicUtil;

import java.util.ArrayList;

public class CommentListAdaptor extends BaseAdapter {

	private Context mContext;
	private CommentListener mListener;

	/**
	 * 评论的数据
	 */
	private ArrayList<OrmComment> mComments;

	public CommentListAdaptor(Context context, ArrayList<OrmComment> datas) {
		this.mContext = context;
		this.mComments = datas;
	}

	public void setListener(CommentListener mListener) {
		this.mListener = mListener;
	}

	/**
	 * Needs a view made by newView, because it reads the ViewHolderComment from the tag. The
	 * position stored there is the one the icon click later uses.
	 */
	public void bindView(View view, int position) {
		OrmComment comment = mComments.get(position);
		ViewHolderComment holder = (ViewHolderComment) view.getTag();
		holder.position = position;
		AppMRadar.getInstance().getFinalBitmap().display(holder.mIvUserIcon, comment.getIconUrl(), false);
		holder.mTvUserName.setText(comment.getUserName());
		holder.mTvContent.setText(comment.getContent());
		holder.mTvPostTime.setText(TopicUtil.Unix2LocalStamp(mContext, comment.getPostTime()));
		//判断是否是回复消息
		if(!TextUtils.isEmpty(comment.getPuid())){
			holder.tv_reply.setVisibility(View.VISIBLE);
			holder.tv_reply.setText(mContext.getResources().getString(R.string.helpinfo_reply).replace("%", comment.getPnickname()));
		}else{
			holder.tv_reply.setVisibility(View.GONE);
		}
	}

	public View newView(Context context, ViewGroup parent) {
		// Only the icon gets a click listener, so taps elsewhere in the row are not handled by
		// this adapter.
		View retView = LayoutInflater.from(context).inflate(R.layout.item_square_comment, null);
		ViewHolderComment holder = new ViewHolderComment();
		holder.mIvUserIcon = (RoundImageView) retView.findViewById(R.id.user_icon);
		holder.mIvUserIcon.setOnClickListener(holder);
		holder.mTvUserName = (TextView) retView.findViewById(R.id.user_name);
		holder.mTvContent = (TextView) retView.findViewById(R.id.content);
		holder.mTvPostTime = (TextView) retView.findViewById(R.id.time);
		holder.tv_reply = (TextView) retView.findViewById(R.id.tv_reply);
		retView.setTag(holder);
		return retView;
	}

	public class ViewHolderComment implements View.OnClickListener {

		RoundImageView mIvUserIcon;
		TextView mTvUserName, mTvContent, mTvPostTime;
		TextView tv_reply;
		int position;

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.user_icon:
				// The user id is turned into a string by concatenation so it can be compared with
				// the login UID. Taps on one's own comment, and taps made before setListener is
				// called, are ignored.
				if (!(mComments.get(position).getUserID() + "").equals(MRadar.Login.UID) && mListener != null)
					mListener.onUserIconClicked(mComments.get(position));

				break;
			}
		}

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
	public View getView(int position, View convertView, ViewGroup parent) {
		// A reused convertView skips inflation, but bindView still runs on every call so no stale
		// content stays visible.
		if(convertView == null)
			convertView = newView(mContext, parent);
		bindView(convertView, position);
		return convertView;
	}

	public interface CommentListener {
		public void onUserIconClicked(OrmComment ormComment);
	}

}
