package com.brirebex.musicclient.googleplay;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;

import com.brirebex.musicclient.AppTestBase;
import com.brirebex.musicclient.services.UpdateService;
import com.brirebex.musicclient.util.CheckVersionAsync;
import com.brirebex.musicclient.util.MRadar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The automatic update check's download through UpdateService (see SettingsTest.automaticUpdateCheck). */
public class SettingsUpdateServiceTest extends AppTestBase {

	@Test
	public void automaticUpdateDownloadsThroughUpdateService() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityAbout a = Robolectric.buildActivity(ActivityAbout.class).setup().get();
		new CheckVersionAsync(a, false).getData();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(UpdateService.class.getName(), start.getComponent().getClassName());
		Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1);
		final Intent[] installer = new Intent[1];
		waitFor(() -> (installer[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, installer[0].getAction());
		assertEquals("application/vnd.android.package-archive", installer[0].getType());
		File apk = new File(MRadar.SDPath.SDPATH_DORESO_UPDATE, app.getString(R.string.app_name) + ".apk");
		assertEquals(apk.getPath(), installer[0].getData().getPath());
		assertEquals(40000, apk.length());
		assertTrue(new String(Files.readAllBytes(apk.toPath()), "ISO-8859-1").startsWith("PK\u0003\u0004update 2.10.0"));
		assertTrue(server.last("downloads/android/update.php") != null);
	}
}
