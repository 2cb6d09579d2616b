package com.brirebex.musicclient.util;

/** The service URLs that the screens do not write out themselves. */
public class MRadarUrl {

	public static final String HOST = "https://app.example/apptest/v2.php/";

	public static String CHANGE_PASSWORD = HOST + "sns/user/change_password";

	/** Account sync (package synchronization): POST token, uid, kind and data (a JSON array of rows). */
	public static String SYNC_PUSH = HOST + "sync/push";
	/** POST token, uid, kind and keys (a JSON array of the rows' synkeys). */
	public static String SYNC_DELETE = HOST + "sync/delete";
	/** POST token, uid and kind: {"status":1,"data":[rows]}. */
	public static String SYNC_PULL = HOST + "sync/pull";

	/** md5 (and version) -> {"code":1,"url":stream URL}; code 0: no such song. ActivityMore names it too. */
	public static String MP3_LINK = "http://music.example/musicData/getmp3Link.php";
	/** md5 -> the song's LRC text, empty when it has none (the code names no lyric service). */
	public static String LYRIC = "http://music.example/musicData/getlrc.php";

	/** Report of a wrong lyric, picture or song (GET md5sum, type lyric|pic|listen, uuid). */
	public static String ERRORINFO = HOST + "music/error_info";
	/** The phone's action log, sent to the account (MRadarUtil.Action.sendActionUuid). */
	public static String ACTION_LOG = HOST + "sns/user/action_log";
	/** Counts of listens to a feed and of shares of a song (MRadarUtil.CountUtil). */
	public static String COUNT_FEED = HOST + "sns/feed/count";
	public static String COUNT_SONG = HOST + "music/count";

	public static String RECOGNIZE = HOST + "recognize/match";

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
}
