/*
 * Drives the feedback, password-reset, guide and message-overlay screens with Robolectric clicks.
 * Network cases wait for the activity to finish, or for the server to record the request, then
 * check the toast and what the server stored. Refusal cases check that no request was recorded and
 * that the screen stays open. The guide cases check which sections and blue markers show as frames
 * are tapped.
 */
package com.brirebex.musicclient.googleplay;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brirebex.musicclient.AppTestBase;
import com.brirebex.musicclient.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FirstScreensTest extends AppTestBase {

	@Test
	public void sendFeedback() throws Exception {
		final ActivityFeedback a = Robolectric.buildActivity(ActivityFeedback.class).setup().get();
		((EditText) a.findViewById(R.id.content)).setText("Great app\nthanks");
		((EditText) a.findViewById(R.id.contact)).setText("me@example.com");
		a.findViewById(R.id.submit).performClick();
		waitFor(a::isFinishing);
		assertEquals(text(R.string.more_feedback_success), ShadowToast.getTextOfLatestToast());
		StubServer.Req r = server.last("feedback/entire");
		assertEquals("POST", r.method);
		// Whitespace in the text, the line break included, arrives as commas: two lines with three
		// words in all become three comma-joined words.
		assertEquals("Great,app,thanks", r.get("contents"));
		assertEquals("me@example.com", r.get("connect"));
		// A phone type is sent, but its value is not checked.
		assertNotNull(r.get("phonetype"));
		assertEquals(1, server.store.table("feedback").size());
	}

	@Test
	public void sendFeedbackRefusesEmptyText() {
		ActivityFeedback a = Robolectric.buildActivity(ActivityFeedback.class).setup().get();
		((EditText) a.findViewById(R.id.content)).setText("   ");
		a.findViewById(R.id.submit).performClick();
		assertEquals(text(R.string.more_feedback_invalid_content), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		assertNull(server.last("feedback/entire"));
	}

	@Test
	public void askForPasswordReset() throws Exception {
		final ActivityForget a = Robolectric.buildActivity(ActivityForget.class).setup().get();
		((EditText) a.findViewById(R.id.edit_account)).setText("alice@example.com");
		a.findViewById(R.id.btn_start).performClick();
		waitFor(a::isFinishing);
		assertEquals(text(R.string.dosuccess), ShadowToast.getTextOfLatestToast());
		assertEquals("alice@example.com", server.store.table("reset_mail").get(0).getString("email"));
	}

	@Test
	public void passwordResetRefusesUnknownAndMalformedAddresses() throws Exception {
		final ActivityForget a = Robolectric.buildActivity(ActivityForget.class).setup().get();
		EditText email = (EditText) a.findViewById(R.id.edit_account);
		// An address lacking a top-level part is refused on the device, so no reset request
		// reaches the server.
		email.setText("alice@example");
		a.findViewById(R.id.btn_start).performClick();
		assertEquals(text(R.string.login_account_error), ShadowToast.getTextOfLatestToast());
		assertNull(server.last("change_password"));

		email.setText("nobody@example.com");
		a.findViewById(R.id.btn_start).performClick();
		// An unknown but well-formed address does reach the server; the wait also needs a second
		// toast, because the first attempt's toast is still counted.
		waitFor(() -> server.last("change_password") != null && ShadowToast.shownToastCount() == 2);
		assertEquals(text(R.string.login_account_error), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
	}

	@Test
	public void readTheGuide() {
		ActivityHelp a = Robolectric.buildActivity(ActivityHelp.class).setup().get();
		a.findViewById(R.id.frame2).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.linear_text2).getVisibility());
		a.findViewById(R.id.frame5).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.linear_text5).getVisibility());
		// Opening section 5 closes the open section 2 and hides its blue marker.
		assertEquals(View.GONE, a.findViewById(R.id.linear_text2).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.view_blue2).getVisibility());
		a.findViewById(R.id.frame5).performClick();
		// Tapping an open section's frame again closes it.
		assertEquals(View.GONE, a.findViewById(R.id.linear_text5).getVisibility());
	}

	@Test
	public void aReopenedGuideSectionKeepsItsBlueMarker() {
		ActivityHelp a = Robolectric.buildActivity(ActivityHelp.class).setup().get();
		for (int k = 0; k < 3; k++) {
			// Three taps leave the section open again: open, closed, open.
			a.findViewById(R.id.frame3).performClick();
		}
		assertTrue(a.findViewById(R.id.view_blue3).getBackground() instanceof android.graphics.drawable.ColorDrawable);
	}

	@Test
	public void messageOverlay() {
		ActivityBase host = Robolectric.buildActivity(ActivityHelp.class).setup().get();
		// The start intent recorded for the host is used to build the overlay, so the overlay
		// receives the message extra.
		ActivityNoResult1.toNoResult(host, "No song found");
		Intent started = shadowOf(host).getNextStartedActivity();
		ActivityNoResult1 a = Robolectric.buildActivity(ActivityNoResult1.class, started).setup().get();
		assertEquals("No song found", ((TextView) a.findViewById(R.id.text_message)).getText().toString());
		// Tapping the overlay's layout closes it.
		a.findViewById(R.id.linear_noresult).performClick();
		assertTrue(a.isFinishing());
	}
}
