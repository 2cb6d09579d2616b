/*
 * Exercises help requests. Before each test one user id and token are set on the server and in the
 * app's saved and static login. Requests come from PCM written to the app's recording stream, or
 * are seeded into the server store by ask and answer, which fill the rows the screens read and
 * Speex-encode a clip for each ask. The tests drive the send, question and request-list screens
 * with clicks and scroll callbacks, then wait on recorded requests, store contents, list counts or
 * the player's state. tone and rms make and measure 16-bit PCM, so encode and decode can be
 * checked by length and loudness.
 */
package com.brirebex.musicclient.googleplay;

import android.content.Intent;
import android.database.DataSetObserver;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brirebex.musicclient.AppTestBase;
import com.brirebex.musicclient.audiotrack.SpeexPlayerManager;
import com.brirebex.musicclient.nativemethod.SpeexWrapper;
import com.brirebex.musicclient.orm.social.OrmHelpComment;
import com.brirebex.musicclient.orm.social.OrmUserHelp;
import com.brirebex.musicclient.orm.social.OrmTextHelp;
import com.brirebex.musicclient.orm.social.SocialHelperAware;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.widget.PullUpRefreshListView;
import com.brirebex.musicclient.widget.RefreshableView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Base64;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Help requests: asking with a recording or a text, answering, a user's requests, and the Speex
 * clip a recording becomes.
 */
public class HelpTest extends AppTestBase {

	@Before
	public void logIn() throws Exception {
		// Login is set in three places: the server's user row gets the token, and both the saved
		// login info and the static fields get uid and token; logOut clears the last two and
		// leaves the server row.
		server.store.userBy("uid", "101").put("token", "tok101");
		MRadarUtil.LoginUtil.saveLoginInfo(RuntimeEnvironment.getApplication(), "uid", "101");
		MRadarUtil.LoginUtil.saveLoginInfo(RuntimeEnvironment.getApplication(), "token", "tok101");
		MRadar.Login.UID = "101";
		MRadar.Login.TOKEN = "tok101";
	}

	private static void logOut() {
		MRadarUtil.LoginUtil.clearLoginInfo(RuntimeEnvironment.getApplication());
		MRadar.Login.UID = "";
		MRadar.Login.TOKEN = "";
	}

	@Test
	public void askWithARecording() throws Exception {
		byte[] pcm = tone(6);
		// Reset first so the stream holds only this tone, 96000 bytes for six seconds, when the
		// activity reads it.
		AppMRadar.getInstance().getStream().reset();
		AppMRadar.getInstance().getStream().write(pcm);
		// Deleting the old file lets the wait below see only the file this activity writes from
		// the stream.
		new File(MRadar.SDPath.SDPATH_DORESO_RECORD + "record_data.pcm").delete();
		final ActivitySendHelp a = Robolectric.buildActivity(ActivitySendHelp.class,
				new Intent().putExtra("isEdit", false)).setup().get();
		waitFor(() -> new File(MRadar.SDPath.SDPATH_DORESO_RECORD + "record_data.pcm").length() > 0);
		a.findViewById(R.id.circle_single).performClick();
		((EditText) a.findViewById(R.id.content)).setText("a song from a film");
		a.findViewById(R.id.post).performClick();
		// finish() comes with the request's end, the toast with its parsed answer, in either order
		waitFor(() -> a.isFinishing() && ShadowToast.getTextOfLatestToast() != null);
		assertEquals(text(R.string.dosuccess), ShadowToast.getTextOfLatestToast());

		List<JSONObject> asks = server.store.table("help_ask");
		assertEquals(1, asks.size());
		JSONObject ask = asks.get(0);
		assertEquals(3, ask.getInt("type"));
		assertEquals("a song from a film", ask.getString("text"));
		assertEquals("101", ask.getString("uid"));
		// Duration is the PCM byte count divided by ActivitySendHelp.ONE, using integer division.
		assertEquals(pcm.length / ActivitySendHelp.ONE, ask.getInt("duration"));
		// the stored clip is the recording, Speex-encoded
		byte[] clip = Base64.getDecoder().decode(server.store.table("help_record").get(0).getString("data"));
		// The encoded clip must be under a quarter of the PCM size, e.g. under 24000 bytes for
		// this 96000-byte recording.
		assertTrue(clip.length < pcm.length / 4);
		SpeexWrapper dec = new SpeexWrapper();
		dec.decodeInit(0);
		// Decoding restores exactly the PCM length, which shows the clip covers the whole
		// recording.
		assertEquals(pcm.length, dec.decode(clip).length);
		dec.release();
		// The ask's record_id and the clip row's rid must match for the clip to belong to it.
		assertEquals(ask.getString("record_id"), server.store.table("help_record").get(0).getString("rid"));
	}

