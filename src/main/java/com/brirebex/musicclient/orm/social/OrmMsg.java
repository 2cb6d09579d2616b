/*
 * Maps one private message onto the msg table through ORMLite and orders messages by post time
 * through compareTo. msgID is the primary key and comes from the caller, objUserID names the other
 * party, and sendByMe tells which side wrote the message. Sorting a list of these with
 * Collections.sort puts the newest message first.
 */
package com.brirebex.musicclient.orm.social;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 私信：一条与另一个用户之间的消息。
 * msgID "-1" (sending) and "-2" (send failed) only live on screen; stored rows carry the server's id.
 */
@DatabaseTable(tableName = OrmMsg.TABLENAME)
public class OrmMsg implements Comparable<OrmMsg> {
	public static final String TABLENAME = "msg";

	/**
	 * Each constant feeds one annotation below, so editing a constant renames that column in the
	 * schema.
	 */
	public static final String MSG_ID = "msg_id";
	public static final String OBJ_UID = "obj_uid";
	public static final String CONTENT = "content";
	public static final String POST_TIME = "post_time";
	public static final String READ = "read";
	public static final String IS_DEL = "is_del";
	public static final String SEND_BY_ME = "send_by_me";
	public static final String USER_ICON = "user_icon";
	public static final String USER_NAME = "user_name";

	@DatabaseField(columnName = MSG_ID, id = true)
	private String msgID;
	/** The other party of the conversation. */
	@DatabaseField(columnName = OBJ_UID)
	private String objUserID;
	@DatabaseField(columnName = CONTENT)
	private String content;
	/** Milliseconds. */
	@DatabaseField(columnName = POST_TIME)
	private long postTime;
	/**
	 * The read and sendByMe flags are primitive booleans and del is a primitive int, so values
	 * never set are stored as false and 0.
	 */
	@DatabaseField(columnName = READ)
	private boolean read;
	/** 1 once the conversation is deleted from the list (soft delete). */
	@DatabaseField(columnName = IS_DEL)
	private int del;
	@DatabaseField(columnName = SEND_BY_ME)
	private boolean sendByMe;
	@DatabaseField(columnName = USER_ICON)
	private String userIcon;
	@DatabaseField(columnName = USER_NAME)
	private String userName;

	public String getMsgID() {
		return msgID;
	}

	public void setMsgID(String msgID) {
		this.msgID = msgID;
	}

	public String getObjUserID() {
		return objUserID;
	}

	public void setObjUserID(String objUserID) {
		this.objUserID = objUserID;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getPostTime() {
		return postTime;
	}

	public void setPostTime(long postTime) {
		this.postTime = postTime;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public int getDel() {
		return del;
	}

	public void setDel(int del) {
		this.del = del;
	}

	public boolean isSendByMe() {
		return sendByMe;
	}

	public void setSendByMe(boolean sendByMe) {
		this.sendByMe = sendByMe;
	}

	public String getUserIcon() {
		return userIcon;
	}

	public void setUserIcon(String userIcon) {
		this.userIcon = userIcon;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * Orders the conversation list: the latest message first.
	 */
	@Override
	public int compareTo(OrmMsg another) {
		// A null argument sorts after this message instead of throwing.
		if (another == null) {
			return -1;
		}
		// Equal times compare as 0, so a stable sort such as Collections.sort keeps messages with
		// the same timestamp in their existing order.
		if (postTime == another.postTime) {
			return 0;
		}
		// This reverses the natural order: with postTime 2000 here and 1000 on the other message
		// it returns -1, so the later message comes first.
		return postTime > another.postTime ? -1 : 1;
	}
}
