/*
 * Adapts a list of OrmTopic to rows inflated from item_hall_topic. getView reuses recycled rows
 * through the ViewHolderTopic kept in each row's tag, updates the holder's position, and has bind
 * set every field again, so a recycled row keeps nothing from its earlier topic. Each holder is
 * the click listener for its own row's views. At click time it looks up the topic by its stored
 * position and passes it, with the holder, to the TopicItemClickListener, so the listener can
 * update that row's views. mType, fixed at construction, decides whether the favourites section
 * shows and whether long presses are taken.
 */
package com.brirebex.musicclient.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirebex.musicclient.googleplay.AppMRadar;
import com.brirebex.musicclient.googleplay.R;
import com.brirebex.musicclient.orm.social.OrmTopic;
import com.brirebex.musicclient.player.MusicTrack;
import com.brirebex.musicclient.util.MRadar;

import java.util.List;

/**
 * Feed cards (item_hall_topic). Type 0 is a user's favourite feeds, with the first comment and a
 * follow button for other authors; 1 another user's posts; 2 the logged-in user's own posts,
 * which alone offer deletion on a long press. Every tap goes to the TopicItemClickListener.
 */
public class TopicListAdaptor extends BaseAdapter {

	/**
	 * Passed as the type argument: TYPE_FAV shows the function section, TYPE_MINE registers the
	 * long press, and TYPE_OTHERS does neither.
	 */
	public static final int TYPE_FAV = 0;
	public static final int TYPE_OTHERS = 1;
	public static final int TYPE_MINE = 2;

	public interface TopicItemClickListener {
		void onViewLongClick(OrmTopic topic, int position);

		void onTotalSharedClicked(OrmTopic topic, ViewHolderTopic holder, int position);

		void onTotalLovedClicked(OrmTopic topic, ViewHolderTopic holder, int position);

		void onTotalCommentsClicked(OrmTopic topic, ViewHolderTopic holder, int position);

		void onOriginalClicked(OrmTopic topic, ViewHolderTopic holder, int position);

		void onIconClicked(OrmTopic topic, ViewHolderTopic holder, int position);

		/** The first commenter's icon. */
		void onIcon1Clicked(OrmTopic topic, ViewHolderTopic holder, int position);

		void onFollowClicked(OrmTopic topic, ViewHolderTopic holder, int position);

		/** The cover: play or pause. */
		void onArtworkClicked(OrmTopic topic, ViewHolderTopic holder, int position);

		/** The song's title: its page. */
		void onAlbumClicked(OrmTopic topic, ViewHolderTopic holder, int position);
	}

	private final Context mContext;
	/**
	 * The caller's list is read directly, so the size and lookups always reflect its current
	 * contents; the click handlers therefore check the stored position against the size.
	 */
	private final List<? extends OrmTopic> mTopics;
	private final int mType;
	/**
	 * May stay null; clicks and long presses then do nothing.
	 */
	private TopicItemClickListener mListener;

	public TopicListAdaptor(Context context, List<? extends OrmTopic> topics, int type) {
		mContext = context;
		mTopics = topics;
		mType = type;
	}

	public void setClickListener(TopicItemClickListener listener) {
		mListener = listener;
	}

	@Override
	public int getCount() {
		return mTopics.size();
	}

