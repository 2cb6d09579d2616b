/*
 * Checks text search and the rank screens against the test server. Tests seed its "discover" claim
 * table and its "humming" table through claim and hum, open the screen under test, and wait on
 * adapter counts, because each screen loads its data off the main thread. Assertions read the last
 * request the server saw for a path, so logged clicks and paging offsets can be checked. Both
 * tables are emptied before each test, so every count and ranking follows only from the rows that
 * test adds.
 */
package com.brirebex.musicclient.googleplay;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brirebex.musicclient.AppTestBase;
import com.brirebex.musicclient.orm.social.OrmClaim;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.widget.RefreshableView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Text search, the rank tab and the leaderboards, through their screens. */
public class SearchRankScreensTest extends AppTestBase {

	/**
	 * User ids written as the uid of claims and hums.
	 */
	private static final String ALICE = "101", BOB = "102", CAROL = "103";
	/**
	 * Song md5 values that claims and hums point at; rank items and opened tracks are compared
	 * against them.
	 */
	private static final String MORNING = "59c6e15b32a134797136d002786287bf", RIVER = "c093758b5948a213b8ec4738102963cd",
			NIGHT = "3b5d3d520329ec291ffd5cd061db4638";

	/** The rank screens count only the claims and hums that each test makes. */
	@Before
	public void noSeededClaimsOrHums() {
		server.store.table("discover").clear();
		server.store.table("humming").clear();
	}

	@Test
	public void searchByText() throws Exception {
		ActivityTextSearch search = Robolectric.buildActivity(ActivityTextSearch.class).setup().get();
		EditText keyword = (EditText) search.findViewById(R.id.keyword);
		View go = search.findViewById(R.id.search);

		// An empty (or blank) query is refused: no request, no history.
		keyword.setText("   ");
		go.performClick();
		// The blank text is refused with a toast, and no request reaches the text search path.
		assertEquals(search.getString(R.string.text_search_invalid_keyword), ShadowToast.getTextOfLatestToast());
		assertNull(server.last("v4/search/text"));

		// Typing asks the server for suggestions.
		final ListView tips = (ListView) search.findViewById(R.id.search_auto_tip);
		keyword.setText("ri");
		// Suggestions arrive asynchronously, so the test waits for the tips adapter to fill.
		waitFor(() -> tips.getAdapter().getCount() > 0);
		assertEquals("River Song", tips.getAdapter().getItem(0));

		keyword.setText("kite club");
		go.performClick();
		final ListView results = (ListView) search.findViewById(R.id.search_result_listview);
		// Waits for at least three rows, then requires exactly three, so an extra row would fail.
		waitFor(() -> results.getAdapter().getCount() >= 3);
		assertEquals(3, results.getAdapter().getCount());
		assertEquals(View.VISIBLE, results.getVisibility());
		assertEquals("kite club", server.last("v4/search/text").get("kw"));
		DoresoMusicTrack first = (DoresoMusicTrack) results.getAdapter().getItem(0);
		assertEquals("Paper Boats", first.getName());

		// Opening a result goes to ActivitySingle with the track and logs the click.
		results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
		Intent single = shadowOf(search).getNextStartedActivity();
		assertEquals(ActivitySingle.class.getName(), single.getComponent().getClassName());
		assertEquals(first.getMd5(), ((DoresoMusicTrack) single.getParcelableExtra("tosingle")).getMd5());
		// Opening a result sends another search request carrying md5sum; that request has sort
		// "1".
		waitFor(() -> server.last("v4/search/text").get("md5sum") != null);
		assertEquals("1", server.last("v4/search/text").get("sort"));

		// A query the catalogue does not know gives an empty list and says so.
		keyword.setText("no such song");
		go.performClick();
		waitFor(() -> results.getAdapter().getCount() == 0);
		assertEquals(search.getString(R.string.noinfo), ShadowToast.getTextOfLatestToast());

		// The history keeps the newest five queries, each once.
		for (String kw : new String[] { "rain", "night", "paper", "morning", "kite club", "river" }) {
			keyword.setText(kw);
			go.performClick();
			// kw is a new variable on each pass, so the lambda can capture it; each wait ends once
			// the server has seen that query.
			waitFor(() -> server.last("v4/search/text").get("kw").equals(kw));
		}
		ListView history = (ListView) search.findViewById(R.id.search_history_listview);
		ListAdapter h = history.getAdapter();
		assertEquals(5, h.getCount());
		String[] expect = { "river", "kite club", "morning", "paper", "night" };
		for (int i = 0; i < 5; i++) {
			// A parent is passed so the row can be inflated; the holder on its tag exposes the
			// shown text.
			View row = h.getView(i, null, new FrameLayout(search));
			assertEquals(expect[i], ((HistoryViewHoler) row.getTag()).mTextView.getText().toString());
		}

		// The history can be cleared.
		search.findViewById(R.id.clear_history).performClick();
		assertEquals(0, h.getCount());
		assertEquals(View.INVISIBLE, history.getVisibility());
	}

