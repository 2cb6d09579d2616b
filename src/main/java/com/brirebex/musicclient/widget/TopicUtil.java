package com.brirebex.musicclient.widget;

import android.content.Context;
import android.text.TextUtils;

import com.brirebex.musicclient.googleplay.R;
import com.brirebex.musicclient.orm.social.OrmComment;
import com.brirebex.musicclient.orm.social.OrmHelpComment;
import com.brirebex.musicclient.orm.social.OrmMsg;
import com.brirebex.musicclient.orm.social.OrmNotice;
import com.brirebex.musicclient.orm.social.OrmTopic;
import com.brirebex.musicclient.orm.social.OrmUser;
import com.brirebex.musicclient.orm.social.OrmUserHelp;
import com.brirebex.musicclient.util.MRadar;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The social API's JSON turned into the social rows, and the times and counts as the screens
 * show them. The parsers only parse (the callers save what they keep) and never answer null.
 * Times in the rows are in milliseconds; the server sends Unix seconds, or a GMT date text
 * "yyyy-MM-dd HH:mm:ss" in feeds and comments.
 */
public class TopicUtil {

	public static final String GMT_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	// ---------------------------------------------------------------- times and counts

	/** A server GMT date text into ms. */
	public static long GMTStamp2Unix(String gmt) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat(GMT_FORMAT, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		if (gmt == null) {
			throw new ParseException("null", 0);
		}
		return format.parse(gmt).getTime();
	}

	/**
	 * A post or comment time: "just now" under a minute, minutes under an hour, hours under a
	 * day, else the local date and time.
	 */
	public static String Unix2LocalStamp(Context context, long ms) {
		long ago = System.currentTimeMillis() - ms;
		if (ago < DAY) {
			return ago(context, ago);
		}
		return format("yyyy-MM-dd HH:mm", ms);
	}

