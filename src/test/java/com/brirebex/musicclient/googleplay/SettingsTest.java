package com.brirebex.musicclient.googleplay;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;

import com.brirebex.musicclient.AppTestBase;
import com.brirebex.musicclient.util.CheckVersionAsync;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The part of the settings tests that runs before ActivitySetting and ActivityAppList are in the
 * build; src/test/pending/.../SettingsTest.java (all the jobs) replaces it then.
 */
public class SettingsTest extends AppTestBase {

	private static AlertDialog alert() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() && !(d instanceof ProgressDialog) ? d : null;
	}

	private static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void automaticUpdateCheck() throws Exception {
		ActivityAbout a = Robolectric.buildActivity(ActivityAbout.class).setup().get();
		new CheckVersionAsync(a, false).getData();
		waitFor(() -> alert() != null);
		// 2.10.0 is newer than the installed 2.8.4 although it sorts before it as text
		assertEquals(text(R.string.more_version_find_update) + "2.10.0", shadowOf(alert()).getTitle().toString());
		alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("com.brirebex.musicclient.services.UpdateService", i.getComponent().getClassName());
		assertEquals(text(R.string.app_name), i.getStringExtra("app_name"));
		assertTrue(i.getStringExtra("downloadurl").endsWith("downloads/android/update.php?version=2.10.0"));
		// UpdateService's download: SettingsUpdateServiceTest (UpdateService joins the build with SplashActivity)

		// no newer version: nothing is shown
		ShadowAlertDialog.reset();
		server.store.table("versions").get(0).put("versionName", "2.8.4");
		int asked = server.requests.size();
		new CheckVersionAsync(a, false).getData();
		waitFor(() -> server.requests.size() > asked);
		for (int n = 0; n < 20; n++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertNull(alert());
	}
}
