/*
 * Drives ActivityShare, the share sheet, with Robolectric. Each test builds the sheet from the
 * intent that sheet() assembles around one track, taps a platform button, and checks the entry
 * ShareSDK recorded for that tap. share() counts ShareSDK.getShared() before the tap, so the new
 * entry is read at index before even though earlier shares in the same test stay in the list. The
 * zh qualifier makes the sheet show its Chinese panel; without a qualifier the English panel's
 * buttons are used. The plaza test instead follows the request-and-result exchange with
 * ActivityFoward through the shadow activity.
 */
package com.brirebex.musicclient.googleplay;

import android.content.Intent;

import com.brirebex.musicclient.AppTestBase;
import com.brirebex.musicclient.record.DoresoMusicTrack;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.List;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.instagram.Instagram;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.twitter.Twitter;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The share sheet (ActivityShare) through its panels.
 */
public class ShareScreenTest extends AppTestBase {

	/**
	 * The expected stream and share-page URLs in the Chinese panel test end with this same value,
	 * so it is passed in once here and reused in the assertions.
	 */
	private static final String MD5 = "59c6e15b32a134797136d002786287bf";

	/**
	 * A new intent is built on every call, so extras one test adds (position, type) never reach
	 * another. The track travels under "toshare", and the other three extras are plain strings,
	 * the content one empty.
	 */
	private static Intent sheet() {
		DoresoMusicTrack t = new DoresoMusicTrack();
		t.setMd5(MD5);
		t.setName("Morning Light");
		t.setArtist("Anna Berg");
		return new Intent(RuntimeEnvironment.getApplication(), ActivityShare.class).putExtra("toshare", t)
				.putExtra("toshareffid", "12").putExtra("tosharepfid", "12").putExtra("tosharepcontent", "");
	}

	/** Opens the sheet, taps the button and waits until it closes; answers what was shared. */
	private static Platform.ShareParams share(int button, String platform) throws Exception {
		final int before = ShareSDK.getShared().size();
		// setup() runs the activity through create, start and resume, so the panel's buttons exist
		// before findViewById is called.
		final ActivityShare a = Robolectric.buildActivity(ActivityShare.class, sheet()).setup().get();
		a.findViewById(button).performClick();
		// Both conditions are needed: the sheet may start finishing before ShareSDK records the
		// share, or record it before finishing, and reading the list early would miss the entry.
		waitFor(() -> a.isFinishing() && ShareSDK.getShared().size() == before + 1);
		List<ShareSDK.Shared> all = ShareSDK.getShared();
		// The platform name proves which ShareSDK platform the tapped button is wired to.
		assertEquals(platform, all.get(before).platform);
		return all.get(before).params;
	}

	@Test
	@Config(qualifiers = "zh")
	public void shareASongFromTheChinesePanel() throws Exception {
		Platform.ShareParams sp = share(R.id.wechat, Wechat.NAME);
		// The music URL is built from the test server's base URL plus the stream path and the
		// track hash, so it changes with server.url() and is never hard-coded.
		assertEquals(server.url() + "/musicData/stream.php?md5=" + MD5, sp.musicUrl);
		assertEquals(Platform.SHARE_MUSIC, sp.shareType);
		// Each share() call opens a fresh sheet, so several platforms can be checked in one test;
		// the count taken inside share() keeps each lookup on its own entry.
		assertEquals("Morning Light", share(R.id.wechat_friends, WechatMoments.NAME).title);
		assertEquals("Morning Light", share(R.id.qq_friends, QQ.NAME).title);
		// QZone gets a path to an image written to disk, and the file must exist when the share is
		// recorded.
		assertTrue(new File(share(R.id.qzone, QZone.NAME).imagePath).isFile());
		sp = share(R.id.weibo, SinaWeibo.NAME);
		// Weibo's text is the artist, four spaces, then the share-page URL ending in the hash;
		// this host is fixed rather than taken from server.url().
		assertEquals("Anna Berg    http://music.site.example/apptest/v2.php/wap/third?md5=" + MD5, sp.text);
		assertTrue(new File(sp.imagePath).isFile());
	}

	@Test
	public void shareASongFromTheEnglishPanel() throws Exception {
		Platform.ShareParams sp = share(R.id.facebook, Facebook.NAME);
		// On the English panel, Facebook gets the title and artist on two lines, while Instagram
		// and Twitter below get a third line with the app's name.
		assertEquals("Morning Light\nAnna Berg", sp.text);
		assertTrue(new File(sp.imagePath).isFile());
		assertEquals("Morning Light\nAnna Berg\nMusic Radar", share(R.id.instagram, Instagram.NAME).text);
		assertEquals("Morning Light\nAnna Berg\nMusic Radar", share(R.id.twitter, Twitter.NAME).text);
	}

	@Test
	public void shareToPlazaReturnsItsResultToTheCaller() throws Exception {
		// The position and type extras open the sheet for a list item, which changes what the
		// plaza button does.
		ActivityShare a = Robolectric.buildActivity(ActivityShare.class,
				sheet().putExtra("position", 3).putExtra("type", 1001)).setup().get();
		a.findViewById(R.id.plaza).performClick();
		// The plaza screen is started for a result; getNextStartedActivityForResult takes that
		// launch from the shadow's queue.
		ShadowActivity.IntentForResult plaza = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(ActivityFoward.class.getName(), plaza.intent.getComponent().getClassName());
		assertEquals(1000, plaza.requestCode);
		assertEquals(3, plaza.intent.getIntExtra("position", -1));
		// While a plaza result is pending, the sheet stays open so it can receive it.
		assertFalse(a.isFinishing());
		// Delivering result code 1001 with position 3 makes the sheet pass the same code and
		// position on to its own caller and then finish.
		shadowOf(a).receiveResult(plaza.intent, 1001, new Intent().putExtra("position", 3));
		assertTrue(a.isFinishing());
		assertEquals(1001, shadowOf(a).getResultCode());
		assertEquals(3, shadowOf(a).getResultIntent().getIntExtra("position", -1));

		// opened for no list item, the sheet closes as soon as the plaza opens
		ActivityShare b = Robolectric.buildActivity(ActivityShare.class, sheet()).setup().get();
		// Without a position extra there is no result to wait for, so the tap finishes the sheet
		// at once.
		b.findViewById(R.id.plaza).performClick();
		assertTrue(b.isFinishing());
	}
}
