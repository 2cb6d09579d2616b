package com.brirebex.musicclient.msg;

/** Told when a message pull brought something new. */
public interface MsgObserver {
	void onMsgUpdate();
}
