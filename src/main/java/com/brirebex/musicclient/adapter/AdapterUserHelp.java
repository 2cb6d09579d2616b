/*
 * Binds OrmUserHelp entries to item_hall_userhelp rows through a public, tag-stored ViewHolder,
 * and forwards each tap to one HelpClickListener with the row's position, doing nothing while none
 * is set. Playback state lives in the adapter as a single playing position plus a loading flag.
 * setPlaying changes both and redraws, and each bind derives the progress bar and play animation
 * from them. The mode passed in is only stored and read back through getMode.
 */
package com.brirebex.musicclient.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brirebex.musicclient.googleplay.AppMRadar;
import com.brirebex.musicclient.googleplay.R;
import com.brirebex.musicclient.orm.social.OrmUserHelp;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.widget.RoundImageView;
import com.brirebex.musicclient.widget.TopicUtil;

import java.util.List;

/**
 * Rows of help requests (item_hall_userhelp): asker, time, text, type badge, clip length and
 * answer count, with a play area for hummed and sung requests. Mode 1 is the user's own list,
 * mode 2 another user's. setPlaying marks the row whose clip plays and whether it is still loading.
 */
public class AdapterUserHelp extends BaseAdapter {

	/**
	 * Callbacks for the four tap targets of a row: avatar, play area, comment count and the rest
	 * of the row.
	 */
	public interface HelpClickListener {
		void onUserIconClicked(int pos);

		void onPlayClicked(ViewHolder holder, int pos);

		void onItemClicked(int pos);

		void onCommentClicked(int pos);
	}

	/**
	 * Public so onPlayClicked receivers can reach the row's views; position is rewritten on every
	 * bind, so it names the row the views show now.
	 */
	public static class ViewHolder {
		public RoundImageView iv_user;
		public ImageView iv_play_anim;
		public ImageView iv_adoption;
		public ProgressBar progress;
		public TextView tv_name;
		public TextView tv_time;
		public TextView tv_duration;
		public TextView tv_content;
		public TextView tv_comments;
		public RelativeLayout rela;
		public TextView btn_type;
		public LinearLayout linear_more;
		public int position;

		public ViewHolder() {
		}
	}

	private Context mContext;
	private List<OrmUserHelp> mHelps;
	private int mMode;
	private HelpClickListener mListener;
	/**
	 * -1 means no row is playing, because no position matches it.
	 */
	private int mPlayingPosition = -1;
	private boolean mLoading;

	public AdapterUserHelp(Context context, List<OrmUserHelp> helps, int mode) {
		mContext = context;
		mHelps = helps;
		mMode = mode;
	}

	public void setClickListener(HelpClickListener listener) {
		mListener = listener;
	}

	public int getMode() {
		return mMode;
	}

	/** position: the row playing, -1 none; loading: its clip is still being fetched. */
	public void setPlaying(int position, boolean loading) {
		mPlayingPosition = position;
		mLoading = loading;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mHelps.size();
	}

	@Override
	public Object getItem(int position) {
		return mHelps.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_hall_userhelp, parent, false);
			holder = new ViewHolder();
			holder.iv_user = (RoundImageView) convertView.findViewById(R.id.iv_user);
			holder.iv_play_anim = (ImageView) convertView.findViewById(R.id.iv_play_anim);
			holder.iv_adoption = (ImageView) convertView.findViewById(R.id.iv_adoption);
			holder.progress = (ProgressBar) convertView.findViewById(R.id.progress);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_posttime);
			holder.tv_duration = (TextView) convertView.findViewById(R.id.tv_duration);
			holder.tv_content = (TextView) convertView.findViewById(R.id.content);
			holder.tv_comments = (TextView) convertView.findViewById(R.id.tv_comments);
			holder.rela = (RelativeLayout) convertView.findViewById(R.id.rela);
			holder.btn_type = (TextView) convertView.findViewById(R.id.btn_type);
			holder.linear_more = (LinearLayout) convertView.findViewById(R.id.linear_more);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.position = position;
		OrmUserHelp help = mHelps.get(position);

		AppMRadar.getInstance().getFinalBitmap().display(holder.iv_user, help.getIcon_url(), false);
		holder.tv_name.setText(help.getNickname());
		// The stored time is multiplied by 1000 before formatting, e.g. 1500000000 becomes
		// 1500000000000.
		holder.tv_time.setText(TopicUtil.Unix2LocalStamp(mContext, help.getTime() * 1000L));
		holder.tv_content.setText(help.getText());
		// A count of zero leaves the text empty instead of showing 0.
		holder.tv_comments.setText(help.getComments_count() == 0 ? "" : String.valueOf(help.getComments_count()));
		// Appends a double quote to the length, so 12 shows as 12".
		holder.tv_duration.setText(help.getDuration() + "\"");
		// Only the status string "2" shows the adoption badge; any other value, null included,
		// hides it.
		holder.iv_adoption.setVisibility("2".equals(help.getStatus()) ? View.VISIBLE : View.GONE);
		holder.linear_more.setVisibility(View.GONE);

		// Made visible first because a reused row may have been hidden by a type 1 bind.
		holder.rela.setVisibility(View.VISIBLE);
		// Type 1 is a text request with no clip, so its play area is hidden; type 2 gets the hum
		// badge, and every other type gets the single badge.
		switch (help.getType()) {
		case 1:
			holder.btn_type.setBackgroundResource(R.drawable.shape_userhelp_text);
			holder.btn_type.setTextColor(mContext.getResources().getColor(R.color.sendhelp_text));
			holder.btn_type.setText(MRadarUtil.getString(mContext, R.string.sendhelp_text));
			holder.rela.setVisibility(View.GONE);
			break;
		case 2:
			holder.btn_type.setBackgroundResource(R.drawable.shape_userhelp_hum);
			holder.btn_type.setTextColor(mContext.getResources().getColor(R.color.sendhelp_hum));
			holder.btn_type.setText(MRadarUtil.getString(mContext, R.string.sendhelp_hum));
			break;
		default:
			holder.btn_type.setBackgroundResource(R.drawable.shape_userhelp_single);
			holder.btn_type.setTextColor(mContext.getResources().getColor(R.color.sendhelp_single));
			holder.btn_type.setText(MRadarUtil.getString(mContext, R.string.sendhelp_single));
			break;
		}

		boolean playing = position == mPlayingPosition;
		// The spinner shows only while this row's clip is loading. Once loading is false the
		// animation runs instead, and every other row shows the idle icon.
		holder.progress.setVisibility(playing && mLoading ? View.VISIBLE : View.GONE);
		if (playing && !mLoading) {
			// sendhelp_play is cast to AnimationDrawable on the next line, so it must be an
			// animation list for start to work.
			holder.iv_play_anim.setImageResource(R.drawable.sendhelp_play);
			((AnimationDrawable) holder.iv_play_anim.getDrawable()).start();
		} else {
			holder.iv_play_anim.setImageResource(R.drawable.userhelp_play_nor);
		}

		// Listeners are set on every bind because they capture this position; a reused row would
		// otherwise report the row it showed before.
		holder.iv_user.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onUserIconClicked(position);
				}
			}
		});
		// The play area also passes the holder, so the receiver can update that row's views
		// directly.
		holder.rela.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onPlayClicked(holder, position);
				}
			}
		});
		holder.tv_comments.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onCommentClicked(position);
				}
			}
		});
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onItemClicked(position);
				}
			}
		});
		return convertView;
	}
}
