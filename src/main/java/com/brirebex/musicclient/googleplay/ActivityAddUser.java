/*
 * Lets the logged-in user search for other users by keyword. The screen shows the current
 * account's name, and its email when there is one, above a search box whose clear icon appears
 * only while the box holds text. The search button and the keyboard's search or Enter key all run
 * search, which checks its guards, sends the query with the user's uid, and fills mUserList from
 * the reply through parseJsonSearch. The list and its adapter share one ArrayList that is cleared
 * and refilled in place. The progress dialog marks a search that is still running.
 */
package com.brirebex.musicclient.googleplay;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brirebex.musicclient.adapter.AdapterUsers;
import com.brirebex.musicclient.orm.social.OrmUser;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.util.NetUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityAddUser extends ActivityBase implements View.OnClickListener {

    private EditText editText;
    private TextView tv_info;
    /**
     * Handed to AdapterUsers when the adapter is created, then cleared and refilled in place on
     * each search and followed by notifyDataSetChanged.
     */
    private List<OrmUser> mUserList = new ArrayList<OrmUser>();
    private ListView mListView;
    private AdapterUsers mAdapterUsers;
    private ImageView iv_clear;
    /**
     * Also serves as the busy flag: search returns early while this dialog is showing.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Starts this screen with no extras; the account details it shows come from MRadar.Login.
     */
    public static void toActivity(Context context) {
        Intent intent = new Intent(context, ActivityAddUser.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.adduser);

        initView();
    }

    private void initView() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(MRadarUtil.getString(this, R.string.loading));
        findViewById(R.id.iv_back).setOnClickListener(this);
        editText = (EditText) findViewById(R.id.edittext);
        tv_info = (TextView) findViewById(R.id.tv_info);
        mListView = (ListView) findViewById(R.id.pulluplistview);
        iv_clear = (ImageView) findViewById(R.id.iv_clear);
        iv_clear.setOnClickListener(this);
        findViewById(R.id.search).setOnClickListener(this);
        String txt_info = "";
        // Account info appears only when a uid is set; with no email it is one line (label plus
        // name), otherwise a second line adds the email label and address.
        if (!TextUtils.isEmpty(MRadar.Login.UID)) {
            if (TextUtils.isEmpty(MRadar.Login.EMAIL)) {
                txt_info = MRadarUtil.getString(this, R.string.adduser_username) + MRadar.Login.NAME;
            } else {
                txt_info = MRadarUtil.getString(this, R.string.adduser_username) + MRadar.Login.NAME
                        + "\n" + MRadarUtil.getString(this, R.string.adduser_useremail)
                        + MRadar.Login.EMAIL;
            }
        }
        tv_info.setText(txt_info);

        mAdapterUsers = new AdapterUsers(this, mUserList, MRadar.Login.UID);
        mListView.setAdapter(mAdapterUsers);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Matches either the IME search action or a raw Enter key; returning true marks
                // the event as handled, so the editor does nothing more with it.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (null != event && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // 回车键的处理()
                    Logger.e(TAG, "onEditorAction");
                    search();
                    return true;
                }
                return false;
            }
        });
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the field rather than s; the icon shows for any non-empty text, even
                // spaces only, although search trims them away.
                String content = editText.getText().toString();
                if (content.length() > 0) {
                    iv_clear.setVisibility(View.VISIBLE);
                } else {
                    iv_clear.setVisibility(View.GONE);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void search() {
        // Stops overlapping requests, such as a second tap or a second Enter event that arrives
        // while the first search's dialog is up.
        if (mProgressDialog.isShowing()) {
            return;
        }
        // Network is checked before the query, so when offline the user sees the connection error
        // even if the box is empty.
        if (!NetUtil.isNetworkEnable(this)) {
            MRadarUtil.show(this, R.string.connect_error);
            return;
        }
        // Trimmed, so "  bob " is sent as "bob" and a box holding only spaces counts as empty.
        String query = editText.getText().toString().trim();

        if (TextUtils.isEmpty(query)) {
            // 提示 不能为空
            MRadarUtil.show(this, R.string.text_search_invalid_keyword);
            return;
        } else {
            // The keyboard is hidden before the dialog appears, while the edit text still has
            // focus.
            closeInput();
            mProgressDialog.show();
            String url = "https://app.vendor.example/v4/user/find";
            RequestParams mRequestParams = new RequestParams();
            mRequestParams.put("query", query);
            mRequestParams.put("uid", MRadar.Login.UID);
            MRadarRestClient.get(url, mRequestParams, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    com.doreso.sdk.utils.Logger.e(TAG, response.toString());
                    // Results replace the previous list instead of adding to it; an empty reply
                    // clears the list, shows the info text again and shows a no-results message.
                    mUserList.clear();
                    mUserList.addAll(parseJsonSearch(response));
                    mAdapterUsers.notifyDataSetChanged();
                    if (mUserList.size() > 0) {
                        tv_info.setVisibility(View.GONE);
                    } else {
                        tv_info.setVisibility(View.VISIBLE);
                        MRadarUtil.show(mContext, R.string.noinfo);
                    }
                    Logger.e(TAG, "size:" + mUserList.size());
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString,
                        Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    // On failure the old results stay on screen and only a message is shown.
                    MRadarUtil.show(ActivityAddUser.this, R.string.dofail);
                }

                @Override
                public void onFinish() {
                    // Runs after either success or failure, so the dialog closes in both cases and
                    // search can run again.
                    super.onFinish();
                    mProgressDialog.dismiss();
                }

            });
        }
    }

    private void closeInput() {
        // With no focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Maps the reply's "data" array to OrmUser objects; a missing or non-array "data" gives an
     * empty list, and each absent field falls back to 0 or an empty string, so {"uid":"7"} yields
     * a user with id "7", an empty name and gender 0.
     */
    private List<OrmUser> parseJsonSearch(JSONObject jsonObject) {
        List<OrmUser> mOrmUsers = new ArrayList<OrmUser>();
        JSONArray jsonArray = jsonObject.optJSONArray("data");
        if (jsonArray == null) {
            return mOrmUsers;
        }

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject mObject = jsonArray.optJSONObject(i);
            OrmUser mUser = new OrmUser();
            mUser.setGender(mObject.optInt("sex", 0));
            mUser.setIconUrl(mObject.optString("photourl", ""));
            mUser.setRelationship(mObject.optInt("relationship", 0));
            mUser.setScore(mObject.optInt("score", 0));
            mUser.setUserID(mObject.optString("uid", ""));
            mUser.setUserName(mObject.optString("nickname", ""));
            mUser.setTag(mObject.optString("idesc", ""));
            mOrmUsers.add(mUser);
        }
        return mOrmUsers;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search:
                search();
                break;
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_clear:
                // Clearing the text fires the TextWatcher, which hides this icon again.
                editText.setText("");
                break;

            default:
                break;
        }
    }
}
