package cn.sharesdk.wechat.utils;

/**
 * Stand-in for WeChat's message (as ShareSDK hands it on, see WechatHandlerActivity): what a
 * WeChat request carries.
 */
public class WXMediaMessage {

	public String title;
	public String description;
	public String messageExt;
	public byte[] thumbData;

	public WXMediaMessage() {
	}
}
