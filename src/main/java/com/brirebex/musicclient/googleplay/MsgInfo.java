package com.brirebex.musicclient.googleplay;

import com.brirebex.musicclient.orm.social.OrmMsg;

/**
 * Orders by mMsg alone and ignores mUnreadCount; the argument must be a MsgInfo.
 */
class MsgInfo implements Comparable {
	OrmMsg mMsg;
	int mUnreadCount;

	@Override
	public int compareTo(Object another) {
		final MsgInfo info = (MsgInfo) another;
		return mMsg.compareTo(info.mMsg);

	}
}
