/*
 * Receives WeChat callbacks through ShareSDK's WechatHandlerActivity base; both message hooks are
 * empty, so incoming WeChat requests are ignored.
 */
package com.brirebex.musicclient.googleplay.wxapi;

import cn.sharesdk.wechat.utils.WXMediaMessage;
import cn.sharesdk.wechat.utils.WechatHandlerActivity;

public class WXEntryActivity extends WechatHandlerActivity {
        @Override
        public void onGetMessageFromWXReq(WXMediaMessage msg) {
        }

        @Override
        public void onShowMessageFromWXReq(WXMediaMessage msg) {
        }
}
