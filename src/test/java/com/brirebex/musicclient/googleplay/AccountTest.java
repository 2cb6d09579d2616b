/*
 * Covers the account flows on the register, login, profile and bind screens. Each test fills
 * EditTexts by id and clicks. It then waits for the screen to finish or a toast to show, and
 * checks the server's store, the request log read through server.last, the static MRadar.Login
 * fields and the saved login info. The helpers add or change a user on the server and save
 * matching login info on the device, so a screen starts as that user. The failure cases also
 * assert that the screen stayed open and, where the form check fails, that no request was sent.
 */
package com.brirebex.musicclient.googleplay;

import android.content.Intent;
import android.widget.EditText;

import com.brirebex.musicclient.AppTestBase;
import com.brirebex.musicclient.orm.main.DbObserverManager;
import com.brirebex.musicclient.stubserver.StubServer;
import com.brirebex.musicclient.synchronization.HistorySynService;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTestBase {

	private static void type(android.app.Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** A user of a third-party platform on the server, logged in on the device. */
	private JSONObject thirdPartyUserLoggedIn() throws Exception {
		// A third-party user has an empty email and password; ouid and from tie the account to its
		// platform.
		JSONObject u = new JSONObject().put("uid", "201").put("email", "").put("password", "")
				.put("token", "tok201").put("nickname", "Weibo Dan").put("idesc", "").put("sex", 0)
				.put("photourl", "").put("from", "SinaWeibo").put("ouid", "wb-77");
		server.store.users.add(u);
		// Saving uid and token on the device is what makes the screens treat user 201 as logged
		// in.
		MRadarUtil.LoginUtil.saveLoginInfo(RuntimeEnvironment.getApplication(), "uid", "201");
		MRadarUtil.LoginUtil.saveLoginInfo(RuntimeEnvironment.getApplication(), "token", "tok201");
		return u;
	}

	@Test
	public void register() throws Exception {
		final ActivityRegister a = Robolectric.buildActivity(ActivityRegister.class).setup().get();
		type(a, R.id.edit_account, "erin@example.com");
		type(a, R.id.edit_password1, "pass+word");
		type(a, R.id.edit_password2, "pass+word");
		a.findViewById(R.id.btn_start).performClick();
		waitFor(a::isFinishing);
		JSONObject u = server.store.userBy("email", "erin@example.com");
		assertEquals("pass+word", u.getString("password"));
		assertEquals(u.getString("uid"), MRadar.Login.UID);
		assertEquals(u.getString("token"), MRadar.Login.TOKEN);
		assertEquals("erin@example.com", MRadar.Login.EMAIL);
		// After registering, the app goes straight on to the profile screen.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ActivityLoginInfo.class.getName(), next.getComponent().getClassName());
		// saved: the app's loader reads it back
		MRadar.Login.UID = "";
		MRadar.Login.TOKEN = "";
		AppMRadar.getInstance().init();
		assertEquals(u.getString("uid"), MRadar.Login.UID);
		assertEquals(u.getString("token"), MRadar.Login.TOKEN);
	}

	@Test
	public void registerShowsRefusalOfUsedEmail() throws Exception {
		final ActivityRegister a = Robolectric.buildActivity(ActivityRegister.class).setup().get();
		type(a, R.id.edit_account, "Alice@example.com");
		type(a, R.id.edit_password1, "secret9");
		type(a, R.id.edit_password2, "secret9");
		a.findViewById(R.id.btn_start).performClick();
		// Both are awaited: the toast and the recorded do_register request, so the refusal came
		// after the request was sent.
		waitFor(() -> ShadowToast.shownToastCount() == 1 && server.last("do_register") != null);
		// The address differs from user 101's only in letter case, yet it is refused as already
		// registered.
		assertEquals(text(R.string.register_exist), ShadowToast.getTextOfLatestToast());
		assertEquals("", ((EditText) a.findViewById(R.id.edit_account)).getText().toString());
		assertEquals("secret1", server.store.userBy("uid", "101").getString("password"));
		// A refused registration sends no login request and leaves the device logged out.
		assertNull(server.last("local_login"));
		assertEquals("", MRadar.Login.UID);
		assertFalse(a.isFinishing());
	}

	@Test
	public void logInWithEmail() throws Exception {
		final ActivityLogin a = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		type(a, R.id.edit_account, "alice@example.com");
		type(a, R.id.edit_password, "secret1");
		a.findViewById(R.id.btn_login).performClick();
		waitFor(a::isFinishing);
		// The result code checked after a successful login is 100.
		assertEquals(100, shadowOf(a).getResultCode());
		assertEquals("101", MRadar.Login.UID);
		assertEquals(server.store.userBy("uid", "101").getString("token"), MRadar.Login.TOKEN);
		assertEquals("Alice", MRadar.Login.NAME);
		assertEquals("Loves folk songs", MRadar.Login.IDESC);
		assertEquals(1, MRadar.Login.GENDER);
		assertTrue(MRadarUtil.LoginUtil.isLogin());
		// the account's data: DB observers, history sync, favourites
		assertEquals(1, DbObserverManager.getInstance().mDBHistoryObservers.size());
		Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(HistorySynService.class.getName(), sync.getComponent().getClassName());
		assertEquals(HistorySynService.LOGIN, sync.getIntExtra(HistorySynService.COMMAND, -1));
		waitFor(() -> server.last("sync/pull") != null);
		assertEquals("fav", server.last("sync/pull").get("kind"));
		assertEquals(MRadar.Login.TOKEN, server.last("sync/pull").get("token"));
	}

	@Test
	public void logInWithWrongPasswordStaysLoggedOut() throws Exception {
		final ActivityLogin a = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		type(a, R.id.edit_account, "alice@example.com");
		type(a, R.id.edit_password, "secret2");
		a.findViewById(R.id.btn_login).performClick();
		// A wrong password gets a toast and the screen stays open, so the wait is on the toast
		// rather than on finishing.
		waitFor(() -> ShadowToast.shownToastCount() == 1);
		assertEquals(text(R.string.login_fail), ShadowToast.getTextOfLatestToast());
		assertEquals("", MRadar.Login.UID);
		assertEquals("", MRadar.Login.TOKEN);
		assertFalse(a.isFinishing());
	}

	@Test
	public void loginAndRegisterFormsAreCheckedBeforeSending() throws Exception {
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		type(login, R.id.edit_account, "alice@example");
		type(login, R.id.edit_password, "secret1");
		login.findViewById(R.id.btn_login).performClick();
		// An address with no part after the last dot is refused with a toast before any request.
		assertEquals(text(R.string.login_account_error), ShadowToast.getTextOfLatestToast());
		ActivityRegister reg = Robolectric.buildActivity(ActivityRegister.class).setup().get();
		type(reg, R.id.edit_account, "erin@example.com");
		type(reg, R.id.edit_password1, "secret1");
		type(reg, R.id.edit_password2, "secret2");
		reg.findViewById(R.id.btn_start).performClick();
		assertEquals(text(R.string.register_error_passwd), ShadowToast.getTextOfLatestToast());
		type(reg, R.id.edit_password1, "short");
		type(reg, R.id.edit_password2, "short");
		reg.findViewById(R.id.btn_start).performClick();
		// Matching passwords that are too short are refused with their own message, separate from
		// the mismatch above.
		assertEquals(text(R.string.register_error_passwd_length), ShadowToast.getTextOfLatestToast());
		// Idling lets any queued work run, so the null request checks below show that nothing was
		// sent, not just that nothing was sent yet.
		ShadowLooper.idleMainLooper();
		assertNull(server.last("local_login"));
		assertNull(server.last("do_register"));
	}

	@Test
	public void logInThroughThirdPartyPlatform() throws Exception {
		final ActivityLogin a = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		a.findViewById(R.id.btn_facebook).performClick();
		waitFor(a::isFinishing);
		StubServer.Req r = server.last("sns/login/extra_login");
		assertEquals("Facebook", r.get("from"));
		// The ouid sent is the user id the platform's login saved in its own shared preferences,
		// and the server account is then found by that ouid.
		assertEquals(a.getSharedPreferences("sharesdk_Facebook", 0).getString("userid", null), r.get("ouid"));
		JSONObject u = server.store.userBy("ouid", r.get("ouid"));
		assertEquals(u.getString("uid"), MRadar.Login.UID);
		assertEquals(u.getString("token"), MRadar.Login.TOKEN);
		// SORT keeps the platform the user logged in through.
		assertEquals("Facebook", MRadar.Login.SORT);
		assertEquals(100, shadowOf(a).getResultCode());
	}

	@Test
	@org.robolectric.annotation.Config(qualifiers = "zh")
	public void logInThroughQZoneOnChineseLayout() throws Exception {
		final ActivityLogin a = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		// Under the "zh" qualifier the linear_en group is hidden, and the btn_qq button does the
		// login.
		assertEquals(android.view.View.GONE, a.findViewById(R.id.linear_en).getVisibility());
		a.findViewById(R.id.btn_qq).performClick();
		waitFor(a::isFinishing);
		StubServer.Req r = server.last("sns/login/extra_login");
		assertEquals("QZone", r.get("from"));
		assertEquals(server.store.userBy("ouid", r.get("ouid")).getString("uid"), MRadar.Login.UID);
	}

	@Test
	public void logInThroughDeezer() throws Exception {
		final ActivityLogin a = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		a.findViewById(R.id.btn_whatsapp).performClick();
		waitFor(a::isFinishing);
		StubServer.Req r = server.last("sns/login/extra_login");
		assertEquals("deezer", r.get("from"));
		// Here the platform user id is stored as a long and sent as its decimal string.
		assertEquals(String.valueOf(a.getSharedPreferences("deezer_connect", 0).getLong("userid", 0)), r.get("ouid"));
		JSONObject u = server.store.userBy("ouid", r.get("ouid"));
		assertEquals(u.getString("uid"), MRadar.Login.UID);
		// The account created for this platform gets a nickname built from the ouid.
		assertEquals("Deezer user " + r.get("ouid"), u.getString("nickname"));
	}

	/** Alice logged in on the device with a token the server knows. */
	private void aliceLoggedIn() throws Exception {
		// The token is set on the server and saved on the device with the same value, so profile
		// requests are accepted; the name and gender saved here are what the profile screen starts
		// with.
		server.store.userBy("uid", "101").put("token", "tok101");
		android.content.Context c = RuntimeEnvironment.getApplication();
		MRadarUtil.LoginUtil.saveLoginInfo(c, "uid", "101");
		MRadarUtil.LoginUtil.saveLoginInfo(c, "token", "tok101");
		MRadarUtil.LoginUtil.saveLoginInfo(c, "logininfoname", "Alice");
		MRadarUtil.LoginUtil.saveLoginInfo(c, "logininfogender", 1);
	}

	@Test
	public void editProfile() throws Exception {
		aliceLoggedIn();
		final ActivityLoginInfo a = Robolectric.buildActivity(ActivityLoginInfo.class).setup().get();
		type(a, R.id.edit_name, "Alice B");
		type(a, R.id.edit_sign, "Jazz at night");
		a.findViewById(R.id.check_man).performClick();
		// tags
		a.findViewById(R.id.linear_add).performClick();
		final android.widget.ListView total = (android.widget.ListView) a.findViewById(R.id.listview_type_total);
		// The full tag list loads from the server in the background, so the test waits for its six
		// rows before selecting two.
		waitFor(() -> total.getAdapter().getCount() == 6);
		total.getAdapter().getView(3, null, total).performClick();
		total.getAdapter().getView(1, null, total).performClick();
		// Two selected rows make the counter read "2"; the saved tags below must hold the same
		// two.
		assertEquals("2", ((android.widget.TextView) a.findViewById(R.id.text_num)).getText().toString());
		a.findViewById(R.id.btn_complete_type).performClick();
		// avatar: the gallery, then the crop
		a.findViewById(R.id.img_user).performClick();
		android.widget.PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		pop.getContentView().findViewById(R.id.btn_pics).performClick();
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		android.graphics.Bitmap photo = android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888);
		// The picked photo is fed back as the "data" extra; the screen answers by starting the
		// crop intent, whose result is fed back the same way.
		shadowOf(a).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().putExtra("data", photo));
		Intent crop = shadowOf(a).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		shadowOf(a).receiveResult(crop, android.app.Activity.RESULT_OK, new Intent().putExtra("data", photo));
		a.findViewById(R.id.btn_operate).performClick();
		waitFor(a::isFinishing);
		assertEquals(text(R.string.dosuccess), ShadowToast.getTextOfLatestToast());
		JSONObject u = server.store.userBy("uid", "101");
		assertEquals("Alice B", u.getString("nickname"));
		assertEquals("Jazz at night", u.getString("idesc"));
		assertEquals(0, u.getInt("sex"));
		assertEquals("[\"4\",\"2\"]", u.getJSONArray("tags").toString());
		// Saving uploads one icon, and the user's photourl points at it with uid=101.
		assertEquals(1, server.store.table("icons").size());
		assertTrue(u.getString("photourl").contains("uid=101"));
		// The new nickname was checked with the server before the profile was saved.
		assertNotNull(server.last("check_nickname"));
		assertEquals("Alice B", MRadar.Login.NAME);
		assertEquals("Jazz at night", MRadar.Login.IDESC);
		assertEquals(0, MRadar.Login.GENDER);
		assertEquals(u.getString("photourl"), MRadarUtil.LoginUtil.getIconUrl());
		// the screen opened again shows what was saved
		ActivityLoginInfo again = Robolectric.buildActivity(ActivityLoginInfo.class).setup().get();
		assertEquals("Alice B", ((EditText) again.findViewById(R.id.edit_name)).getText().toString());
		android.widget.ListAdapter sel = ((android.widget.ListView) again.findViewById(R.id.listview_type_sel)).getAdapter();
		assertEquals(2, sel.getCount());
		assertEquals("Jazz", ((com.brirebex.musicclient.api.LoginInfoTag) sel.getItem(0)).getTag_name());
	}

	@Test
	public void profileWithExpiredTokenSendsToLogin() throws Exception {
		aliceLoggedIn();
		// The server now holds a different token, so the device's saved token no longer matches.
		server.store.userBy("uid", "101").put("token", "newer");
		final ActivityLoginInfo a = Robolectric.buildActivity(ActivityLoginInfo.class).setup().get();
		a.findViewById(R.id.btn_operate).performClick();
		waitFor(a::isFinishing);
		// The rejected token logs the device out and opens the login screen, and no profile update
		// is sent.
		assertEquals("", MRadar.Login.UID);
		assertEquals(ActivityLogin.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertNull(server.last("update_private_info"));
	}

	@Test
	public void editProfileRefusesTakenNickname() throws Exception {
		aliceLoggedIn();
		final ActivityLoginInfo a = Robolectric.buildActivity(ActivityLoginInfo.class).setup().get();
		// This nickname is already in use, so the save is refused with a toast before any update
		// request.
		type(a, R.id.edit_name, "bob");
		a.findViewById(R.id.btn_operate).performClick();
		waitFor(() -> ShadowToast.shownToastCount() == 1);
		assertEquals(text(R.string.logininfo_name_error2), ShadowToast.getTextOfLatestToast());
		assertNull(server.last("update_private_info"));
		assertEquals("Alice", server.store.userBy("uid", "101").getString("nickname"));
		assertFalse(a.isFinishing());
	}

	@Test
	public void bindEmailToThirdPartyAccount() throws Exception {
		JSONObject u = thirdPartyUserLoggedIn();
		final ActivityBindAccount a = Robolectric.buildActivity(ActivityBindAccount.class).setup().get();
		type(a, R.id.edit_email, "dan@example.com");
		type(a, R.id.edit_password, "pass55");
		type(a, R.id.edit_password1, "pass55");
		a.findViewById(R.id.bind).performClick();
		waitFor(a::isFinishing);
		assertEquals(text(R.string.dosuccess), ShadowToast.getTextOfLatestToast());
		// Binding goes through the register request with type "bind" and the current uid, so the
		// email and password land on user 201 rather than on a new account.
		StubServer.Req r = server.last("sns/register/do_register");
		assertEquals("bind", r.get("type"));
		assertEquals("201", r.get("uid"));
		assertEquals("dan@example.com", u.getString("email"));
		assertEquals("pass55", u.getString("password"));
		// the bound e-mail logs in to the same account
		MRadarUtil.LoginUtil.clearLoginInfo(a);
		final ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		type(login, R.id.edit_account, "dan@example.com");
		type(login, R.id.edit_password, "pass55");
		login.findViewById(R.id.btn_login).performClick();
		waitFor(login::isFinishing);
		assertEquals("201", MRadar.Login.UID);
	}

	@Test
	public void bindRefusesBadAndUsedEmails() throws Exception {
		JSONObject u = thirdPartyUserLoggedIn();
		final ActivityBindAccount a = Robolectric.buildActivity(ActivityBindAccount.class).setup().get();
		type(a, R.id.edit_email, "dan@example");
		type(a, R.id.edit_password, "pass55");
		type(a, R.id.edit_password1, "pass55");
		a.findViewById(R.id.bind).performClick();
		// An invalid address is refused locally, so no do_register request is made.
		assertEquals(text(R.string.login_account_error), ShadowToast.getTextOfLatestToast());
		assertNull(server.last("do_register"));

		type(a, R.id.edit_email, "alice@example.com");
		a.findViewById(R.id.bind).performClick();
		// The used address passes the local check but is refused by the server, giving the second
		// toast, clearing the email field and leaving the user's email empty.
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertEquals(text(R.string.register_exist), ShadowToast.getTextOfLatestToast());
		assertEquals("", ((EditText) a.findViewById(R.id.edit_email)).getText().toString());
		assertEquals("", u.getString("email"));
		assertFalse(a.isFinishing());
	}

	@Test
	public void thirdPartyLoginLogsNoToken() throws Exception {
		final ActivityLogin a = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		a.findViewById(R.id.btn_facebook).performClick();
		waitFor(a::isFinishing);
		// The platform's token is built here as "token-" plus its user id. The loop fails if any
		// log message holds it or the app token that was set.
		String platformToken = "token-" + a.getSharedPreferences("sharesdk_Facebook", 0).getString("userid", null);
		for (ShadowLog.LogItem l : ShadowLog.getLogs()) {
			assertFalse(l.msg, l.msg.contains(platformToken) || l.msg.contains(MRadar.Login.TOKEN));
		}
	}

	@Test
	public void loginWithRequestCodeAnswersTheCaller() throws Exception {
		android.app.Activity caller = Robolectric.buildActivity(android.app.Activity.class).setup().get();
		ActivityLogin.toActivity(caller, 7);
		// toActivity starts the login screen for a result with the caller's request code, here 7.
		assertEquals(7, shadowOf(caller).getNextStartedActivityForResult().requestCode);
	}
}