	/** A failed suggestion request leaves the tips empty instead of crashing the screen. */
	@Test
	public void suggestionsSurviveAServerError() throws Exception {
		server.on("v4/search/suggest", req -> {
			// Every suggestion request fails on the server side.
			throw new IllegalStateException("down");
		});
		ActivityTextSearch search = Robolectric.buildActivity(ActivityTextSearch.class).setup().get();
		((EditText) search.findViewById(R.id.keyword)).setText("ri");
		waitFor(() -> server.last("v4/search/suggest") != null);
		// About one second of idling the main looper in 20 ms steps lets any late callback run
		// before the tips are checked.
		for (int i = 0; i < 50; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertEquals(0, ((ListView) search.findViewById(R.id.search_auto_tip)).getAdapter().getCount());
	}

	@Test
	public void rankTab() throws Exception {
		// Times are in seconds: claims from 30 days ago, 20 days ago and now, plus one hum scored
		// 60.
		long now = System.currentTimeMillis() / 1000;
		claim(ALICE, RIVER, now - 30 * 86400);
		claim(BOB, RIVER, now - 20 * 86400);
		claim(CAROL, MORNING, now);
		hum(ALICE, NIGHT, 60);

		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		main.findViewById(R.id.frame_map).performClick();
		ShadowLooper.idleMainLooper();
		FragmentRank rank = (FragmentRank) main.getSupportFragmentManager().findFragmentByTag("MAP");
		final View root = rank.getView();
		final ListView list = (ListView) root.findViewById(R.id.listview);
		final TextView claims = (TextView) root.findViewById(R.id.tv_claim_num);
		final TextView hums = (TextView) root.findViewById(R.id.tv_hum_num);
		final ViewPager banners = (ViewPager) root.findViewById(R.id.viewpager_top);
		waitFor(() -> list.getAdapter().getCount() > 1);
		waitFor(() -> claims.getVisibility() == View.VISIBLE);
		waitFor(() -> banners.getAdapter() != null);
		// The counters show all three claims and the one hum.
		assertEquals("3", claims.getText().toString());
		assertEquals("1", hums.getText().toString());
		assertEquals(View.VISIBLE, root.findViewById(R.id.pager_top).getVisibility());
		assertTrue(banners.getAdapter().getCount() > 0);
		// Five rows: a header at position 0 and the categories after it.
		assertEquals(5, list.getAdapter().getCount());

		// The counters open the leaderboards.
		root.findViewById(R.id.linear_claim).performClick();
		assertEquals(ActivityClaimRank.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		root.findViewById(R.id.linear_hum).performClick();
		assertEquals(ActivityHumRank.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// The header is not a category: the list does not let it be tapped as one.
		assertTrue(!list.getAdapter().isEnabled(0));

		// A category opens its rank list.
		list.performItemClick(null, 1, 1);
		Intent toList = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityRankList.class.getName(), toList.getComponent().getClassName());
		ActivityRankList rankList = Robolectric.buildActivity(ActivityRankList.class, toList).setup().get();
		final ListView songs = (ListView) rankList.findViewById(R.id.list_view);
		// Two distinct songs were claimed, so the first category lists two, with RIVER and its two
		// claims on top.
		waitFor(() -> songs.getAdapter().getCount() == 2);
		assertEquals("Most discovered", ((TextView) rankList.findViewById(R.id.title)).getText().toString());
		songs.getAdapter().getView(0, null, songs).performClick();
		Intent single = shadowOf(rankList).getNextStartedActivity();
		assertEquals(ActivitySingle.class.getName(), single.getComponent().getClassName());
		assertEquals(RIVER, ((DoresoMusicTrack) single.getParcelableExtra("tosingle")).getMd5());
		assertEquals(2, ((com.brirebex.musicclient.api.RankItem) songs.getAdapter().getItem(0)).getCount());

		// The second category lists this week's discoveries.
		list.performItemClick(null, 2, 2);
		ActivityRankList week = Robolectric.buildActivity(ActivityRankList.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		final ListView weekSongs = (ListView) week.findViewById(R.id.list_view);
		// Only MORNING was claimed within the week; both RIVER claims are 20 or more days old.
		waitFor(() -> weekSongs.getAdapter().getCount() == 1);
		assertEquals(MORNING, ((com.brirebex.musicclient.api.RankItem) weekSongs.getAdapter().getItem(0)).getMd5());

		// Within six hours the list comes from the cache, without a request.
		int asked = server.requests.size();
		ActivityRankList again = Robolectric.buildActivity(ActivityRankList.class, toList).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals(2, ((ListView) again.findViewById(R.id.list_view)).getAdapter().getCount());
		assertEquals(asked, server.requests.size());
	}

	@Test
	public void claimRanks() throws Exception {
		long now = System.currentTimeMillis() / 1000;
		claim(ALICE, MORNING, now);
		claim(ALICE, RIVER, now - 3 * 86400);
		claim(ALICE, NIGHT, now - 4 * 86400);
		claim(BOB, "fad5e7b4c09cea1c7e2c03028f15fde8", now);
		claim(BOB, "c1f08eb3d6e70cd665976403be791c47", now);
		// Today's board counts claims stamped now: BOB has 2 and ALICE 1, while the other claims
		// are 2 to 4 days old. The all-time board has ALICE with 3, BOB with 2 and eleven users,
		// 200 to 210, with one each, so 13 users in all.
		for (int i = 0; i < 11; i++) {
			claim(String.valueOf(200 + i), MORNING, now - 2 * 86400);
		}

		ActivityClaimRank screen = Robolectric.buildActivity(ActivityClaimRank.class).setup().get();
		ViewPager pager = (ViewPager) screen.findViewById(R.id.viewpager);
		// The pager's first child is the day board and the second the all-time board.
		final RefreshableView day = (RefreshableView) pager.getChildAt(0);
		final RefreshableView all = (RefreshableView) pager.getChildAt(1);
		waitFor(() -> day.getListView().getAdapter().getCount() == 2);
		ListView dayList = day.getListView();
		assertEquals("Bob", ((TextView) dayList.getAdapter().getView(0, null, dayList).findViewById(R.id.tv_name)).getText().toString());
		assertEquals(2, ((OrmClaim) dayList.getAdapter().getItem(0)).getScore());
		assertEquals(ALICE, ((OrmClaim) dayList.getAdapter().getItem(1)).getUid());

		// All-time leaders: the first page holds ten, the next the rest.
		pager.setCurrentItem(1);
		waitFor(() -> all.getListView().getAdapter().getCount() == 10);
		ListView allList = all.getListView();
		assertEquals("Alice", ((TextView) allList.getAdapter().getView(0, null, allList).findViewById(R.id.tv_name)).getText().toString());
		assertEquals(3, ((OrmClaim) allList.getAdapter().getItem(0)).getScore());
		// Loading more fetches the remaining 3 rows, asking from start 10.
		screen.onLoadMore(all);
		waitFor(() -> all.getListView().getAdapter().getCount() == 13);
		assertEquals("10", server.last("v4/rank/discover").get("start"));

		// A leader opens their profile.
		allList.getAdapter().getView(0, null, allList).performClick();
		Intent profile = shadowOf(screen).getNextStartedActivity();
		assertEquals(ActivityOthers.class.getName(), profile.getComponent().getClassName());
		assertEquals(ALICE, profile.getStringExtra("uid"));

		// The help button shows the discovery rules.
		screen.findViewById(R.id.btn_help).performClick();
		Intent help = shadowOf(screen).getNextStartedActivity();
		assertEquals(ActivityHumHelp.class.getName(), help.getComponent().getClassName());
		// The claim screen's help uses type 1; the hum screen's below uses 0.
		assertEquals(1, help.getIntExtra("type", -1));
	}

	@Test
	public void humRanks() throws Exception {
		// Twelve users with one hum each, scored 100 down to 89.
		for (int i = 0; i < 12; i++) {
			hum(String.valueOf(200 + i), MORNING, 100 - i);
		}
		// A user's scores add up over their hums.
		hum(CAROL, RIVER, 80);
		hum(CAROL, NIGHT, 70);
		ActivityHumRank screen = Robolectric.buildActivity(ActivityHumRank.class).setup().get();
		final RefreshableView view = (RefreshableView) screen.findViewById(R.id.refreshview);
		waitFor(() -> view.getListView().getAdapter().getCount() == 10);
		ListView list = view.getListView();
		assertEquals(CAROL, ((OrmClaim) list.getAdapter().getItem(0)).getUid());
		// CAROL's 80 and 70 add up to 150, above the best single score of 100; with 13 users, ten
		// show at first and three come from start 10.
		assertEquals(150, ((OrmClaim) list.getAdapter().getItem(0)).getScore());
		screen.onLoadMore(view);
		waitFor(() -> view.getListView().getAdapter().getCount() == 13);
		assertEquals("10", server.last("v4/rank/humming").get("start"));

		screen.findViewById(R.id.btn_operate).performClick();
		Intent help = shadowOf(screen).getNextStartedActivity();
		assertEquals(ActivityHumHelp.class.getName(), help.getComponent().getClassName());
		assertEquals(0, help.getIntExtra("type", -1));
	}

	private void claim(String uid, String md5, long time) throws Exception {
		// One claim row; time is in epoch seconds, matching the offsets used by the tests.
		server.store.table("discover").add(new JSONObject().put("md5sum", md5).put("uid", uid).put("time", time));
	}

	private void hum(String uid, String md5, int score) throws Exception {
		// One hum row, stamped with the current time in seconds.
		server.store.table("humming").add(new JSONObject().put("md5sum", md5).put("uid", uid).put("score", score)
				.put("time", System.currentTimeMillis() / 1000));
	}
}
