package com.brirebex.musicclient.googleplay;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brirebex.musicclient.AppTestBase;
import com.brirebex.musicclient.downloadapp.AppDownloadJob;
import com.brirebex.musicclient.downloadapp.AppDownloadManager;
import com.brirebex.musicclient.downloadapp.AppDownloadObserver;
import com.brirebex.musicclient.downloadapp.AppDownloadService;
import com.brirebex.musicclient.services.SleepModeService;
import com.brirebex.musicclient.stubserver.StubServer;
import com.brirebex.musicclient.util.CheckVersionAsync;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings tests that run before ActivitySetting is in the build (it waits for the account
 * screens); src/test/pending/.../SettingsTest.java, with all the jobs, replaces this file then.
 */
public class SettingsTest extends AppTestBase {

	private Application app;
	private ServiceController<AppDownloadService> downloads;
	/** Progress values the download observers saw, per app name. */
	private final List<String> seen = new ArrayList<String>();

	@Before
	public void reset() {
		app = RuntimeEnvironment.getApplication();
		// process-wide state of an earlier test in this sandbox
		MRadar.MOREKEY.IS_SERACH_3G = true;
		MRadar.MOREKEY.IS_VIBRATOR = true;
		MRadar.MOREKEY.IS_SLEEP = false;
		AppDownloadManager.getInstance().getJobs().clear();
		delete(new File(MRadar.SDPath.SDPATH_ROOT_PATH_DORESO));
		AppDownloadManager.getInstance().registerObserver(new AppDownloadObserver() {
			@Override
			public void onAppDownloadStateChanged(AppDownloadJob job) {
				seen.add(job.getAppRecommand().getName() + ":" + job.getState() + ":" + job.getProgress());
			}
		});
	}

	private static void delete(File f) {
		File[] files = f.listFiles();
		if (files != null) {
			for (File c : files) {
				delete(c);
			}
		}
		f.delete();
	}

	private static AlertDialog alert() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() && !(d instanceof ProgressDialog) ? d : null;
	}

	private Intent nextService(Class<? extends Service> cls) {
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
				return i;
			}
		}
		fail("no start of " + cls.getSimpleName());
		return null;
	}

	/** Runs the next start of AppDownloadService, in one service instance per test. */
	private void runDownloadService() {
		Intent i = nextService(AppDownloadService.class);
		if (downloads == null) {
			downloads = Robolectric.buildService(AppDownloadService.class, i).create();
		}
		downloads.withIntent(i).startCommand(0, 1);
	}

	private Intent waitForInstaller() throws Exception {
		final Intent[] found = new Intent[1];
		waitFor(() -> {
			Intent i;
			while ((i = shadowOf(app).getNextStartedActivity()) != null) {
				if (Intent.ACTION_VIEW.equals(i.getAction())
						&& "application/vnd.android.package-archive".equals(i.getType())) {
					found[0] = i;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Asserts the observers saw the job downloading with a progress between 0 and 100, then done. */
	private void assertProgressThenDone(String name) {
		boolean between = false;
		for (String s : seen) {
			if (s.startsWith(name + ":1:")) {
				int p = Integer.parseInt(s.substring(s.lastIndexOf(':') + 1));
				between |= p > 0 && p < 100;
			}
		}
		assertTrue(seen.toString(), between);
		assertTrue(seen.toString(), seen.contains(name + ":4:100"));
	}

	private static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void automaticUpdateCheck() throws Exception {
		ActivityAbout a = Robolectric.buildActivity(ActivityAbout.class).setup().get();
		new CheckVersionAsync(a, false).getData();
		waitFor(() -> alert() != null);
		assertEquals(text(R.string.more_version_find_update) + "2.10.0", shadowOf(alert()).getTitle().toString());
		alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent i = shadowOf(app).getNextStartedService();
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

	/** The row of the list's app at position, as the list draws it now. */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void appListDownloadsAndCancels() throws Exception {
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		ActivityAppList a = Robolectric.buildActivity(ActivityAppList.class).setup().get();
		final ListView list = (ListView) a.findViewById(R.id.app_list);
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals("Puzzle Garden", ((TextView) row(list, 0).findViewById(R.id.app_list_title)).getText().toString());
		assertEquals("Fish for words.", ((TextView) row(list, 2).findViewById(R.id.app_list_desc)).getText().toString());

		row(list, 0).findViewById(R.id.app_list_download).performClick();
		runDownloadService();
		Intent installer = waitForInstaller();
		assertTrue(installer.getData().getPath().endsWith("/Puzzle Garden.apk"));
		assertProgressThenDone("Puzzle Garden");
		waitFor(() -> ((TextView) row(list, 0).findViewById(R.id.app_list_install)).getVisibility() == View.VISIBLE);
		waitFor(() -> server.store.table("app_count").size() == 1);
		assertEquals("install", server.store.table("app_count").get(0).getString("type"));

		// cancel: the server holds the answer until the cancel is in
		final AppDownloadJob job = AppDownloadManager.getInstance().getJob("Beat Runner");
		synchronized (server.store) {
			row(list, 1).findViewById(R.id.app_list_download).performClick();
			runDownloadService();
			waitFor(() -> row(list, 1).findViewById(R.id.app_list_progress).getVisibility() == View.VISIBLE);
			row(list, 1).findViewById(R.id.app_list_progress).performClick();
			runDownloadService();
		}
		waitFor(() -> job.getState() == AppDownloadJob.STATE_NONE);
		waitFor(() -> row(list, 1).findViewById(R.id.app_list_download).getVisibility() == View.VISIBLE);
		assertFalse(new File(AppDownloadManager.getAppDownloadedPath("Beat Runner")).exists());
		assertTrue(seen.toString(), seen.contains("Beat Runner:0:0"));
	}

	@Test
	public void appDetailShowsOneApp() throws Exception {
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		ActivityAppList list = Robolectric.buildActivity(ActivityAppList.class).setup().get();
		final ListView lv = (ListView) list.findViewById(R.id.app_list);
		waitFor(() -> lv.getAdapter().getCount() == 3);
		row(lv, 2).performClick();
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals("Word Lake", open.getStringExtra("app"));
		final ActivityAppDetail a = Robolectric.buildActivity(ActivityAppDetail.class, open).setup().get();
		assertEquals("Word Lake", ((TextView) a.findViewById(R.id.app_title)).getText().toString());
		assertEquals("1.2 MB", ((TextView) a.findViewById(R.id.app_size)).getText().toString());
		assertEquals("Fish for words.", ((TextView) a.findViewById(R.id.app_detail_desc)).getText().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.app_detail_download).getVisibility());
		final int[] shots = { R.id.shot1, R.id.shot2, R.id.shot3 };
		waitFor(() -> {
			for (int id : shots) {
				if (((android.widget.ImageView) a.findViewById(id)).getDrawable() == null) {
					return false;
				}
			}
			return true;
		});
		StubServer.Req pic = server.last("app/view1/pic");
		assertNotNull(pic);
		a.findViewById(R.id.shot2).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.big_layout).getVisibility());
		waitFor(() -> ((android.widget.ImageView) a.findViewById(R.id.app_big_img)).getDrawable() != null);
		a.findViewById(R.id.big_layout).performClick();
		assertEquals(View.GONE, a.findViewById(R.id.big_layout).getVisibility());
	}
}