	@Test
	public void askWithTheRecordingOfAHistoryRow() throws Exception {
		AppMRadar.getInstance().getStream().reset();
		AppMRadar.getInstance().getStream().write(tone(6));
		// A 3-second hum file for history row 77, distinct from the 6-second stream, so the stored
		// duration shows which recording was sent.
		MRadarUtil.saveFile(com.brirebex.musicclient.util.Pcm2Amr.getHumPath(77), tone(3));
		final File saved = new File(MRadar.SDPath.SDPATH_DORESO_RECORD + "record_data.pcm");
		saved.delete();
		final ActivitySendHelp a = Robolectric.buildActivity(ActivitySendHelp.class,
				new Intent().putExtra("historyId", 77L)).setup().get();
		waitFor(() -> saved.length() > 0);
		a.findViewById(R.id.circle_hum).performClick();
		((EditText) a.findViewById(R.id.content)).setText("hummed it");
		a.findViewById(R.id.post).performClick();
		waitFor(a::isFinishing);
		// Three seconds is 48000 bytes, so the duration is that over ONE and not the 6-second
		// stream's.
		assertEquals(tone(3).length / ActivitySendHelp.ONE, server.store.table("help_ask").get(0).getInt("duration"));
	}

	@Test
	public void askWithARecordingRefusesAShortRecordingAndOpensLoginWhenLoggedOut() throws Exception {
		// ActivityNoResult offers the request only for five seconds of recording or more
		AppMRadar.getInstance().getStream().reset();
		// Two seconds is under the five needed, so the help link only shows the too-short toast
		// and starts nothing.
		AppMRadar.getInstance().getStream().write(tone(2));
		ActivityNoResult noResult = Robolectric.buildActivity(ActivityNoResult.class).setup().get();
		noResult.findViewById(R.id.linear_help).performClick();
		assertEquals(text(R.string.sendhelp_record_tooshort), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(noResult).getNextStartedActivity());

		logOut();
		AppMRadar.getInstance().getStream().write(tone(4));
		ActivitySendHelp a = Robolectric.buildActivity(ActivitySendHelp.class).setup().get();
		a.findViewById(R.id.circle_hum).performClick();
		((EditText) a.findViewById(R.id.content)).setText("hummed it");
		a.findViewById(R.id.post).performClick();
		// Posting while logged out opens the login screen and sends nothing to the upload
		// endpoint.
		assertEquals(ActivityLogin.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertNull(server.last("ask_upload/upload"));
	}

	@Test
	public void askWithAText() throws Exception {
		// from the title bar of the user's own help requests
		ActivityOtherHelp mine = Robolectric.buildActivity(ActivityOtherHelp.class,
				new Intent().putExtra("obj_uid", "101").putExtra("nickname", "Alice")).setup().get();
		// The operate button on the user's own request list opens the text-help screen; the
		// recorded intent is used to build that screen.
		mine.findViewById(R.id.btn_operate).performClick();
		final ActivityTextHelp a = Robolectric.buildActivity(ActivityTextHelp.class,
				shadowOf(mine).getNextStartedActivity()).setup().get();
		final ViewPager pager = (ViewPager) a.findViewById(R.id.viewpager);
		waitFor(() -> pager.getAdapter().getCount() == 2);
		// Two text-help rows end up in the local cache for uid 101, read through a helper that is
		// released right after.
		SocialHelperAware aware = new SocialHelperAware(a, "101");
		List<OrmTextHelp> cached = aware.getHelper("101").getDaoTextHelp().queryForAll();
		aware.release();
		assertEquals(2, cached.size());

		a.findViewById(R.id.btn_operate).performClick();
		// With the edit box still empty, posting shows the text-size toast and sends no add
		// request.
		assertEquals(text(R.string.texthelp_textsize), ShadowToast.getTextOfLatestToast());
		assertNull(server.last("sns/ask/add_ask"));

		((EditText) a.findViewById(R.id.edittext)).setText("  a slow song with a piano and a choir  ");
		a.findViewById(R.id.btn_operate).performClick();
		waitFor(a::isFinishing);
		assertEquals(text(R.string.dosuccess), ShadowToast.getTextOfLatestToast());
		JSONObject ask = server.store.table("help_ask").get(0);
		assertEquals(1, ask.getInt("type"));
		// The surrounding spaces are trimmed before sending, and a text ask carries an empty
		// record_id.
		assertEquals("a slow song with a piano and a choir", ask.getString("text"));
		assertEquals("", ask.getString("record_id"));
	}

	/** An ask of uid with a hummed clip, as the stand-in server keeps it. */
	private String ask(String uid, String text) throws Exception {
		SpeexWrapper enc = new SpeexWrapper();
		enc.encodeInit(0);
		enc.setQuality(10, 10);
		String rid = server.store.newId();
		// A one-second clip row keyed by a fresh rid, base64-encoded in the form the store keeps
		// clip data.
		server.store.table("help_record").add(new JSONObject().put("rid", rid).put("uid", uid)
				.put("data", Base64.getEncoder().encodeToString(enc.encode(tone(1), false))));
		enc.release();
		String aid = server.store.newId();
		// The ask row links to the clip by rid and has a play URL on the record endpoint, status 1
		// and adopt_id 0; adopting an answer later turns status to 2 and sets adopt_id.
		server.store.table("help_ask").add(new JSONObject().put("aid", aid).put("uid", uid).put("text", text)
				.put("type", 2).put("time", 1700000000L).put("duration", 1).put("record_id", rid)
				.put("play_url", "http://audio-upload.service.example/ask_upload/record?rid=" + rid)
				.put("status", "1").put("adopt_id", "0"));
		return aid;
	}

	private String answer(String aid, String uid, String nickname, String text) throws Exception {
		String id = server.store.newId();
		// Every answer gets the same fixed time and user fields copied from uid and nickname, with
		// an empty photo URL.
		server.store.table("help_answer").add(new JSONObject().put("id", id).put("aid", aid).put("text", text)
				.put("time", 1700000100L).put("uid", uid).put("pid", "0").put("puid", "0").put("puser_nickname", "")
				.put("user_uid", uid).put("user_nickname", nickname).put("user_photourl", ""));
		return id;
	}

	private static View popup(int id) {
		// Looks the id up in the content of the most recent popup window the application showed.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
	}

	@Test
	public void answer() throws Exception {
		// Twelve answers, two more than the first page of ten waited for below.
		final String aid = ask("101", "Which song goes like this?");
		for (int i = 0; i < 12; i++) {
			answer(aid, "102", "Bob", "Guess " + i);
		}
		OrmUserHelp help = new OrmUserHelp();
		help.setAid(aid);
		help.setUid("101");
		help.setNickname("Alice");
		help.setType(2);
		help.setStatus("1");
		help.setPlay_url(server.store.table("help_ask").get(0).getString("play_url"));
		final ActivityHelpInfo a = Robolectric.buildActivity(ActivityHelpInfo.class,
				new Intent().putExtra("userhelp", help).putExtra("iscache", true)).setup().get();
		final TextView size = (TextView) a.findViewById(R.id.tv_comments_size);
		final PullUpRefreshListView list = (PullUpRefreshListView) a.findViewById(R.id.listview);
		waitFor(() -> size.getText().toString().startsWith("10"));
		// scrolled to the end, the next page follows
		list.onScroll(list, 0, list.getAdapter().getCount(), list.getAdapter().getCount());
		// Reporting every item as visible from 0, then scroll state 0 (idle), puts the list at its
		// end and lets it load the next page, bringing the count to 12.
		list.onScrollStateChanged(list, 0);
		waitFor(() -> size.getText().toString().startsWith("12"));

		// the question's clip plays
		a.findViewById(R.id.rela).performClick();
		// Both conditions are needed: the clip was fetched, and playback has already stopped
		// again.
		waitFor(() -> server.last("ask_upload/record") != null && !SpeexPlayerManager.getInstance().isPlaying());
		// After playback the play icon is back to its resting drawable.
		assertEquals(R.drawable.userhelp_play_nor,
				shadowOf(((ImageView) a.findViewById(R.id.iv_play_anim)).getDrawable()).getCreatedFromResId());

		// an answer of one's own, then deleted
		((EditText) a.findViewById(R.id.content)).setText("Morning Light?");
		a.findViewById(R.id.post).performClick();
		// Posting adds the 13th store row, and the count text shows 10 again, the first page's
		// size.
		waitFor(() -> server.store.table("help_answer").size() == 13 && size.getText().toString().startsWith("10"));
		JSONObject mine = server.store.table("help_answer").get(12);
		assertEquals("Morning Light?", mine.getString("text"));
		assertEquals("101", mine.getString("uid"));
		// Position 2 holds the newest answer, here the one just posted.
		list.performItemClick(null, 2, 0);
		popup(R.id.delete).performClick();
		waitFor(() -> server.store.table("help_answer").size() == 12);

		// the asker adopts Bob's newest guess
		waitFor(() -> !a.isFinishing() && list.getAdapter().getCount() > 2
				&& "Guess 11".equals(((OrmHelpComment) list.getItemAtPosition(2)).getText()));
		// The wait above ensures that position 2 now holds the newest of the seeded guesses before
		// it is clicked.
		list.performItemClick(null, 2, 0);
		popup(R.id.caina).performClick();
		waitFor(() -> "2".equals(server.store.table("help_ask").get(0).optString("status")));
		// adopt_id is set to the id of store row 11, the last seeded guess.
		assertEquals(server.store.table("help_answer").get(11).getString("id"),
				server.store.table("help_ask").get(0).getString("adopt_id"));
	}

	/** A question without answers, opened by its id, shows the no-answer footer once. */
	@Test
	public void anUnansweredQuestion() throws Exception {
		String aid = ask("102", "Nobody knows this one");
		// Only create() runs here, so the footer can be seen before the activity resumes.
		ActivityController<ActivityHelpInfo> c = Robolectric.buildActivity(ActivityHelpInfo.class,
				new Intent().putExtra("aid", aid).putExtra("iscache", false)).create();
		final ListView list = (ListView) c.get().findViewById(R.id.listview);
		waitFor(() -> list.getFooterViewsCount() == 1);
		final int[] loads = new int[1];
		// Counts data changes from this point on, so only the loads caused by resuming are seen.
		list.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				loads[0]++;
			}
		});
		// on resume the question is fetched, and its answers again
		c.start().resume().visible();
		// One reload after resume, and the footer still appears once, not twice.
		waitFor(() -> loads[0] == 1);
		assertEquals(1, list.getFooterViewsCount());
	}

	/** Leaving the page while one's answer is being deleted. */
	@Test
	public void deleteAnAnswerAndLeave() throws Exception {
		String aid = ask("102", "Which song is this?");
		// The answer is by the logged-in uid 101, on uid 102's question.
		answer(aid, "101", "Alice", "Morning Light?");
		OrmUserHelp help = new OrmUserHelp();
		help.setAid(aid);
		help.setUid("102");
		help.setStatus("1");
		ActivityController<ActivityHelpInfo> c = Robolectric.buildActivity(ActivityHelpInfo.class,
				new Intent().putExtra("userhelp", help).putExtra("iscache", true)).setup();
		final ListView list = (ListView) c.get().findViewById(R.id.listview);
		// Waits until the answer row is at position 2, past the rows before it.
		waitFor(() -> list.getCount() > 2 && list.getItemAtPosition(2) instanceof OrmHelpComment);
		// The last recorded answer-list request, compared below by reference to spot a newer one.
		final Object load = server.last("askanswer/get_answer");
		list.performItemClick(null, 2, 0);
		popup(R.id.delete).performClick();
		// The activity is torn down right after the delete is asked for, before the delete
		// finishes.
		c.pause().stop().destroy();
		// the answers are asked for again once the delete has finished
		waitFor(() -> server.last("askanswer/get_answer") != load);
		assertTrue(server.store.table("help_answer").isEmpty());
	}

	@Test
	public void aUsersHelpRequests() throws Exception {
		for (int i = 0; i < 12; i++) {
			ask("102", "Bob's question " + i);
		}
		final ActivityOtherHelp a = Robolectric.buildActivity(ActivityOtherHelp.class,
				new Intent().putExtra("obj_uid", "102").putExtra("nickname", "Bob")).setup().get();
		final RefreshableView rv = (RefreshableView) a.findViewById(R.id.refreshableview);
		final ListView list = rv.getListView();
		waitFor(() -> list.getAdapter().getCount() == 10 && !rv.isRefreshing());
		// Reporting all items as visible from 0 puts the list at its end, which starts loading the
		// next page.
		rv.onScroll(list, 0, list.getAdapter().getCount(), list.getAdapter().getCount());
		waitFor(() -> list.getAdapter().getCount() >= 12 && !rv.isLoading());
		assertEquals("Bob's question 11", ((OrmUserHelp) list.getItemAtPosition(0)).getText());

		// a clip plays
		View row = list.getAdapter().getView(0, null, list);
		// The row is built fresh by the adapter; its clip area starts playback, which must be
		// fetched and then stop.
		row.findViewById(R.id.rela).performClick();
		waitFor(() -> server.last("ask_upload/record") != null && !SpeexPlayerManager.getInstance().isPlaying());

		// a question opens
		row.performClick();
		// Clicking the row starts the help-info screen, passing the row's help as a parcel with
		// the same aid.
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(ActivityHelpInfo.class.getName(), open.getComponent().getClassName());
		assertEquals(((OrmUserHelp) list.getItemAtPosition(0)).getAid(),
				((OrmUserHelp) open.getParcelableExtra("userhelp")).getAid());
	}

	@Test
	public void anotherClipPlaysAfterOneHasEnded() throws Exception {
		ask("102", "first");
		ask("102", "second");
		final ActivityOtherHelp a = Robolectric.buildActivity(ActivityOtherHelp.class,
				new Intent().putExtra("obj_uid", "102").putExtra("nickname", "Bob")).setup().get();
		final RefreshableView rv = (RefreshableView) a.findViewById(R.id.refreshableview);
		final ListView list = rv.getListView();
		waitFor(() -> list.getAdapter().getCount() == 2 && !rv.isRefreshing());
		list.getAdapter().getView(0, null, list).findViewById(R.id.rela).performClick();
		waitFor(() -> server.last("ask_upload/record") != null && !SpeexPlayerManager.getInstance().isPlaying());
		list.getAdapter().getView(1, null, list).findViewById(R.id.rela).performClick();
		// Playback of the second clip starts at once after the first has ended.
		assertTrue(SpeexPlayerManager.getInstance().isPlaying());
		waitFor(() -> !SpeexPlayerManager.getInstance().isPlaying());
	}

	/** 8 kHz 16-bit mono little-endian PCM of a tone. */
	static byte[] tone(int seconds) {
		// 8000 samples a second at 2 bytes each is 16000 bytes a second; e.g. tone(2) is 32000
		// bytes, or 16000 samples.
		byte[] pcm = new byte[seconds * 16000];
		for (int i = 0; i < pcm.length / 2; i++) {
			// A 440 Hz sine at amplitude 8000, well inside the short range of ±32767.
			short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
			pcm[2 * i] = (byte) v;
			pcm[2 * i + 1] = (byte) (v >> 8);
		}
		return pcm;
	}

	static double rms(byte[] pcm) {
		double sum = 0;
		for (int i = 0; i < pcm.length / 2; i++) {
			// The low byte is masked to unsigned while the high byte keeps its sign, which
			// rebuilds the signed sample.
			short v = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
			sum += (double) v * v;
		}
		// Square root of the mean square; for this tone about 8000/√2, near 5657. An empty array
		// gives 0.0/0, which is NaN.
		return Math.sqrt(sum / (pcm.length / 2));
	}

	/** The uploaded clip is Speex as ActivitySendHelp encodes it; played back it is the recording again. */
	@Test
	public void speexClipDecodesBackToTheRecording() {
		byte[] pcm = tone(2);
		SpeexWrapper enc = new SpeexWrapper();
		enc.encodeInit(0);
		enc.setQuality(10, 10);
		byte[] clip = enc.encode(pcm, false);
		// A 2-second tone is 32000 bytes, so the clip must be non-empty and under 8000 bytes.
		assertTrue(clip.length > 0 && clip.length < pcm.length / 4);

		SpeexWrapper dec = new SpeexWrapper();
		dec.decodeInit(0);
		byte[] back = dec.decode(clip);
		assertEquals(pcm.length, back.length);
		// Loudness must come back within 30% of the original, e.g. about 5657 ± 1697, rather than
		// bit-exact, since Speex is lossy.
		assertEquals(rms(pcm), rms(back), rms(pcm) * 0.3);
		enc.release();
		dec.release();
	}

	/** A fling at the list's end changes the scroll state several times while the page loads: one load. */
	@Test
	public void aFlingAtTheEndLoadsOnePage() {
		PullUpRefreshListView list = new PullUpRefreshListView(RuntimeEnvironment.getApplication());
		list.setAdapter(new android.widget.ArrayAdapter<String>(RuntimeEnvironment.getApplication(),
				android.R.layout.simple_list_item_1, new String[] { "a", "b" }));
		final int[] loads = { 0 };
		list.setOnLoadMoreListener(v -> loads[0]++);
		// States 1, 2 and 0 are touch scroll, fling and idle; each is sent with the last item
		// visible, so the list is at its end every time.
		for (int state : new int[] { 1, 2, 0 }) {
			int n = list.getAdapter().getCount();
			list.onScroll(list, 0, n, n);
			list.onScrollStateChanged(list, state);
		}
		assertEquals(1, loads[0]);
	}
}
