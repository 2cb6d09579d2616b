package com.brirebex.musicclient;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.brirebex.musicclient.msg.MsgManager;
import com.brirebex.musicclient.msg.MsgObserver;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.widget.RefreshableView;

import com.brirebex.musicclient.googleplay.ActivityOthersIcon;
import com.brirebex.musicclient.googleplay.R;
import com.brirebex.musicclient.orm.social.OrmComment;
import com.brirebex.musicclient.orm.social.OrmMsg;
import com.brirebex.musicclient.orm.social.OrmNotice;
import com.brirebex.musicclient.orm.social.OrmTopic;
import com.brirebex.musicclient.orm.social.OrmTopicFav;
import com.brirebex.musicclient.orm.social.OrmUser;
import com.brirebex.musicclient.widget.TopicUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The rules the social screens rest on: MsgManager's pulls and observers, RefreshableView's paging. */
public class SocialTest extends AppTestBase {

	private final List<MsgObserver> registered = new ArrayList<MsgObserver>();

	@After
	public void forget() {
		for (MsgObserver o : registered) {
			MsgManager.unregisterObserver(o);
		}
		MRadar.Login.UID = "";
	}

	private int[] observe() {
		final int[] told = new int[1];
		MsgObserver o = () -> told[0]++;
		registered.add(o);
		MsgManager.registerObserver(o);
		return told;
	}

	private static Intent nextService() {
		Application app = RuntimeEnvironment.getApplication();
		return shadowOf(app).getNextStartedService();
	}

	@Test
	public void pullNowStartsMsgServiceWithItsAction() {
		MsgManager.reqPullMsg(RuntimeEnvironment.getApplication(), 0);
		Intent i = nextService();
		assertNotNull(i);
		assertEquals("pullMsg", i.getAction());
		assertEquals("com.brirebex.musicclient.msg.MsgService", i.getComponent().getClassName());
	}

