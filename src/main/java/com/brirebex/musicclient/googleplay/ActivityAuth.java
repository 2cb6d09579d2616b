/*
 * Customises the ShareSDK authorisation page by hiding its logo, turning off the pop-up animation
 * and hiding the title bar.
 */
package com.brirebex.musicclient.googleplay;

import android.view.View;

import cn.sharesdk.framework.authorize.AuthorizeAdapter;

public class ActivityAuth extends AuthorizeAdapter
{
    @Override
    public void onCreate()
    {
        hideShareSDKLogo();
        disablePopUpAnimation();
        getTitleLayout().setVisibility(View.GONE);
    }
}
