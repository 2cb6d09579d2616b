/*
 * Shows the user's news entries alongside the logged-in user's notices of type 3 or 11, and lets
 * entries be hidden by setting their deltype instead of deleting rows. At start it reads news rows
 * with deltype 0 from the history database in ascending _id order, and notices newest first from
 * the per-user social database. It hands both lists to the adapter and then marks those notices
 * read. The operate menu alternates between entering delete mode and confirming it. Confirming
 * writes deltype 1 to each entry the adapter has collected and reloads the rest.
 */
package com.brirebex.musicclient.googleplay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.widget.ListView;

import com.j256.ormlite.stmt.UpdateBuilder;
import com.brirebex.musicclient.adapter.AdapterNews;
import com.brirebex.musicclient.orm.history.HistoryHelper;
import com.brirebex.musicclient.orm.history.OrmNews;
import com.brirebex.musicclient.orm.social.OrmNotice;
import com.brirebex.musicclient.orm.social.SocialHelper;
import com.brirebex.musicclient.orm.social.SocialHelperAware;
import com.brirebex.musicclient.util.MRadar;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ActivityNews extends ActivityBase {

	/**
	 * False while the menu offers delete and true while it offers confirm; onOperateMenuClicked
	 * flips it after each tap.
	 */
	private boolean mIsDel;
	private AdapterNews adapter;
	private HistoryHelper mHistoryHelper;
	/**
	 * The adapter holds this same list instance, so clickSure clears and refills it in place
	 * instead of replacing it.
	 */
	private List<OrmNews> mOrmNewsList;
	private List<OrmNotice> mNotices;

	public static void toActivity(Context context) {
		Intent intent = new Intent(context, ActivityNews.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news);
		initView();
	}

	private void initView() {
		setTitle(R.string.news_title);
		showBackBtn();
		setOperateMenuText(R.string.otherhelp_del);
		setOperateMenuTextColor(getResources().getColor(R.color.operate_menu_text_color));
		ListView listview = (ListView) findViewById(R.id.listview);

		mOrmNewsList = new ArrayList<>();
		mHistoryHelper = HistoryHelper.getHelper(ActivityNews.this);
		// If the query fails, the exception is logged, the list stays empty and the screen still
		// opens.
		try {
			mOrmNewsList.addAll(mHistoryHelper.getDaoNews().queryBuilder()
					.orderBy("_id", true).where().eq("deltype", 0).query());
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// The social helper is looked up by the logged-in UID, so the notices read here belong to
		// that user only.
		SocialHelper socialHelper = new SocialHelperAware(ActivityNews.this,
				MRadar.Login.UID).getHelper(MRadar.Login.UID);

		try {
			mNotices = socialHelper.getDaoNotice().queryBuilder()
					.orderBy("time", false).where().eq("type", 3).or()
					.eq("type", 11).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		adapter = new AdapterNews(this, mOrmNewsList, mNotices, mHistoryHelper);
		listview.setAdapter(adapter);
		// This runs after the notice query, so the notices are read before they are marked.
		setDataState();
	}

	private void setDataState() {
		SocialHelper socialHelper = new SocialHelperAware(ActivityNews.this,
				MRadar.Login.UID).getHelper(MRadar.Login.UID);
		try {
			// 标记已经读取过了
			UpdateBuilder<OrmNotice, String> updateBuilder = socialHelper
					.getDaoNotice().updateBuilder();
			// The filter is the same as the query in initView, so every type 3 or type 11 notice
			// is marked, whatever its read state.
			updateBuilder.where()
					.eq("type", 3).or().eq("type", 11);
			updateBuilder.updateColumnValue("read", true);
			updateBuilder.update();

		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onOperateMenuClicked() {
		super.onOperateMenuClicked();
		// On the first tap mIsDel is false, so the menu switches to confirm and the adapter enters
		// delete mode. The second tap confirms and switches the text back.
		if (mIsDel) {
			setOperateMenuText(R.string.otherhelp_del);
			clickSure();
		} else {
			setOperateMenuText(R.string.sure);
			clickDel();
		}

		mIsDel = !mIsDel;

	}

	private void clickSure() {
		adapter.setType(2);
		// Each entry in the adapter's map is updated on its own, and a failed update is logged
		// without stopping the loop. For example, two collected entries cause two updates, then
		// the map is cleared and the list reloaded.
		SparseArray<OrmNews> allNews = adapter.getMap();
		for (int i = 0; i < allNews.size(); i++) {
			OrmNews news = allNews.valueAt(i);
			news.setDeltype(1);
			try {
				mHistoryHelper.getDaoNews().update(news);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		// When nothing was collected, no reload happens and only the adapter type changes.
		if (adapter.getMap().size() != 0) {
			adapter.getMap().clear();
			try {
				mOrmNewsList.clear();
				mOrmNewsList.addAll(mHistoryHelper.getDaoNews().queryForEq(
						"deltype", 0));
				adapter.notifyDataSetChanged();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Nothing is written to the database here; changes are stored only when clickSure runs.
	 */
	private void clickDel() {
		adapter.setType(1);

	}
}
