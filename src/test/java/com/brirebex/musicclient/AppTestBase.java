package com.brirebex.musicclient;

import com.brirebex.musicclient.orm.main.DbObserverManager;
import com.brirebex.musicclient.stubserver.StubServer;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import static org.junit.Assert.fail;

/** Runs each test against a fresh stand-in server, with the app's server setting pointing at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start(0);
		System.setProperty(MRadarRestClient.SERVER_PROPERTY, server.url());
	}

	/** The login and the DB observer registry are process-wide: each test ends without them. */
	@After
	public void stopServer() {
		MRadarUtil.LoginUtil.clearLoginInfo(RuntimeEnvironment.getApplication());
		DbObserverManager m = DbObserverManager.getInstance();
		m.mDBHistoryObservers.clear();
		m.mDBAutoHistoryObservers.clear();
		m.mDBDownloadObservers.clear();
		m.mDBSonglistObservers.clear();
		m.mDBSonglistSongObservers.clear();
		System.clearProperty(MRadarRestClient.SERVER_PROPERTY);
		server.stop();
	}

	/** Logs a seed user in: the server knows the token "t" + uid, and MRadar.Login holds it until the test ends. */
	protected void logIn(String uid) throws Exception {
		server.store.userBy("uid", uid).put("token", "t" + uid);
		MRadar.Login.UID = uid;
		MRadar.Login.TOKEN = "t" + uid;
		MRadar.Login.NAME = server.store.userBy("uid", uid).getString("nickname");
	}

	protected static String text(int resId) {
		return RuntimeEnvironment.getApplication().getString(resId);
	}

	/** Runs the main looper until the condition holds; the app's HTTP answers arrive through it. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting");
	}
}
