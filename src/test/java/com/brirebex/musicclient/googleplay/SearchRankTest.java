/*
 * Exercises two search-and-rank behaviours under Robolectric. The help test opens ActivityHumHelp
 * once with each "type" extra. For each, it checks the URL the WebView last loaded and the title,
 * then reads the asset text through asset(). The history test writes seven keywords through the
 * OrmLite DAO, deleting any earlier row with the same keyword before each insert. It then reads
 * the newest five rows, renders them through HistoryAdapter and compares the texts shown.
 */
package com.brirebex.musicclient.googleplay;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brirebex.musicclient.AppTestBase;
import com.brirebex.musicclient.orm.texthistory.OrmTextHistory;
import com.brirebex.musicclient.orm.texthistory.TextHistoryHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Search and ranks: the help overlay and the history rule. The screens themselves are in
 * SearchRankScreensTest.
 */
public class SearchRankTest extends AppTestBase {

	@Test
	public void helpOverlayShowsTheRulesPage() throws Exception {
		// Extra "type" 1 selects the discovery page and its claim title; 0, below, selects the
		// humming page.
		ActivityHumHelp claimHelp = Robolectric.buildActivity(ActivityHumHelp.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivityHumHelp.class).putExtra("type", 1)).setup().get();
		assertEquals("file:///android_asset/discover_rank_en.html",
				shadowOf((WebView) claimHelp.findViewById(R.id.webview)).getLastLoadedUrl());
		assertEquals(claimHelp.getString(R.string.rank_claim_title), ((TextView) claimHelp.findViewById(R.id.tv_title)).getText().toString());
		assertTrue(asset("discover_rank_en.html").contains("<h1>Discovery ranks</h1>"));

		ActivityHumHelp humHelp = Robolectric.buildActivity(ActivityHumHelp.class,
				new Intent(RuntimeEnvironment.getApplication(), ActivityHumHelp.class).putExtra("type", 0)).setup().get();
		assertEquals("file:///android_asset/humming_rank_en.html",
				shadowOf((WebView) humHelp.findViewById(R.id.webview)).getLastLoadedUrl());
		assertEquals(humHelp.getString(R.string.rank_hum_title), ((TextView) humHelp.findViewById(R.id.tv_title)).getText().toString());
		assertTrue(asset("humming_rank_en.html").contains("<h1>Humming ranks</h1>"));
		// Only the presence of a list is checked for the Chinese pages, not their headings.
		for (String page : new String[] { "discover_rank_cn.html", "humming_rank_cn.html" }) {
			assertTrue(page, asset(page).contains("<ol>"));
		}

		// A tap on the frame slides it out, and the screen closes when the slide ends.
		FrameLayout frame = (FrameLayout) humHelp.findViewById(R.id.frame_text);
		frame.performClick();
		// Running the main looper two seconds ahead lets the slide animation end, so its end can
		// finish the activity.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertTrue(humHelp.isFinishing());
	}

	/** The steps ActivityTextSearch takes for a search (delete the keyword, add it, read the top five). */
	@Test
	public void searchHistoryKeepsTheNewestFiveOnce() throws Exception {
		TextHistoryHelper helper = TextHistoryHelper.getHelper(RuntimeEnvironment.getApplication());
		Dao<OrmTextHistory, Long> dao = helper.getDaoTextHistory();
		// Sorting by _id descending with limit 5 gives the newest five, since ids are assigned in
		// insert order.
		PreparedQuery<OrmTextHistory> top5 = dao.queryBuilder().limit(5l).orderBy("_id", false).prepare();
		long time = 1000;
		for (String kw : new String[] { "rain", "river", "night", "paper", "morning", "kite", "rain" }) {
			DeleteBuilder<OrmTextHistory, Long> db = dao.deleteBuilder();
			db.where().eq("desc", kw);
			db.delete();
			OrmTextHistory th = new OrmTextHistory();
			// Ids run 1000 to 1006, so the second "rain" gets 1006 after the delete on desc
			// removes the row with 1000.
			th.setId(time++);
			th.setContent(kw);
			dao.create(th);
		}
		// Expected rows: 1006 rain, 1005 kite, 1004 morning, 1003 paper, 1002 night; river (1001)
		// falls past the limit.
		List<OrmTextHistory> rows = dao.query(top5);
		HistoryAdapter adapter = new HistoryAdapter(RuntimeEnvironment.getApplication(), rows);
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A null convertView makes the adapter build a fresh row whose tag holds the view
			// holder.
			View row = adapter.getView(i, null, new FrameLayout(RuntimeEnvironment.getApplication()));
			shown.add(((HistoryViewHoler) row.getTag()).mTextView.getText().toString());
		}
		assertEquals(java.util.Arrays.asList("rain", "kite", "morning", "paper", "night"), shown);
		// Closing the helper lets a later test reopen it through getHelper.
		helper.close();
	}

	private static String asset(String name) throws Exception {
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
			// The \A delimiter makes the whole stream one token; an empty asset makes next() throw
			// NoSuchElementException.
			return new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}
}
