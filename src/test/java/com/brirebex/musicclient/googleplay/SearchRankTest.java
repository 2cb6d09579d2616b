package com.brirebex.musicclient.googleplay;

import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brirebex.musicclient.AppTestBase;
import com.brirebex.musicclient.api.RankBottom;
import com.brirebex.musicclient.api.RankItem;
import com.brirebex.musicclient.orm.social.OrmClaim;
import com.brirebex.musicclient.orm.social.OrmClaimAll;
import com.brirebex.musicclient.orm.social.OrmClaimDay;
import com.brirebex.musicclient.orm.texthistory.OrmTextHistory;
import com.brirebex.musicclient.orm.texthistory.TextHistoryHelper;
import com.brirebex.musicclient.record.DoresoJSON;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Search and ranks. The search screen, the rank tab and the leaderboards wait for classes of the
 * main-screen cycle; until then these tests hold the help overlay and the rules those screens
 * rest on.
 */
public class SearchRankTest extends AppTestBase {

	private static final String ALICE = "101", BOB = "102", CAROL = "103";
	private static final String MORNING = "59c6e15b32a134797136d002786287bf", RIVER = "c093758b5948a213b8ec4738102963cd",
			NIGHT = "3b5d3d520329ec291ffd5cd061db4638";

	@Test
	public void helpOverlayShowsTheRulesPage() throws Exception {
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
		for (String page : new String[] { "discover_rank_cn.html", "humming_rank_cn.html" }) {
			assertTrue(page, asset(page).contains("<ol>"));
		}

		// A tap on the frame slides it out, and the screen closes when the slide ends.
		FrameLayout frame = (FrameLayout) humHelp.findViewById(R.id.frame_text);
		frame.performClick();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertTrue(humHelp.isFinishing());
	}

