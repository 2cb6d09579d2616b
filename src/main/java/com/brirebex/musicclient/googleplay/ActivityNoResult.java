/*
 * Offers choices after a search finds nothing. Tapping the background closes the screen.
 * Record-again hands the caller result code 300 and closes. Help opens ActivitySendHelp only when
 * the network is up and the recording is long enough. bindData ignores its intent and only
 * attaches listeners, so the extra call from onNewIntent just re-attaches them. A no-network
 * message is shown once at creation.
 */
package com.brirebex.musicclient.googleplay;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.umeng.analytics.MobclickAgent;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.util.NetUtil;

public class ActivityNoResult extends ActivityBase implements View.OnClickListener {

	public static final int NORESULT_TIMEOUT = 200;
	public static final int NORESUL_AGAIN = 300;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_noresult);
		initView();
	}

	private void initView() {
		findViewById(R.id.linear_noresult).setOnClickListener(this);
		bindData(getIntent());
		if (!NetUtil.isNetworkEnable(this))
			MRadarUtil.show(this, R.string.noresult_msg_nonet);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		bindData(intent);
	}

	private void bindData(final Intent intent) {
		findViewById(R.id.linear_record_again).setOnClickListener(this);
		findViewById(R.id.linear_help).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.linear_noresult:
			finish();
			break;
		case R.id.linear_record_again:
			MobclickAgent.onEvent(this, "noresult_record_again");
			// The caller tells this choice apart by the result code alone; the intent carries no
			// extras.
			setResult(NORESUL_AGAIN, new Intent());
			finish();
			break;
		case R.id.linear_help:
			if (NetUtil.isNetworkEnable(this)) {
				// The length comes from the app-wide stream and uses integer division. For
				// example, a size just under five times ONE gives 4 and shows the too-short
				// message.
				int size = AppMRadar.getInstance().getStream().size();
				// the recording must hold at least five 16 KB chunks
				if ((size / ActivitySendHelp.ONE) >= 5) {
					MobclickAgent.onEvent(this, "noresult_record_help");
					ActivitySendHelp.toActivity(this, false, null, 0L);
				} else {
					MobclickAgent.onEvent(this, "noresult_record_tooshort");
					MRadarUtil.show(this, R.string.sendhelp_record_tooshort);
				}
			} else {
				MRadarUtil.show(this, R.string.noresult_msg_nonet);
			}
			// The screen closes in each of the three help outcomes, including the error toasts.
			finish();
			break;
		default:
			break;
		}
	}
}
