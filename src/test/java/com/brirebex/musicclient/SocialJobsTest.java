/*
 * Drives the social features end to end: each test builds a screen or the message service with an
 * intent, clicks its views, then uses waitFor to hold until the server's store or the local social
 * database shows the result. logIn is called before each user's steps, so one test can act for
 * several users in turn. A message pull is started by building MsgService with an intent carrying
 * MsgService.ACTION. openHelpNotice chains a pull, the main screen's Message tab, the comments
 * list and the notice row, and returns the intent that would open the help request. The notices
 * and messagesFrom helpers open a user's social database, query it and release it each time.
 */
package com.brirebex.musicclient;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brirebex.musicclient.googleplay.ActivityFoward;
import com.brirebex.musicclient.googleplay.ActivityHelpInfo;
import com.brirebex.musicclient.googleplay.ActivityMain;
import com.brirebex.musicclient.googleplay.ActivitySupportOrComment;
import com.brirebex.musicclient.googleplay.ActivityTextHelp;
import com.brirebex.musicclient.googleplay.FragmentMessage;
import com.brirebex.musicclient.googleplay.R;
import com.brirebex.musicclient.msg.MsgManager;
import com.brirebex.musicclient.msg.MsgObserver;
import com.brirebex.musicclient.msg.MsgService;
import com.brirebex.musicclient.orm.social.OrmMsg;
import com.brirebex.musicclient.orm.social.SocialHelperAware;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.stubserver.SocialApi;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The social jobs through their screens and the message service, against the stand-in server.
 */
public class SocialJobsTest extends AppTestBase {

