/*
 * Shows a single no-result message passed in by the caller. toNoResult stores the text under
 * "noresult", and bindData puts it into text_message at creation and again from onNewIntent.
 * Because of that second call, a reused instance shows the newest message. Tapping linear_noresult
 * closes the screen.
 */
package com.brirebex.musicclient.googleplay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class ActivityNoResult1 extends ActivityBase implements View.OnClickListener {

	public static void toNoResult(Context mContext,String noresult){
		Intent mIntent=new Intent(mContext,ActivityNoResult1.class);
		mIntent.putExtra("noresult", noresult);
		mContext.startActivity(mIntent);
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_noresult1);
		initView();
	}

	private void initView() {
		findViewById(R.id.linear_noresult).setOnClickListener(this);
		bindData(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		bindData(intent);
	}

	private void bindData(final Intent intent) {
		final String msg = intent.getStringExtra("noresult");
		final TextView text_msg=(TextView)findViewById(R.id.text_message);
		// Appending "" turns a missing extra into the text "null" instead of throwing.
		text_msg.setText(msg+"");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.linear_noresult:
			finish();
			break;
		default:
			break;
		}
	}
}
