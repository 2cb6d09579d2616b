/*
 * Maps one comment onto the comment table through ORMLite, with plain getters and setters as the
 * only access. The cid string is the primary key, not a generated number, so the caller must
 * supply it. Storing a second row with an existing cid either clashes with or replaces the first,
 * depending on the DAO call used.
 */
package com.brirebex.musicclient.orm.social;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 评论：一条动态或歌曲下的评论，回复时带被回复人 (puid, pnickname)。
 */
@DatabaseTable(tableName = OrmComment.TABLENAME)
public class OrmComment {
	public static final String TABLENAME = "comment";

	/**
	 * Each column name is declared once and used by one annotation below, so editing a constant
	 * renames that column in the schema built from this class.
	 */
	public static final String CID = "cid";
	public static final String TYPE = "type";
	public static final String CONTENTS = "contents";
	public static final String UID = "uid";
	public static final String NICKNAME = "nickname";
	public static final String ICON_URL = "icon_url";
	public static final String TIME = "time";
	public static final String SCORE = "score";
	public static final String PUID = "puid";
	public static final String PNICKNAME = "pnickname";

	@DatabaseField(columnName = CID, id = true)
	private String commentID;
	/** What is commented on: "feed" or a song. */
	@DatabaseField(columnName = TYPE)
	private String type;
	@DatabaseField(columnName = CONTENTS)
	private String content;
	@DatabaseField(columnName = UID)
	private String userID;
	@DatabaseField(columnName = NICKNAME)
	private String userName;
	@DatabaseField(columnName = ICON_URL)
	private String iconUrl;
	/** Milliseconds. */
	@DatabaseField(columnName = TIME)
	private long postTime;
	/**
	 * The score is a primitive int, so a row whose score was never set stores 0 rather than null.
	 */
	@DatabaseField(columnName = SCORE)
	private int score;
	/** The user replied to; empty for a plain comment. */
	@DatabaseField(columnName = PUID)
	private String puid;
	/**
	 * This is read together with puid for a reply, but the class does not check that the two agree
	 * or that both are set.
	 */
	@DatabaseField(columnName = PNICKNAME)
	private String pnickname;

	/**
	 * Getters return the stored references and setters replace them, with no checks for null or
	 * empty values.
	 */
	public String getCommentID() {
		return commentID;
	}

	public void setCommentID(String commentID) {
		this.commentID = commentID;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public long getPostTime() {
		return postTime;
	}

	public void setPostTime(long postTime) {
		this.postTime = postTime;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public String getPuid() {
		return puid;
	}

	public void setPuid(String puid) {
		this.puid = puid;
	}

	public String getPnickname() {
		return pnickname;
	}

	public void setPnickname(String pnickname) {
		this.pnickname = pnickname;
	}
}
