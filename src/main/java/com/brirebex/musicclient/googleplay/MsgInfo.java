package com.brirebex.musicclient.googleplay;

import com.brirebex.musicclient.orm.social.OrmMsg;

/**
 * Orders by mMsg alone and ignores mUnreadCount; the argument must be a MsgInfo. Two infos of the
 * same conversation (the other user, obj_uid) are equal, so that FragmentMessage's delete
 * selection still finds a conversation after a reload builds new infos.
 */
class MsgInfo implements Comparable {
	OrmMsg mMsg;
	int mUnreadCount;

	@Override
	public int compareTo(Object another) {
		final MsgInfo info = (MsgInfo) another;
		return mMsg.compareTo(info.mMsg);

	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof MsgInfo)) {
			return false;
		}
		MsgInfo info = (MsgInfo) o;
		if (mMsg == null || info.mMsg == null) {
			return this == o;
		}
		String uid = mMsg.getObjUserID();
		return uid == null ? info.mMsg.getObjUserID() == null : uid.equals(info.mMsg.getObjUserID());
	}

	@Override
	public int hashCode() {
		return mMsg == null || mMsg.getObjUserID() == null ? 0 : mMsg.getObjUserID().hashCode();
	}
}
