/*
 * Lets the logged-in user edit a nickname, signature, gender, interest tags and avatar, prefilled
 * from the static MRadar.Login values. A panel that slides in lists every tag fetched from the
 * server; its confirm button copies the checked tags into the selected list shown on the form.
 * Saving from the operate menu runs a chain of requests: checkName checks the nickname, then
 * completeInfo posts the profile, then refreshData stores it locally, and uploadPic runs only when
 * an avatar bitmap is held. The avatar comes from PopupWindowPhoto, onActivityResult and the
 * system crop activity, which write the image to path and keep it in bmp.
 */
package com.brirebex.musicclient.googleplay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.brirebex.musicclient.adapter.AdapterLogininfoType;
import com.brirebex.musicclient.adapter.AdapterLogininfoTypeTotal;
import com.brirebex.musicclient.api.LoginInfoTag;
import com.brirebex.musicclient.util.InfoUtils;
import com.brirebex.musicclient.util.JSONLogin;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.widget.PopupWindowPhoto;
import com.brirebex.musicclient.widget.RoundImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click, checkbox and tag-count listener, so every widget callback lands in the
 * methods below.
 */
public class ActivityLoginInfo extends ActivityBase implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, AdapterLogininfoTypeTotal.TextCheckListener {

	private EditText edit_name, edit_sign;
	private CheckBox check_man, check_girl;

	private View view;
	private RoundImageView img_user;
	private LinearLayout linear_add;

	private Animation anim_visible, anim_gone;

	/**
	 * True while the tag panel is open; onKeyDown reads it so that Back closes the panel instead
	 * of the screen.
	 */
	private boolean mIsShowSelectList = false;

	/**
	 * list_total backs the full tag list in the panel, and list_sel backs the tags chosen for the
	 * profile and sent by completeInfo.
	 */
	private List<LoginInfoTag> list_total;
	private List<LoginInfoTag> list_sel;

	private FrameLayout frame;
	private TextView text_num;
	private ListView listview_type_sel;
	private Button btn_complete_type;

	private ProgressDialog progress;
	private PopupWindowPhoto pop_photo;

	/**
	 * Non-null only after an avatar was picked; completeInfo uses this to decide whether uploadPic
	 * runs after the profile is saved.
	 */
	private Bitmap bmp;
	private AdapterLogininfoType adapter;
	private AdapterLogininfoTypeTotal adapter_total;

	/**
	 * Single file that the picked avatar is written to and later uploaded from; each new pick
	 * overwrites it.
	 */
	private String path;

	public static void toActivityLoginInfo(Activity activity) {
		Intent mIntent = new Intent(activity, ActivityLoginInfo.class);
		activity.startActivity(mIntent);
	}

