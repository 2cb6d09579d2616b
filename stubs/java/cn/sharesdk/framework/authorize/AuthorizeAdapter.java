package cn.sharesdk.framework.authorize;

import android.view.View;

/**
 * Stand-in for ShareSDK's customiser of its authorisation page (see cn.sharesdk.framework.ShareSDK).
 * The stand-in signs in without a page, so there is nothing to customise.
 */
public class AuthorizeAdapter {

	private View titleLayout;

	public void onCreate() {
	}

	public void hideShareSDKLogo() {
	}

	public void disablePopUpAnimation() {
	}

	public View getTitleLayout() {
		return titleLayout;
	}
}
