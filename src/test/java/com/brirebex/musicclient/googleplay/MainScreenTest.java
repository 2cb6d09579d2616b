/*
 * Robolectric tests that drive the app from launch through the main screen: the splash screen's
 * delayed start, the intro pager, tab switching and BACK, the first-visit guide overlay, the
 * signature check, the menu exit and the personal tab's rows. Each test builds its own activities
 * and reads the intents they start through Robolectric shadows. Server calls finish off the main
 * thread, so tests that need a reply poll with waitFor against the inherited fake server. The
 * static MRadar.Login fields are shared by all tests, and meTab clears them in a finally block.
 */
package com.brirebex.musicclient.googleplay;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.brirebex.musicclient.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start of the app and its main screen. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest extends AppTestBase {

	/**
	 * Fragment tags in tab order. FRAMES holds the clickable frame for the same index, so TABS[i]
	 * and FRAMES[i] must stay aligned, and tabs() adds its own parallel arrays in this same order.
	 */
	private static final String[] TABS = { "PLAZA", "MAP", "MAIN", "MESSAGE", "PERSONAL" };
	private static final int[] FRAMES = { R.id.frame_plaza, R.id.frame_map, R.id.frame_home, R.id.frame_msg,
			R.id.frame_personal };

	/** The intent the splash screen starts once its wait is over. */
	private static Intent splash() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Advancing the main looper by 600 ms must cover the splash's wait; if the wait were
		// longer, the isFinishing assertion below would fail and no intent would have been
		// started.
		ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertTrue(splash.isFinishing());
		return shadowOf(splash).getNextStartedActivity();
	}

	/**
	 * Checks the tags in TABS order and returns the first attached, visible fragment, or null when
	 * none is visible; tests use it to tell which tab is on screen.
	 */
	private static Fragment shown(ActivityMain main) {
		for (String tag : TABS) {
			Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
			if (f != null && f.isVisible()) {
				return f;
			}
		}
		return null;
	}

	@Test
	public void firstStart() throws Exception {
		// On a first start the splash hands over to the intro pager (ActivitySplash) rather than
		// to the main screen.
		Intent intro = splash();
		assertEquals(ActivitySplash.class.getName(), intro.getComponent().getClassName());
		ActivitySplash pages = Robolectric.buildActivity(ActivitySplash.class, intro).setup().get();
		ViewPager pager = (ViewPager) pages.findViewById(R.id.viewpager);
		View start = pages.findViewById(R.id.btn_start);
		// Pages 0 to 2 keep the start button GONE; only page 3, the last, shows it.
		for (int i = 0; i < 3; i++) {
			pager.setCurrentItem(i);
			assertEquals(View.GONE, start.getVisibility());
		}
		pager.setCurrentItem(3);
		assertEquals(View.VISIBLE, start.getVisibility());
		start.performClick();
		Intent toMain = shadowOf(pages).getNextStartedActivity();
		assertEquals(ActivityMain.class.getName(), toMain.getComponent().getClassName());

		ActivityMain main = Robolectric.buildActivity(ActivityMain.class, toMain).setup().get();
		assertTrue(shown(main) instanceof FragmentMain);
		// The picture is only written for a person to look at; nothing compares it.
		savePicture(main.getWindow().getDecorView(), new File("target/start.png"));
		System.out.println("The app reached " + main.getClass().getSimpleName() + ", tab MAIN; picture: target/start.png");

		// A second pass through the splash now goes straight to ActivityMain, so finishing the
		// intro must have been recorded.
		assertEquals(ActivityMain.class.getName(), splash().getComponent().getClassName());
	}

	@Test
	public void tabs() {
		ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
		ActivityMain main = controller.get();
		int nor = main.getResources().getColor(R.color.main_tv_color_nor);
		int pre = main.getResources().getColor(R.color.main_tv_color_pre);
		Class<?>[] classes = { FragmentPlaza.class, FragmentRank.class, FragmentMain.class, FragmentMessage.class,
				FragmentPersonal.class };
		int[] texts = { R.id.tv_plaza, R.id.tv_map, R.id.tv_home, R.id.tv_msg, R.id.tv_personal };
		// For each tab: click its frame, then idle the looper so the fragment transaction commits
		// before shown() looks. The MAP tab holds a FragmentRank.
		for (int i = 0; i < TABS.length; i++) {
			main.findViewById(FRAMES[i]).performClick();
			ShadowLooper.idleMainLooper();
			assertTrue(classes[i].isInstance(shown(main)));
			// Exactly the selected tab's label uses the pressed colour and every other label the
			// normal one, e.g. after the third click only tv_home is pre.
			for (int j = 0; j < TABS.length; j++) {
				assertEquals(j == i ? pre : nor,
						((android.widget.TextView) main.findViewById(texts[j])).getCurrentTextColor());
			}
		}
		// BACK on another tab goes to MAIN; on MAIN the app moves to the back.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The loop ends on PERSONAL, so the first BACK returns to MAIN without leaving; only the
		// second BACK, pressed on MAIN, moves the task back.
		assertTrue(shown(main) instanceof FragmentMain);
		assertFalse(shadowOf(main).isTaskMovedToBack());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(shadowOf(main).isTaskMovedToBack());
	}

	@Test
	public void guides() {
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		FrameLayout frame = (FrameLayout) main.findViewById(R.id.frame_main);
		// The guide overlay is added as the last child of frame_main, on top of the content; one
		// click removes it from the frame.
		View guide = frame.getChildAt(frame.getChildCount() - 1);
		assertTrue(guide instanceof android.widget.RelativeLayout);
		guide.performClick();
		assertEquals(-1, frame.indexOfChild(guide));
		// The next guide of the tab comes on the next visit; the first is gone for good.
		ActivityMain again = Robolectric.buildActivity(ActivityMain.class).setup().get();
		// Index 2 is MAIN's position in TABS; a newly built ActivityMain now reports the second
		// guide type for that tab.
		assertEquals("guide_main_automatic", com.brirebex.musicclient.util.InfoUtils.getGuideType(again, 2));
	}

	@Test
	public void signatureCheck() throws Exception {
		// With Robolectric's default package info no signconfirm request is sent and the activity
		// keeps running.
		ActivityMain unsigned = Robolectric.buildActivity(ActivityMain.class).setup().get();
		ShadowLooper.idleMainLooper();
		assertNull(server.last("signconfirm/index"));
		assertFalse(unsigned.isFinishing());

		PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
		// Replaces the package's signatures with a made-up one so the next ActivityMain takes the
		// "not signed" path.
		info.signatures = new Signature[] { new Signature(new byte[] { 1, 2, 3, 4 }) };
		final ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		// The update offer may show beside it, before or after: wait for the sign dialog itself.
		final Dialog[] sign = new Dialog[1];
		// A one-element array lets the lambda hand the found dialog out, since captured locals
		// must be effectively final.
		waitFor(() -> (sign[0] = signDialog()) != null);
		assertNotNull(server.last("signconfirm/index").get("signstring"));
		// Confirming the sign dialog finishes the activity.
		sign[0].findViewById(R.id.tv_sure).performClick();
		assertTrue(main.isFinishing());
	}

	/** The shown dialog that holds OK (tv_sure): the "not signed" dialog, not the update offer. */
	private static Dialog signDialog() {
		// Walks every dialog shown so far, skips those already dismissed, and returns the first
		// that has a tv_sure view, or null.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d.findViewById(R.id.tv_sure) != null) {
				return d;
			}
		}
		return null;
	}

	@Test
	public void exitFromTheMenu() throws Exception {
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		ActivityHelp other = Robolectric.buildActivity(ActivityHelp.class).setup().get();
		android.app.Service service = Robolectric.buildService(com.brirebex.musicclient.services.RecognizerService.class)
				.create().get();
		// The current security manager is saved so the finally block can put it back.
		SecurityManager before = System.getSecurityManager();
		// Turns System.exit into a SecurityException so the test process survives the app's exit
		// call.
		System.setSecurityManager(new SecurityManager() {
			// Left empty so every other permission check passes, including the one for setting the
			// manager back in finally.
			@Override
			public void checkPermission(java.security.Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				// The message carries the status so the catch can assert that the exit code was 0.
				throw new SecurityException("exit " + status);
			}
		});
		try {
			// Choosing menu item 3 must end in System.exit; reaching the next line means it did
			// not.
			shadowOf(main).clickMenuItem(3);
			org.junit.Assert.fail("the process did not exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Restored in finally so later tests are not left with a manager that blocks exit.
			System.setSecurityManager(before);
		}
		// Before exiting, the app finished both open activities, including the unrelated
		// ActivityHelp, stopped RecognizerService itself and emptied the ActivityBase.mAllActivity
		// registry.
		assertTrue(main.isFinishing());
		assertTrue(other.isFinishing());
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertTrue(ActivityBase.mAllActivity.isEmpty());
	}

	@Test
	public void meTab() throws Exception {
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		main.findViewById(R.id.frame_personal).performClick();
		// While logged out, a row of the personal tab leads to ActivityLogin instead of its own
		// screen.
		main.findViewById(R.id.linear_sharelist).performClick();
		assertEquals(ActivityLogin.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// The fake server's user 101 gets the same token as the static login fields, so requests
		// made as that user are accepted.
		server.store.userBy("uid", "101").put("token", "t101");
		com.brirebex.musicclient.util.MRadar.Login.UID = "101";
		com.brirebex.musicclient.util.MRadar.Login.TOKEN = "t101";
		try {
			final ActivityMain in = Robolectric.buildActivity(ActivityMain.class).setup().get();
			in.findViewById(R.id.frame_personal).performClick();
			// The name is fetched from the server in the background, so the test waits until
			// tv_user shows it.
			waitFor(() -> "Alice".equals(((android.widget.TextView) in.findViewById(R.id.tv_user)).getText().toString()));
			// rows and screens are parallel: clicking rows[i] must start screens[i].
			int[] rows = { R.id.linear_me, R.id.tv_follow, R.id.tv_fans, R.id.tv_claim, R.id.personal_music_local,
					R.id.personal_music_songlist, R.id.linear_help, R.id.linear_sharelist, R.id.personal_setting };
			Class<?>[] screens = { ActivityOthers.class, ActivityFollowList.class, ActivityFanList.class,
					ActivityComList.class, ActivityLocalList.class, ActivitySongMenu.class, ActivityOtherHelp.class,
					ActivityOthersShare.class, ActivitySetting.class };
			for (int i = 0; i < rows.length; i++) {
				in.findViewById(rows[i]).performClick();
				assertEquals(screens[i].getName(), shadowOf(in).getNextStartedActivity().getComponent().getClassName());
			}
			// btn_back inside the personal fragment opens ActivityAddUser.
			shown(in).getView().findViewById(R.id.btn_back).performClick();
			assertEquals(ActivityAddUser.class.getName(), shadowOf(in).getNextStartedActivity().getComponent().getClassName());
		} finally {
			// Clears the login fields even when an assertion above fails.
			com.brirebex.musicclient.util.MRadar.Login.UID = "";
			com.brirebex.musicclient.util.MRadar.Login.TOKEN = "";
		}
	}

	private static void savePicture(View view, File file) throws Exception {
		// Each size is clamped to at least 1 because Bitmap.createBitmap rejects a zero width or
		// height, which an unmeasured view would give.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
				Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// Creates the target directory if it does not exist yet.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	@Test
	public void meTabClosedBeforeItsInfoArrives() throws Exception {
		logIn("101");
		// The screen is paused, stopped and destroyed while still inside the lock, so the user
		// info reply can only arrive after the screen is gone.
		synchronized (server.store) { // the server holds the user's info until the screen is gone
			ActivityController<ActivityMain> c = Robolectric.buildActivity(ActivityMain.class).setup();
			c.get().findViewById(R.id.frame_personal).performClick();
			ShadowLooper.idleMainLooper();
			c.pause().stop().destroy();
		}
		// The late reply is still stored in the static MRadar.Login.IDESC, so the profile text is
		// not lost with the closed screen.
		waitFor(() -> "Loves folk songs".equals(com.brirebex.musicclient.util.MRadar.Login.IDESC));
	}
}
