/*
 * Checks song-related requests and screens against the test server from AppTestBase. It covers the
 * play-source web page, the action log upload and what happens when it is refused, share and
 * listen counters, and parsing of hum and music-video replies. It also covers the artist biography
 * screen and listing and playing hums. Screens are started from a host activity and built from the
 * intent it captured. Direct requests go through getJson, which blocks until MRadarRestClient's
 * handler delivers a JSON object or array.
 */
package com.brirebex.musicclient.googleplay;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.brirebex.musicclient.AppTestBase;
import com.brirebex.musicclient.adapter.AdapterHumPlay;
import com.brirebex.musicclient.widget.RefreshableView;
import com.brirebex.musicclient.api.HummingSong;
import com.brirebex.musicclient.api.MV;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SongTest extends AppTestBase {

	/**
	 * Md5 of the song the requests ask about; humsOfMorningLight counts stored hum rows by it.
	 */
	private static final String MORNING = "59c6e15b32a134797136d002786287bf";

	/**
	 * A track with only md5, name and artist set; humsOfASong checks that the first parsed hum
	 * takes its title from this name.
	 */
	private static DoresoMusicTrack morningLight() {
		DoresoMusicTrack t = new DoresoMusicTrack();
		t.setMd5(MORNING);
		t.setName("Morning Light");
		t.setArtist("Anna Berg");
		return t;
	}

	/**
	 * Counts the stored hum rows of the song, so assertions match whatever the seed holds.
	 */
	private int humsOfMorningLight() {
		int n = 0;
		for (JSONObject h : server.store.table("humming")) {
			n += MORNING.equals(h.optString("md5sum")) ? 1 : 0;
		}
		return n;
	}

	/** GETs url as the screens do; answers the JSON object (or the array under "array"). */
	private JSONObject getJson(String url, RequestParams params) throws Exception {
		// A one-element array lets the anonymous handler hand the reply back to the waiting test
		// thread.
		final JSONObject[] out = new JSONObject[1];
		MRadarRestClient.get(url, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				out[0] = response;
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				// Arrays are wrapped under the key array, because this method returns a
				// JSONObject.
				out[0] = new JSONObject();
				try {
					out[0].put("array", response);
				} catch (Exception e) {
					// put can throw the checked JSONException, which onSuccess cannot declare.
					throw new IllegalStateException(e);
				}
			}
		});
		// Only the success handlers fill out, so the wait ends only on a parsed reply.
		waitFor(() -> out[0] != null);
		return out[0];
	}

	@Test
	public void openPlaySourcePage() throws Exception {
		JSONObject source = getJson("https://app.vendor.example/v4/playsource",
				new RequestParams("md5sum", MORNING, "lang", "en")).getJSONArray("data").getJSONObject(0);
		ActivityBase host = Robolectric.buildActivity(ActivityHelp.class).setup().get();
		ActivityWebPlay.toActivity(host, source.getString("url"), source.getString("source"));
		Intent started = shadowOf(host).getNextStartedActivity();
		ActivityWebPlay a = Robolectric.buildActivity(ActivityWebPlay.class, started).setup().get();
		assertEquals("Tune Shop", ((TextView) a.findViewById(R.id.title)).getText().toString());
		String loaded = shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl();
		// The page url is the test server's url with the song's md5, and the source name is
		// form-encoded with a plus for the space.
		assertEquals(server.url() + "/apptest/v2.php/wap/third?md5=" + MORNING + "&source=Tune+Shop", loaded);
	}

	@Test
	public void actionLogJoinsTheAccount() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Both actions are saved before login, so the upload must attach the uid that logging in
		// sets.
		MRadarUtil.Action.saveAction(app, 10, MORNING);
		MRadarUtil.Action.saveAction(app, 1, "c093758b5948a213b8ec4738102963cd");
		logIn("101");
		MRadarUtil.Action.sendActionUuid(app);
		// Waits for both rows and for the stored log to become an empty JSON array, which shows
		// the client cleared the log after the server accepted it.
		waitFor(() -> server.store.table("action").size() == 2
				&& "[]".equals(app.getSharedPreferences("action", Context.MODE_PRIVATE).getString("log", null)));
		JSONObject first = server.store.table("action").get(0);
		assertEquals(10, first.getInt("type"));
		assertEquals(MORNING, first.getString("md5sum"));
		assertEquals("101", first.getString("uid"));
	}

	@Test
	public void actionLogStaysWhenTheAccountRefusesIt() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		MRadarUtil.Action.saveAction(app, 10, MORNING);
		// Sets a uid with a token the server refuses, without a real login.
		MRadar.Login.UID = "101";
		MRadar.Login.TOKEN = "expired";
		MRadarUtil.Action.sendActionUuid(app);
		waitFor(() -> server.last("sns/user/action_log") != null);
		// After the request arrives, the sleep and the looper idle let the reply's callbacks run
		// before the checks.
		Thread.sleep(200);
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertTrue(server.store.table("action").isEmpty());
		// The refused upload must leave the one saved action in the stored log.
		assertEquals(1, new JSONArray(app.getSharedPreferences("action", Context.MODE_PRIVATE).getString("log", "[]")).length());
	}

	@Test
	public void songSharesAndFeedListensAreCounted() throws Exception {
		// Two shares of the same song and one listen of feed 42.
		MRadarUtil.CountUtil.sendCountSongUpdata("share", MORNING);
		MRadarUtil.CountUtil.sendCountSongUpdata("share", MORNING);
		MRadarUtil.CountUtil.sendCountUpdata("listen", "42");
		// The server keeps one row per counted item with a running n, so there are two rows: the
		// song with n 2 and the feed with n 1.
		waitFor(() -> server.store.table("count").size() == 2 && countOf("song").getInt("n") == 2);
		assertEquals(MORNING, countOf("song").getString("id"));
		JSONObject feed = countOf("feed");
		assertEquals("42", feed.getString("id"));
		assertEquals("listen", feed.getString("type"));
		assertEquals(1, feed.getInt("n"));
	}

	/** The three requests run at once, so the server's rows come in any order. */
	private JSONObject countOf(String kind) throws Exception {
		for (JSONObject row : server.store.table("count")) {
			if (row.getString("kind").equals(kind)) {
				return row;
			}
		}
		// Returning a zero count for a missing kind lets the waitFor above keep polling instead of
		// throwing.
		return new JSONObject().put("n", 0);
	}

	@Test
	public void humsOfASong() throws Exception {
		JSONObject r = getJson("https://app.vendor.example/v4/song/humming", new RequestParams("md5sum", MORNING));
		// The first hum is expected with score 81 and the song's title, and its audio url ends in
		// the hum path with id 1.
		List<HummingSong> hums = HummingSong.parseJsonHummingSongs(r.optJSONObject("data"), morningLight());
		assertEquals(humsOfMorningLight(), hums.size());
		assertEquals("Bob", hums.get(0).getNickname());
		assertEquals(81, hums.get(0).getScore());
		assertEquals("Morning Light", hums.get(0).getTitle());
		assertTrue(hums.get(0).getAudioUrl().endsWith("/v4/song/humming/audio?id=1"));

		r = getJson("https://app.vendor.example/v4/song/humming",
				new RequestParams("md5sum", MORNING, "start", String.valueOf(humsOfMorningLight())));
		assertTrue(HummingSong.parseJsonHummingSongs(r.optJSONObject("data"), morningLight()).isEmpty());
		assertTrue(HummingSong.parseJsonHummingSongs(null, morningLight()).isEmpty());
	}

	@Test
	public void musicVideosOfASong() throws Exception {
		// This reply is a JSON array, so getJson puts it under array.
		JSONObject r = getJson("http://music.vendor.example/musicData/getmv_yyt.php",
				new RequestParams("artist", "Anna Berg", "title", "Morning Light"));
		List<MV> yyt = MV.parseList(r.getJSONArray("array"));
		assertEquals(2, yyt.size());
		assertEquals("Morning Light (official video)", yyt.get(0).getTitle());
		assertTrue(yyt.get(0).getMvUrl().startsWith("http://"));

		r = getJson("http://gdata.youtube.com/feeds/api/videos",
				new RequestParams("vq", "Morning Light", "start-index", "1", "max-results", "10", "alt", "json"));
		List<MV> yt = MV.parseYouTubeFeed(r);
		assertEquals(1, yt.size());
		assertEquals("Morning Light - Anna Berg", yt.get(0).getTitle());
		assertTrue(yt.get(0).getMvUrl().contains("watch?v="));
		// A feed object with no entries parses to an empty list.
		assertTrue(MV.parseYouTubeFeed(new JSONObject()).isEmpty());
	}

	@Test
	public void readTheArtistBiography() throws Exception {
		ActivityBase host = Robolectric.buildActivity(ActivityHelp.class).setup().get();
		ActivityArtistinfo.toActivity(host, "Anna Berg");
		Intent started = shadowOf(host).getNextStartedActivity();
		ActivityArtistinfo a = Robolectric.buildActivity(ActivityArtistinfo.class, started).setup().get();
		final TextView bio = (TextView) a.findViewById(R.id.tv_artistinfo);
		waitFor(() -> bio.getText().length() > 0);
		assertTrue(bio.getText().toString(), bio.getText().toString().startsWith("Anna Berg is a folk singer"));
		assertEquals("Anna Berg", ((TextView) a.findViewById(R.id.tv_artist)).getText().toString());
		// The artist goes out form-encoded, with a plus for the space.
		assertEquals("Anna+Berg", server.last("music/artist").get("artist"));
	}

	@Test
	public void unknownArtistHasNoBiography() throws Exception {
		ActivityBase host = Robolectric.buildActivity(ActivityHelp.class).setup().get();
		ActivityArtistinfo.toActivity(host, "Nobody Known");
		ActivityArtistinfo a = Robolectric.buildActivity(ActivityArtistinfo.class, shadowOf(host).getNextStartedActivity())
				.setup().get();
		final TextView bio = (TextView) a.findViewById(R.id.tv_artistinfo);
		// For an unknown artist the screen puts noinfo in the text, so waiting for any text still
		// ends.
		waitFor(() -> bio.getText().length() > 0);
		assertEquals(text(R.string.noinfo), bio.getText().toString());
	}
	@Test
	public void listAndPlayTheHumsOfASong() throws Exception {
		ActivityBase host = Robolectric.buildActivity(ActivityHelp.class).setup().get();
		ActivityHumPlay.toActivity(host, morningLight());
		ActivityHumPlay a = Robolectric.buildActivity(ActivityHumPlay.class, shadowOf(host).getNextStartedActivity())
				.setup().get();
		final ListView list = ((RefreshableView) a.findViewById(R.id.refreshview)).getListView();
		// Waits for the hum request, the adapter and at least one row.
		waitFor(() -> server.last("v4/song/humming") != null && list.getAdapter() != null
				&& hums(list).getCount() > 0);
		AdapterHumPlay adapter = hums(list);
		assertEquals(humsOfMorningLight(), adapter.getCount());
		HummingSong best = (HummingSong) adapter.getItem(0);
		assertEquals("Bob", best.getNickname());
		// Registers one second of media for the first hum's mapped audio url, so the shadow player
		// accepts it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MRadarRestClient.mapUrl(best.getAudioUrl())),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		View row = adapter.getView(0, null, list);
		// The first click starts playing this hum; clicking again on the rebound row stops it, so
		// nothing is playing.
		row.findViewById(R.id.iv_play).performClick();
		assertEquals(best, adapter.getPlaying());
		adapter.getView(0, row, list).findViewById(R.id.iv_play).performClick();
		assertEquals(null, adapter.getPlaying());

		// A seeded hum plays its recording, served by the stand-in as long as the hum lasts.
		HummingSong seeded = (HummingSong) adapter.getItem(adapter.getCount() - 1);
		// The last row is the seeded hum with id 602.
		assertEquals("602", seeded.getId());
		String url = MRadarRestClient.mapUrl(seeded.getAudioUrl());
		// The server serves a WAV file: a 44-byte header, then 16000 bytes per second of duration.
		// A 4-second hum, for example, gives 64000 data bytes.
		InputStream in = new URL(url).openStream();
		byte[] wav = in.readAllBytes();
		in.close();
		assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
		assertEquals(seeded.getDuration() * 16000, wav.length - 44);
		// Media info is registered with the hum's duration in milliseconds, so the shadow player
		// accepts the url.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(seeded.getDuration() * 1000, 0));
		adapter.getView(adapter.getCount() - 1, null, list).findViewById(R.id.iv_play).performClick();
		// Idling the main looper lets preparation finish before the playing hum is checked.
		ShadowLooper.idleMainLooper();
		assertEquals(seeded, adapter.getPlaying());
		// Playing must not end in the unknown track error toast.
		assertFalse(text(R.string.trackerror_unknown).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The list wraps its adapter only while the paging footer is on it. */
	private static AdapterHumPlay hums(ListView list) {
		return (AdapterHumPlay) (list.getAdapter() instanceof HeaderViewListAdapter
				? ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() : list.getAdapter());
	}
}