	@Override
	public Object getItem(int position) {
		return mTopics.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it does not follow a topic when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolderTopic holder;
		// A fresh row gets a new holder that finds its views once; a recycled row reuses the
		// holder stored in its tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_hall_topic, parent, false);
			holder = new ViewHolderTopic(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolderTopic) convertView.getTag();
		}
		// A recycled holder may have served another row, so its position must be renewed before
		// any click reads it.
		holder.position = position;
		bind(holder, mTopics.get(position));
		return convertView;
	}

	private void bind(ViewHolderTopic holder, OrmTopic topic) {
		holder.mTvUserName.setText(topic.getUserName());
		holder.mTvPostTime.setText(TopicUtil.Unix2LocalStamp(mContext, topic.getPostTime()));
		holder.mTvTitle.setText(topic.getTitle());
		holder.mTvArtist.setText(topic.getArtist());
		holder.mTvTotalListened.setText(TopicUtil.num2KString(topic.getTotalListened()));
		holder.mTvTotalLoved.setText(TopicUtil.num2KString(topic.getTotalLoved()));
		// The loved count carries its heart icon on the left, chosen by isLoved on each bind.
		holder.mTvTotalLoved.setCompoundDrawablesWithIntrinsicBounds(
				topic.isLoved() ? R.drawable.topic_loved_yes : R.drawable.topic_loved_no, 0, 0, 0);
		holder.mTvTotalShared.setText(TopicUtil.num2KString(topic.getTotalShared()));
		holder.mTvTotalComments.setText(TopicUtil.num2KString(topic.getTotalComments()));
		// Every branch sets visibility both ways, because a recycled row may still be hidden or
		// shown from its last topic.
		if (TextUtils.isEmpty(topic.getContent())) {
			holder.mTvContent.setVisibility(View.GONE);
		} else {
			holder.mTvContent.setVisibility(View.VISIBLE);
			holder.mTvContent.setText(topic.getContent());
		}

		// A forward names the post it came from.
		if (TextUtils.isEmpty(topic.getOriginalTopicID()) || "0".equals(topic.getOriginalTopicID())) {
			// An empty original ID or "0" counts as no original post.
			holder.mTvOriginal.setVisibility(View.GONE);
		} else {
			holder.mTvOriginal.setVisibility(View.VISIBLE);
			holder.mTvOriginal.setText(mContext.getString(R.string.topic_forward_from, topic.getOriginalUserName()));
		}

		// Favourites show the first comment and let the user follow the authors of others' posts.
		if (mType == TYPE_FAV) {
			holder.mLinearFunction.setVisibility(View.VISIBLE);
			// The first comment uses the same rule: an empty or "0" commenter ID hides it.
			if (TextUtils.isEmpty(topic.getC1UserID()) || "0".equals(topic.getC1UserID())) {
				holder.mLinearComment1.setVisibility(View.GONE);
			} else {
				holder.mLinearComment1.setVisibility(View.VISIBLE);
				holder.mTvComment1.setText(topic.getC1UserName() + ": " + topic.getC1Content());
				AppMRadar.getInstance().getFinalBitmap().display(holder.mIvIcon1, topic.getC1IconUrl(), false);
			}
			// The topic's user ID is compared as a string with MRadar.Login.UID; own posts get no
			// follow button.
			if (String.valueOf(topic.getUserID()).equals(MRadar.Login.UID)) {
				holder.mTvFollow.setVisibility(View.GONE);
			} else {
				holder.mTvFollow.setVisibility(View.VISIBLE);
				holder.mTvFollow.setText(topic.isFollowed() ? R.string.others_follow_yes : R.string.others_follow_no);
			}
		} else {
			// Types other than favourites hide the whole first-comment and follow section.
			holder.mLinearFunction.setVisibility(View.GONE);
		}

		// The play state is read only at bind time, so the icon changes only when the row is bound
		// again.
		holder.mIvCoverPlay.setImageResource(isPlaying(topic) ? R.drawable.topic_pause : R.drawable.topic_play);
		// The default background is set first, so a recycled row does not keep the last cover
		// while the new one loads.
		holder.mIvArtwork.setBackgroundResource(R.drawable.single_album_default);
		// The cover is requested by the topic's music ID.
		AppMRadar.getInstance().getFinalBitmap().display(holder.mIvArtwork,
				"http://music.service.example/apptest/v2.php/image/get_album?size=mid&md5=" + topic.getMusicID(), true);
		AppMRadar.getInstance().getFinalBitmap().display(holder.mIvUserIcon, topic.getIconUrl(), false);
	}

	/** Whether the player is playing this feed's song. */
	private boolean isPlaying(OrmTopic topic) {
		// True only when the player is playing and its current track has this topic's ID. Any
		// exception from these calls yields false, so the row shows the play icon.
		try {
			MusicTrack track = AppMRadar.getInstance().getIPlayerService().getCurTrack();
			return AppMRadar.getInstance().getIPlayerService().isPlaying() && track != null
					&& topic.getTopicID().equals(track.getTopicID());
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * An inner class, so it reads the adapter's listener, list and type directly.
	 */
	public class ViewHolderTopic implements View.OnClickListener, View.OnLongClickListener {
		public ImageView mIvUserIcon;
		public TextView mTvUserName;
		public TextView mTvPostTime;
		public TextView mTvFollow;
		public TextView mTvContent;
		public TextView mTvOriginal;
		public LinearLayout linear_tosingle;
		public ImageView mIvArtwork;
		public ImageView mIvCoverPlay;
		public TextView mTvTitle;
		public TextView mTvArtist;
		public TextView mTvTotalListened;
		public TextView mTvTotalLoved;
		public TextView mTvTotalShared;
		public TextView mTvTotalComments;
		public View mLinearFunction;
		public View mLinearComment1;
		public ImageView mIvIcon1;
		public TextView mTvComment1;
		/**
		 * The row's index in mTopics, renewed by getView on every bind.
		 */
		public int position;

		ViewHolderTopic(View view) {
			mIvUserIcon = (ImageView) view.findViewById(R.id.icon);
			mTvUserName = (TextView) view.findViewById(R.id.user_name);
			mTvPostTime = (TextView) view.findViewById(R.id.post_time);
			mTvFollow = (TextView) view.findViewById(R.id.follow);
			mTvContent = (TextView) view.findViewById(R.id.content);
			mTvOriginal = (TextView) view.findViewById(R.id.original);
			linear_tosingle = (LinearLayout) view.findViewById(R.id.linear_tosingle);
			mIvArtwork = (ImageView) view.findViewById(R.id.artwork);
			mIvCoverPlay = (ImageView) view.findViewById(R.id.play);
			mTvTitle = (TextView) view.findViewById(R.id.title);
			mTvArtist = (TextView) view.findViewById(R.id.artist);
			mTvTotalListened = (TextView) view.findViewById(R.id.total_listened);
			mTvTotalLoved = (TextView) view.findViewById(R.id.total_loved);
			mTvTotalShared = (TextView) view.findViewById(R.id.total_shared);
			mTvTotalComments = (TextView) view.findViewById(R.id.total_comment);
			mLinearFunction = view.findViewById(R.id.linear_function);
			mLinearComment1 = view.findViewById(R.id.linear_comment1);
			mIvIcon1 = (ImageView) view.findViewById(R.id.icon1);
			mTvComment1 = (TextView) view.findViewById(R.id.comment1);
			// Ten views get this holder as their click listener; taps on the comment text, title
			// or artist reach no callback from here.
			for (View v : new View[] { mIvUserIcon, mTvFollow, mTvOriginal, linear_tosingle, mIvArtwork, mIvCoverPlay,
					mTvTotalLoved, mTvTotalShared, mTvTotalComments, mIvIcon1 }) {
				v.setOnClickListener(this);
			}
			// Registered once, when the row is created; since mType is fixed per adapter, recycled
			// rows keep the right behaviour.
			if (mType == TYPE_MINE) {
				view.setOnLongClickListener(this);
			}
		}

		@Override
		public void onClick(View v) {
			// The position can be stale if the list has shrunk since the row was last bound; such
			// taps are dropped.
			if (mListener == null || position >= mTopics.size()) {
				return;
			}
			OrmTopic topic = mTopics.get(position);
			int id = v.getId();
			// The artwork and play views both go to onArtworkClicked; linear_tosingle goes to
			// onAlbumClicked.
			if (id == R.id.icon) {
				mListener.onIconClicked(topic, this, position);
			} else if (id == R.id.follow) {
				mListener.onFollowClicked(topic, this, position);
			} else if (id == R.id.original) {
				mListener.onOriginalClicked(topic, this, position);
			} else if (id == R.id.artwork || id == R.id.play) {
				mListener.onArtworkClicked(topic, this, position);
			} else if (id == R.id.linear_tosingle) {
				mListener.onAlbumClicked(topic, this, position);
			} else if (id == R.id.total_loved) {
				mListener.onTotalLovedClicked(topic, this, position);
			} else if (id == R.id.total_shared) {
				mListener.onTotalSharedClicked(topic, this, position);
			} else if (id == R.id.total_comment) {
				mListener.onTotalCommentsClicked(topic, this, position);
			} else if (id == R.id.icon1) {
				mListener.onIcon1Clicked(topic, this, position);
			}
		}

		@Override
		public boolean onLongClick(View v) {
			// Returning true consumes the long press, so no click follows it; with no listener,
			// false lets the press go on.
			if (mListener != null && position < mTopics.size()) {
				mListener.onViewLongClick(mTopics.get(position), position);
				return true;
			}
			return false;
		}
	}
}
