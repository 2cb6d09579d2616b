package com.brirebex.musicclient.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brirebex.musicclient.googleplay.ActivityNewsInfo;
import com.brirebex.musicclient.googleplay.R;
import com.brirebex.musicclient.orm.history.HistoryHelper;
import com.brirebex.musicclient.orm.history.OrmNews;
import com.brirebex.musicclient.orm.social.OrmNotice;
import com.brirebex.musicclient.widget.TopicUtil;

import java.sql.SQLException;
import java.util.List;

/**
 * The rows of ActivityNews (item_news): first the news (OrmNews), then the system notices
 * (OrmNotice of type 3 or 11, which may be null). Type 1 is selection mode: a news row shows a
 * check box and a tap selects it into getMap (keyed by the news id); type 2 (or 0) is the normal
 * mode. In normal mode a tap on a news row marks it read, and a reply (NEWSTYPE_REPLY) opens in
 * ActivityNewsInfo; an activity news shows its whole text in the row.
 */
public class AdapterNews extends BaseAdapter {

	private final Context mContext;
	private final List<OrmNews> mNews;
	private final List<OrmNotice> mNotices;
	private final HistoryHelper mHistoryHelper;
	private final SparseArray<OrmNews> mMap = new SparseArray<OrmNews>();
	private int mType;

	public AdapterNews(Context context, List<OrmNews> news, List<OrmNotice> notices, HistoryHelper helper) {
		mContext = context;
		mNews = news;
		mNotices = notices;
		mHistoryHelper = helper;
	}

	/** 1: selection mode; 2: back to normal after the selection was confirmed. */
	public void setType(int type) {
		mType = type;
		notifyDataSetChanged();
	}

	/** The selected news, by id. */
	public SparseArray<OrmNews> getMap() {
		return mMap;
	}

	private int newsCount() {
		return mNews == null ? 0 : mNews.size();
	}

	@Override
	public int getCount() {
		return newsCount() + (mNotices == null ? 0 : mNotices.size());
	}

	@Override
	public Object getItem(int position) {
		return position < newsCount() ? mNews.get(position) : mNotices.get(position - newsCount());
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Holder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_news, parent, false);
			holder = new Holder();
			holder.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.content = (TextView) convertView.findViewById(R.id.content);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.unread = convertView.findViewById(R.id.unread);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		Object item = getItem(position);
		if (item instanceof OrmNews) {
			final OrmNews news = (OrmNews) item;
			boolean reply = news.getType() == OrmNews.NEWSTYPE_REPLY;
			holder.title.setText(reply ? news.getReply() : news.getTitle());
			String content = reply ? news.getUsercontent() : news.getContent();
			holder.content.setText(content);
			holder.content.setVisibility(TextUtils.isEmpty(content) ? View.GONE : View.VISIBLE);
			// Replies show a line; the text of an activity news is read in the row.
			holder.content.setSingleLine(reply);
			holder.time.setText(TopicUtil.Unix2LocalStamp(mContext, reply ? news.getReplytime() : news.getSort_key()));
			holder.unread.setVisibility(news.getReadtype() == 0 ? View.VISIBLE : View.GONE);
			holder.checkbox.setVisibility(mType == 1 ? View.VISIBLE : View.GONE);
			holder.checkbox.setChecked(mMap.get(news.getId()) != null);
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mType == 1) {
						if (mMap.get(news.getId()) != null) {
							mMap.remove(news.getId());
						} else {
							mMap.put(news.getId(), news);
						}
						holder.checkbox.setChecked(mMap.get(news.getId()) != null);
						return;
					}
					markRead(news);
					if (news.getType() == OrmNews.NEWSTYPE_REPLY) {
						ActivityNewsInfo.toActivity(mContext, news);
					}
				}
			});
		} else {
			OrmNotice notice = (OrmNotice) item;
			holder.title.setText(notice.getTitle());
			holder.content.setText(notice.getNicekname());
			holder.content.setVisibility(TextUtils.isEmpty(notice.getNicekname()) ? View.GONE : View.VISIBLE);
			holder.time.setText(TopicUtil.Unix2LocalStamp(mContext, notice.getTime()));
			holder.unread.setVisibility(notice.isRead() ? View.GONE : View.VISIBLE);
			holder.checkbox.setVisibility(View.GONE);
			convertView.setOnClickListener(null);
		}
		return convertView;
	}

	private void markRead(OrmNews news) {
		if (news.getReadtype() != 0) {
			return;
		}
		news.setReadtype(1);
		try {
			mHistoryHelper.getDaoNews().update(news);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		notifyDataSetChanged();
	}

	static class Holder {
		CheckBox checkbox;
		TextView title;
		TextView content;
		TextView time;
		View unread;
	}
}
