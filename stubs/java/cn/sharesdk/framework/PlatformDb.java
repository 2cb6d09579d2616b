package cn.sharesdk.framework;

/** Stand-in for ShareSDK's record of the account signed in on one platform (see ShareSDK). */
public class PlatformDb {

	String platformName = "";
	String token = "";
	String userId = "";
	String userName = "";
	String userGender = "";
	String userIcon = "";

	/** The name of the platform (sic, as the SDK spells it). */
	public String getPlatformNname() {
		return platformName;
	}

	public String getToken() {
		return token;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	/** "m" or "f". */
	public String getUserGender() {
		return userGender;
	}

	public String getUserIcon() {
		return userIcon;
	}
}
