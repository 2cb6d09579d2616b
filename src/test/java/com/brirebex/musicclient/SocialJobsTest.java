package com.brirebex.musicclient;

import android.content.Intent;
import android.widget.EditText;

import com.brirebex.musicclient.googleplay.ActivityFoward;
import com.brirebex.musicclient.googleplay.R;
import com.brirebex.musicclient.msg.MsgManager;
import com.brirebex.musicclient.msg.MsgObserver;
import com.brirebex.musicclient.msg.MsgService;
import com.brirebex.musicclient.orm.social.OrmMsg;
import com.brirebex.musicclient.orm.social.SocialHelperAware;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.stubserver.SocialApi;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The social jobs through their screens and the message service, against the stand-in server.
 */
public class SocialJobsTest extends AppTestBase {

	@Test
	public void postATrackToThePlaza() throws Exception {
		logIn("101");
		DoresoMusicTrack track = new DoresoMusicTrack();
		track.setMd5("59c6e15b32a134797136d002786287bf");
		track.setName("Morning Light");
		track.setArtist("Anna Berg");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ActivityFoward.class);
		i.putExtra("toshare", track);
		i.putExtra("toshareffid", "0");
		i.putExtra("tosharepfid", "0");
		i.putExtra("tosharepcontent", "");
		final ActivityFoward a = Robolectric.buildActivity(ActivityFoward.class, i).setup().get();
		((EditText) a.findViewById(R.id.content)).setText("Sunny start");
		a.findViewById(R.id.btn_operate).performClick();
		waitFor(a::isFinishing);
		assertEquals(a.getString(R.string.forward_share_success), ShadowToast.getTextOfLatestToast());
		JSONObject feed = server.store.table("feed").get(server.store.table("feed").size() - 1);
		assertEquals("101", feed.getString("uid"));
		assertEquals("Sunny start", feed.getString("comment"));
		assertEquals(track.getMd5(), feed.getString("md5sum"));
	}

	@Test
	public void chatMessageReachesTheOtherUsersPullAndObservers() throws Exception {
		// Bob writes to Alice; Alice's message service pulls it, stores it and tells the screens.
		SocialApi.sendMessage(server.store, "102", "101", "See you at the concert");
		logIn("101");
		final boolean[] told = new boolean[1];
		MsgObserver observer = () -> told[0] = true;
		MsgManager.registerObserver(observer);
		try {
			Intent pull = new Intent(RuntimeEnvironment.getApplication(), MsgService.class).setAction(MsgService.ACTION);
			Robolectric.buildService(MsgService.class, pull).create().startCommand(0, 1);
			waitFor(() -> told[0] && messagesFrom("102").size() == 1);
		} finally {
			MsgManager.unregisterObserver(observer);
		}
		List<OrmMsg> msgs = messagesFrom("102");
		assertEquals(1, msgs.size());
		assertEquals("See you at the concert", msgs.get(0).getContent());
		assertEquals("Bob", msgs.get(0).getUserName());
		assertFalse(msgs.get(0).isSendByMe());
		assertTrue(msgs.get(0).getPostTime() > 0);
	}

	private static List<OrmMsg> messagesFrom(String uid) throws Exception {
		SocialHelperAware aware = new SocialHelperAware(RuntimeEnvironment.getApplication(), "101");
		try {
			return aware.getHelper("101").getDaoMsg().queryForEq("obj_uid", uid);
		} finally {
			aware.release();
		}
	}
}
