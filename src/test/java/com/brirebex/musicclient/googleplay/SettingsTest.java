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
		MRadarUtil.LoginUtil.clearLoginInfo(app);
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

	private ActivitySetting settings() {
		return Robolectric.buildActivity(ActivitySetting.class).setup().get();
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

	@Test
	public void checkForUpdateFromSettings() throws Exception {
		ActivitySetting a = settings();
		a.findViewById(R.id.version).performClick();
		waitFor(() -> alert() != null);
		// 2.10.0 is newer than the installed 2.8.4 although it sorts before it as text
		assertEquals(text(R.string.more_version_find_update) + "2.10.0", shadowOf(alert()).getTitle().toString());
		assertEquals("android_doreso_gp", server.last("getVersion.php").get("app"));
		alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		runDownloadService();
		Intent installer = waitForInstaller();
		String name = text(R.string.app_name);
		File apk = new File(AppDownloadManager.getAppDownloadedPath(name));
		assertEquals(apk.getPath(), installer.getData().getPath());
		assertTrue(new String(Files.readAllBytes(apk.toPath()), "ISO-8859-1").startsWith("PK\u0003\u0004update 2.10.0"));
		assertEquals(40000, apk.length());
		assertProgressThenDone(name);
	}

	@Test
	public void checkForUpdateFromSettingsWhenNoneIsNewer() throws Exception {
		server.store.table("versions").get(0).put("versionName", "2.8.4");
		ActivitySetting a = settings();
		a.findViewById(R.id.version).performClick();
		waitFor(() -> alert() != null);
		assertEquals(text(R.string.more_version_no_update), shadowOf(alert()).getMessage().toString());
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

	@Test
	public void togglesAreSavedAndReadBackOnNextStart() {
		ActivitySetting a = settings();
		a.findViewById(R.id.vibrator).performClick();
		assertFalse(MRadar.MOREKEY.IS_VIBRATOR);
		assertTrue(MRadar.MOREKEY.IS_SERACH_3G);
		a.findViewById(R.id.auto_search).performClick();
		a.findViewById(R.id.auto_search).performClick();
		a.findViewById(R.id.auto_search).performClick();
		assertFalse(MRadar.MOREKEY.IS_SERACH_3G);
		a.findViewById(R.id.vibrator).performClick();
		assertTrue(MRadar.MOREKEY.IS_VIBRATOR);
		assertEquals(300, shadowOf((android.os.Vibrator) app.getSystemService(android.content.Context.VIBRATOR_SERVICE)).getMilliseconds());

		// the next start: the process begins with the defaults, init reads the saved values back
		MRadar.MOREKEY.IS_SERACH_3G = true;
		MRadar.MOREKEY.IS_VIBRATOR = false;
		ActivitySetting next = settings();
		assertFalse(MRadar.MOREKEY.IS_SERACH_3G);
		assertTrue(MRadar.MOREKEY.IS_VIBRATOR);
		assertEquals(AppMRadar.getInstance().getDrawableFromCache(R.drawable.more_item_btn_off),
				((android.widget.ImageView) next.findViewById(R.id.iv_audio_search)).getDrawable());
		assertEquals(AppMRadar.getInstance().getDrawableFromCache(R.drawable.more_item_btn_on),
				((android.widget.ImageView) next.findViewById(R.id.iv_vibrator)).getDrawable());
	}

	/** Picks the first row (10 min) of the sleep popup; answers the started service. */
	private ServiceController<SleepModeService> startSleep(ActivitySetting a) {
		a.findViewById(R.id.sleep_mode).performClick();
		PopupWindow pop = shadowOf(app).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		ListView list = (ListView) pop.getContentView().findViewById(R.id.sleeplist);
		list.getAdapter().getView(0, null, list).performClick();
		assertFalse(pop.isShowing());
		Intent start = nextService(SleepModeService.class);
		assertEquals(10, start.getIntExtra("sleep_time", 0));
		return Robolectric.buildService(SleepModeService.class, start).create().startCommand(0, 1);
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE));
	}

	@Test
	public void sleepTimerCountsDownAndExitsAtZero() {
		ActivitySetting a = settings();
		ServiceController<SleepModeService> sleep = startSleep(a);
		Intent tick = shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent();
		TextView time = (TextView) a.findViewById(R.id.sleep_time);
		for (int n = 1; n < 600; n++) {
			sleep.get().onStartCommand(tick, 0, n + 1);
			// The service reuses one Intent for its broadcasts: each is delivered before the next tick.
			ShadowLooper.idleMainLooper();
			if (n == 1) {
				assertEquals("09:59", time.getText().toString());
				assertEquals(View.VISIBLE, time.getVisibility());
			}
		}
		assertEquals("00:01", time.getText().toString());
		SecurityManager before = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			sleep.get().onStartCommand(tick, 0, 700);
			fail("the app should exit at zero");
		} catch (SecurityException expected) {
			assertEquals("exit 0", expected.getMessage());
		} finally {
			System.setSecurityManager(before);
		}
		assertTrue(a.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void cancelledSleepTimerStopsForGood() {
		ActivitySetting a = settings();
		ServiceController<SleepModeService> sleep = startSleep(a);
		assertEquals(1, alarms().getScheduledAlarms().size());
		a.findViewById(R.id.sleep_mode).performClick();
		assertFalse(MRadar.MOREKEY.IS_SLEEP);
		assertEquals(View.GONE, a.findViewById(R.id.sleep_time).getVisibility());
		Intent cancel = nextService(SleepModeService.class);
		assertEquals("action_cancel_sleepmode", cancel.getAction());
		sleep.get().onStartCommand(cancel, 0, 2);
		// no alarm is left to restart the countdown
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	private static void write(File f, int size) throws Exception {
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[size]);
		out.close();
	}

	@Test
	public void clearCacheKeepsMusic() throws Exception {
		File root = new File(MRadar.SDPath.SDPATH_ROOT_PATH_DORESO);
		write(new File(MRadar.SDPath.SDPATH_DORESO_IMAGE, "cover.jpg"), 3000);
		write(new File(MRadar.SDPath.SDPATH_DORESO_LYRIC, "song.lrc"), 1000);
		File song = new File(MRadar.SDPath.SDPATH_DORESO_MUSIC, "01 - Song.mp3");
		write(song, 5000);
		final ActivitySetting a = settings();
		final TextView size = (TextView) a.findViewById(R.id.cache_size);
		waitFor(() -> Formatter.formatFileSize(a, 4000).equals(size.getText().toString()));
		a.findViewById(R.id.clear_cache).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.tv_sure).performClick();
		waitFor(() -> text(R.string.dosuccess).equals(ShadowToast.getTextOfLatestToast())
				&& Formatter.formatFileSize(a, 0).equals(size.getText().toString()));
		assertFalse(new File(MRadar.SDPath.SDPATH_DORESO_IMAGE, "cover.jpg").exists());
		assertFalse(new File(MRadar.SDPath.SDPATH_DORESO_LYRIC).exists());
		assertTrue(song.exists());
		assertTrue(root.exists());
	}

	@Test
	public void logOut() {
		MRadarUtil.LoginUtil.saveLoginInfo(app, "uid", "101");
		MRadarUtil.LoginUtil.saveLoginInfo(app, "token", "t101");
		MRadarUtil.saveRefreshLastTime(app, 12345L, "favshare_lasttime");
		ActivitySetting a = settings();
		assertEquals(View.VISIBLE, a.findViewById(R.id.exit).getVisibility());
		a.findViewById(R.id.exit).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
		assertFalse(MRadarUtil.LoginUtil.isLogin());
		assertEquals("", MRadar.Login.TOKEN);
		MRadarUtil.LoginUtil.loadLoginInfo(app);
		assertEquals("", MRadar.Login.UID);
		assertEquals(0, MRadarUtil.getRefreshLastTime(app, "favshare_lasttime"));
		assertEquals(ActivityLogin.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	private String opened(ActivitySetting a, int row) {
		a.findViewById(row).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		return i.getComponent() != null ? i.getComponent().getShortClassName() : i.getData().toString();
	}

	@Test
	public void otherRowsOpenTheirScreens() {
		ActivitySetting a = settings();
		assertEquals(View.GONE, a.findViewById(R.id.exit).getVisibility());
		assertEquals(".ActivityLogin", opened(a, R.id.account));
		assertEquals(".ActivityFeedback", opened(a, R.id.feedback));
		assertEquals(".ActivityHelp", opened(a, R.id.guide));
		assertEquals(".ActivityAbout", opened(a, R.id.about));
		assertEquals("market://details?id=com.brirebex.musicclient.googleplay", opened(a, R.id.vote));
		assertEquals(".ActivityAppList", opened(a, R.id.more_game));
		assertEquals("V2.8.4", ((TextView) a.findViewById(R.id.version_tip)).getText().toString());
		MRadarUtil.LoginUtil.saveLoginInfo(app, "uid", "101");
		assertEquals(".ActivityBindAccount", opened(a, R.id.account));

		ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class).setup().get();
		assertEquals(text(R.string.app_name), ((TextView) about.findViewById(R.id.about_name)).getText().toString());
		assertEquals("V2.8.4", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
	}

	@Test
	public void gameBannersAndBuiltInAppsInSettings() throws Exception {
		final ActivitySetting a = settings();
		final android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) a.findViewById(R.id.viewpager);
		waitFor(() -> pager.getAdapter().getCount() == 2);
		assertEquals("2", server.last("banner/get").get("location"));

		// a built-in app tapped in the grid is downloaded
		android.widget.GridView grid = (android.widget.GridView) a.findViewById(R.id.app_recommend);
		grid.performItemClick(null, 3, 3);
		runDownloadService();
		Intent installer = waitForInstaller();
		assertTrue(installer.getData().getPath().endsWith("/加速宝.apk"));
		assertEquals(30000, new File(installer.getData().getPath()).length());
		waitFor(() -> server.store.table("app_count").size() == 1);
		assertEquals("加速宝", server.store.table("app_count").get(0).getString("name"));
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

	@Test
	public void appListClosedWhileLoadingDismissesItsDialog() throws Exception {
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		Dialog d;
		synchronized (server.store) { // the server holds the answer until the list is closed
			org.robolectric.android.controller.ActivityController<ActivityAppList> c = Robolectric.buildActivity(ActivityAppList.class).setup();
			d = ShadowDialog.getLatestDialog();
			assertTrue(d.isShowing());
			c.destroy();
			assertFalse(d.isShowing());
		}
		waitFor(() -> AppDownloadManager.getInstance().getJobs().size() == 3);
	}
}
