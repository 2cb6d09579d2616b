/*
 * Checks the per-user social database and the queries the social screens run against it.
 * SocialHelperAware holders hand out one SocialHelper per uid, and holders of the same uid share
 * it until the last holder releases it. Each test gets a helper, saves rows through the batch
 * methods, then checks counts, ordering and flags with ORMLite query and update builders. It also
 * checks that the saves keep local read and deleted flags when the same rows are pulled again.
 * Further tests round-trip OrmTopic through a Parcel, parse claim-rank JSON into cached rows, and
 * check the sort order of notices.
 */
package com.brirebex.musicclient.orm.social;

import android.content.Context;
import android.os.Parcel;

import com.brirebex.musicclient.AppTestBase;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The rules the social screens rest on, through the queries the screens run. */
public class SocialDataTest extends AppTestBase {

	/**
	 * Every holder in these tests is built on this one Robolectric application context.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Content and user name are derived from id and objUid, so a row read back, such as "text 1",
	 * shows which message it came from.
	 */
	private static OrmMsg msg(String id, String objUid, long postTime, boolean read) {
		OrmMsg m = new OrmMsg();
		m.setMsgID(id);
		m.setObjUserID(objUid);
		m.setContent("text " + id);
		m.setPostTime(postTime);
		m.setRead(read);
		m.setUserName("name " + objUid);
		return m;
	}

	/**
	 * The id is parsed as the notice time, so ordering by "time" follows the numeric id (108 is
	 * newest below). A non-numeric id would throw NumberFormatException.
	 */
	private static OrmNotice notice(String id, int type) {
		OrmNotice n = new OrmNotice();
		n.setId(id);
		n.setType(type);
		n.setTime(Long.parseLong(id));
		return n;
	}

	@Test
	public void eachUserHasOwnDatabaseSharedByItsHolders() throws Exception {
		// Two holders for the same uid, as a screen and a service would each create.
		SocialHelperAware alice = new SocialHelperAware(app, "alice");
		SocialHelperAware service = new SocialHelperAware(app, "alice");
		SocialHelper aliceDb = alice.getHelper("alice");
		// One unread message from bob is stored before the second holder asks for its helper.
		aliceDb.saveMsgsInBatchTasks(Arrays.asList(msg("1", "bob", 1000, false)));

		// Both holders get the same instance, so writes through one are seen by the other.
		assertSame(aliceDb, service.getHelper("alice"));
		// ActivityFavShare: a holder built for another user's uid also serves the own uid, apart.
		SocialHelperAware favShare = new SocialHelperAware(app, "bob");
		// Bob's database is empty, so the message saved for alice stays in her database only.
		assertEquals(0, favShare.getHelper("bob").getDaoMsg().countOf());
		assertNotSame(aliceDb, favShare.getHelper("bob"));
		// A holder built for bob still returns alice's shared helper when asked for her uid.
		assertSame(aliceDb, favShare.getHelper("alice"));

		// A screen releasing its holder leaves the helper open for the others (MsgService).
		SocialHelper held = service.getHelper("alice");
		// Two of the three holders release; the helper stays usable through the remaining one.
		alice.release();
		favShare.release();
		assertEquals(1, held.getDaoMsg().countOf());
		// Releasing the last holder closes the helper.
		service.release();
		// Closed with its last holder, and the rows are still there when opened again.
		SocialHelperAware later = new SocialHelperAware(app, "alice");
		// A new helper instance is opened after the close.
		assertNotSame(aliceDb, later.getHelper("alice"));
		// The row saved at the start is read back by id from the reopened database.
		assertEquals("text 1", later.getHelper("alice").getDaoMsg().queryForId("1").getContent());
		later.release();
	}

