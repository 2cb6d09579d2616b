/*
 * Covers the share and ring-back tone code outside the share sheet: WeChat's callback activity,
 * WoMusicActivity with its SMS sign-in WoMusicGetSmsActivity, and the WeChatShare and QQShare
 * helpers that send through ShareSDK. The tone tests share a token that WoMusicUtil keeps on the
 * device; forgetToken clears it after each test, and the order test relies on it lasting from the
 * sign-in to a second order. The share helpers are given a main-looper Handler that records every
 * message code, and the recorded sequence is compared with ActivityShare's FLAG values.
 * Server-side effects are read back from the tables in server.store or from the last request to an
 * endpoint.
 */
package com.brirebex.musicclient.googleplay;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brirebex.musicclient.AppTestBase;
import com.brirebex.musicclient.api.WoMusic;
import com.brirebex.musicclient.googleplay.wxapi.WXEntryActivity;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.QQShare;
import com.brirebex.musicclient.util.WeChatShare;
import com.brirebex.musicclient.woring.WoMusicUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;
import cn.sharesdk.wechat.utils.WechatHandlerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tests here do not use one shared screen; each builds its own activities, so only the stored
 * token links them.
 */
public class ShareTest extends AppTestBase {

	/** ActivityShare's handler codes (ActivityShare joins the build with the song screen's cycle). */
	private static final int FLAG_LOAD_START = 0, FLAG_LOAD_END = 1, FLAG_SHARE_SUC = 2, FLAG_SHARE_FAIL = 3;

	/**
	 * An eleven-digit number; smsSignInChecksTheNumberAndNeedsACodeFirst shows a ten-digit one is
	 * refused before any request is sent.
	 */
	private static final String PHONE = "18600001111";

	/** The ring-back tone token is kept on the device: each test starts without one. */
	@After
	public void forgetToken() {
		// Without this, a token saved by the order test would let a later test order without the
		// SMS step and skip askedForCode.
		WoMusicUtil.clearToken(RuntimeEnvironment.getApplication());
	}

	// --- WeChat's callback activity ---

