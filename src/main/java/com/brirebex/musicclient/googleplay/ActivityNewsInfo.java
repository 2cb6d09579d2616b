/*
 * Shows one news item as a two-sided exchange. The user's text and ask time appear on the left
 * under the login name, and the reply and reply time appear on the right under the app name. The
 * item arrives as a parcelable extra that toActivity puts under the key "news", and initViews
 * reads it once when the screen is created.
 */
package com.brirebex.musicclient.googleplay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.brirebex.musicclient.orm.history.OrmNews;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.widget.TopicUtil;

public class ActivityNewsInfo extends ActivityBase {
	/**
	 * OrmNews travels as a Parcelable, so the screen receives its own unparcelled instance.
	 */
	public static void toActivity(Context context, OrmNews news) {
		Intent intent = new Intent(context, ActivityNewsInfo.class);
		intent.putExtra("news", news);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_newsinfo);
		initViews();
	}

	private void initViews() {
		setTitle(R.string.newsinfo_title);
		showBackBtn();
		// The caller must put a parcel under "news". Without it news is null and the setText
		// calls below throw.
		OrmNews news = getIntent().getParcelableExtra("news");
		TextView tv_left_content = (TextView) findViewById(R.id.tv_left_content);
		TextView tv_left_time = (TextView) findViewById(R.id.tv_left_time);
		TextView tv_right_content = (TextView) findViewById(R.id.tv_right_content);
		TextView tv_right_time = (TextView) findViewById(R.id.tv_right_time);
		TextView tv_left_name = (TextView) findViewById(R.id.tv_left_name);
		TextView tv_right_name = (TextView) findViewById(R.id.tv_rigth_name);
		tv_left_content.setText(news.getUsercontent());
		// Both timestamps pass through TopicUtil.Unix2LocalStamp and get three leading spaces
		// before being shown.
		tv_left_time.setText("   "+TopicUtil.Unix2LocalStamp(this,
				news.getAsktime()));

		// TextUtils.isEmpty treats both null and "" as empty, so either case falls back to the
		// news_me string.
		if (TextUtils.isEmpty(MRadar.Login.NAME))
			tv_left_name.setText(getResources().getString(R.string.news_me));
		else
			tv_left_name.setText(MRadar.Login.NAME);
		tv_right_content.setText(news.getReply());
		tv_right_name.setText(getResources().getString(R.string.app_name));
		tv_right_time
				.setText("   "+TopicUtil.Unix2LocalStamp(this, news.getReplytime()));
	}
}