	@Test
	public void unreadMessagesCountPerConversationAndStayReadWhenPulledAgain() throws Exception {
		SocialHelperAware aware = new SocialHelperAware(app, "alice");
		SocialHelper h = aware.getHelper("alice");
		// Bob has two unread messages (1000 and 3000), carol one unread (2000) and one read (500).
		List<OrmMsg> pulled = Arrays.asList(msg("1", "bob", 1000, false), msg("2", "bob", 3000, false),
				msg("3", "carol", 2000, false), msg("4", "carol", 500, true));
		h.saveMsgsInBatchTasks(pulled);
		Dao<OrmMsg, String> dao = h.getDaoMsg();

		// ActivityMain's badge and FragmentMessage's conversations, newest first.
		assertEquals(3, dao.queryBuilder().where().eq("read", false).countOf());
		// Grouping by obj_uid among rows with is_del 0 gives one row per conversation: bob and
		// carol.
		List<OrmMsg> conversations = dao.queryBuilder().groupBy("obj_uid").distinct().where().eq("is_del", 0).query();
		assertEquals(2, conversations.size());
		List<OrmMsg> newest = new ArrayList<OrmMsg>();
		for (OrmMsg m : conversations) {
			// Sorting post_time descending and taking the first row gives each conversation's
			// newest message: bob "2" (3000), carol "3" (2000).
			newest.add(dao.queryBuilder().orderBy("post_time", false).where().eq("obj_uid", m.getObjUserID()).queryForFirst());
		}
		// OrmMsg's own ordering puts 3000 before 2000, so the newest conversation comes first.
		java.util.Collections.sort(newest);
		assertEquals("2", newest.get(0).getMsgID());
		assertEquals("3", newest.get(1).getMsgID());
		// Bob's conversation alone has two unread messages.
		assertEquals(2, dao.queryBuilder().where().eq("obj_uid", "bob").and().eq("read", false).countOf());

		// ActivityConversation.markAllAsRead on bob's chat.
		Map<String, Object> unread = new HashMap<String, Object>();
		unread.put("read", false);
		unread.put("obj_uid", "bob");
		// Both map entries must match, so this returns only bob's unread messages 1 and 2.
		List<OrmMsg> list = dao.queryForFieldValues(unread);
		for (OrmMsg m : list) {
			m.setRead(true);
		}
		// Marked messages go back through the same batch save the pull uses.
		h.saveMsgsInBatchTasks(list);
		assertEquals(0, dao.queryBuilder().where().eq("obj_uid", "bob").and().eq("read", false).countOf());

		// FragmentMessage deletes carol's conversation.
		UpdateBuilder<OrmMsg, String> up = dao.updateBuilder();
		// Deleting a conversation only sets is_del to 1, so carol's rows stay in the table.
		up.updateColumnValue("is_del", 1).where().eq("obj_uid", "carol");
		up.update();

		// MsgService pulls the same messages again (the newest one comes back with the timeline).
		h.saveMsgsInBatchTasks(Arrays.asList(msg("1", "bob", 1000, false), msg("2", "bob", 3000, false),
				msg("3", "carol", 2000, false)));
		// The re-pulled copies all carry read=false, yet only carol's message 3, already unread,
		// counts. Bob's 1 and 2 stay read, so the batch save keeps the stored read flag.
		assertEquals(1, dao.queryBuilder().where().eq("read", false).countOf());
		// Carol's rows keep is_del=1 through the pull, so only bob's conversation is listed.
		assertEquals(1, dao.queryBuilder().groupBy("obj_uid").distinct().where().eq("is_del", 0).query().size());
		aware.release();
	}

