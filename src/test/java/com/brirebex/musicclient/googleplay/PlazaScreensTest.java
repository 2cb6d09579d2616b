/*
 * Robolectric tests of the PLAZA and MESSAGE tabs and the notice lists, driven through clicks,
 * synthetic touches and scroll callbacks. A @Before method logs user 101 in; each test then seeds
 * the fake server's tables or the local ORMLite stores (SocialHelper for notices and messages,
 * HistoryHelper for news), builds the screen and reads the ListView adapters. Loads that go
 * through the server finish in the background, so those tests poll with waitFor. Row counts go
 * through posts(), which leaves out header and footer rows, so a loading footer never counts as a
 * post.
 */
package com.brirebex.musicclient.googleplay;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brirebex.musicclient.AppTestBase;
import com.brirebex.musicclient.orm.history.HistoryHelper;
import com.brirebex.musicclient.orm.history.OrmNews;
import com.brirebex.musicclient.orm.social.OrmMsg;
import com.brirebex.musicclient.orm.social.OrmNotice;
import com.brirebex.musicclient.orm.social.OrmTopic;
import com.brirebex.musicclient.orm.social.SocialHelper;
import com.brirebex.musicclient.orm.social.SocialHelperAware;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.widget.PullUpRefreshListView;
import com.brirebex.musicclient.widget.RefreshableView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The PLAZA and MESSAGE tabs and the notice screens, through the screens (#11). */
public class PlazaScreensTest extends AppTestBase {

	/**
	 * Runs before each test: the server user's token and the static login fields get the same
	 * values, so the screens' requests are made as user 101.
	 */
	@Before
	public void logIn() throws Exception {
		server.store.userBy("uid", "101").put("token", "t101");
		MRadar.Login.UID = "101";
		MRadar.Login.TOKEN = "t101";
	}

	/**
	 * Casts the adapter item at adapter position i, so it only works on rows that hold an
	 * OrmTopic.
	 */
	private static OrmTopic topic(ListView list, int i) {
		return (OrmTopic) list.getAdapter().getItem(i);
	}

	/**
	 * Content rows only: for example 11 adapter rows with one footer and no header give 10.
	 */
	private static int posts(ListView list) {
		return list.getAdapter().getCount() - list.getFooterViewsCount() - list.getHeaderViewsCount();
	}

	/**
	 * Each row's time is 1700005000 plus its fid, so a larger fid is a newer post; every row
	 * shares the same md5sum and starts with zero listens.
	 */
	private void addFeed(int fid, String uid) throws Exception {
		server.store.table("feed").add(new JSONObject().put("fid", String.valueOf(fid)).put("uid", uid)
				.put("md5sum", "59c6e15b32a134797136d002786287bf").put("comment", "post " + fid).put("ffid", "0")
				.put("pfid", "0").put("time", 1700005000L + fid).put("listened", 0));
	}

	/**
	 * A downward drag from y=10 to y=900 within 70 ms, finished by ACTION_UP: the pull gesture
	 * RefreshableView answers with a refresh.
	 */
	private static void pull(RefreshableView view) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 400, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_MOVE, 10, 900, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 70, MotionEvent.ACTION_UP, 10, 900, 0));
	}

	/** Posts of several users load newest first; a pull shows a new post; the end pages older ones. */
	@Test
	public void plazaLoadsRefreshesAndPages() throws Exception {
		// Adds fids 5 to 12: even fids from user 102, odd ones from 101.
		for (int fid = 5; fid <= 12; fid++) {
			addFeed(fid, fid % 2 == 0 ? "102" : "101");
		}
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		main.findViewById(R.id.frame_plaza).performClick();
		final RefreshableView refresh = (RefreshableView) main.findViewById(R.id.refresh_view);
		final ListView list = refresh.getListView();
		// The first page holds 10 posts, newest first: fids 12 down to 3, the lower ones coming
		// from the server's seed.
		waitFor(() -> posts(list) == 10);
		assertEquals("12", topic(list, 0).getTopicID());
		assertEquals("3", topic(list, 9).getTopicID());
		// Fid 12 is even, so it belongs to 102; fid 11 is odd, so it belongs to 101.
		assertEquals("102", topic(list, 0).getUserID());
		assertEquals("101", topic(list, 1).getUserID());

		addFeed(13, "102");
		pull(refresh);
		// After the pull the first page is 13 down to 4, still 10 posts.
		waitFor(() -> "13".equals(topic(list, 0).getTopicID()) && !refresh.isRefreshing());
		assertEquals(10, posts(list));

		// Reports the last row as visible, which makes the list ask for the next page.
		refresh.onScroll(list, 0, list.getAdapter().getCount(), list.getAdapter().getCount());
		waitFor(() -> posts(list) == 13);
		// The page request passes the oldest shown fid, 4, as max_id, and fids 3, 2 and 1 come
		// back: 10 + 3 = 13 posts.
		assertEquals("4", server.last("sns/feed/get_plaza_feeds").get("max_id"));
		assertEquals("1", topic(list, 12).getTopicID());
	}

	/** A post opens ActivityFeedInfo for a result; love and share work from the list. */
	@Test
	public void plazaPostOpensLovesAndShares() throws Exception {
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		main.findViewById(R.id.frame_plaza).performClick();
		final ListView list = ((RefreshableView) main.findViewById(R.id.refresh_view)).getListView();
		// Only the seed's 4 posts are on the server in this test.
		waitFor(() -> posts(list) == 4);
		// Drops the activities started while loading, so the next read returns the click's intent.
		shadowOf(main).clearNextStartedActivities();

		// Row 1 is the second newest seed post, fid 3; the intent carries its position and the
		// topic itself.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Intent info = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityFeedInfo.class.getName(), info.getComponent().getClassName());
		assertEquals(1, info.getIntExtra("position", -1));
		assertEquals("3", ((OrmTopic) info.getParcelableExtra("ormtopic")).getTopicID());

		final OrmTopic first = topic(list, 0);
		final int loved = first.getTotalLoved();
		// A freshly built row view is bound to the same OrmTopic object, so its love button
		// updates first.
		list.getAdapter().getView(0, null, list).findViewById(R.id.total_loved).performClick();
		waitFor(() -> first.isLoved());
		assertEquals(loved + 1, first.getTotalLoved());
		// The collect request names the loved post, fid 4.
		assertEquals("4", server.last("sns/user/collect").get("obj_id"));

		list.getAdapter().getView(0, null, list).findViewById(R.id.total_shared).performClick();
		assertEquals(ActivityShare.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	private static SocialHelper social() {
		return new SocialHelperAware(RuntimeEnvironment.getApplication(), "101").getHelper("101");
	}

	/**
	 * Creates a notice of the given id, type and time from user 102 ("Bob") and returns it, so
	 * callers can change fields and update the row.
	 */
	private static OrmNotice notice(String id, int type, long time) throws Exception {
		OrmNotice n = new OrmNotice();
		n.setId(id);
		n.setType(type);
		n.setUid("102");
		n.setNicekname("Bob");
		n.setTime(time);
		social().getDaoNotice().create(n);
		return n;
	}

	/**
	 * The read flag decides whether the message adds to its conversation's unread count.
	 */
	private static void msg(String id, String from, long time, boolean read) throws Exception {
		OrmMsg m = new OrmMsg();
		m.setMsgID(id);
		m.setObjUserID(from);
		m.setUserName("user " + from);
		m.setContent("hello " + id);
		m.setPostTime(time);
		m.setRead(read);
		social().getDaoMsg().create(m);
	}

	/**
	 * Builds the row anew and reads its unread_count text.
	 */
	private static String unread(ListView list, int row) {
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.unread_count)).getText().toString();
	}

	/** The notice rows count the unread local rows; the conversations list, open, and are deleted. */
	@Test
	public void messagesTab() throws Exception {
		// Empties the server's news so that only the locally stored OrmNews counts.
		server.store.table("news").clear();
		notice("f1", 1, 10);
		notice("f2", 2, 11);
		notice("c1", 8, 12);
		notice("c2", 4, 13);
		OrmNotice read = notice("c3", 9, 14);
		read.setRead(true);
		social().getDaoNotice().update(read);
		notice("s1", 7, 15);
		notice("y1", 3, 16);
		OrmNews news = new OrmNews();
		news.setType(OrmNews.NEWSTYPE_ACTIVITY);
		news.setTitle("Humming contest");
		HistoryHelper.getHelper(RuntimeEnvironment.getApplication()).saveNew(news);
		msg("m1", "102", 1000, false);
		msg("m2", "102", 2000, false);
		msg("m3", "103", 3000, true);

		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		main.findViewById(R.id.frame_msg).performClick();
		ShadowLooper.idleMainLooper();
		FragmentMessage fragment = (FragmentMessage) main.getSupportFragmentManager().findFragmentByTag("MESSAGE");
		ListView list = (ListView) fragment.getView().findViewById(R.id.list_view);
		// The four notice rows read 2, 2, 1 and 2: types 1 and 2; types 8 and 4 with the read type
		// 9 left out; type 7; type 3 plus the stored news.
		assertEquals("2", unread(list, 0));
		assertEquals("2", unread(list, 1));
		assertEquals("1", unread(list, 2));
		assertEquals("2", unread(list, 3));
		// Four notice rows plus one conversation per sender, 102 and 103.
		assertEquals(6, list.getAdapter().getCount());
		// Newest conversation first; 102's two unread messages counted.
		assertEquals("user 103", ((TextView) list.getAdapter().getView(4, null, list).findViewById(R.id.name)).getText().toString());
		// Row 5 is 102's conversation, counting its two unread messages m1 and m2.
		assertEquals("2", unread(list, 5));

		shadowOf(main).clearNextStartedActivities();
		list.performItemClick(list.getAdapter().getView(5, null, list), 5, 5);
		Intent chat = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityConversation.class.getName(), chat.getComponent().getClassName());

		View operate = fragment.getView().findViewById(R.id.btn_operate);
		// The first click turns on delete mode, where a row click selects the conversation instead
		// of opening it; the second click below deletes the selection.
		operate.performClick();
		View row = list.getAdapter().getView(5, null, list);
		list.performItemClick(row, 5, 5);
		// A reload (a message arrives) keeps the selection.
		fragment.onMsgUpdate();
		operate.performClick();
		// 102's conversation is gone from the list, and both its messages are marked is_del = 1
		// rather than removed from the store.
		assertEquals(5, list.getAdapter().getCount());
		assertEquals(2, social().getDaoMsg().queryForEq("is_del", 1).size());
		assertEquals("user 103", ((TextView) list.getAdapter().getView(4, null, list).findViewById(R.id.name)).getText().toString());
	}

	/** Leaving the message tab in delete mode drops the selection too. */
	@Test
	public void messagesTabLeftInDeleteMode() throws Exception {
		msg("m1", "102", 1000, true);
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		main.findViewById(R.id.frame_msg).performClick();
		ShadowLooper.idleMainLooper();
		FragmentMessage fragment = (FragmentMessage) main.getSupportFragmentManager().findFragmentByTag("MESSAGE");
		ListView list = (ListView) fragment.getView().findViewById(R.id.list_view);
		View operate = fragment.getView().findViewById(R.id.btn_operate);
		operate.performClick();
		// Row 4 is the only conversation, after the four notice rows; it is selected in delete
		// mode.
		list.performItemClick(list.getAdapter().getView(4, null, list), 4, 4);
		main.findViewById(R.id.frame_plaza).performClick();
		main.findViewById(R.id.frame_msg).performClick();
		ShadowLooper.idleMainLooper();
		// Entering and leaving delete mode again deletes nothing, so the selection made before the
		// tab switch was dropped.
		operate.performClick();
		operate.performClick();
		assertEquals(0, social().getDaoMsg().queryForEq("is_del", 1).size());
	}

	/** The comments list shows feed and help notices, opens them, and marks the rows read. */
	@Test
	public void commentNoticesOpenFeedOrHelp() throws Exception {
		// A help question 77 asked by user 101, which the type-4 notice below points to.
		server.store.table("help_ask").add(new JSONObject().put("aid", "77").put("uid", "101").put("text", "a song from a film")
				.put("type", 1).put("time", 1700000000L).put("duration", 0).put("record_id", "").put("play_url", "")
				.put("status", "1").put("adopt_id", "0"));
		// c1 (type 8) points to post 3 and c2 (type 4) to question 77; s1 (type 7) is not part of
		// this list.
		OrmNotice c1 = notice("c1", 8, 20);
		c1.setFid("3");
		social().getDaoNotice().update(c1);
		OrmNotice c2 = notice("c2", 4, 10);
		c2.setAid("77");
		social().getDaoNotice().update(c2);
		notice("s1", 7, 30);

		// The TYPE extra 8 opens the comments list.
		final ActivitySupportOrComment a = Robolectric.buildActivity(ActivitySupportOrComment.class,
				new Intent().putExtra("TYPE", 8)).setup().get();
		final ListView list = (ListView) a.findViewById(R.id.support_list);
		waitFor(() -> social().getDaoNotice().queryForId("c1").isRead());
		// Only c1 and c2 are listed and marked read; s1 stays unread.
		assertEquals(2, posts(list));
		assertTrue(social().getDaoNotice().queryForId("c2").isRead());
		assertFalse(social().getDaoNotice().queryForId("s1").isRead());

		// Row 0 is c1, the newer notice (time 20 against 10), so it opens post 3; row 1 opens the
		// help question.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent feed = shadowOf(a).getNextStartedActivity();
		assertEquals(ActivityFeedInfo.class.getName(), feed.getComponent().getClassName());
		assertEquals("3", ((OrmTopic) feed.getParcelableExtra("ormtopic")).getTopicID());
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Intent help = shadowOf(a).getNextStartedActivity();
		assertEquals(ActivityHelpInfo.class.getName(), help.getComponent().getClassName());
	}

	/** A page of song notices pages on; a notice of a deleted question still fills its row. */
	@Test
	public void commentNoticesWithoutPosts() throws Exception {
		// Ten type-10 notices fill the first page; notice h points to question 404, which the
		// server does not hold.
		for (int k = 0; k < 10; k++) {
			notice("s" + k, 10, 20 + k);
		}
		OrmNotice gone = notice("h", 4, 10);
		gone.setAid("404");
		social().getDaoNotice().update(gone);
		ActivitySupportOrComment a = Robolectric.buildActivity(ActivitySupportOrComment.class,
				new Intent().putExtra("TYPE", 8)).setup().get();
		final PullUpRefreshListView list = (PullUpRefreshListView) a.findViewById(R.id.support_list);
		// The first page is shown without waiting for the server.
		assertEquals(10, posts(list));
		// Scrolling to the end and then going idle (state 0) asks for the next page.
		list.onScroll(list, 0, list.getAdapter().getCount(), list.getAdapter().getCount());
		list.onScrollStateChanged(list, 0);
		// The eleventh row, notice h, arrives and the footer goes away once nothing more is left.
		waitFor(() -> posts(list) == 11 && list.getFooterViewsCount() == 0);
	}

	/** While a post is still being fetched, the rows already in show. */
	@Test
	public void commentNoticesWhileAPostLoads() throws Exception {
		OrmNotice c1 = notice("c1", 8, 20);
		c1.setFid("3");
		social().getDaoNotice().update(c1);
		notice("s1", 10, 10);
		final CountDownLatch answer = new CountDownLatch(1);
		// The handler blocks the server thread on the latch, so fetching c1's post stays pending.
		server.on("sns/feed/get_one_feed", req -> {
			answer.await();
			return "{\"status\":0}";
		});
		ActivitySupportOrComment a = Robolectric.buildActivity(ActivitySupportOrComment.class,
				new Intent().putExtra("TYPE", 8)).setup().get();
		final ListView list = (ListView) a.findViewById(R.id.support_list);
		try {
			// Building a row while its post is pending must return; the latch is released in
			// finally so the server thread is never left blocked.
			list.getAdapter().getView(0, null, list);
		} finally {
			answer.countDown();
		}
		// Once released, the server answers without a feed, and both rows are still listed.
		waitFor(() -> posts(list) == 2);
	}

	/** The follow news list their posts, newest first, open a post, and count as read. */
	@Test
	public void followNewsOpensPosts() throws Exception {
		OrmNotice older = notice("f1", 1, 10);
		older.setFid("1");
		social().getDaoNotice().update(older);
		OrmNotice newer = notice("f2", 1, 20);
		newer.setFid("3");
		social().getDaoNotice().update(newer);

		ActivityFollowNews a = Robolectric.buildActivity(ActivityFollowNews.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.follow_news_list);
		// Two follow notices give two rows.
		assertEquals(2, list.getAdapter().getCount());
		// Opening the screen marked every stored notice read.
		assertEquals(0, social().getDaoNotice().queryForEq("read", false).size());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent feed = shadowOf(a).getNextStartedActivity();
		assertEquals(ActivityFeedInfo.class.getName(), feed.getComponent().getClassName());
	}

	/** ActivityMain's news fetch stores the new items and the message tab dot shows them unread. */
	@Test
	public void newsFetchLightsTheTabDot() throws Exception {
		final HistoryHelper helper = HistoryHelper.getHelper(RuntimeEnvironment.getApplication());
		org.robolectric.android.controller.ActivityController<ActivityMain> c = Robolectric.buildActivity(ActivityMain.class).setup();
		ActivityMain main = c.get();
		// ActivityMain's fetch on start stores the server seed's three news items, all unread.
		waitFor(() -> helper.getUnreadNewCount() == 3);
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, main.findViewById(R.id.circle_red_new).getVisibility());
		// The request carries the device language, "en" here.
		assertEquals("en", server.last("sns/news/get_news").get("lang"));
		// Once all is read, the dot goes out on the next return to the screen.
		com.j256.ormlite.stmt.UpdateBuilder<OrmNews, ?> read = helper.getDaoNews().updateBuilder();
		read.updateColumnValue(OrmNews.READTYPE, 1);
		read.update();
		c.pause().resume();
		assertEquals(View.GONE, main.findViewById(R.id.circle_red_new).getVisibility());
	}
}
