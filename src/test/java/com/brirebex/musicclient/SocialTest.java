package com.brirebex.musicclient;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ArrayAdapter;

import com.brirebex.musicclient.msg.MsgManager;
import com.brirebex.musicclient.msg.MsgObserver;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.widget.RefreshableView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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
}
