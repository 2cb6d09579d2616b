/*
 * Reports wrong song data from the error-info screen and checks what reaches the server. With a
 * track, tapping the lyric row sends a GET of type lyric with a non-empty uuid and shows the
 * success toast. Tapping the search row then stores a second report, of type pic. With no track,
 * neither tap sends anything.
 */
package com.brirebex.musicclient.googleplay;

import android.content.Intent;

import com.brirebex.musicclient.AppTestBase;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Song jobs whose screens wait in the excludes: ActivityErrorInfo for util.JSONLogin (account). Verified
 * locally with JSONLogin.isSuccess; move the test into SongTest when ActivityErrorInfo compiles.
 */
public class SongWaitingTest extends AppTestBase {

	@Test
	public void reportAWrongLyric() throws Exception {
		DoresoMusicTrack t = new DoresoMusicTrack();
		t.setMd5("59c6e15b32a134797136d002786287bf");
		t.setName("Morning Light");
		ActivityBase host = Robolectric.buildActivity(ActivityHelp.class).setup().get();
		ActivityErrorInfo.toActivity(host, t);
		Intent started = shadowOf(host).getNextStartedActivity();
		ActivityErrorInfo a = Robolectric.buildActivity(ActivityErrorInfo.class, started).setup().get();
		a.findViewById(R.id.linear_lrc).performClick();
		// Waiting for exactly one toast makes sure the toast checked next belongs to the stored
		// report.
		waitFor(() -> server.store.table("errorinfo").size() == 1 && ShadowToast.shownToastCount() == 1);
		assertEquals(text(R.string.more_feedback_success), ShadowToast.getTextOfLatestToast());
		StubServer.Req r = server.last("music/error_info");
		assertEquals("GET", r.method);
		assertEquals("lyric", r.get("type"));
		assertFalse(r.get("uuid").isEmpty());
		a.findViewById(R.id.linear_search).performClick();
		waitFor(() -> server.store.table("errorinfo").size() == 2);
		assertEquals("pic", server.store.table("errorinfo").get(1).getString("type"));
	}

	@Test
	public void reportRowsWithoutATrackSendNothing() {
		// Built with no intent, so the screen has no track to report.
		ActivityErrorInfo a = Robolectric.buildActivity(ActivityErrorInfo.class).setup().get();
		a.findViewById(R.id.linear_lrc).performClick();
		a.findViewById(R.id.linear_search).performClick();
		assertEquals(null, server.last("music/error_info"));
	}
}