	/**
	 * A chat time: the time of day for today, "yesterday" and the time for yesterday, month and
	 * day within the year, else the whole date.
	 */
	public static String Unix2LocalStamp2(Context context, long ms) {
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(ms);
		if (sameDay(now, then)) {
			return format("HH:mm", ms);
		}
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		if (sameDay(yesterday, then)) {
			return context.getString(R.string.topic_time_yesterday) + " " + format("HH:mm", ms);
		}
		if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)) {
			return format("MM-dd HH:mm", ms);
		}
		return format("yyyy-MM-dd HH:mm", ms);
	}

	/** The local date. */
	public static String Unix2LocalStamp4(long ms) {
		return format("yyyy-MM-dd", ms);
	}

	/** How long ago, in days as well beyond a day. */
	public static String Unix2LocalStamp_Ago(Context context, long ms) {
		long ago = System.currentTimeMillis() - ms;
		if (ago < DAY) {
			return ago(context, ago);
		}
		return context.getString(R.string.topic_time_days, (int) (ago / DAY));
	}

	/** A count as shown on a feed card: 999, 1.2K, 12K, 1.5M. */
	public static String num2KString(int num) {
		if (num < 1000) {
			return String.valueOf(num);
		}
		if (num < 1000000) {
			return oneDecimal(num / 1000.0) + "K";
		}
		return oneDecimal(num / 1000000.0) + "M";
	}

	private static String oneDecimal(double value) {
		long tenths = (long) (value * 10);
		return tenths % 10 == 0 || tenths >= 100 ? String.valueOf(tenths / 10) : (tenths / 10) + "." + (tenths % 10);
	}

	private static String ago(Context context, long ago) {
		if (ago < MINUTE) {
			return context.getString(R.string.topic_time_now);
		}
		if (ago < HOUR) {
			return context.getString(R.string.topic_time_minutes, (int) (ago / MINUTE));
		}
		return context.getString(R.string.topic_time_hours, (int) (ago / HOUR));
	}

	private static boolean sameDay(Calendar a, Calendar b) {
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	private static String format(String pattern, long ms) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(ms));
	}

	private static long gmtOrZero(String gmt) {
		try {
			return GMTStamp2Unix(gmt);
		} catch (ParseException e) {
			return 0;
		}
	}

	// ---------------------------------------------------------------- feeds

	/** The feeds of a bare array (sns/feed/get_someone_feeds), in the server's order. */
	public static <T extends OrmTopic> List<T> parseAndSaveTopicJSON(JSONArray array, Class<T> cls) {
		List<T> list = new ArrayList<T>();
		if (array == null) {
			return list;
		}
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.optJSONObject(i);
			if (obj == null) {
				continue;
			}
			try {
				list.add(parseTopic(obj, cls.newInstance()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	/** The feeds under data of an answer object (sns/user/get_collect_list). */
	public static <T extends OrmTopic> List<T> parseAndSaveTopicJSON(JSONObject response, Class<T> cls) {
		if (response == null) {
			return new ArrayList<T>();
		}
		return parseAndSaveTopicJSON(response.optJSONArray("data"), cls);
	}

	/**
	 * One feed object: fid, post_time, owner_comment, the four counts, isCollected, user{user_id,
	 * user_name, icon_url, isFollowed}, ffeed{fid, uid, icon_url, user_info{nickname}} of a
	 * forward, music{music_id, title, artist, cover_url}, the first comment in
	 * comment.ordinary_area and, in a favourites list, fav_time (seconds).
	 */
	public static <T extends OrmTopic> T parseTopic(JSONObject obj, T topic) {
		topic.setTopicID(obj.optString("fid", "0"));
		topic.setPostTime(gmtOrZero(obj.optString("post_time")));
		topic.setContent(obj.optString("owner_comment", ""));
		topic.setTotalListened(obj.optInt("total_listened", 0));
		topic.setTotalLoved(obj.optInt("total_collected", 0));
		topic.setTotalShared(obj.optInt("total_repost", 0));
		topic.setTotalComments(obj.optInt("total_comment", 0));
		topic.setLoved(obj.optBoolean("isCollected"));
		topic.setFav_time(obj.optLong("fav_time", 0));
		JSONObject user = obj.optJSONObject("user");
		if (user != null) {
			topic.setUserID(user.optString("user_id", ""));
			topic.setUserName(user.optString("user_name", ""));
			topic.setIconUrl(user.optString("icon_url", ""));
			topic.setFollowed(user.optBoolean("isFollowed"));
		}
		// A feed that forwards nothing keeps original id "0": the share screens test for it.
		topic.setOriginalTopicID("0");
		JSONObject from = obj.optJSONObject("ffeed");
		if (from != null) {
			topic.setOriginalTopicID(from.optString("fid", "0"));
			topic.setOriginalUserID(from.optString("uid", "0"));
			topic.setOriginalIconUrl(from.optString("icon_url", ""));
			JSONObject info = from.optJSONObject("user_info");
			if (info != null) {
				topic.setOriginalUserName(info.optString("nickname", ""));
			}
		}
		JSONObject music = obj.optJSONObject("music");
		if (music != null) {
			topic.setMusicID(music.optString("music_id", ""));
			topic.setTitle(music.optString("title", ""));
			topic.setArtist(music.optString("artist", ""));
			topic.setArtworkUrl(music.optString("cover_url", ""));
		}
		JSONObject comment = obj.optJSONObject("comment");
		JSONArray area = comment == null ? null : comment.optJSONArray("ordinary_area");
		if (area != null && area.length() > 0) {
			JSONObject c = area.optJSONObject(0);
			topic.setC1ID(c.optString("cid", "0"));
			topic.setC1Content(c.optString("contents", ""));
			topic.setC1UserID(c.optString("uid", "0"));
			topic.setC1PostTime(gmtOrZero(c.optString("time")));
			topic.setC1Score(c.optInt("score", 0));
			JSONObject cu = c.optJSONObject("user");
			if (cu != null) {
				topic.setC1IconUrl(cu.optString("icon_url", ""));
				JSONObject info = cu.optJSONObject("private_info");
				if (info != null) {
					topic.setC1UserName(info.optString("nickname", ""));
				}
			}
		}
		return topic;
	}

	// ---------------------------------------------------------------- comments

	/**
	 * The comments of sns/comment/get, newest first: data is their array (or holds it as
	 * ordinary_area). Each has cid, contents, uid, time (GMT text), score, user{icon_url,
	 * private_info{nickname}} and, for a reply, puid and pnickname.
	 */
	public static List<OrmComment> parseAndSaveCommentJSON(JSONObject response, String type) {
		List<OrmComment> list = new ArrayList<OrmComment>();
		if (response == null) {
			return list;
		}
		JSONArray array = response.optJSONArray("data");
		if (array == null) {
			JSONObject data = response.optJSONObject("data");
			array = data == null ? null : data.optJSONArray("ordinary_area");
		}
		if (array == null) {
			return list;
		}
		for (int i = 0; i < array.length(); i++) {
			JSONObject c = array.optJSONObject(i);
			if (c == null) {
				continue;
			}
			OrmComment comment = new OrmComment();
			comment.setCommentID(c.optString("cid", "0"));
			comment.setContent(c.optString("contents", ""));
			comment.setUserID(c.optString("uid", ""));
			comment.setPostTime(gmtOrZero(c.optString("time")));
			comment.setScore(c.optInt("score", 0));
			comment.setPuid(c.optString("puid", ""));
			comment.setPnickname(c.optString("pnickname", ""));
			comment.setType(type);
			JSONObject user = c.optJSONObject("user");
			if (user != null) {
				comment.setIconUrl(user.optString("icon_url", ""));
				JSONObject info = user.optJSONObject("private_info");
				if (info != null) {
					comment.setUserName(info.optString("nickname", ""));
				}
			}
			list.add(comment);
		}
		return list;
	}

	// ---------------------------------------------------------------- users

	/**
	 * The users of a bare array (sns/user/get_following_list, get_followed_by_list), with the
	 * keys of v4/user/find: uid, nickname, photourl, sex, relationship (0 none, 1 mutual, 2 I
	 * follow, 3 follows me), score, idesc.
	 */
	public static List<OrmUser> parseAndSaveUserJSON(JSONArray array) {
		List<OrmUser> list = new ArrayList<OrmUser>();
		if (array == null) {
			return list;
		}
		for (int i = 0; i < array.length(); i++) {
			JSONObject u = array.optJSONObject(i);
			if (u == null) {
				continue;
			}
			OrmUser user = new OrmUser();
			user.setUserID(u.optString("uid", ""));
			user.setUserName(u.optString("nickname", ""));
			user.setIconUrl(u.optString("photourl", ""));
			user.setGender(u.optInt("sex", 0));
			user.setRelationship(u.optInt("relationship", 0));
			user.setScore(u.optInt("score", 0));
			user.setTag(u.optString("idesc", ""));
			list.add(user);
		}
		return list;
	}

	// ---------------------------------------------------------------- messages and notices

	/**
	 * The messages of sns/message/getlist: data holds {mid, from_uid, to_uid, contents, time
	 * (seconds), from_user{nickname, photourl}, to_user{...}}. Each row is kept under the other
	 * user (obj_uid) with that user's name and icon. Messages sent by the logged-in user are read;
	 * on the first pull (nothing stored yet) all are, as they are the old history.
	 */
	public static List<OrmMsg> parseAndSaveMsgListJSON(JSONObject response, boolean firstPull) {
		List<OrmMsg> list = new ArrayList<OrmMsg>();
		JSONArray array = response == null ? null : response.optJSONArray("data");
		if (array == null) {
			return list;
		}
		for (int i = 0; i < array.length(); i++) {
			JSONObject m = array.optJSONObject(i);
			if (m == null || TextUtils.isEmpty(m.optString("mid", ""))) {
				continue;
			}
			boolean byMe = m.optString("from_uid", "").equals(MRadar.Login.UID);
			JSONObject other = m.optJSONObject(byMe ? "to_user" : "from_user");
			OrmMsg msg = new OrmMsg();
			msg.setMsgID(m.optString("mid"));
			msg.setContent(m.optString("contents", ""));
			msg.setObjUserID(m.optString(byMe ? "to_uid" : "from_uid", ""));
			msg.setPostTime(m.optLong("time", 0) * 1000);
			msg.setSendByMe(byMe);
			msg.setRead(byMe || firstPull);
			msg.setDel(0);
			msg.setUserName(other == null ? "" : other.optString("nickname", ""));
			msg.setUserIcon(other == null ? "" : other.optString("photourl", ""));
			list.add(msg);
		}
		return list;
	}

	/**
	 * The notices of v3.php/sns/notice/get_notice_entity: data holds objects whose keys are
	 * OrmNotice's columns, time in seconds. New notices are unread.
	 */
	public static List<OrmNotice> parseJsonNoticeList(JSONObject response) {
		List<OrmNotice> list = new ArrayList<OrmNotice>();
		JSONArray array = response == null ? null : response.optJSONArray("data");
		if (array == null) {
			return list;
		}
		for (int i = 0; i < array.length(); i++) {
			JSONObject n = array.optJSONObject(i);
			if (n == null || TextUtils.isEmpty(n.optString(OrmNotice.ID, ""))) {
				continue;
			}
			OrmNotice notice = new OrmNotice();
			notice.setId(n.optString(OrmNotice.ID));
			notice.setType(n.optInt(OrmNotice.TYPE, 0));
			notice.setUid(n.optString(OrmNotice.UID, ""));
			notice.setNicekname(n.optString(OrmNotice.NICKNAME, ""));
			notice.setPhotourl(n.optString(OrmNotice.PHOTOURL, ""));
			notice.setTime(n.optLong(OrmNotice.TIME, 0) * 1000);
			notice.setFid(n.optString(OrmNotice.FID, ""));
			notice.setFeed_type(n.optString(OrmNotice.FEED_TYPE, ""));
			notice.setMd5sum(n.optString(OrmNotice.MD5SUM, ""));
			notice.setTitle(n.optString(OrmNotice.TITLE, ""));
			notice.setAid(n.optString(OrmNotice.AID, ""));
			notice.setAnswer_id(n.optString(OrmNotice.ANSWER_ID, ""));
			notice.setFfid(n.optString(OrmNotice.FFID, ""));
			notice.setRead(false);
			list.add(notice);
		}
		return list;
	}

	// ---------------------------------------------------------------- help requests

	/**
	 * The help requests of sns/ask/get (data an array) or sns/ask/get_one_ask (data one object);
	 * the keys are OrmUserHelp's columns, time in seconds.
	 */
	public static List<OrmUserHelp> parseAndSaveUserHelpJson(JSONObject response) {
		List<OrmUserHelp> list = new ArrayList<OrmUserHelp>();
		if (response == null) {
			return list;
		}
		JSONArray array = response.optJSONArray("data");
		if (array == null) {
			JSONObject one = response.optJSONObject("data");
			if (one == null) {
				return list;
			}
			array = new JSONArray().put(one);
		}
		for (int i = 0; i < array.length(); i++) {
			JSONObject h = array.optJSONObject(i);
			if (h == null) {
				continue;
			}
			OrmUserHelp help = new OrmUserHelp();
			help.setAid(h.optString(OrmUserHelp.AID, ""));
			help.setText(h.optString(OrmUserHelp.TEXT, ""));
			help.setType(h.optInt(OrmUserHelp.TYPE, 0));
			help.setTime(h.optLong(OrmUserHelp.TIME, 0) * 1000);
			help.setComments_count(h.optInt(OrmUserHelp.COMMENTS_COUNT, 0));
			help.setDuration(h.optLong(OrmUserHelp.DURATION, 0));
			help.setPlay_url(h.optString(OrmUserHelp.PLAY_URL, ""));
			help.setUid(h.optString(OrmUserHelp.UID, ""));
			help.setFollowed(h.optBoolean(OrmUserHelp.ISFOLLOWED));
			help.setNickname(h.optString(OrmUserHelp.NICKNAME, ""));
			help.setIcon_url(h.optString(OrmUserHelp.ICON_URL, ""));
			help.setAdopt_id(h.optString(OrmUserHelp.ADOPT_ID, ""));
			help.setStatus(h.optString(OrmUserHelp.STATUS, ""));
			help.setRecord_id(h.optString(OrmUserHelp.RECORD_ID, ""));
			list.add(help);
		}
		return list;
	}

	/**
	 * The answers of sns/askanswer/get_answer: data holds objects whose keys are OrmHelpComment's
	 * columns, time in seconds.
	 */
	public static List<OrmHelpComment> parseJsonHelpCommentList(JSONObject response) {
		List<OrmHelpComment> list = new ArrayList<OrmHelpComment>();
		JSONArray array = response == null ? null : response.optJSONArray("data");
		if (array == null) {
			return list;
		}
		for (int i = 0; i < array.length(); i++) {
			JSONObject a = array.optJSONObject(i);
			if (a == null) {
				continue;
			}
			OrmHelpComment comment = new OrmHelpComment();
			comment.setId(a.optString(OrmHelpComment.ID, ""));
			comment.setAid(a.optString(OrmHelpComment.AID, ""));
			comment.setText(a.optString(OrmHelpComment.TEXT, ""));
			comment.setTime(a.optLong(OrmHelpComment.TIME, 0) * 1000);
			comment.setUid(a.optString(OrmHelpComment.UID, ""));
			comment.setPid(a.optString(OrmHelpComment.PID, ""));
			comment.setPuid(a.optString(OrmHelpComment.PUID, ""));
			comment.setPuser_nickname(a.optString(OrmHelpComment.PUSER_NICKNAME, ""));
			comment.setUser_uid(a.optString(OrmHelpComment.USER_UID, ""));
			comment.setUser_nickname(a.optString(OrmHelpComment.USER_NICKNAME, ""));
			comment.setUser_photourl(a.optString(OrmHelpComment.USER_PHOTOURL, ""));
			list.add(comment);
		}
		return list;
	}
}