	@Test
	public void postATrackToThePlaza() throws Exception {
		logIn("101");
		DoresoMusicTrack track = new DoresoMusicTrack();
		track.setMd5("59c6e15b32a134797136d002786287bf");
		track.setName("Morning Light");
		track.setArtist("Anna Berg");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ActivityFoward.class);
		// The share screen reads the track and the forwarded feed's ids from these extras. "0" for
		// both ids is the value a parsed feed keeps when it forwards nothing (see SocialTest), so
		// this posts a fresh share rather than a forward.
		i.putExtra("toshare", track);
		i.putExtra("toshareffid", "0");
		i.putExtra("tosharepfid", "0");
		i.putExtra("tosharepcontent", "");
		final ActivityFoward a = Robolectric.buildActivity(ActivityFoward.class, i).setup().get();
		((EditText) a.findViewById(R.id.content)).setText("Sunny start");
		a.findViewById(R.id.btn_operate).performClick();
		// The post completes after the click returns, and the screen finishing marks that it is
		// done, so the toast and store checks only run after it.
		waitFor(a::isFinishing);
		assertEquals(a.getString(R.string.forward_share_success), ShadowToast.getTextOfLatestToast());
		// The newest feed row is taken as the last one in the table, which is the row this post
		// should have added.
		JSONObject feed = server.store.table("feed").get(server.store.table("feed").size() - 1);
		assertEquals("101", feed.getString("uid"));
		assertEquals("Sunny start", feed.getString("comment"));
		assertEquals(track.getMd5(), feed.getString("md5sum"));
	}

	@Test
	public void chatMessageReachesTheOtherUsersPullAndObservers() throws Exception {
		// Bob writes to Alice; Alice's message service pulls it, stores it and tells the screens.
		SocialApi.sendMessage(server.store, "102", "101", "See you at the concert");
		logIn("101");
		// A one-element array lets the lambda set a flag, since a lambda can only capture
		// effectively final locals.
		final boolean[] told = new boolean[1];
		MsgObserver observer = () -> told[0] = true;
		MsgManager.registerObserver(observer);
		// The observer is registered through static MsgManager calls, so the finally block removes
		// it even when waitFor fails; otherwise it would still be registered in later tests.
		try {
			Intent pull = new Intent(RuntimeEnvironment.getApplication(), MsgService.class).setAction(MsgService.ACTION);
			Robolectric.buildService(MsgService.class, pull).create().startCommand(0, 1);
			// Both conditions are required, so the test waits for the observer to be told and for
			// the received row to be stored.
			waitFor(() -> told[0] && messagesFrom("102").size() == 1);
		} finally {
			MsgManager.unregisterObserver(observer);
		}
		List<OrmMsg> msgs = messagesFrom("102");
		assertEquals(1, msgs.size());
		assertEquals("See you at the concert", msgs.get(0).getContent());
		assertEquals("Bob", msgs.get(0).getUserName());
		assertFalse(msgs.get(0).isSendByMe());
		// A positive post time only shows that a time was set on the stored message.
		assertTrue(msgs.get(0).getPostTime() > 0);
	}

	@Test
	public void helpAnswerAndAdoptionReachTheMessageTab() throws Exception {
		// Carol asks in words; Bob answers on her request's page.
		logIn("103");
		ActivityTextHelp ask = Robolectric.buildActivity(ActivityTextHelp.class,
				new Intent().putExtra("text", "a slow song with a piano")).setup().get();
		ask.findViewById(R.id.btn_operate).performClick();
		waitFor(ask::isFinishing);
		// The first help_ask row is read as the request Carol just made; its aid ties her request
		// to Bob's answer and to the notices below.
		String aid = server.store.table("help_ask").get(0).getString("aid");
		logIn("102");
		ActivityHelpInfo page = Robolectric.buildActivity(ActivityHelpInfo.class,
				new Intent().putExtra("aid", aid).putExtra("iscache", false)).setup().get();
		((EditText) page.findViewById(R.id.content)).setText("Slow Rain?");
		page.findViewById(R.id.post).performClick();
		waitFor(() -> server.store.table("help_answer").size() == 1);

		// Carol's Message tab shows Bob's answer as a help notice; it opens her request, where she adopts it.
		logIn("103");
		Intent open = openHelpNotice("103", "Bob");
		assertEquals(aid, open.getStringExtra("aid"));
		final ActivityHelpInfo mine = Robolectric.buildActivity(ActivityHelpInfo.class, open).setup().get();
		final ListView answers = (ListView) mine.findViewById(R.id.listview);
		// The click below targets position 2, so this waits until the adapter has more than two
		// items, with the screen still open.
		waitFor(() -> answers.getAdapter().getCount() > 2 && !mine.isFinishing());
		// Tapping the answer row opens a popup window, whose caina button is then found on the
		// application's latest popup and clicked.
		answers.performItemClick(null, 2, 0);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.caina).performClick();
		// The adoption is judged done once the request's status in the store turns to "2".
		waitFor(() -> "2".equals(server.store.table("help_ask").get(0).optString("status")));

		// Bob hears of the adoption the same way.
		logIn("102");
		assertEquals(aid, openHelpNotice("102", "Carol").getStringExtra("aid"));
	}

	/** uid's message pull brings one notice; the Message tab counts it under comments, whose list opens it. */
	private Intent openHelpNotice(final String uid, String from) throws Exception {
		Intent pull = new Intent(RuntimeEnvironment.getApplication(), MsgService.class).setAction(MsgService.ACTION);
		Robolectric.buildService(MsgService.class, pull).create().startCommand(0, 1);
		// Waits until uid's local database holds exactly one notice, so the Message tab below has
		// that one notice to count.
		waitFor(() -> notices(uid) == 1);
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		main.findViewById(R.id.frame_msg).performClick();
		// Clicking frame_msg only queues the fragment change on the main looper; idling runs it,
		// so the lookup by tag "MESSAGE" finds the fragment.
		ShadowLooper.idleMainLooper();
		FragmentMessage fragment = (FragmentMessage) main.getSupportFragmentManager().findFragmentByTag("MESSAGE");
		ListView tab = (ListView) fragment.getView().findViewById(R.id.list_view);
		// Row 1 of the tab's adapter is the comments row, and its unread_count label must read "1"
		// for the single pulled notice.
		View comments = tab.getAdapter().getView(1, null, tab);
		assertEquals("1", ((TextView) comments.findViewById(R.id.unread_count)).getText().toString());
		// Clearing the queue of started activities makes getNextStartedActivity below return the
		// screen opened by this click and not one started earlier.
		shadowOf(main).clearNextStartedActivities();
		tab.performItemClick(comments, 1, 1);
		ActivitySupportOrComment a = Robolectric.buildActivity(ActivitySupportOrComment.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		final ListView list = (ListView) a.findViewById(R.id.support_list);
		// The adapter count includes the list's footer views, so footers are subtracted before
		// checking for exactly one notice row.
		waitFor(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(from, ((TextView) row.findViewById(R.id.name)).getText().toString());
		assertEquals(a.getString(R.string.comment_help_tip), ((TextView) row.findViewById(R.id.tip)).getText().toString());
		list.performItemClick(row, 0, 0);
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(ActivityHelpInfo.class.getName(), open.getComponent().getClassName());
		return open;
	}

	private static long notices(String uid) throws Exception {
		SocialHelperAware aware = new SocialHelperAware(RuntimeEnvironment.getApplication(), uid);
		try {
			// Counts the notice rows in uid's own social database; the helper is released in
			// finally even when the query throws.
			return aware.getHelper(uid).getDaoNotice().countOf();
		} finally {
			aware.release();
		}
	}

	private static List<OrmMsg> messagesFrom(String uid) throws Exception {
		// Opens user 101's social database and returns the messages whose obj_uid column equals
		// uid, which are the rows kept under the other user. The helper is released before the
		// list is returned.
		SocialHelperAware aware = new SocialHelperAware(RuntimeEnvironment.getApplication(), "101");
		try {
			return aware.getHelper("101").getDaoMsg().queryForEq("obj_uid", uid);
		} finally {
			aware.release();
		}
	}
}