	/**
	 * Replaces any existing file at path; a null bitmap writes nothing, and if the file cannot be
	 * opened the error is printed and no file is left. Quality 100 matters for JPEG only, since
	 * PNG is lossless.
	 */
	public static void savePic(Bitmap bitmap, Bitmap.CompressFormat format, String path) {
		if (bitmap != null) {
			File file = new File(path);
			if (file.exists()) {
				file.delete();
			}
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(file);
				bitmap.compress(format, 100, out);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				if (out != null) {
					try {
						out.flush();
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_logininfo);
		// initView must run before initTypeView, because it creates list_total and list_sel, which
		// initTypeView hands to the adapters and fills.
		initView();
		initTypeView();
		initAnim();
		// Set after the views are built; it is first read only when the user taps the avatar or a
		// picker result arrives.
		path = MRadar.SDPath.SDPATH_DORESO_IMAGE + "picuser.jpg";
		InfoUtils.saveLoginInfoTips(getApplicationContext());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Releases the picked avatar's pixels when the screen goes away.
			if (bmp != null) {
				bmp.recycle();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initView() {
		setTitle(R.string.logininfo_title);
		showBackBtn();
		setOperateMenuBackground(R.drawable.sel_list_item);
		setOperateMenuText(R.string.logininfo_complete);
		setOperateMenuTextColor(getResources().getColor(R.color.operate_menu_text_color));

		img_user = (RoundImageView) findViewById(R.id.img_user);
		img_user.setOnClickListener(this);

		edit_name = (EditText) findViewById(R.id.edit_name);
		edit_sign = (EditText) findViewById(R.id.edit_sign);

		if (!TextUtils.isEmpty(MRadar.Login.NAME)) {
			edit_name.setText(MRadar.Login.NAME);
			// Puts the cursor after the prefilled name.
			edit_name.setSelection(MRadar.Login.NAME.length());
		}
		if (!TextUtils.isEmpty(MRadar.Login.IDESC)) {
			edit_sign.setText(MRadar.Login.IDESC);
		}

		view = findViewById(R.id.view);
		linear_add = (LinearLayout) findViewById(R.id.linear_add);
		linear_add.setOnClickListener(this);

		listview_type_sel = (ListView) findViewById(R.id.listview_type_sel);

		check_man = (CheckBox) findViewById(R.id.check_man);
		check_girl = (CheckBox) findViewById(R.id.check_girl);
		// The listeners are attached before the gender is restored below, so setChecked there also
		// runs onCheckedChanged and writes MRadar.Login.GENDER.
		check_man.setOnCheckedChangeListener(this);
		check_girl.setOnCheckedChangeListener(this);

		AppMRadar.getInstance().getFinalBitmap().display(img_user, MRadarUtil.LoginUtil.getIconUrl(), false);
		if (MRadar.Login.GENDER == 0) {
			check_man.setChecked(true);
		} else if (MRadar.Login.GENDER == 1) {
			check_girl.setChecked(true);
		} else {
			check_man.setChecked(true);
		}
		list_total = new ArrayList<LoginInfoTag>();
		list_sel = new ArrayList<LoginInfoTag>();

		progress = new ProgressDialog(this);
		progress.setMessage(MRadarUtil.getString(getApplicationContext(), R.string.loading));
	}

	private void initTypeView() {
		frame = (FrameLayout) findViewById(R.id.frame);
		frame.setOnClickListener(this);
		text_num = (TextView) findViewById(R.id.text_num);
		btn_complete_type = (Button) findViewById(R.id.btn_complete_type);
		btn_complete_type.setOnClickListener(this);
		ListView listview_type_total = (ListView) findViewById(R.id.listview_type_total);
		adapter_total = new AdapterLogininfoTypeTotal(getApplicationContext(), list_total);
		adapter_total.setListener(this);
		listview_type_total.setAdapter(adapter_total);

		try {
			// Rebuilds the current selection from the stored tag JSON, an array of objects with
			// tag_id and tag_name; if parsing fails partway, the tags read before the error stay
			// in list_sel.
			JSONArray array = new JSONArray(MRadar.Login.TAG);
			int size = array.length();
			for (int i = 0; i < size; i++) {
				JSONObject info = array.getJSONObject(i);
				String tag_id = info.getString("tag_id");
				String tagName = info.getString("tag_name");
				LoginInfoTag loginInfoTag = new LoginInfoTag();
				loginInfoTag.setTag_id(tag_id);
				loginInfoTag.setTag_name(tagName);
				list_sel.add(loginInfoTag);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		adapter = new AdapterLogininfoType(getApplicationContext(), list_sel);
		listview_type_sel.setAdapter(adapter);
	}

	private void initAnim() {
		anim_visible = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.in_right_to_left);
		// Fill-after keeps the panel at its final slide position once the animation ends.
		anim_visible.setFillAfter(true);
		anim_gone = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.out_left_to_right);
		anim_gone.setFillAfter(true);
		anim_visible.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// Taps are blocked while the panel slides, so a second animation cannot start on
				// top of a running one.
				linear_add.setClickable(false);
				frame.setClickable(false);
				btn_complete_type.setClickable(false);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				linear_add.setClickable(true);
				frame.setClickable(true);
				btn_complete_type.setClickable(true);
				// The full tag list is requested only once the panel is on screen, not when the
				// screen opens.
				getTagList();
			}
		});
		anim_gone.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				linear_add.setClickable(false);
				frame.setClickable(false);
				btn_complete_type.setClickable(false);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				linear_add.setClickable(true);
				frame.setClickable(true);
				btn_complete_type.setClickable(true);

				// After sliding out, the panel and the overlay are hidden, and the kept end
				// transformation is cleared so the next slide-in starts fresh.
				frame.setVisibility(View.INVISIBLE);
				frame.clearAnimation();
				view.setVisibility(View.INVISIBLE);
			}
		});
	}

	private void refreshData() {
		// Mirrors the values just accepted by the server into the local login store.
		MRadarUtil.LoginUtil.saveLoginInfo(getApplicationContext(), "logininfogender", MRadar.Login.GENDER);
		MRadarUtil.LoginUtil.saveLoginInfo(getApplicationContext(), "logininfoname", edit_name.getText()
				.toString());
		MRadarUtil.LoginUtil.saveLoginInfo(getApplicationContext(), "logininfoidesc", edit_sign.getText()
				.toString());
		// The chosen tags are saved too: otherwise the screen opened again shows the old ones,
		// and the next save sends them back to the server.
		JSONArray tags = new JSONArray();
		try {
			for (LoginInfoTag tag : list_sel) {
				// Writes each tag in the same tag_id and tag_name form that initTypeView parses.
				tags.put(new JSONObject().put("tag_id", tag.getTag_id()).put("tag_name", tag.getTag_name()));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		MRadarUtil.LoginUtil.saveLoginInfo(getApplicationContext(), "tag", tags.toString());
	}

	private void getTagList() {
		// Requests the tags only while none are loaded, so each panel opening retries until a
		// non-empty list arrives.
		if (list_total.size() <= 0) {
			RequestParams params = new RequestParams();
			params.add("lang", MRadarUtil.getCountry(getApplicationContext()));
			MRadarRestClient.get("http://music.app.example/apptest/v2.php/sns/user/get_taglist", params,
					new JsonHttpResponseHandler() {
				@Override
				public void onStart() {
					super.onStart();
					// The dialog may already be up, so it is shown only if it is not showing.
					if (!progress.isShowing()) {
						progress.show();
					}
				}

				@Override
				public void onFinish() {
					super.onFinish();
					progress.dismiss();
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
					super.onSuccess(statusCode, headers, response);
					// Replaces the list rather than appending, then refreshes the panel; an empty
					// reply is reported as a load failure.
					list_total.clear();
					list_total.addAll(JSONLogin.getLoginInfoTagList(response));
					adapter_total.notifyDataSetChanged();
					if (list_total.size() == 0) {
						MRadarUtil.show(getApplicationContext(), R.string.loadfail);
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					super.onFailure(statusCode, headers, responseString, throwable);
					MRadarUtil.show(getApplicationContext(), R.string.loadfail);
				}
			});
		}
	}

	private void checkName(final String name) {
		// With no uid, the app's init routine is called before uid is read into the request.
		if (TextUtils.isEmpty(MRadar.Login.UID)) {
			AppMRadar.getInstance().init();
		}
		RequestParams params = new RequestParams();
		params.add("uid", MRadar.Login.UID);
		params.add("nickname", MRadarUtil.encode(edit_name.getText().toString().trim()));
		Logger.e("TOken", MRadar.Login.UID);
		// The progress dialog shown in onStart stays up on success, through completeInfo and
		// uploadPic; only the failure branches here dismiss it.
		MRadarRestClient.post("https://music.app.example/apptest/v2.php/sns/user/check_nickname?token="
				+ MRadar.Login.TOKEN, params,
				new TextHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, String responseString) {
						try {
							JSONObject json = new JSONObject(responseString);
							// Status is read before the success check, so a reply without an
							// integer status lands in the catch and is reported as a failure.
							int status = json.getInt("status");
							if (JSONLogin.isSuccess(responseString)) {
								completeInfo(name);
							} else if (status == 0) {
								progress.dismiss();
								// A "not login" reply ends the session: the stored login is
								// cleared and the login screen is opened.
								if (json.optString("msg", "").equals("not login")) {
									finish();
									MRadarUtil.LoginUtil.clearLoginInfo(ActivityLoginInfo.this);
									ActivityLogin.toActivity(ActivityLoginInfo.this);
								} else {
									MRadarUtil.show(getApplicationContext(), R.string.logininfo_name_error2);
								}
							} else {
								progress.dismiss();
								MRadarUtil.show(getApplicationContext(), R.string.logininfo_name_error1);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							progress.dismiss();
							MRadarUtil.show(getApplicationContext(), R.string.dofail);
						}
						Logger.e("onSuccess responseString", responseString);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						progress.dismiss();
						throwable.printStackTrace();
						MRadarUtil.show(getApplicationContext(), R.string.dofail);

						Logger.e("onFailure   responseString", "onFailure:" + responseString);
					}

					@Override
					public void onStart() {
						super.onStart();
						progress.show();
					}

				});
	}

	private void closeInput() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the overlay view's window token, which belongs to this activity's window.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	private void completeInfo(String name) {
		RequestParams params = new RequestParams();
		params.add("uid", MRadar.Login.UID);
		params.add("nickname", MRadarUtil.encode(name));
		params.add("idesc", MRadarUtil.encode(edit_sign.getText().toString()));
		params.add("sex", MRadar.Login.GENDER + "");
		// Builds a bracketed id list without quotes, for example tag ids 3 and 7 give "[3,7]", and
		// no tags give "[]".
		StringBuilder tag = new StringBuilder("[");
		for (int i = 0; i < list_sel.size(); i++) {
			if (i != 0) {
				tag.append("," + list_sel.get(i).getTag_id());
			} else {
				tag.append(list_sel.get(i).getTag_id());
			}
		}
		tag.append("]");
		params.add("tag", tag.toString());
		MRadarRestClient.post("https://music.app.example/apptest/v2.php/sns/user/update_private_info?token="
				+ MRadar.Login.TOKEN, params,
				new TextHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, String responseString) {
						if (JSONLogin.isSuccess(responseString)) {
							// Local data is refreshed before the avatar upload, so the stored
							// profile matches the server even if that upload then fails.
							refreshData();
							if (bmp == null) {
								progress.dismiss();
								MRadarUtil.show(getApplicationContext(), R.string.dosuccess);
								// No new avatar means the chain ends here with success.
								finish();
							} else {
								uploadPic();
							}
						} else {
							progress.dismiss();
							MRadarUtil.show(getApplicationContext(), R.string.dofail);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						progress.dismiss();
						MRadarUtil.show(getApplicationContext(), R.string.dofail);
					}
				});
	}

	private void uploadPic() {
		RequestParams params = new RequestParams();
		params.put("uid", MRadar.Login.UID);
		File file = new File(path);
		try {
			// If the file is missing, the error is printed and the request is still sent without
			// an icon.
			params.put("icon", file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		MRadarRestClient.post("https://music.app.example/apptest/v2.php/sns/user/update_icon?token="
				+ MRadar.Login.TOKEN, params,
				new TextHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, String responseString) {
						progress.dismiss();
						if (JSONLogin.isSuccess(responseString)) {
							// The new avatar's address is kept too: the screens show the login's icon.
							try {
								// Reads data.photourl from the reply; if that field is absent, the
								// error is printed and the screen still closes with success.
								MRadarUtil.LoginUtil.saveLoginInfo(getApplicationContext(), "icon",
										new JSONObject(responseString).getJSONObject("data").getString("photourl"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							finish();
							MRadarUtil.show(getApplicationContext(), R.string.dosuccess);
						} else {
							MRadarUtil.show(getApplicationContext(), R.string.dofail);
						}
						Logger.e("onSuccess responseString1111", responseString);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						MRadarUtil.show(getApplicationContext(), R.string.dofail);
						progress.dismiss();
						throwable.printStackTrace();
						Logger.e("onFailure   responseString1111", "onFailure:" + responseString);
					}

					@Override
					public void onStart() {
						super.onStart();
					}

				});
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Keeps exactly one box checked: clearing one checks the other. For example, tapping an
		// already checked first box unchecks it, which checks the second box and sets the gender
		// to 1.
		switch (buttonView.getId()) {
		case R.id.check_man:
			if (isChecked) {
				MRadar.Login.GENDER = 0;
				check_girl.setChecked(false);
			} else {
				check_girl.setChecked(true);
			}
			break;
		case R.id.check_girl:
			if (isChecked) {
				MRadar.Login.GENDER = 1;
				check_man.setChecked(false);
			} else {
				check_man.setChecked(true);
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_user:
			closeInput();
			// The photo popup is built on first use and reused afterwards, anchored to the overlay
			// view and writing to path.
			if (pop_photo == null) {
				pop_photo = new PopupWindowPhoto(this, view, path);
			}
			pop_photo.show();
			break;
		case R.id.linear_add:
			// The overlay is shown before the panel slides in; the slide-out's end listener hides
			// both again.
			view.setVisibility(View.VISIBLE);
			frame.startAnimation(anim_visible);
			mIsShowSelectList = true;
			closeInput();
			break;
		case R.id.frame:
			// Tapping outside the list closes the panel and discards its changes; only the confirm
			// button below copies them.
			frame.startAnimation(anim_gone);
			mIsShowSelectList = false;
			break;
		case R.id.btn_complete_type:
			frame.startAnimation(anim_gone);
			mIsShowSelectList = false;
			// Replaces the whole selection with the panel's checked tags.
			list_sel.clear();
			list_sel.addAll(adapter_total.getList());
			adapter.notifyDataSetChanged();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled pickers are ignored.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case PopupWindowPhoto.CROP:
				// Frees the previous avatar before replacing it.
				if (bmp != null) {
					bmp.recycle();
					bmp = null;
				}
				Bundle extras = data.getExtras();
				if (extras != null) {
					bmp = extras.getParcelable("data");
				}
				// The cropped bitmap is saved as JPEG and read back, so bmp and the upload both
				// come from the same file. With no extras, nothing is written and whatever file
				// already sits at path is decoded.
				savePic(bmp, Bitmap.CompressFormat.JPEG, path);
				bmp = BitmapFactory.decodeFile(path);
				img_user.setImageBitmap(bmp);
				break;
			case PopupWindowPhoto.PHOTO:
				Uri uri = data.getData();
				// Some pickers return a bitmap instead of a URI; that bitmap is written to path as
				// PNG and its file URI is cropped instead.
				if (uri == null) {
					Bundle bundle = data.getExtras();
					if (bundle != null) {
						bmp = bundle.getParcelable("data");
						savePic(bmp, Bitmap.CompressFormat.PNG, path);
						uri = Uri.fromFile(new File(path));
					}
				}
				startPhotoZoom(uri, 500);
				break;
			}
		}
	}

	/**
	 * Asks the system crop activity for a square image of the given size returned in the result
	 * data; the result comes back to the CROP case of onActivityResult.
	 */
	private void startPhotoZoom(Uri uri, int size) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX,outputY 是剪裁图片的宽高
		intent.putExtra("outputX", size);
		intent.putExtra("outputY", size);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", true);
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

		startActivityForResult(intent, PopupWindowPhoto.CROP);
	}

	@Override
	public void checkChange(int num) {
		// Called by the tag adapter with the number of checked tags, shown on the panel.
		text_num.setText(num + "");
	}

	@Override
	protected void onOperateMenuClicked() {
		super.onOperateMenuClicked();
		final String name = edit_name.getText().toString().trim();
		// The name is trimmed first, so a name of only spaces is rejected here and no request is
		// made.
		if (!TextUtils.isEmpty(name)) {
			checkName(name);
		} else {
			MRadarUtil.show(getApplicationContext(), R.string.logininfo_name_error);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Back while the panel is open only slides the panel out and consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK && mIsShowSelectList) {
			frame.startAnimation(anim_gone);
			mIsShowSelectList = false;
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
