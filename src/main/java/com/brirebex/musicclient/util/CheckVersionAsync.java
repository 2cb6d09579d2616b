package com.brirebex.musicclient.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.brirebex.musicclient.googleplay.R;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * The update check the main screen runs at start: asks getVersion.php for the current version;
 * when it is newer than the installed one, a dialog offers it and "update" has UpdateService
 * download the APK and hand it to the installer. With showNoUpdate, "no update" and failures are
 * told too (the check from the settings screen does that itself).
 */
public class CheckVersionAsync {
	/** UpdateService's notification id. */
	public static final int UPDATE_NOTIFY_ID = 10030;

	private final Activity mActivity;
	private final boolean mShowNoUpdate;

	public CheckVersionAsync(Activity activity, boolean showNoUpdate) {
		mActivity = activity;
		mShowNoUpdate = showNoUpdate;
	}

	public void getData() {
		RequestParams params = new RequestParams();
		if (mActivity.getPackageName().equals("com.brirebex.musicclient.googleplay")) {
			params.add("app", "android_doreso_gp");
		}
		MRadarRestClient.get("https://music.vendor.example/vendorData/getVersion.php", params,
				new TextHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, String responseString) {
						onVersion(responseString);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString,
							Throwable throwable) {
						if (mShowNoUpdate && !mActivity.isFinishing()) {
							MRadarUtil.show(mActivity, R.string.more_version_fail);
						}
					}
				});
	}

	private void onVersion(String body) {
		if (mActivity.isFinishing()) {
			return;
		}
		try {
			String version = null;
			JSONObject result = null;
			if (!"noupdate".equals(body)) {
				result = new JSONObject(body);
				version = result.optString("versionName");
			}
			String installed = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName;
			if (version != null && compareVersion(installed, version) < 0) {
				offerUpdate(version, result.optString("versionInfo",
						mActivity.getString(R.string.more_version_have_update)), result.optString("url"));
			} else if (mShowNoUpdate) {
				new AlertDialog.Builder(mActivity).setTitle(R.string.more_version_tips)
						.setMessage(R.string.more_version_no_update)
						.setPositiveButton(R.string.sure, null).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (mShowNoUpdate) {
				MRadarUtil.show(mActivity, R.string.more_version_fail);
			}
		}
	}

	private void offerUpdate(String version, String info, final String url) {
		new AlertDialog.Builder(mActivity)
				.setTitle(mActivity.getString(R.string.more_version_find_update) + version)
				.setMessage(info)
				.setPositiveButton(R.string.more_version_update, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(mActivity, com.brirebex.musicclient.services.UpdateService.class);
						intent.putExtra("titleId", UPDATE_NOTIFY_ID);
						intent.putExtra("downloadurl", url);
						intent.putExtra("app_name", mActivity.getString(R.string.app_name));
						mActivity.startService(intent);
					}
				}).setNegativeButton(R.string.more_version_cancel, null).show();
	}

	/**
	 * Compares dotted versions part by part as numbers ("2.10" is newer than "2.9"); a missing
	 * part counts as 0 and the digits a part starts with are its number. Negative when a is
	 * older than b.
	 */
	public static int compareVersion(String a, String b) {
		String[] pa = a.trim().split("\\.");
		String[] pb = b.trim().split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			long na = i < pa.length ? leadingNumber(pa[i]) : 0;
			long nb = i < pb.length ? leadingNumber(pb[i]) : 0;
			if (na != nb) {
				return na < nb ? -1 : 1;
			}
		}
		return 0;
	}

	private static long leadingNumber(String part) {
		int end = 0;
		while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))) {
			end++;
		}
		return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
	}
}
