package com.brirebex.musicclient.util;

/**
 * A sign-in through a service without a ShareSDK platform (Deezer): its account becomes the pending
 * login that extra_login sends (id as ouid, sort as from). Kept in memory only, like
 * MRadarUtil.LoginUtil.saveLoginInfo(Context, PlatformDb), until the server's login reply is saved.
 */
public class AccountEditor {

	public static void save(String name, String pictureUrl, String sort, String id) {
		MRadar.Login.NAME = name;
		MRadar.Login.ICON = pictureUrl;
		MRadar.Login.SORT = sort;
		MRadar.Login.UID = id;
	}
}