	@Test
	public void wechatCallbackHandlesSharedMessageAndCloses() {
		// The extras are the ones WechatHandlerActivity reads: a show-message command with a
		// title, as WeChat sends after a share.
		Intent in = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class)
				.putExtra(WechatHandlerActivity.EXTRA_COMMAND, WechatHandlerActivity.COMMAND_SHOWMESSAGE_FROM_WX)
				.putExtra(WechatHandlerActivity.EXTRA_TITLE, "Morning Light");
		WXEntryActivity a = Robolectric.buildActivity(WXEntryActivity.class, in).setup().get();
		// The callback activity handles the intent during setup and closes straight away, leaving
		// no screen behind.
		assertTrue(a.isFinishing());
	}

	// --- ring-back tones ---

	private WoMusicActivity openTones(String title) throws Exception {
		// A plain activity serves as the caller so that the intent toWoMusicActivity starts,
		// extras included, can be taken from its shadow.
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		WoMusicActivity.toWoMusicActivity(caller, title);
		Intent in = shadowOf(caller).getNextStartedActivity();
		final WoMusicActivity a = Robolectric.buildActivity(WoMusicActivity.class, in).setup().get();
		// The search is sent when the screen opens; the test waits for both the request and at
		// least one row, since rows arrive after the answer.
		waitFor(() -> server.last("v1/search") != null && rows(a) > 0);
		return a;
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.listview);
	}

	private static int rows(Activity a) {
		return list(a).getAdapter().getCount();
	}

	private static WoMusic row(Activity a, int i) {
		return (WoMusic) list(a).getAdapter().getItem(i);
	}

	private static void clickRow(Activity a, int i, int id) {
		// getView with a null convertView inflates a new row bound to item i, so the click reaches
		// the listener set up for that position.
		list(a).getAdapter().getView(i, null, list(a)).findViewById(id).performClick();
	}

	/** The next sign-in the app started (for a result), or null; other started screens are skipped. */
	private static ShadowActivity.IntentForResult askedForCode(Activity a) {
		// Each call takes launches off the shadow's queue, so screens skipped here are gone for
		// later calls, and null means no sign-in was started since the last call.
		ShadowActivity.IntentForResult next;
		while ((next = shadowOf(a).getNextStartedActivityForResult()) != null) {
			if (next.intent.getComponent().getClassName().equals(WoMusicGetSmsActivity.class.getName())) {
				return next;
			}
		}
		return null;
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void searchTonesForTitle() throws Exception {
		// The title is passed with spaces around it, and the keywords sent to v1/search must be
		// trimmed.
		final WoMusicActivity a = openTones(" Anna Berg ");
		assertEquals("Anna Berg", server.last("v1/search").get("keywords"));
		assertEquals(2, rows(a));
		assertEquals("Morning Light", row(a, 0).getSongName());
		assertEquals("River Song", row(a, 1).getSongName());

		// A new search from the edit box replaces the list: two rows become one.
		type(a, R.id.edittext, "paper");
		a.findViewById(R.id.iv_search).performClick();
		waitFor(() -> rows(a) == 1);
		assertEquals("Paper Boats", row(a, 0).getSongName());
		assertEquals("Kite Club", row(a, 0).getSingerName());
	}

	@Test
	public void previewATone() throws Exception {
		final WoMusicActivity a = openTones("Night Drive");
		// mapUrl turns the row's listen URL into one on the test server, ending in the tone's
		// hash.
		String url = MRadarRestClient.mapUrl(row(a, 0).getListenUrl());
		assertEquals(server.url() + "/musicData/stream.php?md5=3b5d3d520329ec291ffd5cd061db4638", url);
		// The shadow player only plays sources it has media info for; this one gets a 4000 ms
		// length and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(4000, 0));
		clickRow(a, 0, R.id.btn_listen);
		// Running the main looper delivers the player's prepared callback, after which the button
		// switches to its stop label.
		ShadowLooper.idleMainLooper();
		assertEquals(a.getString(R.string.womusic_stop), listenText(a, 0));
		// No toast means playback started without an error message.
		assertNull(ShadowToast.getTextOfLatestToast());
		// A second tap on the same row stops playback and restores the listen label.
		clickRow(a, 0, R.id.btn_listen);
		assertEquals(a.getString(R.string.womusic_listen), listenText(a, 0));
	}

	private static String listenText(Activity a, int i) {
		// The label is read from a freshly built row, so it shows the state the adapter keeps for
		// row i, not an old view.
		return ((TextView) list(a).getAdapter().getView(i, null, list(a)).findViewById(R.id.btn_listen)).getText().toString();
	}

	@Test
	public void orderingAToneAsksForTheSmsCodeThenOrdersTheRow() throws Exception {
		final WoMusicActivity a = openTones("Anna Berg");
		// With no token stored, ordering row 1 must first start the SMS sign-in for a result.
		clickRow(a, 1, R.id.btn_order);
		ShadowActivity.IntentForResult asked = askedForCode(a);
		assertEquals(WoMusicGetSmsActivity.REQUESTCODE, asked.requestCode);
		// The row's position rides through the sign-in so the list knows which row to order when
		// the result comes back.
		assertEquals(1, asked.intent.getIntExtra("position", -1));

		final WoMusicGetSmsActivity sms = Robolectric.buildActivity(WoMusicGetSmsActivity.class, asked.intent).setup().get();
		type(sms, R.id.edit_num, PHONE);
		sms.findViewById(R.id.btn_getsms).performClick();
		// Asking for a code with a valid number sends it; the toast confirms the send and the
		// server stores the code in wo_sms.
		waitFor(() -> "发送成功!".equals(ShadowToast.getTextOfLatestToast()));
		JSONObject sent = server.store.table("wo_sms").get(0);
		assertEquals(PHONE, sent.getString("callNumber"));

		// Picks a six-digit code that differs from the one the server sent, whatever that one is.
		String wrong = sent.getString("code").equals("000000") ? "000001" : "000000";
		type(sms, R.id.edit_verify, wrong);
		sms.findViewById(R.id.btn_sendsms).performClick();
		waitFor(() -> "验证码输入错误,请重新输入!".equals(ShadowToast.getTextOfLatestToast()));
		// A wrong code shows an error toast and stores no token.
		assertEquals("", WoMusicUtil.getToken(sms));

		type(sms, R.id.edit_verify, sent.getString("code"));
		sms.findViewById(R.id.btn_sendsms).performClick();
		// The right code signs in and closes the screen with RESULTCODE and the original position.
		waitFor(sms::isFinishing);
		assertEquals(WoMusicGetSmsActivity.RESULTCODE, shadowOf(sms).getResultCode());
		Intent result = shadowOf(sms).getResultIntent();
		assertEquals(1, result.getIntExtra("position", -1));
		// The saved token is the access token the server issued into wo_tokens.
		assertEquals(server.store.table("wo_tokens").get(0).getString("accessToken"), WoMusicUtil.getToken(sms));

		// back in the list, the row asked for is ordered for the signed-in number
		shadowOf(a).receiveResult(asked.intent, WoMusicGetSmsActivity.RESULTCODE, result);
		waitFor(() -> server.store.table("wo_orders").size() == 1);
		JSONObject order = server.store.table("wo_orders").get(0);
		// The order names row 1's ring and the number that signed in.
		assertEquals(row(a, 1).getRingId(), order.getString("ringId"));
		assertEquals(PHONE, order.getString("callNumber"));
		waitFor(() -> a.getString(R.string.womusic_order_success).equals(ShadowToast.getTextOfLatestToast()));

		// with the token kept, another row is ordered at once
		clickRow(a, 0, R.id.btn_order);
		waitFor(() -> server.store.table("wo_orders").size() == 2);
		assertNull(askedForCode(a));
	}

	@Test
	public void smsSignInChecksTheNumberAndNeedsACodeFirst() throws Exception {
		// Built with no intent, so no row position is carried.
		final WoMusicGetSmsActivity sms = Robolectric.buildActivity(WoMusicGetSmsActivity.class).setup().get();
		// Sending a code before asking for one is refused locally with a toast.
		type(sms, R.id.edit_verify, "123456");
		sms.findViewById(R.id.btn_sendsms).performClick();
		assertEquals("请获取验证码!", ShadowToast.getTextOfLatestToast());
		// Ten digits fail the number check.
		type(sms, R.id.edit_num, "1860000111");
		sms.findViewById(R.id.btn_getsms).performClick();
		assertEquals("请输入正确的电话号码!!!", ShadowToast.getTextOfLatestToast());
		// Neither refusal reaches the server: no code request and no token request are made.
		assertNull(server.last("sendLoginCode"));
		assertNull(server.last("codeAuthToken"));
	}

	@Test
	public void refusedTokenAsksForTheSmsCodeAgain() throws Exception {
		final WoMusicActivity a = openTones("Night Drive");
		// A stored but expired token makes the order go out, and the server refuses it.
		RuntimeEnvironment.getApplication().getSharedPreferences("womusic", 0).edit()
				.putString("accessToken", "expired").putString("callNumber", PHONE).commit();
		clickRow(a, 0, R.id.btn_order);
		// The refusal clears the stored token to empty.
		waitFor(() -> server.last("v1/ring/order") != null && "".equals(WoMusicUtil.getToken(a)));
		ShadowActivity.IntentForResult asked = askedForCode(a);
		// After the refusal the app asks for a code again for row 0 and stores no order.
		assertEquals(0, asked.intent.getIntExtra("position", -1));
		assertTrue(server.store.table("wo_orders").isEmpty());
	}

	// --- the share helpers of the Chinese panel ---

	private static DoresoMusicTrack song() {
		DoresoMusicTrack t = new DoresoMusicTrack();
		t.setMd5("59c6e15b32a134797136d002786287bf");
		t.setName("Morning Light");
		t.setArtist("Anna Berg");
		return t;
	}

	/** A handler that keeps the ActivityShare codes it is sent. */
	private static Handler codes(final List<Integer> into) {
		// Messages are posted to the main looper, so codes are added in the order they are handled
		// there.
		return new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(android.os.Message msg) {
				into.add(msg.what);
			}
		};
	}

	private static ShareSDK.Shared lastShare(String platform) {
		List<ShareSDK.Shared> all = ShareSDK.getShared();
		// Scans from the end so the newest share for the platform is returned when several exist.
		for (int i = all.size() - 1; i >= 0; i--) {
			if (all.get(i).platform.equals(platform)) {
				return all.get(i);
			}
		}
		return null;
	}

	@Test
	public void wechatShareSendsTheSongWithItsMusicUrl() throws Exception {
		final int before = ShareSDK.getShared().size();
		final List<Integer> got = new ArrayList<Integer>();
		// TYPE_FRIENDS sends to WechatMoments; TYPE_FRIEND, used further down, sends to Wechat.
		new WeChatShare(RuntimeEnvironment.getApplication(), codes(got)).shareWeChat(song(), WeChatShare.TYPE_FRIENDS);
		// Four codes arrive; only the first, FLAG_LOAD_START, and the last, FLAG_SHARE_SUC, are
		// checked.
		waitFor(() -> ShareSDK.getShared().size() == before + 1 && got.size() == 4);
		Platform.ShareParams sp = lastShare(WechatMoments.NAME).params;
		assertEquals("Morning Light", sp.title);
		assertEquals("Anna Berg", sp.text);
		assertEquals(Platform.SHARE_MUSIC, sp.shareType);
		assertEquals(server.url() + "/musicData/stream.php?md5=59c6e15b32a134797136d002786287bf", sp.musicUrl);
		// The share-page URL comes from the get_share_url.php answer, while the music URL points
		// at the stream on the test server.
		assertEquals("http://music.example/apptest/v2.php/wap/third?md5=59c6e15b32a134797136d002786287bf", sp.url);
		assertTrue(sp.imageData != null);
		// The share-page request is made for the song's hash.
		assertEquals("59c6e15b32a134797136d002786287bf", server.last("get_share_url.php").get("md5"));
		assertEquals(FLAG_LOAD_START, (int) got.get(0));
		assertEquals(FLAG_SHARE_SUC, (int) got.get(3));

		new WeChatShare(RuntimeEnvironment.getApplication(), codes(got)).shareWeChat(song(), WeChatShare.TYPE_FRIEND);
		waitFor(() -> ShareSDK.getShared().size() == before + 2);
		assertEquals(Wechat.NAME, ShareSDK.getShared().get(before + 1).platform);
	}

	@Test
	public void qqSharesTheSongAndQZoneItsImage() throws Exception {
		final int before = ShareSDK.getShared().size();
		final List<Integer> got = new ArrayList<Integer>();
		new QQShare(RuntimeEnvironment.getApplication(), codes(got)).shareQQ(song());
		// QQ sends exactly three codes: load start, load end, then success.
		waitFor(() -> got.size() == 3);
		assertEquals(java.util.Arrays.asList(FLAG_LOAD_START, FLAG_LOAD_END,
				FLAG_SHARE_SUC), got);
		Platform.ShareParams sp = lastShare(QQ.NAME).params;
		assertEquals("Morning Light", sp.title);
		assertEquals(server.url() + "/musicData/stream.php?md5=59c6e15b32a134797136d002786287bf", sp.musicUrl);
		assertTrue(new java.io.File(sp.imagePath).isFile());

		// QZone: an image that is not there is an error
		got.clear();
		// A path with no file behind it ends in FLAG_SHARE_FAIL, and ShareSDK records nothing
		// beyond the one QQ share.
		new QQShare(RuntimeEnvironment.getApplication(), codes(got)).shareQZone(song(), "/nonexistent/share.png");
		waitFor(() -> got.size() == 3);
		assertEquals(FLAG_SHARE_FAIL, (int) got.get(2));
		assertEquals(before + 1, ShareSDK.getShared().size());

		got.clear();
		// Reusing the image file QQ's share wrote makes the QZone share succeed.
		new QQShare(RuntimeEnvironment.getApplication(), codes(got)).shareQZone(song(), sp.imagePath);
		waitFor(() -> got.size() == 3);
		assertEquals(FLAG_SHARE_SUC, (int) got.get(2));
		// QZone links to the same share page through titleUrl.
		assertEquals("http://music.example/apptest/v2.php/wap/third?md5=59c6e15b32a134797136d002786287bf",
				lastShare(QZone.NAME).params.titleUrl);
	}

	@Test
	public void wechatShareWithoutAMusicUrlSharesNothing() throws Exception {
		// The share-URL endpoint throws, so the helper never gets a share page.
		server.on("shareData/get_share_url.php", req -> {
			throw new Exception("down");
		});
		final int before = ShareSDK.getShared().size();
		final List<Integer> got = new ArrayList<Integer>();
		new WeChatShare(RuntimeEnvironment.getApplication(), codes(got)).shareWeChat(song(), WeChatShare.TYPE_FRIEND);
		waitFor(() -> got.size() == 3);
		// Without the share URL the helper stops after loading with FLAG_SHARE_FAIL and sends
		// nothing through ShareSDK.
		assertEquals(java.util.Arrays.asList(FLAG_LOAD_START, FLAG_LOAD_END, FLAG_SHARE_FAIL), got);
		assertEquals(before, ShareSDK.getShared().size());
	}
}
