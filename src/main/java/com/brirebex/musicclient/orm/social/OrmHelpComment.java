/*
 * Maps one reply to a help request onto the help_comment table through ORMLite, with plain getters
 * and setters as the only access. The string id is the primary key and comes from the caller, so a
 * second row with the same id either clashes with or replaces the first, depending on the DAO
 * call. A reply points at its help request through aid and, when it answers another reply, at that
 * reply through pid.
 */
package com.brirebex.musicclient.orm.social;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 求助的回复，作者在 user_* 字段里。
 */
@DatabaseTable(tableName = OrmHelpComment.TABLENAME)
public class OrmHelpComment {
	public static final String TABLENAME = "help_comment";

	/**
	 * Column names mirror the snake_case field names, and each constant feeds one annotation
	 * below, so editing a constant renames that column in the schema.
	 */
	public static final String ID = "id";
	public static final String AID = "aid";
	public static final String TEXT = "text";
	public static final String TIME = "time";
	public static final String UID = "uid";
	public static final String PID = "pid";
	public static final String PUID = "puid";
	public static final String PUSER_NICKNAME = "puser_nickname";
	public static final String USER_UID = "user_uid";
	public static final String USER_NICKNAME = "user_nickname";
	public static final String USER_PHOTOURL = "user_photourl";

	/** 回复 id: max_id of the next page, adopt_id, pid of a reply, the id to delete */
	@DatabaseField(columnName = ID, id = true)
	private String id;
	/** the help request answered */
	@DatabaseField(columnName = AID)
	private String aid;
	@DatabaseField(columnName = TEXT)
	private String text;
	/** milliseconds */
	@DatabaseField(columnName = TIME)
	private long time;
	/**
	 * The uid column is separate from user_uid below; the class never sets one from the other, so
	 * each has to be filled on its own.
	 */
	@DatabaseField(columnName = UID)
	private String uid;
	/** the reply replied to, empty for a plain reply */
	@DatabaseField(columnName = PID)
	private String pid;
	@DatabaseField(columnName = PUID)
	private String puid;
	@DatabaseField(columnName = PUSER_NICKNAME)
	private String puser_nickname;
	/** the author */
	@DatabaseField(columnName = USER_UID)
	private String user_uid;
	@DatabaseField(columnName = USER_NICKNAME)
	private String user_nickname;
	@DatabaseField(columnName = USER_PHOTOURL)
	private String user_photourl;

	/**
	 * Getter and setter names keep the underscores of the fields, such as getUser_uid; renaming a
	 * method does not touch the column, which comes from the constant.
	 */
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAid() {
		return aid;
	}

	public void setAid(String aid) {
		this.aid = aid;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getPuid() {
		return puid;
	}

	public void setPuid(String puid) {
		this.puid = puid;
	}

	public String getPuser_nickname() {
		return puser_nickname;
	}

	public void setPuser_nickname(String puser_nickname) {
		this.puser_nickname = puser_nickname;
	}

	public String getUser_uid() {
		return user_uid;
	}

	public void setUser_uid(String user_uid) {
		this.user_uid = user_uid;
	}

	public String getUser_nickname() {
		return user_nickname;
	}

	public void setUser_nickname(String user_nickname) {
		this.user_nickname = user_nickname;
	}

	public String getUser_photourl() {
		return user_photourl;
	}

	public void setUser_photourl(String user_photourl) {
		this.user_photourl = user_photourl;
	}
}
