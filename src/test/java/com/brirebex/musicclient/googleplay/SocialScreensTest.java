/*
 * Drives the social screens with Robolectric: profiles, follow and fan lists, user search, feed
 * posts and their comments, song comments and chat. Each test logs in as a uid, builds a screen
 * from an intent, and reads private fields by reflection through field() to wait on lists the
 * screen fills in the background and to reach its dialogs and popups. Results are checked on both
 * sides: on screen, such as button labels, list sizes and OrmTopic flags, and on the server, as
 * rows in server.store tables, SocialApi.follows or the last request to an endpoint. Paging is
 * started by calling RefreshableView.onScroll directly, and the paged tests expect a first page of
 * ten rows.
 */
package com.brirebex.musicclient.googleplay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brirebex.musicclient.AppTestBase;
import com.brirebex.musicclient.msg.MsgService;
import com.brirebex.musicclient.orm.social.OrmComment;
import com.brirebex.musicclient.orm.social.OrmMsg;
import com.brirebex.musicclient.orm.social.OrmTopic;
import com.brirebex.musicclient.orm.social.OrmUser;
import com.brirebex.musicclient.orm.social.SocialHelperAware;
import com.brirebex.musicclient.stubserver.SocialApi;
import com.brirebex.musicclient.widget.RefreshableView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Profiles, follows, feed posts and chat through their screens, against the stand-in server. */
public class SocialScreensTest extends AppTestBase {



	/**
	 * True when feed_collect holds a row pairing this uid with this post id.
	 */
	private boolean collected(String uid, String fid) {
		return server.store.table("feed_collect").stream().anyMatch(c -> c.optString("uid").equals(uid) && c.optString("fid").equals(fid));
	}

	/**
	 * Adds eleven posts with ids from, from+1 and so on, their times one second apart, one more
	 * than a first page of ten, so a scroll is needed to see them all. With collect set, uid 101
	 * collects every one.
	 */
	private void addFeeds(String uid, int from, String md5, boolean collect) throws Exception {
		for (int k = 0; k < 11; k++) {
			String fid = String.valueOf(from + k);
			server.store.table("feed").add(new JSONObject().put("fid", fid).put("uid", uid).put("md5sum", md5)
					.put("comment", "post " + k).put("ffid", "0").put("pfid", "0").put("time", 1600000000 + k).put("listened", 0));
			if (collect) {
				server.store.table("feed_collect").add(new JSONObject().put("uid", "101").put("fid", fid).put("time", 1600000000 + k));
			}
		}
	}

	/**
	 * getDeclaredField looks only at the object's own class, not its superclasses, so a field
	 * named here must be declared on the screen's class itself.
	 */
	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Counts the user's rows in a table, capped at ten, the most the profile is expected to load.
	 */
	private long rowsOf(String table, String uid) {
		return Math.min(10, server.store.table(table).stream().filter(r -> r.optString("uid").equals(uid)).count());
	}

