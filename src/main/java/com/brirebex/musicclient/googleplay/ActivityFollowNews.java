/*
 * Lists the signed-in user's stored notices of type 1 or 2, newest first, and opens the matching
 * feed or help detail page when a row is tapped. loadData queries the per-user notice table into
 * mData, which both the adapter and the click handler read by position. It then marks every notice
 * of those types as read in the database. The query runs before that update, so the rows on screen
 * keep whatever read flag they had when loaded.
 */
package com.brirebex.musicclient.googleplay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.stmt.UpdateBuilder;
import com.brirebex.musicclient.image.FinalBitmap;
import com.brirebex.musicclient.orm.social.OrmNotice;
import com.brirebex.musicclient.orm.social.SocialHelper;
import com.brirebex.musicclient.orm.social.SocialHelperAware;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.widget.TopicUtil;

import java.sql.SQLException;
import java.util.List;

public class ActivityFollowNews extends ActivityBase implements AdapterView.OnItemClickListener{

	/**
	 * Image loader taken from the application singleton and used to draw each row's avatar.
	 */
	private FinalBitmap mFinalBitmap;
	private ListView mFollowNewsList;
	/**
	 * Null until loadData runs, and stays null if the query throws, in which case getCount reports
	 * zero rows.
	 */
	private List<OrmNotice> mData;


	public static void toActivity(Context context){
		Intent intent = new Intent(context,ActivityFollowNews.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_follow_news);

		showBackBtn();
		setTitle(R.string.follow_new);
		mFinalBitmap = AppMRadar.getInstance().getFinalBitmap();

		mFollowNewsList = (ListView) findViewById(R.id.follow_news_list);
		loadData();
	}

	private void loadData(){
		// The helper is keyed by the current login UID, so only that user's notices are read.
		SocialHelper helper = new SocialHelperAware(this, MRadar.Login.UID).getHelper(MRadar.Login.UID);
		try{
			// orderBy with false sorts descending, so the latest time comes first; the where
			// clause keeps rows whose type is 1 or 2.
			mData=helper.getDaoNotice().queryBuilder().orderBy("time", false).where().eq("type", 1).or().eq("type", 2).query();
		}catch(SQLException e){
			e.printStackTrace();
		}
		// The adapter is attached even if the query failed, giving an empty list rather than a
		// crash in getCount.
		mFollowNewsList.setAdapter(new FollowNewsAdapter());
		mFollowNewsList.setOnItemClickListener(this);
		setDataState();
	}


	//设置数据阅读状态
	private void setDataState(){
		SocialHelper helper = new SocialHelperAware(this, MRadar.Login.UID).getHelper(MRadar.Login.UID);
		try {
			// The update uses the same type filter as the query, setting read to true on every
			// type 1 or 2 notice for this user.
			UpdateBuilder<OrmNotice, String> builder=helper.getDaoNotice().updateBuilder();
			builder.where().eq("type", 1).or().eq("type", 2);
			builder.updateColumnValue("read", true);
			builder.update();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	class FollowNewsAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// Guards the case where the query threw and mData was never assigned.
			int count = 0;
			if(mData != null){
				count = mData.size();
			}

			return count;
		}

		@Override
		public Object getItem(int position) {
			// Rows are looked up by position in mData directly, so neither getItem nor getItemId
			// is used for lookups here.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FlowNewTag tag;
			// A new row view is inflated and its child views cached in a holder only when there is
			// no recycled view to reuse.
			if(convertView == null){
				convertView = LayoutInflater.from(ActivityFollowNews.this).inflate(R.layout.follow_new_item, parent,false);
				tag = new FlowNewTag();
				tag.user = (ImageView) convertView.findViewById(R.id.user);
				tag.name = (TextView) convertView.findViewById(R.id.name);
				tag.time = (TextView) convertView.findViewById(R.id.time);
				tag.tip = (TextView) convertView.findViewById(R.id.tip);
				convertView.setTag(tag);
			}else {
				tag = (FlowNewTag) convertView.getTag();
			}

			OrmNotice notice=mData.get(position);
			tag.name.setText(notice.getNicekname());
			// The stored Unix time is turned into a local display string by TopicUtil.
			tag.time.setText(TopicUtil.Unix2LocalStamp(ActivityFollowNews.this,mData.get(position).getTime()));
			//关注的提醒1，帮助的提醒2
			if(notice.getType()==1){
				tag.tip.setText(R.string.send_share);
			}else{
				tag.tip.setText(R.string.send_help);
			}
			mFinalBitmap.display(tag.user, notice.getPhotourl(), false);


			return convertView;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
		// Type 1 opens the feed detail by fid and any other type opens the help detail by aid,
		// matching the tip text chosen in getView.
		if(mData.get(position).getType()==1){
			ActivityFeedInfo.toActivity(this, mData.get(position).getFid());
		}else{
			ActivityHelpInfo.toActivity(this, mData.get(position).getAid());
		}

	}

}