	/** The steps ActivityTextSearch takes for a search (delete the keyword, add it, read the top five). */
	@Test
	public void searchHistoryKeepsTheNewestFiveOnce() throws Exception {
		TextHistoryHelper helper = TextHistoryHelper.getHelper(RuntimeEnvironment.getApplication());
		Dao<OrmTextHistory, Long> dao = helper.getDaoTextHistory();
		PreparedQuery<OrmTextHistory> top5 = dao.queryBuilder().limit(5l).orderBy("_id", false).prepare();
		long time = 1000;
		for (String kw : new String[] { "rain", "river", "night", "paper", "morning", "kite", "rain" }) {
			DeleteBuilder<OrmTextHistory, Long> db = dao.deleteBuilder();
			db.where().eq("desc", kw);
			db.delete();
			OrmTextHistory th = new OrmTextHistory();
			th.setId(time++);
			th.setContent(kw);
			dao.create(th);
		}
		List<OrmTextHistory> rows = dao.query(top5);
		HistoryAdapter adapter = new HistoryAdapter(RuntimeEnvironment.getApplication(), rows);
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, new FrameLayout(RuntimeEnvironment.getApplication()));
			shown.add(((HistoryViewHoler) row.getTag()).mTextView.getText().toString());
		}
		assertEquals(java.util.Arrays.asList("rain", "kite", "morning", "paper", "night"), shown);
		helper.close();
	}

	@Test
	public void leaderboardsCountDiscoveriesAndHumScores() throws Exception {
		long now = System.currentTimeMillis() / 1000;
		claim(ALICE, MORNING, now);
		claim(ALICE, RIVER, now - 3 * 86400);
		claim(ALICE, NIGHT, now - 4 * 86400);
		claim(BOB, "fad5e7b4c09cea1c7e2c03028f15fde8", now);
		claim(BOB, "c1f08eb3d6e70cd665976403be791c47", now);
		claim(CAROL, "53f250c6a0a25cc328718e2d3a766168", now - 2 * 86400);

		List<OrmClaimDay> today = OrmClaim.parseJsonClaimList(get("v4/rank/discover", "range", "today", "ts", String.valueOf(now)),
				OrmClaimDay.class);
		assertEquals(2, today.size());
		assertEquals(BOB, today.get(0).getUid());
		assertEquals(2, today.get(0).getScore());
		assertEquals("Bob", today.get(0).getNickname());
		assertEquals("Road trips", today.get(0).getIdesc());
		assertEquals(ALICE, today.get(1).getUid());
		assertEquals(1, today.get(1).getScore());

		List<OrmClaimAll> all = OrmClaim.parseJsonClaimList(get("v4/rank/discover", "range", "all"), OrmClaimAll.class);
		assertEquals(3, all.size());
		assertEquals(ALICE, all.get(0).getUid());
		assertEquals(3, all.get(0).getScore());
		// The next page starts after the rows held.
		List<OrmClaimAll> more = OrmClaim.parseJsonClaimList(get("v4/rank/discover", "range", "all", "limit", "10", "start", "2"),
				OrmClaimAll.class);
		assertEquals(1, more.size());
		assertEquals(CAROL, more.get(0).getUid());

		hum(CAROL, MORNING, 80);
		hum(CAROL, RIVER, 70);
		hum(ALICE, MORNING, 95);
		List<OrmClaim> hums = OrmClaim.parseJsonClaimList(get("v4/rank/humming", "limit", "10"), OrmClaim.class);
		assertEquals(2, hums.size());
		assertEquals(CAROL, hums.get(0).getUid());
		assertEquals(150, hums.get(0).getScore());
		assertEquals(1, OrmClaim.parseJsonClaimList(get("v4/rank/humming", "limit", "10", "start", "1"), OrmClaim.class).size());

		JSONObject count = get("v4/count", "kw", "all").getJSONObject("data");
		assertEquals(6, count.getInt("discover"));
		assertEquals(3, count.getInt("humming"));
	}

	@Test
	public void rankCategoriesListTheirSongsByCount() throws Exception {
		long now = System.currentTimeMillis() / 1000;
		claim(ALICE, RIVER, now - 30 * 86400);
		claim(BOB, RIVER, now - 20 * 86400);
		claim(CAROL, MORNING, now);
		hum(ALICE, NIGHT, 60);

		String body = MRadarRestClient.getSync_A("http://music.musicservice.example/apptest/v3.php/new_ranking_3/get",
				params("lang", "en", "client_type", "android"));
		List<RankBottom> ranks = RankBottom.parseJsonRankBottom(new JSONArray(body));
		assertEquals(4, ranks.size());
		assertEquals("Most discovered", ranks.get(0).getDesc1());

		// The category travels to ActivityRankList as the Parcelable extra "rank".
		Parcel p = Parcel.obtain();
		ranks.get(1).writeToParcel(p, 0);
		p.setDataPosition(0);
		RankBottom week = RankBottom.CREATOR.createFromParcel(p);
		p.recycle();
		assertEquals(ranks.get(1).getUrl(), week.getUrl());
		assertEquals(1, Integer.parseInt(week.getContent_type()));

		List<RankItem> most = RankItem.parseRankListJson(new JSONObject(MRadarRestClient.getSync_A(ranks.get(0).getUrl(), null)));
		assertEquals(2, most.size());
		assertEquals("River Song", most.get(0).getName());
		assertEquals(2, most.get(0).getCount());
		DoresoMusicTrack track = most.get(0).getTrack();
		assertEquals(RIVER, track.getMd5());
		assertEquals("Anna Berg", track.getArtist());

		List<RankItem> recent = RankItem.parseRankListJson(new JSONObject(MRadarRestClient.getSync_A(week.getUrl(), null)));
		assertEquals(1, recent.size());
		assertEquals(MORNING, recent.get(0).getMd5());

		List<RankItem> hummed = RankItem.parseRankListJson(new JSONObject(MRadarRestClient.getSync_A(ranks.get(2).getUrl(), null)));
		assertEquals("Night Drive", hummed.get(0).getName());
	}

	@Test
	public void textSearchReadsCatalogueSongsAndSuggestions() throws Exception {
		List<DoresoMusicTrack> tracks = DoresoJSON.getTrackList(MRadarRestClient.getSync_A(
				"https://app.musicsearch.example/v4/search/text", params("kw", "kite club")));
		assertEquals(3, tracks.size());
		assertEquals("Paper Boats", tracks.get(0).getName());
		assertEquals("fad5e7b4c09cea1c7e2c03028f15fde8", tracks.get(0).getMd5());
		assertTrue(DoresoJSON.getTrackList(MRadarRestClient.getSync_A("https://app.musicsearch.example/v4/search/text",
				params("kw", "no such song"))).isEmpty());

		JSONObject tips = new JSONObject(MRadarRestClient.getSync_A("https://app.musicsearch.example/v4/search/suggest",
				params("kw", "ri")));
		JSONArray all = tips.getJSONArray("all");
		assertEquals("River Song", all.getJSONObject(0).getJSONArray("content").getString(0));
		assertEquals(0, all.getJSONObject(1).getJSONArray("content").length());
	}

	private void claim(String uid, String md5, long time) throws Exception {
		server.store.table("claims").add(new JSONObject().put("md5", md5).put("uid", uid).put("time", time));
	}

	private void hum(String uid, String md5, int score) throws Exception {
		server.store.table("hums").add(new JSONObject().put("md5", md5).put("uid", uid).put("score", score)
				.put("time", System.currentTimeMillis() / 1000));
	}

	private static RequestParams params(String... kv) {
		RequestParams params = new RequestParams();
		for (int i = 0; i < kv.length; i += 2) {
			params.put(kv[i], kv[i + 1]);
		}
		return params;
	}

	private static JSONObject get(String path, String... kv) throws Exception {
		return new JSONObject(MRadarRestClient.getSync_A("https://app.service.example/" + path, params(kv)));
	}

	private static String asset(String name) throws Exception {
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
			return new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}
}
