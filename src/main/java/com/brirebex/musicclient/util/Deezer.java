/*
 * Builds one DeezerConnect on the activity and a Handler on the main looper. oauth() calls
 * onThreadStart on the caller's thread, and every later listener call is posted through that
 * Handler. setListener must be called before oauth(), because oauth() and every callback read
 * mListener directly.
 */
package com.brirebex.musicclient.util;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.brirebex.musicclient.thread.GetTask;
import com.deezer.sdk.model.User;
import com.deezer.sdk.network.connect.DeezerConnect;
import com.deezer.sdk.network.connect.event.DialogListener;

/**
 * Deezer sign-in: oauth() authorises through the Deezer SDK, then fetches the signed-in user. The
 * listener hears of it on the main thread: onThreadStart, then onComplete with the
 * com.deezer.sdk.model.User or onError, then onFinish.
 */
public class Deezer {

	private static final String[] PERMISSIONS = { "basic_access", "email" };

	private final Activity mActivity;
	private final DeezerConnect mConnect;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private GetTask.ThreadListener mListener;

	public Deezer(Activity activity) {
		mActivity = activity;
		mConnect = new DeezerConnect(activity);
	}

	public void setListener(GetTask.ThreadListener listener) {
		mListener = listener;
	}

	public void oauth() {
		mListener.onThreadStart();
		mConnect.authorize(mActivity, PERMISSIONS, new DialogListener() {

			@Override
			public void onComplete(Bundle values) {
				// The user lookup runs on a fresh thread, and only its result crosses back to the
				// main thread through mHandler.
				new Thread() {
					@Override
					public void run() {
						final User user = mConnect.getCurrentUser();
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if (user != null) {
									mListener.onComplete(user);
								} else {
									mListener.onError("no user");
								}
								mListener.onFinish();
							}
						});
					}
				}.start();
			}

			@Override
			public void onCancel() {
				finish("cancel");
			}

			@Override
			public void onException(Exception e) {
				// String.valueOf turns a null exception message into "null", so onError never
				// receives null.
				finish(String.valueOf(e.getMessage()));
			}
		});
	}

	/**
	 * This path is shared by cancel and exception. onError and onFinish are posted in one
	 * runnable, so onFinish always follows the error.
	 */
	private void finish(final String msg) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.onError(msg);
				mListener.onFinish();
			}
		});
	}
}
