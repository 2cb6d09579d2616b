/*
 * Tests for the news list screen and for the news fetch ActivityMain makes. The first test seeds
 * local HistoryHelper news and a SocialHelper system notice, then drives ActivityNews: listing,
 * opening a reply in ActivityNewsInfo, and deleting in delete mode. The second calls the news
 * endpoint through fetchNews, whose timelines come from newest(), so each fetch's result depends
 * on the news stored before it. The two helpers at the end hold no state of their own; all state
 * lives in the HistoryHelper store and the fake server.
 */
package com.brirebex.musicclient.googleplay;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brirebex.musicclient.AppTestBase;
import com.brirebex.musicclient.orm.history.HistoryHelper;
import com.brirebex.musicclient.orm.history.OrmNews;
import com.brirebex.musicclient.orm.social.OrmNotice;
import com.brirebex.musicclient.orm.social.SocialHelper;
import com.brirebex.musicclient.orm.social.SocialHelperAware;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.JsonUtils;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUrl;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The plaza and messages area (#11): what runs while the main-screen cycle is still open. */
public class PlazaTest extends AppTestBase {

	/** ActivityNews lists the stored news, opens a reply in ActivityNewsInfo and deletes selected ones. */
	@Test
	public void newsListOpensAndDeletes() throws Exception {
		HistoryHelper helper = HistoryHelper.getHelper(RuntimeEnvironment.getApplication());
		OrmNews reply = new OrmNews();
		reply.setType(OrmNews.NEWSTYPE_REPLY);
		reply.setUsercontent("Where is my song?");
		reply.setReply("In the catalogue now.");
		reply.setReplytime(System.currentTimeMillis());
		// The reply's sort key is its reply time, in ms.
		reply.setSort_key(reply.getReplytime());
		helper.saveNew(reply);
		OrmNews notice = new OrmNews();
		notice.setType(OrmNews.NEWSTYPE_ACTIVITY);
		notice.setTitle("Humming contest");
		notice.setContent("Hum this week.");
		helper.saveNew(notice);
		// Makes 101 the logged-in user, the owner of the social store written next.
		MRadar.Login.UID = "101";
		SocialHelper social = new SocialHelperAware(RuntimeEnvironment.getApplication(), "101").getHelper("101");
		OrmNotice system = new OrmNotice();
		system.setId("n1");
		system.setType(3);
		system.setTitle("The plaza rules were updated.");
		system.setTime(System.currentTimeMillis());
		social.getDaoNotice().create(system);

		ActivityController<ActivityNews> c = Robolectric.buildActivity(ActivityNews.class).setup();
		ActivityNews activity = c.get();
		ListView list = (ListView) activity.findViewById(R.id.listview);
		// The news, then the system notices, which count as read from this visit on.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("The plaza rules were updated.", ((OrmNotice) list.getAdapter().getItem(2)).getTitle());
		assertTrue(social.getDaoNotice().queryForId("n1").isRead());

		list.getAdapter().getView(0, null, list).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityNewsInfo.class.getName(), next.getComponent().getClassName());
		// Opening the reply marked it read, so only the contest news stays unread.
		assertEquals(1, helper.getUnreadNewCount());
		ActivityNewsInfo info = Robolectric.buildActivity(ActivityNewsInfo.class, next).setup().get();
		assertEquals("In the catalogue now.", ((TextView) info.findViewById(R.id.tv_right_content)).getText().toString());
		assertEquals("Where is my song?", ((TextView) info.findViewById(R.id.tv_left_content)).getText().toString());

		View operate = activity.findViewById(R.id.btn_operate);
		// Delete mode: select row 1, the contest news, then press again to delete it.
		operate.performClick();
		list.getAdapter().getView(1, null, list).performClick();
		operate.performClick();
		assertEquals(2, list.getAdapter().getCount());
		// The deleted news item is marked DELTYPE = 1 and stays in the store, as the last
		// assertion checks.
		assertEquals(1, helper.getDaoNews().queryForEq(OrmNews.DELTYPE, 1).size());
		assertEquals("Where is my song?", ((OrmNews) list.getAdapter().getItem(0)).getUsercontent());
		assertNotNull(helper.getDaoNews().queryForId(notice.getId()));
	}

	/**
	 * The news fetch ActivityMain.fragmentResume makes: the news of the user's language and the
	 * replies to the user are stored unread, with their times in ms; the next fetch, whose
	 * timelines are the newest stored sort_key of each type in seconds, brings only what is new.
	 */
	@Test
	public void newsFetchStoresOnlyWhatIsNew() throws Exception {
		HistoryHelper helper = HistoryHelper.getHelper(RuntimeEnvironment.getApplication());

		// Stores the first fetch, so the timelines of later fetches advance.
		for (OrmNews n : fetchNews(helper)) {
			helper.saveNew(n);
		}
		// Oldest first by sort_key.
		List<OrmNews> stored = helper.getDaoNews().queryBuilder().orderBy(OrmNews.SORTKEY, true).query();
		// The seed's news for all and for "en", and the reply to user 101; not the "cn" news.
		assertEquals(3, stored.size());
		assertEquals("Welcome to the plaza", stored.get(0).getTitle());
		assertEquals("Humming contest", stored.get(1).getTitle());
		OrmNews reply = stored.get(2);
		assertEquals(OrmNews.NEWSTYPE_REPLY, reply.getType());
		assertEquals("The app did not find my song.", reply.getUsercontent());
		// The server sends seconds and the app stores ms: 1700300000 s becomes 1700300000000 ms.
		assertEquals(1700300000L * 1000, reply.getReplytime());
		assertEquals(1700300000L * 1000, reply.getSort_key());
		assertEquals(3, helper.getUnreadNewCount());

		// Timelines taken from the stored news bring nothing new back.
		assertEquals(0, fetchNews(helper).size());

		server.store.table("news").add(new JSONObject().put("id", "9").put("type", 1).put("title", "New songs")
				.put("content", "Fresh this week.").put("sort_key", 1700400000L).put("lang", "en"));
		List<OrmNews> fresh = fetchNews(helper);
		assertEquals(1, fresh.size());
		assertEquals("New songs", fresh.get(0).getTitle());
		// The fresh item was not stored, so the timelines are still the newest stored activity and
		// reply keys in seconds.
		assertEquals("1700100000", server.last("sns/news/get_news").get("timeline_notice"));
		assertEquals("1700300000", server.last("sns/news/get_news").get("timeline_reply"));
	}

	/** The request ActivityMain sends, its timelines taken from the stored news. */
	private static List<OrmNews> fetchNews(HistoryHelper helper) throws Exception {
		RequestParams params = new RequestParams();
		// ms to seconds, cast to int: 1700300000000 / 1000 = 1700300000, which fits within int's
		// maximum of 2147483647; 0 when nothing of that type is stored.
		params.add("timeline_reply", (int) (newest(helper, OrmNews.NEWSTYPE_REPLY) / 1000) + "");
		params.add("timeline_notice", (int) (newest(helper, OrmNews.NEWSTYPE_ACTIVITY) / 1000) + "");
		params.add("uuid", "device-1");
		params.add("uid", "101");
		params.add("lang", "en");
		String body = MRadarRestClient.getSync_A(MRadarUrl.NEWS_GETURL, params);
		return JsonUtils.getNewsList(new JSONArray(body));
	}

	/**
	 * Highest sort_key among the stored news of this type, or 0 when there are none.
	 */
	private static long newest(HistoryHelper helper, int type) throws Exception {
		OrmNews n = helper.getDaoNews().queryBuilder().orderBy(OrmNews.SORTKEY, false).where().eq(OrmNews.TYPE, type)
				.queryForFirst();
		return n == null ? 0 : n.getSort_key();
	}
}
