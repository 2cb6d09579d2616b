package com.brirebex.musicclient.core;

/** A user as the song screens show one: the rows of collectors, discoverers and commenters. */
public class UserInfo {

	public String uid;
	public String nickName;
	public String photoUrl;
	/** When the user did the thing the row shows (collected, discovered), in ms. */
	public long timeL;
	/** Whether the logged-in user follows this user. */
	public boolean isFollow;
}