	@Test
	public void noticeBadgesCountUnreadByTypeAndStayReadWhenPulledAgain() throws Exception {
		SocialHelperAware aware = new SocialHelperAware(app, "alice");
		SocialHelper h = aware.getHelper("alice");
		List<OrmNotice> pulled = Arrays.asList(notice("101", 1), notice("102", 2), notice("103", 3),
				notice("104", 11), notice("105", 7), notice("106", 8), notice("107", 5));
		// Seven notices, one of each type 1, 2, 3, 11, 7, 8 and 5, all counted as unread below.
		h.saveNoticesInBatchTasks(pulled);
		Dao<OrmNotice, String> dao = h.getDaoNotice();

		// FragmentMessage's badges, as it queries them.
		assertEquals(2, dao.queryBuilder().where().eq("type", 3).or().eq("type", 11).and().eq("read", false).countOf());
		// Of the types 8, 9, 10, 4 and 5, only 8 and 5 were saved, hence 2.
		assertEquals(2, dao.queryBuilder().where().eq("type", 8).or().eq("type", 9).or().eq("type", 10).or().eq("type", 4).or().eq("type", 5).and().eq("read", false).countOf());
		// Type 7 alone gives 1; types 1 and 2 below give 2.
		assertEquals(1, dao.queryBuilder().where().eq("type", 7).and().eq("read", false).countOf());
		assertEquals(2, dao.queryBuilder().where().eq("type", 1).or().eq("type", 2).and().eq("read", false).countOf());

		// ActivityFollowNews marks its notices read; the next pull brings them again.
		UpdateBuilder<OrmNotice, String> builder = dao.updateBuilder();
		builder.where().eq("type", 1).or().eq("type", 2);
		builder.updateColumnValue("read", true);
		// Notices of types 1 and 2 (101 and 102) are now read.
		builder.update();
		// The pull returns 101 and 102 again, plus a new type-2 notice 108.
		h.saveNoticesInBatchTasks(Arrays.asList(notice("101", 1), notice("102", 2), notice("108", 2)));

		// Only 108 is unread among types 1 and 2, so re-saving 101 and 102 kept their read flag.
		assertEquals(1, dao.queryBuilder().where().eq("type", 1).or().eq("type", 2).and().eq("read", false).countOf());
		// 3, 11, 7, 8 and 5 from the first pull, plus 108, make 6 unread.
		assertEquals(6, dao.queryBuilder().where().eq("read", false).countOf());
		// ActivityFollowNews lists them newest first.
		assertEquals("108", dao.queryBuilder().orderBy("time", false).where().eq("type", 1).or().eq("type", 2).query().get(0).getId());
		aware.release();
	}

	/** Sets every field of OrmTopic to a value of its own. */
	private static void fill(OrmTopic topic) throws Exception {
		// Incremented for every non-static field, whatever its type, so every String, long and int
		// field gets a value no other field has.
		int i = 1;
		// Only fields declared in OrmTopic itself are set. When a subclass such as OrmTopicFav is
		// passed, fields it adds keep their defaults.
		for (Field f : OrmTopic.class.getDeclaredFields()) {
			if (Modifier.isStatic(f.getModifiers())) {
				continue;
			}
			f.setAccessible(true);
			if (f.getType() == String.class) {
				f.set(topic, f.getName() + "-" + i);
			} else if (f.getType() == long.class) {
				f.setLong(topic, 1000000000000L + i);
			} else if (f.getType() == int.class) {
				f.setInt(topic, i);
			} else if (f.getType() == boolean.class) {
				// Every boolean becomes true, since the default is false and a field that was lost
				// would then show as a difference.
				f.setBoolean(topic, true);
			}
			i++;
		}
	}

	/**
	 * The field name is the assertion message, so a failure names the field that was lost. Fields
	 * declared only in a subclass are not compared.
	 */
	private static void assertSameFields(OrmTopic expected, OrmTopic actual) throws Exception {
		for (Field f : OrmTopic.class.getDeclaredFields()) {
			if (!Modifier.isStatic(f.getModifiers())) {
				f.setAccessible(true);
				assertEquals(f.getName(), f.get(expected), f.get(actual));
			}
		}
	}

	@Test
	public void topicKeepsEveryFieldThroughIntentsAndTheFavouriteCache() throws Exception {
		OrmTopic topic = new OrmTopic();
		fill(topic);
		Parcel p = Parcel.obtain();
		p.writeParcelable(topic, 0);
		// The read position must be rewound to the start, or readParcelable would read past the
		// written data.
		p.setDataPosition(0);
		// The class loader lets the Parcel find OrmTopic's CREATOR from the class name that
		// writeParcelable stored.
		OrmTopic back = p.readParcelable(OrmTopic.class.getClassLoader());
		p.recycle();
		assertSameFields(topic, back);

		// A post that forwards nothing keeps originalTopicID "0" (the share buttons test it).
		Parcel p2 = Parcel.obtain();
		// Written with writeToParcel and read with CREATOR directly, so no class name is in the
		// parcel and the default field values are what gets checked.
		new OrmTopic().writeToParcel(p2, 0);
		p2.setDataPosition(0);
		assertEquals("0", OrmTopic.CREATOR.createFromParcel(p2).getOriginalTopicID());
		p2.recycle();

		// ActivityFavShare caches a page, reads it back at start and updates a row after a tap.
		SocialHelperAware aware = new SocialHelperAware(app, "alice");
		SocialHelper h = aware.getHelper("alice");
		OrmTopicFav fav = new OrmTopicFav();
		fill(fav);
		// The table is emptied first, so the only row, get(0), is the one saved here.
		h.clearTable(OrmTopicFav.class);
		h.saveFavTopicsInBatchTasks(Arrays.asList(fav));
		OrmTopicFav cached = h.getDaoTopicFav().queryForAll().get(0);
		assertSameFields(fav, cached);
		cached.setLoved(false);
		cached.setTotalLoved(cached.getTotalLoved() - 1);
		// The update is matched by id, which queryForId(fav.getTopicID()) below shows is the topic
		// ID.
		h.getDaoTopicFav().update(cached);
		assertEquals(false, h.getDaoTopicFav().queryForId(fav.getTopicID()).isLoved());

		// Opening the song of a post.
		DoresoMusicTrack track = MRadarUtil.getDoresoMusicTrack(back);
		// The parcelled copy is converted: musicID becomes the md5, and title and artist become
		// name and artist.
		assertEquals(topic.getMusicID(), track.getMd5());
		assertEquals(topic.getTitle(), track.getName());
		assertEquals(topic.getArtist(), track.getArtist());
		aware.release();
	}

