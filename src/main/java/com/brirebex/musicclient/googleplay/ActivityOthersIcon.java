/*
 * toActivity puts the icon's address in the "url" extra, and onCreate reads it back to load the
 * picture through the app's FinalBitmap. Both the image and the root view send their taps to
 * onClick.
 */
package com.brirebex.musicclient.googleplay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

/**
 * A user's icon shown large on a dark screen; a tap anywhere closes it.
 */
public class ActivityOthersIcon extends ActivityBase implements View.OnClickListener {

	public static void toActivity(Context context, String iconUrl) {
		Intent intent = new Intent(context, ActivityOthersIcon.class);
		intent.putExtra("url", iconUrl);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_others_icon);
		ImageView icon = (ImageView) findViewById(R.id.iv_icon);
		// The bundled user icon shows while the picture at the address is loading.
		icon.setImageResource(R.drawable.user_icon);
		AppMRadar.getInstance().getFinalBitmap().display(icon, getIntent().getStringExtra("url"), false);
		icon.setOnClickListener(this);
		findViewById(R.id.root).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
