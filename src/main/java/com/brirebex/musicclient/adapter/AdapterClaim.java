/*
 * Binds a leaderboard list to rows. getView fills a recycled row from the OrmClaim at that
 * position, loads the avatar through the app's shared bitmap loader, and sets a click that opens
 * that user's page through ActivityOthers. The mode given at construction picks only the score
 * text, and the list order is taken as the rank order.
 */
package com.brirebex.musicclient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirebex.musicclient.googleplay.ActivityOthers;
import com.brirebex.musicclient.googleplay.AppMRadar;
import com.brirebex.musicclient.googleplay.R;
import com.brirebex.musicclient.orm.social.OrmClaim;

import java.util.List;

/**
 * 排行榜的用户行：名次、头像、昵称、签名和分数。mode 0 是发现榜（分数是发现的歌曲数），
 * mode 1 是哼唱榜（分数是哼唱的得分）。点一行打开这个用户的主页。
 */
public class AdapterClaim extends BaseAdapter {
	public static final int MODE_CLAIM = 0;
	public static final int MODE_HUM = 1;

	private Context mContext;
	private LayoutInflater mInflater;
	private List<? extends OrmClaim> mList;
	/**
	 * Set once in the constructor; any value other than MODE_HUM gets the discovery score text.
	 */
	private int mode;

	public AdapterClaim(Context context, List<? extends OrmClaim> list, int mode) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mList = list;
		this.mode = mode;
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
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_claim_rank, parent, false);
			holder = new ViewHolder();
			holder.tv_rank = (TextView) convertView.findViewById(R.id.tv_rank);
			holder.iv_user = (ImageView) convertView.findViewById(R.id.iv_user);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_desc = (TextView) convertView.findViewById(R.id.tv_desc);
			holder.tv_score = (TextView) convertView.findViewById(R.id.tv_score);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final OrmClaim claim = mList.get(position);
		// The rank is the position plus one, so the list must arrive sorted: position 0 shows "1".
		holder.tv_rank.setText(String.valueOf(position + 1));
		// Setting the default icon first clears the avatar a recycled row kept from its last user
		// while the new one loads.
		holder.iv_user.setImageResource(R.drawable.user_icon);
		AppMRadar.getInstance().getFinalBitmap().display(holder.iv_user, claim.getPhotoUrl(), false);
		holder.tv_name.setText(claim.getNickname());
		holder.tv_desc.setText(claim.getIdesc());
		// Each "%" in the template becomes the score: a template "% pts" with score 12 gives "12
		// pts".
		holder.tv_score.setText(mContext.getString(mode == MODE_HUM ? R.string.rank_hum_score : R.string.rank_claim_score)
				.replace("%", String.valueOf(claim.getScore())));
		// The listener is set on every bind, so a recycled row opens the user it shows now and not
		// the one it was first made for.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityOthers.toActivity(mContext, claim.getUid(), claim.getNickname(), claim.getPhotoUrl(), false);
			}
		});
		return convertView;
	}

	static class ViewHolder {
		TextView tv_rank;
		ImageView iv_user;
		TextView tv_name;
		TextView tv_desc;
		TextView tv_score;
	}
}