	@Test
	public void claimRankCacheKeepsTheServerOrder() throws Exception {
		// Three results, the middle one without "meta".
		JSONObject page1 = new JSONObject("{\"status\":1,\"data\":{\"result\":["
				+ "{\"score\":30,\"meta\":{\"uid\":\"u3\",\"nickname\":\"C\",\"photourl\":\"http://p/3\",\"idesc\":\"hi\"}},"
				+ "{\"score\":20},"
				+ "{\"score\":10,\"meta\":{\"uid\":\"u1\",\"nickname\":\"A\"}}]}}");
		List<OrmClaimAll> list = OrmClaim.parseJsonClaimList(page1, OrmClaimAll.class);
		// The entry without meta is dropped, leaving 2 in server order.
		assertEquals(2, list.size());
		assertEquals("C", list.get(0).getNickname());
		assertEquals("hi", list.get(0).getIdesc());
		assertEquals(10, list.get(1).getScore());
		// A page without "data" gives an empty list rather than an exception.
		assertTrue(OrmClaim.parseJsonClaimList(new JSONObject("{\"status\":1}"), OrmClaimDay.class).isEmpty());

		// ActivityClaimRank: a refresh replaces the cache, load more appends, the next start reads it.
		SocialHelperAware aware = new SocialHelperAware(app, "alice");
		SocialHelper h = aware.getHelper("alice");
		h.saveClaimAllInBatchTasks(OrmClaim.parseJsonClaimList(page1, OrmClaimAll.class));
		// A refresh replaces the cache: rows written before the clear are gone.
		h.clearTable(OrmClaimAll.class);
		h.saveClaimAllInBatchTasks(list);
		// The second page has no "status" and is still parsed.
		JSONObject page2 = new JSONObject("{\"data\":{\"result\":[{\"score\":5,\"meta\":{\"uid\":\"u9\",\"nickname\":\"Z\"}}]}}");
		h.saveClaimAllInBatchTasks(OrmClaim.parseJsonClaimList(page2, OrmClaimAll.class));
		List<OrmClaimAll> cached = h.getDaoClaimAll().queryForAll();
		// Two rows from the refreshed first page plus one appended from page 2, read back in
		// insertion order.
		assertEquals(3, cached.size());
		assertEquals("u3", cached.get(0).getUid());
		assertEquals("u1", cached.get(1).getUid());
		assertEquals("u9", cached.get(2).getUid());
		// Saving the all-time ranking leaves the daily table untouched.
		assertEquals(0, h.getDaoClaimDay().countOf());
		aware.release();
	}

	@Test
	public void noticesMonthsApartSortNewestFirst() {
		// The gap of 30 days is 2,592,000,000 ms, more than Integer.MAX_VALUE (2,147,483,647), so
		// the order must hold for differences that do not fit in an int. 30L keeps the product in
		// long.
		OrmNotice old = notice("1000", 1), recent = notice(String.valueOf(1000 + 30L * 24 * 3600 * 1000), 1);
		List<OrmNotice> list = new ArrayList<OrmNotice>(Arrays.asList(old, recent));
		java.util.Collections.sort(list);
		assertSame(recent, list.get(0));
	}
}