	/**
	 * isFollowed is the caller's own view of the follow state; viewAProfile shows the screen
	 * corrects it from the server.
	 */
	private ActivityOthers profile(String uid, String name, boolean followed) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ActivityOthers.class);
		i.putExtra("uid", uid);
		i.putExtra("user_name", name);
		i.putExtra("url", "http://img.example/" + uid + ".png");
		i.putExtra("isFollowed", followed);
		return Robolectric.buildActivity(ActivityOthers.class, i).setup().get();
	}

	@Test
	public void viewAProfile() throws Exception {
		logIn("102");
		final ActivityOthers a = profile("101", "alice", false);
		final View head = (View) field(a, "mHeadView");
		// Counters read as a number, a newline and a label, so startsWith("2\n") checks the count.
		// The wait also covers the hummed songs and both song sections being shown.
		waitFor(() -> text(head, R.id.tv_fans).startsWith("2\n") && ((List<?>) field(a, "mHummingSongs")).size() == 2
				&& head.findViewById(R.id.linear_fav).getVisibility() == View.VISIBLE
				&& head.findViewById(R.id.linear_play).getVisibility() == View.VISIBLE);
		assertTrue(text(head, R.id.tv_follow).startsWith("2\n"));
		assertTrue(text(head, R.id.tv_claim), text(head, R.id.tv_claim).startsWith("1\n"));
		// The title shows the name from the server's profile, not the user_name extra passed in.
		assertEquals("Alice", text(a.getWindow().getDecorView(), R.id.title));
		assertTrue(text(head, R.id.tv_idesc).endsWith("Loves folk songs"));
		// Favourite and played track lists match the server's rows for uid 101, up to ten each.
		assertEquals(rowsOf("collect", "101"), ((List<?>) field(a, "mFavTracks")).size());
		assertEquals(rowsOf("play", "101"), ((List<?>) field(a, "mPlayTracks")).size());
		assertTrue(text(head, R.id.tv_average).contains("70"));
		// Bob and Alice follow each other: get_relationship corrects the "not followed" extra.
		waitFor(() -> text(head, R.id.btn_follow).equals(a.getString(R.string.others_follow_yes)));
		// Tapping the avatar opens ActivityOthersIcon; building it from the captured intent checks
		// that it starts with what it was given.
		head.findViewById(R.id.icon).performClick();
		Intent big = shadowOf(a).getNextStartedActivity();
		assertEquals(ActivityOthersIcon.class.getName(), big.getComponent().getClassName());
		Robolectric.buildActivity(ActivityOthersIcon.class, big).setup();
	}

	@Test
	public void aProfileAnswerWithoutDataShowsZeroCounts() throws Exception {
		logIn("102");
		// The latch holds the server's answer until the test has cleared the fans counter, so a
		// zero shown afterwards can only come from this answer.
		final java.util.concurrent.CountDownLatch reply = new java.util.concurrent.CountDownLatch(1);
		server.on("v4/user/info", req -> {
			reply.await();
			// A status with no data: the screen must fall back to zero counts instead of keeping
			// old ones.
			return com.brirebex.musicclient.stubserver.Store.status(0, "busy");
		});
		final TextView fans = (TextView) ((View) field(profile("101", "alice", false), "mHeadView")).findViewById(R.id.tv_fans);
		fans.setText("");
		reply.countDown();
		waitFor(() -> fans.getText().toString().startsWith("0\n"));
	}

	@Test
	public void followAndUnfollowFromAProfile() throws Exception {
		logIn("102");
		final ActivityOthers a = profile("103", "Carol", false);
		final View head = (View) field(a, "mHeadView");
		// The follow click waits for the relationship answer, so that answer cannot reset the
		// button after the click.
		waitFor(() -> server.last("sns/user/get_relationship") != null);
		head.findViewById(R.id.btn_follow).performClick();
		// One tap follows user 103, the label flips to followed, and a second tap unfollows and
		// flips it back.
		waitFor(() -> SocialApi.follows(server.store, "102", "103"));
		waitFor(() -> text(head, R.id.btn_follow).equals(a.getString(R.string.others_follow_yes)));
		head.findViewById(R.id.btn_follow).performClick();
		waitFor(() -> !SocialApi.follows(server.store, "102", "103")
				&& !text(head, R.id.btn_follow).equals(a.getString(R.string.others_follow_yes)));
	}

	@Test
	public void chatWithAnotherUser() throws Exception {
		logIn("101");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ActivityConversation.class);
		i.putExtra("user_id", "102");
		i.putExtra("user_name", "Bob");
		final ActivityConversation a = Robolectric.buildActivity(ActivityConversation.class, i).setup().get();
		((EditText) a.findViewById(R.id.content)).setText("Tickets bought");
		a.findViewById(R.id.post).performClick();
		// Sending stores one row in the message table with sender, receiver and text.
		waitFor(() -> server.store.table("message").size() == 1);
		JSONObject m = server.store.table("message").get(0);
		assertEquals("101", m.getString("from_uid"));
		assertEquals("102", m.getString("to_uid"));
		assertEquals("Tickets bought", m.getString("contents"));
		final ListView list = (ListView) a.findViewById(R.id.list_view);
		// The message service's pull (SocialTest covers when it is asked for) stores the sent message
		// and the chat shows it.
		Intent pull = new Intent(RuntimeEnvironment.getApplication(), MsgService.class).setAction(MsgService.ACTION);
		// Starting the service with its action runs one pull, which brings the sent message back
		// from the server.
		Robolectric.buildService(MsgService.class, pull).create().startCommand(0, 1);
		waitFor(() -> {
			List<?> msgs = (List<?>) field(a, "mMsgList");
			// The chat keeps one row for the message and waits until it holds a real id in place
			// of "-1", the id the refused-send test sees while a send is in flight.
			return msgs.size() == 1 && !"-1".equals(((OrmMsg) msgs.get(0)).getMsgID());
		});
		assertEquals(1, list.getAdapter().getCount());
		// Even after the pull, the row is not the failed kind, "-2".
		assertFalse("-2".equals(((OrmMsg) ((List<?>) field(a, "mMsgList")).get(0)).getMsgID()));
	}

	/** A send the server refuses turns the row into a failed one, which a tap sends again. */
	@Test
	public void chatSendRefused() throws Exception {
		logIn("101");
		// uid 999 with no name is a receiver the server refuses.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ActivityConversation.class).putExtra("user_id", "999");
		final ActivityConversation a = Robolectric.buildActivity(ActivityConversation.class, i).setup().get();
		((EditText) a.findViewById(R.id.content)).setText("Hello?");
		a.findViewById(R.id.post).performClick();
		// The row is in mMsgList right after the tap, before any answer, so it is the object whose
		// id changes later.
		final OrmMsg sent = (OrmMsg) ((List<?>) field(a, "mMsgList")).get(0);
		waitFor(() -> "-2".equals(sent.getMsgID()));
		ListView list = (ListView) a.findViewById(R.id.list_view);
		// Tapping a failed row's content sends it again: the id goes back to "-1" at once, then to
		// "-2" when refused again.
		list.getAdapter().getView(0, null, list).findViewById(R.id.content).performClick();
		assertEquals("-1", sent.getMsgID());
		waitFor(() -> "-2".equals(sent.getMsgID()));
	}

	/**
	 * The delete and reply buttons live in a popup held inside the screen's "more" popup object,
	 * reached through two private fields.
	 */
	private static View popup(ActivityFeedInfo a, int id) throws Exception {
		Object more = field(a, "mPopupWindowMore");
		return ((PopupWindow) field(more, "mDeletePopupWindow")).getContentView().findViewById(id);
	}

	/**
	 * The newest row of the comment table; it throws if the table is empty.
	 */
	private JSONObject lastComment() {
		List<JSONObject> c = server.store.table("comment");
		return c.get(c.size() - 1);
	}

	@Test
	public void aFeedPost() throws Exception {
		logIn("101");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ActivityFeedInfo.class);
		i.putExtra("fid", "1");
		// iscache false makes the screen load the post from the server by its fid.
		i.putExtra("iscache", false);
		final ActivityFeedInfo a = Robolectric.buildActivity(ActivityFeedInfo.class, i).setup().get();
		final List<?> comments = (List<?>) field(a, "mComments");
		final View head = (View) field(a, "view");
		// The post has one comment to start with, and its header shows the poster and text.
		waitFor(() -> comments.size() == 1 && text(head, R.id.user_name).equals("Bob"));
		assertEquals("Best for a night on the road", text(head, R.id.content));
		final ListView list = (ListView) a.findViewById(R.id.listview);
		// Comment.
		final EditText edit = (EditText) field(a, "edit");
		edit.setText("Me too");
		a.findViewById(R.id.send).performClick();
		waitFor(() -> comments.size() == 2);
		assertEquals("Me too", lastComment().getString("contents"));
		// Reply to the first comment shown.
		list.performItemClick(null, 2, 0);
		popup(a, R.id.reply).performClick();
		edit.setText("Thanks");
		a.findViewById(R.id.send).performClick();
		waitFor(() -> comments.size() == 3);
		JSONObject reply = lastComment();
		assertEquals("Thanks", reply.getString("contents"));
		// A reply names its parent comment in pcid.
		assertTrue(reply.getString("pcid").length() > 0);
		// Delete the reply (own comment).
		String cid = reply.getString("cid");
		// Finds the reply's index in mComments; adding the two header rows gives its list
		// position.
		int pos = -1;
		for (int k = 0; k < comments.size(); k++) {
			if (cid.equals(((OrmComment) comments.get(k)).getCommentID())) {
				pos = k;
			}
		}
		list.performItemClick(null, pos + 2, 0);
		popup(a, R.id.delete).performClick();
		waitFor(() -> comments.size() == 2);
		// Deleting removes the row from the screen's list and the comment from the server.
		assertTrue(server.store.table("comment").stream().noneMatch(c -> c.optString("cid").equals(cid)));
		// Alice had collected the post: uncollect, then collect again.
		head.findViewById(R.id.total_loved).performClick();
		waitFor(() -> !collected("101", "1"));
		waitFor(() -> !((OrmTopic) field(a, "topic")).isLoved());
		head.findViewById(R.id.total_loved).performClick();
		waitFor(() -> collected("101", "1"));
	}

	/** Opened with the post itself (from a list): a reply is sent once; a delete names the post. */
	@Test
	public void aListedFeedPost() throws Exception {
		logIn("101");
		// Only the post and poster ids are filled in, as when the screen is opened from a list.
		OrmTopic t = new OrmTopic();
		t.setTopicID("1");
		t.setUserID("102");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ActivityFeedInfo.class).putExtra("ormtopic", t);
		final ActivityFeedInfo a = Robolectric.buildActivity(ActivityFeedInfo.class, i).setup().get();
		final List<?> comments = (List<?>) field(a, "mComments");
		waitFor(() -> comments.size() == 1);
		final EditText edit = (EditText) field(a, "edit");
		((ListView) a.findViewById(R.id.listview)).performItemClick(null, 2, 0);
		popup(a, R.id.reply).performClick();
		edit.setText("Thanks");
		a.findViewById(R.id.send).performClick();
		waitFor(() -> comments.size() == 2);
		// The reply names the tapped comment as its parent.
		assertEquals("501", lastComment().getString("pcid"));
		edit.setText("And more");
		a.findViewById(R.id.send).performClick();
		waitFor(() -> comments.size() == 3);
		// A second send without tapping a comment has no parent, so the reply target lasts for one
		// send only.
		assertEquals("", lastComment().optString("pcid", ""));
		((ListView) a.findViewById(R.id.listview)).performItemClick(null, 2, 0);
		popup(a, R.id.delete).performClick();
		waitFor(() -> comments.size() == 2);
		// Deleting a comment sends the post id as obj_id.
		assertEquals("1", server.last("sns/comment/del").get("obj_id"));
	}

	/**
	 * The relationship value the screen holds for uid, or -1 if the user is not in mUserList.
	 */
	private static int rel(Activity a, String uid) throws Exception {
		for (Object u : (List<?>) field(a, "mUserList")) {
			if (((OrmUser) u).getUserID().equals(uid)) {
				return ((OrmUser) u).getRelationship();
			}
		}
		return -1;
	}

	/** The row of the user in the screen's mUserList, drawn by its adapter. */
	private static View userRow(Activity a, String uid) throws Exception {
		List<?> users = (List<?>) field(a, "mUserList");
		ListView list = (ListView) a.findViewById(R.id.listview);
		for (int k = 0; k < users.size(); k++) {
			if (((OrmUser) users.get(k)).getUserID().equals(uid)) {
				return list.getAdapter().getView(k, null, list);
			}
		}
		// Fails the test when the user is missing instead of returning null.
		throw new AssertionError("no row for " + uid);
	}

	@Test
	public void followListPagesOpensProfilesAndUnfollows() throws Exception {
		logIn("103");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ActivityFollowList.class);
		i.putExtra("obj_uid", "102");
		i.putExtra("name", "Bob");
		final ActivityFollowList a = Robolectric.buildActivity(ActivityFollowList.class, i).setup().get();
		// User 102's follow list holds one user, 101.
		waitFor(() -> ((List<?>) field(a, "mUserList")).size() == 1);
		// Tapping the row opens that user's profile.
		userRow(a, "101").performClick();
		Intent other = shadowOf(a).getNextStartedActivity();
		assertEquals(ActivityOthers.class.getName(), other.getComponent().getClassName());
		assertEquals("101", other.getStringExtra("uid"));
		// Carol follows Alice: the row's button unfollows, then follows again.
		userRow(a, "101").findViewById(R.id.follow).performClick();
		((Dialog) field(a, "dialog")).findViewById(R.id.tv_sure).performClick();
		// Confirming in the screen's dialog unfollows 101 on the server and sets the row's
		// relationship to 3.
		waitFor(() -> !SocialApi.follows(server.store, "103", "101") && rel(a, "101") == 3);
		userRow(a, "101").findViewById(R.id.follow).performClick();
		((Dialog) field(a, "dialog")).findViewById(R.id.tv_sure).performClick();
		// The same button with the same dialog follows again.
		waitFor(() -> SocialApi.follows(server.store, "103", "101"));
	}

	@Test
	public void fanListOpensProfilesUnfollowsAndFollows() throws Exception {
		logIn("102");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ActivityFanList.class);
		i.putExtra("obj_uid", "102");
		i.putExtra("name", "Bob");
		final ActivityFanList a = Robolectric.buildActivity(ActivityFanList.class, i).setup().get();
		waitFor(() -> ((List<?>) field(a, "mUserList")).size() > 0);
		userRow(a, "101").performClick();
		Intent other = shadowOf(a).getNextStartedActivity();
		assertEquals("101", other.getStringExtra("uid"));
		// The fan list passes isFollowed true because 102 follows 101 back.
		assertTrue(other.getBooleanExtra("isFollowed", false));
		userRow(a, "101").findViewById(R.id.follow).performClick();
		// The fan list confirms through the right button of the latest dialog, not a field of the
		// screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.right).performClick();
		waitFor(() -> !SocialApi.follows(server.store, "102", "101") && rel(a, "101") == 3);
		userRow(a, "101").findViewById(R.id.follow).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.right).performClick();
		waitFor(() -> SocialApi.follows(server.store, "102", "101"));
	}

	@Test
	public void fanListShowsFailedLoadsAndFollows() throws Exception {
		logIn("102");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ActivityFanList.class).putExtra("obj_uid", "102").putExtra("name", "Bob");
		final ActivityFanList a = Robolectric.buildActivity(ActivityFanList.class, i).setup().get();
		waitFor(() -> ((List<?>) field(a, "mUserList")).size() > 0);
		// With the unfollow endpoint set to null, the unfollow fails; the screen must hide its
		// progress dialog and show one toast.
		server.on("sns/user/unfollow", null);
		userRow(a, "101").findViewById(R.id.follow).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.right).performClick();
		waitFor(() -> !((Dialog) field(a, "progress")).isShowing() && ShadowToast.shownToastCount() == 1);
		server.on("sns/user/get_followed_by_list", null);
		// A second screen with the fan list endpoint set to null fails its load and shows the
		// load-fail toast.
		final ActivityFanList b = Robolectric.buildActivity(ActivityFanList.class, i).setup().get();
		waitFor(() -> !((Dialog) field(b, "progress")).isShowing() && ShadowToast.shownToastCount() == 2);
		assertEquals(text(R.string.loadfail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void findAUserAndFollowThem() throws Exception {
		logIn("102");
		final ActivityAddUser a = Robolectric.buildActivity(ActivityAddUser.class).setup().get();
		((EditText) a.findViewById(R.id.edittext)).setText("car");
		// The search for "car" matches one user, 103.
		a.findViewById(R.id.search).performClick();
		waitFor(() -> ((List<?>) field(a, "mUserList")).size() == 1);
		ListView list = (ListView) a.findViewById(R.id.pulluplistview);
		// The row's follow button opens a confirm dialog held by the adapter, not the screen.
		list.getAdapter().getView(0, null, list).findViewById(R.id.follow).performClick();
		((Dialog) field(field(a, "mAdapterUsers"), "dialog")).findViewById(R.id.tv_sure).performClick();
		// After following, the server has the follow and the row's relationship is 2.
		waitFor(() -> SocialApi.follows(server.store, "102", "103") && rel(a, "103") == 2);
		list.getAdapter().getView(0, null, list).findViewById(R.id.follow).performClick();
		((Dialog) field(field(a, "mAdapterUsers"), "dialog")).findViewById(R.id.tv_sure).performClick();
		// A second tap and confirm unfollows and the relationship leaves 2.
		waitFor(() -> !SocialApi.follows(server.store, "102", "103") && rel(a, "103") != 2);
		// The profile opened from the results knows the follow state.
		list.getAdapter().getView(0, null, list).performClick();
		Intent other = shadowOf(a).getNextStartedActivity();
		assertEquals("103", other.getStringExtra("uid"));
		assertFalse(other.getBooleanExtra("isFollowed", true));
	}

	@Test
	public void ownFeedPostsPageLoveDeleteAndOpen() throws Exception {
		logIn("101");
		// Eleven more posts by user 101, so there are more than a first page of ten.
		addFeeds("101", 9000, "59c6e15b32a134797136d002786287bf", false);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ActivityOthersShare.class);
		i.putExtra("uid", "101");
		i.putExtra("user_name", "Alice");
		i.putExtra("type", 2);
		final ActivityOthersShare a = Robolectric.buildActivity(ActivityOthersShare.class, i).setup().get();
		final List<?> topics = (List<?>) field(a, "mOrmTopics");
		waitFor(() -> topics.size() == 10);
		// The count includes user 101's posts already on the server, so the full list size does
		// not depend on how many there are.
		long mine = server.store.table("feed").stream().filter(f -> f.optString("uid").equals("101")).count();
		RefreshableView rv = (RefreshableView) field(a, "mRefreshableView");
		// First visible 5, 5 visible, 10 in all puts the last row in view, which makes the list
		// load its next page.
		rv.onScroll(rv.getListView(), 5, 5, 10);
		waitFor(() -> topics.size() == mine);
		ListView list = rv.getListView();
		// Love the newest post, then unlove it.
		String fid = ((OrmTopic) topics.get(0)).getTopicID();
		// adapterRow skips the header offset, so index 0 is the newest post.
		adapterRow(list, 0).findViewById(R.id.total_loved).performClick();
		waitFor(() -> ((OrmTopic) topics.get(0)).isLoved());
		assertTrue(collected("101", fid));
		adapterRow(list, 0).findViewById(R.id.total_loved).performClick();
		waitFor(() -> !collected("101", fid));
		// Open it.
		adapterRow(list, 0).findViewById(R.id.total_comment).performClick();
		// Tapping the comment count opens the post's detail screen.
		assertEquals(ActivityFeedInfo.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// Delete it with a long press.
		adapterRow(list, 0).performLongClick();
		((Dialog) field(a, "dialog")).findViewById(R.id.tv_sure).performClick();
		// Confirming the long-press dialog deletes the post on the screen and on the server.
		waitFor(() -> topics.size() == mine - 1);
		assertTrue(server.store.table("feed").stream().noneMatch(f -> f.optString("fid").equals(fid)));
	}

	@Test
	public void ownFirstFeedPostDeletedByAListLongPress() throws Exception {
		logIn("101");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ActivityOthersShare.class).putExtra("uid", "101")
				.putExtra("user_name", "Alice").putExtra("type", 2);
		final ActivityOthersShare a = Robolectric.buildActivity(ActivityOthersShare.class, i).setup().get();
		final List<?> topics = (List<?>) field(a, "mOrmTopics");
		waitFor(() -> topics.size() > 0);
		final int before = topics.size();
		String fid = ((OrmTopic) topics.get(0)).getTopicID();
		ListView list = ((RefreshableView) field(a, "mRefreshableView")).getListView();
		// Calls the long-press listener directly with position 0, the first post, which a view
		// click would not reach the same way.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		((Dialog) field(a, "dialog")).findViewById(R.id.tv_sure).performClick();
		waitFor(() -> topics.size() == before - 1);
		assertTrue(server.store.table("feed").stream().noneMatch(f -> f.optString("fid").equals(fid)));
	}

	/** The list adapter's row for data position k (no header offset). */
	private static View adapterRow(ListView list, int k) {
		// A list with header or footer views wraps its adapter; unwrapping it makes k a data
		// position.
		ListAdapter ad = list.getAdapter();
		if (ad instanceof HeaderViewListAdapter) {
			ad = ((HeaderViewListAdapter) ad).getWrappedAdapter();
		}
		return ad.getView(k, null, list);
	}

	/** A refresh whose answer holds no results empties the list. */
	@Test
	public void aUsersPlaysListRefreshedToNothing() throws Exception {
		logIn("102");
		// Type 3 lists the plays of user 101.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ActivityComList.class).putExtra("type", 3).putExtra("uid", "101");
		final ActivityComList a = Robolectric.buildActivity(ActivityComList.class, i).setup().get();
		final RefreshableView rv = (RefreshableView) field(a, "mRefreshableView");
		// Waits for the first load to end, so Refresh below starts a new request.
		waitFor(() -> rv.getListView().getCount() > 0 && !rv.isRefreshing());
		// Status 1 with an empty data object: a refresh with no results.
		server.on("v4/play", req -> "{\"status\":1,\"data\":{}}");
		rv.Refresh();
		// the library may end the request (onFinish) before the parsed answer arrives (onSuccess)
		waitFor(() -> !rv.isRefreshing() && rv.getListView().getCount() == 0);
	}

	@Test
	public void aUsersPlaysListPagesAndOpensASong() throws Exception {
		logIn("102");
		// Twelve more plays for 101, so there are more than a first page of ten.
		for (int k = 0; k < 12; k++) {
			server.store.table("play").add(new JSONObject().put("uid", "101").put("md5sum", "59c6e15b32a134797136d002786287bf")
					.put("time", 1600000000 + k).put("score", 3));
		}
		long plays = server.store.table("play").stream().filter(r -> r.optString("uid").equals("101")).count();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ActivityComList.class);
		i.putExtra("type", 3);
		i.putExtra("userName", "Alice");
		i.putExtra("uid", "101");
		final ActivityComList a = Robolectric.buildActivity(ActivityComList.class, i).setup().get();
		final List<?> claims = (List<?>) field(a, "mClaims");
		waitFor(() -> claims.size() == 10);
		RefreshableView rv = (RefreshableView) field(a, "mRefreshableView");
		rv.onScroll(rv.getListView(), 5, 5, 10);
		// After the scroll the list holds every play of 101.
		waitFor(() -> claims.size() == plays);
		// Tapping the first row opens the song screen.
		rv.getListView().performItemClick(null, 0, 0);
		assertEquals(ActivitySingle.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void favouriteFeedsPageAndUnfavourite() throws Exception {
		logIn("101");
		// Eleven posts by 102, all collected by 101.
		addFeeds("102", 9100, "3b5d3d520329ec291ffd5cd061db4638", true);
		long favs = server.store.table("feed_collect").stream().filter(r -> r.optString("uid").equals("101")).count();
		// The favourites screen is reached from the main screen's personal tab, and it is built
		// from the intent that tab's entry starts.
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		main.findViewById(R.id.frame_personal).performClick();
		main.findViewById(R.id.linear_favshare).performClick();
		final ActivityFavShare a = Robolectric.buildActivity(ActivityFavShare.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		final List<?> topics = (List<?>) field(a, "mFavTopics");
		waitFor(() -> topics.size() == 10 && server.last("sns/user/get_collect_list") != null);
		RefreshableView rv = (RefreshableView) field(a, "mRefreshableView");
		rv.onScroll(rv.getListView(), 5, 5, 10);
		waitFor(() -> topics.size() == favs);
		final OrmTopic first = (OrmTopic) topics.get(0);
		// Every post in the favourites list is loved.
		assertTrue(first.isLoved());
		// its comments
		adapterRow(rv.getListView(), 0).findViewById(R.id.total_comment).performClick();
		// Building the comment screen from the captured intent makes it load the post's comments
		// as type feed.
		Robolectric.buildActivity(ActivityComment.class, shadowOf(a).getNextStartedActivity()).setup();
		waitFor(() -> server.last("sns/comment/get") != null);
		assertEquals(first.getTopicID(), server.last("sns/comment/get").get("obj_id"));
		assertEquals("feed", server.last("sns/comment/get").get("type"));
		// Tapping the love button on a favourite uncollects it.
		adapterRow(rv.getListView(), 0).findViewById(R.id.total_loved).performClick();
		waitFor(() -> !first.isLoved());
		assertTrue(!collected("101", first.getTopicID()));
		// unfollowing its poster is kept in the viewed user's store, where the list is cached
		assertTrue(first.isFollowed());
		adapterRow(rv.getListView(), 0).findViewById(R.id.follow).performClick();
		final SocialHelperAware store = (SocialHelperAware) field(a, "mSocialHelperAware");
		waitFor(() -> !store.getHelper("101").getDaoTopicFav().queryForId(first.getTopicID()).isFollowed());
	}

	/**
	 * Index of the first comment by uid whose text matches; null contents matches any text, and -1
	 * means none.
	 */
	private static int indexOf(List<?> comments, String uid, String contents) {
		for (int k = 0; k < comments.size(); k++) {
			OrmComment c = (OrmComment) comments.get(k);
			if (c.getUserID().equals(uid) && (contents == null || contents.equals(c.getContent()))) {
				return k;
			}
		}
		return -1;
	}

	/**
	 * Opens the song's comments and waits until comment 102 with the known text has loaded.
	 */
	private ActivityComment songComments() throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ActivityComment.class);
		i.putExtra("tocommenttype", "song");
		i.putExtra("tocommentmd5", "59c6e15b32a134797136d002786287bf");
		final ActivityComment a = Robolectric.buildActivity(ActivityComment.class, i).setup().get();
		waitFor(() -> indexOf((List<?>) field(a, "mComments"), "102", "Lovely morning song") >= 0);
		return a;
	}

	/**
	 * Calls the item listener directly with the index in mComments as the position, so no header
	 * offset is added.
	 */
	private static void tap(ActivityComment a, String uid, String contents) throws Exception {
		ListView list = ((RefreshableView) field(a, "mRefreshableView")).getListView();
		list.getOnItemClickListener().onItemClick(list, null, indexOf((List<?>) field(a, "mComments"), uid, contents), 0);
	}

	@Test
	public void songCommentsReadPostReplyDelete() throws Exception {
		logIn("101");
		// Post: the screen closes on success.
		final ActivityComment post = songComments();
		((EditText) field(post, "mEtContent")).setText("Agreed");
		// Posting closes the screen on success, and the comment is the newest server row.
		post.findViewById(R.id.send).performClick();
		waitFor(post::isFinishing);
		assertEquals("Agreed", lastComment().getString("contents"));
		// Reply to Bob's comment.
		final ActivityComment reply = songComments();
		tap(reply, "102", "Lovely morning song");
		((EditText) field(reply, "mEtContent")).setText("Thanks Bob");
		reply.findViewById(R.id.send).performClick();
		waitFor(reply::isFinishing);
		assertEquals("Thanks Bob", lastComment().getString("contents"));
		// Replying to 102's comment records 102 as the parent user.
		assertEquals("102", lastComment().getString("puid"));
		// Delete the own comment.
		final ActivityComment del = songComments();
		final List<?> comments = (List<?>) field(del, "mComments");
		waitFor(() -> indexOf(comments, "101", "Agreed") >= 0);
		// The id is read before deleting, since the row leaves mComments afterwards.
		final String cid = ((OrmComment) comments.get(indexOf(comments, "101", "Agreed"))).getCommentID();
		tap(del, "101", "Agreed");
		((PopupWindow) field(del, "mDeletePopupWindow")).getContentView().findViewById(R.id.delete).performClick();
		// The comment leaves the screen's list and the server's table.
		waitFor(() -> indexOf(comments, "101", "Agreed") < 0);
		assertTrue(server.store.table("comment").stream().noneMatch(c -> c.optString("cid").equals(cid)));
	}
}
