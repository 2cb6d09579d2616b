package cn.sharesdk.wechat.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for ShareSDK's WeChat callback activity (see cn.sharesdk.framework.ShareSDK). WeChat starts
 * the app's wxapi.WXEntryActivity with a request; this reads the message from the intent, hands it
 * to onGetMessageFromWXReq (WeChat asks the app for content) or onShowMessageFromWXReq (WeChat shows
 * a message the app shared) and closes. Intent extras: EXTRA_COMMAND (COMMAND_GETMESSAGE_FROM_WX or
 * COMMAND_SHOWMESSAGE_FROM_WX), EXTRA_TITLE, EXTRA_DESCRIPTION, EXTRA_MESSAGE_EXT.
 */
public class WechatHandlerActivity extends Activity {

	public static final String EXTRA_COMMAND = "_wxapi_command_type";
	public static final String EXTRA_TITLE = "_wxobject_title";
	public static final String EXTRA_DESCRIPTION = "_wxobject_description";
	public static final String EXTRA_MESSAGE_EXT = "_wxobject_message_ext";
	public static final int COMMAND_GETMESSAGE_FROM_WX = 3;
	public static final int COMMAND_SHOWMESSAGE_FROM_WX = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handle(getIntent());
		finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handle(intent);
		finish();
	}

	private void handle(Intent intent) {
		if (intent == null) {
			return;
		}
		WXMediaMessage msg = new WXMediaMessage();
		msg.title = intent.getStringExtra(EXTRA_TITLE);
		msg.description = intent.getStringExtra(EXTRA_DESCRIPTION);
		msg.messageExt = intent.getStringExtra(EXTRA_MESSAGE_EXT);
		switch (intent.getIntExtra(EXTRA_COMMAND, 0)) {
		case COMMAND_GETMESSAGE_FROM_WX:
			onGetMessageFromWXReq(msg);
			break;
		case COMMAND_SHOWMESSAGE_FROM_WX:
			onShowMessageFromWXReq(msg);
			break;
		default:
			break;
		}
	}

	/** WeChat asks the app for content to send. */
	public void onGetMessageFromWXReq(WXMediaMessage msg) {
	}

	/** WeChat shows a message that the app shared (the user opened it in WeChat). */
	public void onShowMessageFromWXReq(WXMediaMessage msg) {
	}
}
