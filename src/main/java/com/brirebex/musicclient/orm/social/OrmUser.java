/*
 * Maps one row of the "user" table through ORMLite, keyed by uid. The string constants name the
 * table and each column, so query code can use the same names as the annotations. Beyond plain
 * getters and setters, the only derived value is isFollowedByMe, which reads the relationship
 * code.
 */
package com.brirebex.musicclient.orm.social;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 用户：关注、粉丝和找人列表的一行。
 * relationship: 0 无关系, 1 相互关注, 2 已经关注, 3 粉丝 (follows me).
 */
@DatabaseTable(tableName = OrmUser.TABLENAME)
public class OrmUser {
	public static final String TABLENAME = "user";

	public static final String UID = "uid";
	public static final String NICKNAME = "nickname";
	public static final String PHOTOURL = "photourl";
	public static final String RELATIONSHIP = "relationship";
	public static final String SEX = "sex";
	public static final String SCORE = "score";
	public static final String IDESC = "idesc";

	/**
	 * As the id column, this is the key for queryForId and createOrUpdate, so saving the same uid
	 * again replaces its row instead of adding one.
	 */
	@DatabaseField(columnName = UID, id = true)
	private String userID;
	@DatabaseField(columnName = NICKNAME)
	private String userName;
	@DatabaseField(columnName = PHOTOURL)
	private String iconUrl;
	/**
	 * Left unset, this is 0, which means no relationship.
	 */
	@DatabaseField(columnName = RELATIONSHIP)
	private int relationship;
	@DatabaseField(columnName = SEX)
	private int gender;
	@DatabaseField(columnName = SCORE)
	private int score;
	/** The user's signature (idesc). */
	@DatabaseField(columnName = IDESC)
	private String tag;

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

	public int getRelationship() {
		return relationship;
	}

	/**
	 * Any int is stored unchecked; a value outside 0..3 counts as not followed by isFollowedByMe.
	 */
	public void setRelationship(int relationship) {
		this.relationship = relationship;
	}

	/**
	 * Read from the relationship, which is all the lists toggle after a follow or unfollow
	 * (0<->2, 1<->3): 1 (mutual) and 2 (I follow) mean followed by me.
	 */
	public boolean isFollowedByMe() {
		// For example, relationship 3 (only a fan of me) gives false, and 1 gives true.
		return relationship == 1 || relationship == 2;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}
}
