/*
 * toActivity passes the page address and the title as extras. onCreate sets the title, turns on
 * JavaScript and DOM storage, and loads the address after MRadarRestClient.mapUrl. The back key
 * walks back through the web view's own history first.
 */
package com.brirebex.musicclient.googleplay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brirebex.musicclient.util.MRadarRestClient;

/** Plays a song on another site: that site's page (a play source of the song screen) in a web view. */
public class ActivityWebPlay extends ActivityBase {

	private WebView mWebView;

	public static void toActivity(Context context, String url, String title) {
		Intent intent = new Intent(context, ActivityWebPlay.class);
		intent.putExtra("url", url);
		intent.putExtra("title", title);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webplay);
		showBackBtn();
		setTitle(getIntent().getStringExtra("title"));
		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		// Links the page follows stay in this screen.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link that is followed also goes through mapUrl, like the first page;
				// returning true stops the web view from loading the unmapped address itself.
				view.loadUrl(MRadarRestClient.mapUrl(url));
				return true;
			}
		});
		mWebView.loadUrl(MRadarRestClient.mapUrl(getIntent().getStringExtra("url")));
	}

	@Override
	public void onBackPressed() {
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		// The web view is destroyed before the activity finishes so that its resources are
		// released with the screen.
		mWebView.destroy();
		super.onDestroy();
	}
}
