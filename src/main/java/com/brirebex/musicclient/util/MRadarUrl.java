package com.brirebex.musicclient.util;

/** The service URLs that the screens do not write out themselves. */
public class MRadarUrl {

	public static final String HOST = "http://app.example/apptest/v2.php/";

	public static String CHANGE_PASSWORD = HOST + "sns/user/change_password";

	// --- #3 data and sync ---
	/** Account sync (package synchronization): POST token, uid, kind and data (a JSON array of rows). */
	public static String SYNC_PUSH = HOST + "sync/push";
	/** POST token, uid, kind and keys (a JSON array of the rows' synkeys). */
	public static String SYNC_DELETE = HOST + "sync/delete";
	/** POST token, uid and kind: {"status":1,"data":[rows]}. */
	public static String SYNC_PULL = HOST + "sync/pull";

	// --- #4 account ---

	// --- #5 player ---
	/** md5 (and version) -> {"code":1,"url":stream URL}; code 0: no such song. ActivityMore names it too. */
	public static String MP3_LINK = "http://music.example/musicData/getmp3Link.php";
	/** md5 -> the song's LRC text, empty when it has none (the code names no lyric service). */
	public static String LYRIC = "http://music.example/musicData/getlrc.php";

	// --- #6 song ---

	// --- #7 social ---

	// --- #8 downloads, help ---

	// --- #9 recognition ---
	public static String RECOGNIZE = HOST + "recognize/match";

	// --- #10 search, ranks ---

	// --- #11 plaza, messages ---
	/**
	 * System news (OrmNews): GET timeline_reply and timeline_notice (seconds; the newest stored
	 * news of type 2 and 1), uuid, uid and lang; a bare array of the news newer than those.
	 */
	public static String NEWS_GETURL = HOST + "sns/news/get_news";
	/**
	 * The plaza: the latest feeds of all users, newest first. POST, query token, count and
	 * max_id (older than that fid), body uid; a bare array in the shape of get_someone_feeds.
	 */
	public static String PLAZA_FEEDS = HOST + "sns/feed/get_plaza_feeds";

	// --- #12 library ---

	// --- #13 settings ---

	// --- #14 share ---

	// --- #15 main ---
}
