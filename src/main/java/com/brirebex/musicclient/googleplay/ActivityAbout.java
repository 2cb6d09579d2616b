/*
 * Built at creation: the back button, the title, and the version text from MRadarUtil.getVersion
 * under the app name.
 */
package com.brirebex.musicclient.googleplay;

import android.os.Bundle;
import android.widget.TextView;

import com.brirebex.musicclient.util.MRadarUtil;

/** The about screen: the app's name and version. */
public class ActivityAbout extends ActivityBase {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		setTitle(R.string.about_title);
		showBackBtn();
		((TextView) findViewById(R.id.about_name)).setText(R.string.app_name);
		((TextView) findViewById(R.id.about_version)).setText(MRadarUtil.getVersion(this));
	}
}
