package com.brirebex.musicclient.googleplay;

import android.widget.EditText;

import com.brirebex.musicclient.AppTestBase;
import com.brirebex.musicclient.stubserver.StubServer;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class AccountTest extends AppTestBase {

	/** The login is process-wide: each test ends logged out. */
	@After
	public void logOut() {
		MRadarUtil.LoginUtil.clearLoginInfo(RuntimeEnvironment.getApplication());
	}

	private static String text(int resId) {
		return RuntimeEnvironment.getApplication().getString(resId);
	}

	private static void type(android.app.Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** A user of a third-party platform on the server, logged in on the device. */
	private JSONObject thirdPartyUserLoggedIn() throws Exception {
		JSONObject u = new JSONObject().put("uid", "201").put("email", "").put("password", "")
				.put("token", "tok201").put("nickname", "Weibo Dan").put("idesc", "").put("sex", 0)
				.put("photourl", "").put("from", "SinaWeibo").put("ouid", "wb-77");
		server.store.users.add(u);
		MRadarUtil.LoginUtil.saveLoginInfo(RuntimeEnvironment.getApplication(), "uid", "201");
		MRadarUtil.LoginUtil.saveLoginInfo(RuntimeEnvironment.getApplication(), "token", "tok201");
		return u;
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
		StubServer.Req r = server.last("sns/register/do_register");
		assertEquals("bind", r.get("type"));
		assertEquals("201", r.get("uid"));
		assertEquals("dan@example.com", u.getString("email"));
		assertEquals("pass55", u.getString("password"));
	}

	@Test
	public void bindRefusesBadAndUsedEmails() throws Exception {
		JSONObject u = thirdPartyUserLoggedIn();
		final ActivityBindAccount a = Robolectric.buildActivity(ActivityBindAccount.class).setup().get();
		type(a, R.id.edit_email, "dan@example");
		type(a, R.id.edit_password, "pass55");
		type(a, R.id.edit_password1, "pass55");
		a.findViewById(R.id.bind).performClick();
		assertEquals(text(R.string.login_account_error), ShadowToast.getTextOfLatestToast());
		assertNull(server.last("do_register"));

		type(a, R.id.edit_email, "alice@example.com");
		a.findViewById(R.id.bind).performClick();
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertEquals(text(R.string.register_exist), ShadowToast.getTextOfLatestToast());
		assertEquals("", ((EditText) a.findViewById(R.id.edit_email)).getText().toString());
		assertEquals("", u.getString("email"));
		assertFalse(a.isFinishing());
	}
}