	@Test
	public void delayedPullWaitsAndRepeatedRequestsStartOnce() {
		Application app = RuntimeEnvironment.getApplication();
		MsgManager.reqPullMsg(app, 5000);
		MsgManager.reqPullMsg(app, 5000);
		assertNull(nextService());
		ShadowLooper.idleMainLooper(5000, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertNotNull(nextService());
		assertNull(nextService());
	}

	@Test
	public void observersHearOfNewMessagesOnTheMainLooperAndALaterFalseKeepsIt() {
		int[] told = observe();
		MsgManager.beginPullMsg();
		MsgManager.endPullMsg(RuntimeEnvironment.getApplication(), true);
		MsgManager.endPullMsg(RuntimeEnvironment.getApplication(), false);
		assertEquals(0, told[0]);
		ShadowLooper.idleMainLooper();
		assertEquals(1, told[0]);
	}

	@Test
	public void endsWithoutNewsTellNobodyAndExtraEndsDoNotUnbalanceTheCount() {
		int[] told = observe();
		MsgManager.endPullMsg(RuntimeEnvironment.getApplication(), false);
		MsgManager.endPullMsg(RuntimeEnvironment.getApplication(), false);
		ShadowLooper.idleMainLooper();
		assertEquals(0, told[0]);
		assertFalse(MsgManager.isPulling());
		MsgManager.beginPullMsg();
		assertTrue(MsgManager.isPulling());
		MsgManager.endPullMsg(RuntimeEnvironment.getApplication(), false);
		assertFalse(MsgManager.isPulling());
	}

	@Test
	public void anObserverMayLeaveWhileBeingToldAndLeftObserversHearNothing() {
		final int[] told = new int[1];
		MsgObserver leaving = new MsgObserver() {
			@Override
			public void onMsgUpdate() {
				told[0]++;
				MsgManager.unregisterObserver(this);
			}
		};
		MsgManager.registerObserver(leaving);
		registered.add(leaving);
		int[] other = observe();
		MsgManager.endPullMsg(RuntimeEnvironment.getApplication(), true);
		ShadowLooper.idleMainLooper();
		MsgManager.endPullMsg(RuntimeEnvironment.getApplication(), true);
		ShadowLooper.idleMainLooper();
		assertEquals(1, told[0]);
		assertEquals(2, other[0]);
	}

	@Test
	public void screensInSightPullPeriodicallyOnlyWhenLoggedIn() {
		Application app = RuntimeEnvironment.getApplication();
		MRadar.Login.UID = "";
		MsgManager.entryActivity(app);
		ShadowLooper.idleMainLooper();
		assertNull(nextService());
		MsgManager.exitActivity();

		MRadar.Login.UID = "101";
		MsgManager.entryActivity(app);
		ShadowLooper.idleMainLooper();
		assertNotNull(nextService());
		// After a pull ends, the next comes PULL_INTERVAL later, sooner while a chat is in sight.
		MsgManager.entryChatActivity(app);
		ShadowLooper.idleMainLooper();
		assertNotNull(nextService());
		MsgManager.beginPullMsg();
		MsgManager.endPullMsg(app, false);
		ShadowLooper.idleMainLooper(MsgManager.CHAT_PULL_INTERVAL, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertNotNull(nextService());
		MsgManager.exitChatActivity();
		MsgManager.exitActivity();
		// Nothing in sight: no more pulls.
		MsgManager.endPullMsg(app, false);
		ShadowLooper.idleMainLooper(MsgManager.PULL_INTERVAL * 2, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertNull(nextService());
	}

	// ------------------------------------------------------------------ RefreshableView

	private static class Listener implements RefreshableView.PullToRefreshListener {
		int refreshes, loads;
		long saved;

		@Override
		public void onRefresh(RefreshableView view) {
			refreshes++;
		}

		@Override
		public void onLoadMore(RefreshableView view) {
			loads++;
		}

		@Override
		public long getLastUpdateTime(RefreshableView view) {
			return saved;
		}

		@Override
		public void setLastUpdateTime(RefreshableView view, long time) {
			saved = time;
		}
	}

	private ArrayAdapter<String> adapter;

	private RefreshableView shown(Listener l, List<String> rows) {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		RefreshableView v = new RefreshableView(a);
		a.setContentView(v);
		v.setOnRefreshListener(l);
		adapter = new ArrayAdapter<String>(a, android.R.layout.simple_list_item_1, rows);
		v.getListView().setAdapter(adapter);
		ShadowLooper.idleMainLooper();
		return v;
	}

	@Test
	public void refreshAsksOnceAndASecondFinishChangesNothing() {
		Listener l = new Listener();
		RefreshableView v = shown(l, new ArrayList<String>());
		v.Refresh();
		v.Refresh();
		assertEquals(1, l.refreshes);
		assertTrue(v.isRefreshing());
		v.finishRefreshing(true);
		long saved = l.saved;
		assertTrue(saved > 0);
		l.saved = 1;
		v.finishRefreshing(false);
		assertEquals(1, l.saved);
		assertFalse(v.isRefreshing());
	}

	@Test
	public void theEndOfAnEmptyListLoadsNothing() {
		Listener l = new Listener();
		shown(l, new ArrayList<String>());
		ShadowLooper.idleMainLooper();
		assertEquals(0, l.loads);
	}

	@Test
	public void theEndOfTheListLoadsOnceAtATimeUntilNoMore() {
		Listener l = new Listener();
		List<String> rows = new ArrayList<String>();
		rows.add("a");
		rows.add("b");
		RefreshableView v = shown(l, rows);
		assertEquals(1, l.loads);
		assertTrue(v.isLoading());

		// A second layout while the load runs asks nothing more.
		adapter.notifyDataSetChanged();
		ShadowLooper.idleMainLooper();
		assertEquals(1, l.loads);

		// The page brought rows but said there is no more; finishLoadMore() keeps that.
		v.finishLoadMore(true);
		v.finishLoadMore();
		adapter.add("c");
		ShadowLooper.idleMainLooper();
		assertEquals(1, l.loads);
		assertFalse(v.isLoading());

		// A refresh opens the end again.
		v.Refresh();
		v.finishRefreshing(true);
		v.getListView().requestLayout();
		ShadowLooper.idleMainLooper();
		assertEquals(2, l.loads);
	}

	// ------------------------------------------------------------------ TopicUtil

	private static final String FEED = "{\"fid\":\"4\",\"post_time\":\"2023-11-14 22:13:20\",\"owner_comment\":\"Forwarding\","
			+ "\"total_listened\":\"12\",\"total_collected\":2,\"total_repost\":1,\"total_comment\":3,\"isCollected\":true,"
			+ "\"user\":{\"user_id\":\"101\",\"user_name\":\"Alice\",\"icon_url\":\"u.png\",\"isFollowed\":true},"
			+ "\"ffeed\":{\"fid\":\"1\",\"uid\":\"102\",\"icon_url\":\"b.png\",\"user_info\":{\"nickname\":\"Bob\"}},"
			+ "\"music\":{\"music_id\":\"m5\",\"title\":\"Night Drive\",\"artist\":\"The Long Roads\",\"cover_url\":\"\"},"
			+ "\"comment\":{\"ordinary_area\":[{\"cid\":\"9\",\"contents\":\"Lovely\",\"uid\":\"103\",\"time\":\"2023-11-14 22:13:30\","
			+ "\"score\":\"2\",\"user\":{\"icon_url\":\"c.png\",\"private_info\":{\"nickname\":\"Carol\"}}}]}}";

	@Test
	public void feedsParseWithTheirAuthorOriginalSongAndFirstComment() throws Exception {
		JSONArray array = new JSONArray().put(new JSONObject(FEED)).put(new JSONObject("{\"fid\":\"2\",\"music\":{\"music_id\":\"m2\"}}"));
		List<OrmTopic> topics = TopicUtil.parseAndSaveTopicJSON(array, OrmTopic.class);
		assertEquals(2, topics.size());
		OrmTopic t = topics.get(0);
		assertEquals("4", t.getTopicID());
		assertEquals(1700000000000L, t.getPostTime());
		assertEquals("Forwarding", t.getContent());
		assertEquals(12, t.getTotalListened());
		assertEquals(2, t.getTotalLoved());
		assertEquals(1, t.getTotalShared());
		assertEquals(3, t.getTotalComments());
		assertTrue(t.isLoved());
		assertEquals("101", t.getUserID());
		assertEquals("Alice", t.getUserName());
		assertTrue(t.isFollowed());
		assertEquals("1", t.getOriginalTopicID());
		assertEquals("Bob", t.getOriginalUserName());
		assertEquals("m5", t.getMusicID());
		assertEquals("Night Drive", t.getTitle());
		assertEquals("103", t.getC1UserID());
		assertEquals("Carol", t.getC1UserName());
		assertEquals("Lovely", t.getC1Content());
		// A feed that forwards nothing keeps "0" as its original, which the share screens test.
		assertEquals("0", topics.get(1).getOriginalTopicID());
		assertEquals("2", topics.get(1).getTopicID());

		assertTrue(TopicUtil.parseAndSaveTopicJSON((JSONArray) null, OrmTopic.class).isEmpty());
	}

	@Test
	public void favouriteFeedsComeUnderDataWithTheirCollectTime() throws Exception {
		JSONObject response = new JSONObject().put("status", 1)
				.put("data", new JSONArray().put(new JSONObject(FEED).put("fav_time", 1700000500L)));
		List<OrmTopicFav> favs = TopicUtil.parseAndSaveTopicJSON(response, OrmTopicFav.class);
		assertEquals(1, favs.size());
		assertEquals("4", favs.get(0).getTopicID());
		assertEquals(1700000500L, favs.get(0).getFav_time());
		assertTrue(TopicUtil.parseAndSaveTopicJSON(new JSONObject().put("status", 0), OrmTopicFav.class).isEmpty());
	}

	@Test
	public void commentsParseWithTheirReplyTarget() throws Exception {
		JSONObject response = new JSONObject("{\"status\":1,\"data\":[{\"cid\":\"12\",\"contents\":\"Agreed\",\"uid\":\"102\","
				+ "\"time\":\"2023-11-14 22:13:20\",\"score\":1,\"puid\":\"103\",\"pnickname\":\"Carol\","
				+ "\"user\":{\"icon_url\":\"b.png\",\"private_info\":{\"nickname\":\"Bob\"}}},"
				+ "{\"cid\":\"11\",\"contents\":\"First\",\"uid\":\"103\",\"time\":\"bad\"}]}");
		List<OrmComment> comments = TopicUtil.parseAndSaveCommentJSON(response, "feed");
		assertEquals(2, comments.size());
		OrmComment c = comments.get(0);
		assertEquals("12", c.getCommentID());
		assertEquals("Agreed", c.getContent());
		assertEquals("Bob", c.getUserName());
		assertEquals(1700000000000L, c.getPostTime());
		assertEquals("103", c.getPuid());
		assertEquals("Carol", c.getPnickname());
		assertEquals("", comments.get(1).getPuid());
		assertEquals(0, comments.get(1).getPostTime());
		JSONObject nested = new JSONObject().put("data", new JSONObject().put("ordinary_area", response.getJSONArray("data")));
		assertEquals(2, TopicUtil.parseAndSaveCommentJSON(nested, "feed").size());
		assertTrue(TopicUtil.parseAndSaveCommentJSON(new JSONObject().put("status", 1), "feed").isEmpty());
	}

	@Test
	public void usersParseWithTheirRelationship() throws Exception {
		JSONArray array = new JSONArray("[{\"uid\":\"102\",\"nickname\":\"Bob\",\"photourl\":\"b.png\",\"sex\":0,"
				+ "\"relationship\":1,\"idesc\":\"Road trips\"},{\"uid\":\"103\",\"nickname\":\"Carol\",\"relationship\":3}]");
		List<OrmUser> users = TopicUtil.parseAndSaveUserJSON(array);
		assertEquals("Bob", users.get(0).getUserName());
		assertEquals("Road trips", users.get(0).getTag());
		assertTrue(users.get(0).isFollowedByMe());
		assertEquals(3, users.get(1).getRelationship());
		assertFalse(users.get(1).isFollowedByMe());
	}

	@Test
	public void messagesAreKeptUnderTheOtherUserAndOnlyReceivedOnesAreUnread() throws Exception {
		MRadar.Login.UID = "101";
		JSONObject response = new JSONObject("{\"status\":1,\"data\":["
				+ "{\"mid\":\"7\",\"from_uid\":\"102\",\"to_uid\":\"101\",\"contents\":\"hi\",\"time\":1700000000,"
				+ "\"from_user\":{\"nickname\":\"Bob\",\"photourl\":\"b.png\"},\"to_user\":{\"nickname\":\"Alice\"}},"
				+ "{\"mid\":\"8\",\"from_uid\":\"101\",\"to_uid\":\"102\",\"contents\":\"hello\",\"time\":1700000001,"
				+ "\"from_user\":{\"nickname\":\"Alice\"},\"to_user\":{\"nickname\":\"Bob\",\"photourl\":\"b.png\"}},"
				+ "{\"contents\":\"no id\"}]}");
		List<OrmMsg> msgs = TopicUtil.parseAndSaveMsgListJSON(response, false);
		assertEquals(2, msgs.size());
		OrmMsg in = msgs.get(0);
		assertEquals("102", in.getObjUserID());
		assertEquals("Bob", in.getUserName());
		assertFalse(in.isSendByMe());
		assertFalse(in.isRead());
		assertEquals(1700000000000L, in.getPostTime());
		OrmMsg out = msgs.get(1);
		assertEquals("102", out.getObjUserID());
		assertEquals("Bob", out.getUserName());
		assertTrue(out.isSendByMe());
		assertTrue(out.isRead());
		// The first pull brings the old history: all of it is read.
		assertTrue(TopicUtil.parseAndSaveMsgListJSON(response, true).get(0).isRead());
		assertTrue(TopicUtil.parseAndSaveMsgListJSON(new JSONObject().put("status", 0), false).isEmpty());
	}

	@Test
	public void noticesParseUnreadWithTimesInMilliseconds() throws Exception {
		JSONObject response = new JSONObject("{\"status\":1,\"data\":[{\"id\":\"1000\",\"type\":8,\"uid\":\"102\","
				+ "\"nickname\":\"Bob\",\"time\":1700000000,\"fid\":\"3\"},{\"type\":7}]}");
		List<OrmNotice> notices = TopicUtil.parseJsonNoticeList(response);
		assertEquals(1, notices.size());
		assertEquals(8, notices.get(0).getType());
		assertEquals("Bob", notices.get(0).getNicekname());
		assertEquals("3", notices.get(0).getFid());
		assertEquals(1700000000000L, notices.get(0).getTime());
		assertFalse(notices.get(0).isRead());
	}

	@Test
	public void timesReadFromGmtAndShownRelativeThenAsDates() throws Exception {
		assertEquals(1700000000000L, TopicUtil.GMTStamp2Unix("2023-11-14 22:13:20"));
		try {
			TopicUtil.GMTStamp2Unix("yesterday");
			fail();
		} catch (ParseException expected) {
		}
		Application app = RuntimeEnvironment.getApplication();
		long now = System.currentTimeMillis();
		assertEquals(app.getString(R.string.topic_time_now), TopicUtil.Unix2LocalStamp(app, now - 30 * 1000));
		assertEquals(app.getString(R.string.topic_time_minutes, 5), TopicUtil.Unix2LocalStamp(app, now - 5 * 60 * 1000 - 1000));
		assertEquals(app.getString(R.string.topic_time_hours, 3), TopicUtil.Unix2LocalStamp(app, now - 3 * 3600 * 1000 - 1000));
		long old = now - 3L * 24 * 3600 * 1000;
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(old)), TopicUtil.Unix2LocalStamp(app, old));
		assertEquals(app.getString(R.string.topic_time_days, 3), TopicUtil.Unix2LocalStamp_Ago(app, old));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(old)), TopicUtil.Unix2LocalStamp4(old));
		assertEquals(new SimpleDateFormat("HH:mm").format(new Date(now)), TopicUtil.Unix2LocalStamp2(app, now));
		long lastYear = now - 400L * 24 * 3600 * 1000;
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(lastYear)), TopicUtil.Unix2LocalStamp2(app, lastYear));
	}

	@Test
	public void countsShortenToThousandsAndMillions() {
		assertEquals("999", TopicUtil.num2KString(999));
		assertEquals("1K", TopicUtil.num2KString(1000));
		assertEquals("1.2K", TopicUtil.num2KString(1234));
		assertEquals("12K", TopicUtil.num2KString(12345));
		assertEquals("1.5M", TopicUtil.num2KString(1500000));
	}

	// ------------------------------------------------------------------ the big avatar

	@Test
	public void bigAvatarShowsTheIconAndATapCloses() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ActivityOthersIcon.class);
		i.putExtra("url", "");
		ActivityOthersIcon a = Robolectric.buildActivity(ActivityOthersIcon.class, i).setup().get();
		ImageView icon = (ImageView) a.findViewById(R.id.iv_icon);
		assertEquals(R.drawable.user_icon, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertFalse(a.isFinishing());
		icon.performClick();
		assertTrue(a.isFinishing());
	}
}
