/*
 * Lists the users who follow a given user and lets the viewer follow or unfollow each of them.
 * toActivity sends a signed-out viewer to the login screen instead of opening the list. onCreate
 * reads the target uid and name, sets the title and calls refresh. refresh posts to the followers
 * endpoint with the login token in the URL params and both uids in the body. A JSON array reply
 * fills mUserList, and a JSON object reply goes to the login check. Row taps go through
 * ViewHolderFan: the follow button opens a confirm dialog that calls follow or defollow, and other
 * taps open that user's profile. One shared progress dialog covers all three requests.
 */
package com.brirebex.musicclient.googleplay;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brirebex.musicclient.orm.social.OrmUser;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.widget.RoundImageView;
import com.brirebex.musicclient.widget.TopicUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityFanList extends ActivityBase {
    /**
     * Tag for the Logger lines written by the request callbacks.
     */
    public static final String TAG = "ActivityFanList";

    public static void toActivity(Context context, String uid, String name) {
        // Login state is read from the static MRadar.Login.UID. An empty or null value counts as
        // signed out, so the list is not opened; the user is sent to login and shown a toast.
        if (TextUtils.isEmpty(MRadar.Login.UID)) {
            ActivityLogin.toActivity(context);
            MRadarUtil.show(context, R.string.login_login);
        } else {
            context.startActivity(new Intent(context, ActivityFanList.class).
                    putExtra("obj_uid", uid).putExtra("name", name));
        }
    }

    private ProgressDialog progress;
    private ListView mListView;
    private String uid;
    private String name;
    /**
     * Backs FanAdapter. Each ViewHolderFan.mPosition indexes into this list, so a change to it
     * must be followed by notifyDataSetChanged.
     */
    private ArrayList<OrmUser> mUserList = new ArrayList<OrmUser>();
    private FanAdapter mAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fan_list);
        uid = getIntent().getStringExtra("obj_uid");
        name = getIntent().getStringExtra("name");
        // The viewer's own uid gets the own-fans title. Otherwise every "%" in the template is
        // replaced by name; for example, a template "% fans" with name "Ann" gives "Ann fans".
        if (MRadar.Login.UID.equals(uid)) {
            setTitle(R.string.personal_fan_title);
        } else {
            setTitle(MRadarUtil.getString(getApplicationContext(), R.string.common_others_fans).replace("%", name));

        }

        showBackBtn();

        mListView = (ListView) findViewById(R.id.listview);
        mAdapter = new FanAdapter();
        mListView.setAdapter(mAdapter);

        progress = new ProgressDialog(this);
        progress.setMessage(MRadarUtil.getString(getApplicationContext(), R.string.loading));

        refresh();
    }

    private void refresh() {
        // The dialog is shown before the request, and each response callback below dismisses it.
        progress.show();
        RequestParams paramsUrl = new RequestParams();
        // The token goes in the URL params and the two uids go in the post body, which is why post
        // takes two separate RequestParams.
        paramsUrl.put("token", MRadar.Login.TOKEN);
        RequestParams paramsPost = new RequestParams();
        paramsPost.put("obj_uid", uid);
        paramsPost.put("uid", MRadar.Login.UID);

        MRadarRestClient.post("https://api.app-host.example/apptest/v2.php/sns/user/get_followed_by_list", paramsUrl, paramsPost, new JsonHttpResponseHandler() {
            // An object reply carries no list. It is handed to LoginUtil.checkLogin, and nothing
            // is added to the list.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Logger.e(TAG, "onSuccess = " + response.toString());
                progress.dismiss();
                MRadarUtil.LoginUtil.checkLogin(mContext, response);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                Logger.e(TAG, "onSuccess = " + response.toString());
                progress.dismiss();
                // The parsed users are appended to the current list, not swapped in for it, and
                // the list view is then redrawn.
                List<OrmUser> users = TopicUtil.parseAndSaveUserJSON(response);
                mUserList.addAll(users);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Logger.e(TAG, "onFailure statusCode = " + statusCode + " responseString = " + responseString);
                progress.dismiss();
                Toast.makeText(getApplicationContext(), R.string.loadfail, Toast.LENGTH_SHORT).show();
            }

            // A failed request with no body or a JSON body arrives here, not in the String overload.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // String.valueOf turns a missing body into the text "null", so the String handler
                // can still log it and show the toast.
                onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
            }
        });
    }

    private void onFollowClicked(ViewHolderFan holder) {
        // mPosition was set when getView last bound this row, so the dialog acts on the user that
        // row shows.
        final OrmUser user = mUserList.get(holder.mPosition);
        View root = LayoutInflater.from(mContext).inflate(R.layout.dialog_personal_fan, null);
        final Dialog dialog = new Dialog(mContext, R.style.TransparentDialog);
        dialog.setContentView(root);

        TextView msg = (TextView) root.findViewById(R.id.msg);
        // Both the question and the action taken on yes follow isFollowedByMe: a followed user
        // gets the unfollow prompt and defollow, and any other user gets follow.
        msg.setText(user.isFollowedByMe() ? R.string.personal_defollow : R.string.personal_follow);

        TextView no = (TextView) root.findViewById(R.id.left);
        no.setText(R.string.no);
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView yes = (TextView) root.findViewById(R.id.right);
        yes.setText(R.string.yes);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirm dialog is closed first so it does not stay on screen under the
                // progress dialog.
                dialog.dismiss();
                if (user.isFollowedByMe()) {
                    defollow(user);
                } else {
                    follow(user);
                }
            }
        });

        dialog.show();
    }

    private void follow(final OrmUser user) {
        progress.show();
        RequestParams paramsUrl = new RequestParams();
        paramsUrl.put("token", MRadar.Login.TOKEN);
        RequestParams paramsPost = new RequestParams();
        paramsPost.put("uid", MRadar.Login.UID);
        paramsPost.put("obj_uid", String.valueOf(user.getUserID()));

        MRadarRestClient.post("https://api.app-host.example/apptest/v2.php/sns/user/follow", paramsUrl, paramsPost, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Logger.e(TAG, "onSuccess = " + response.toString());
                progress.dismiss();
                // optInt returns 0 when status is missing or not a number, so such replies also go
                // to checkLogin. Status 1 means the follow went through and the cached row is
                // updated. Any other value only dismisses the dialog.
                int status = response.optInt("status");
                if (status == 0) {
                    MRadarUtil.LoginUtil.checkLogin(ActivityFanList.this, response);
                } else if (status == 1) {
                    updateSquareFollowed(user.getUserID());
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Logger.e(TAG, "onFailure statusCode = " + statusCode + " responseString = " + responseString);
                progress.dismiss();
                Toast.makeText(getApplicationContext(), R.string.loadfail, Toast.LENGTH_SHORT).show();
            }

            // A failed request with no body or a JSON body arrives here, not in the String overload.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
            }

        });
    }

    private void defollow(final OrmUser user) {
        progress.show();
        RequestParams paramsUrl = new RequestParams();
        paramsUrl.put("token", MRadar.Login.TOKEN);
        RequestParams paramsPost = new RequestParams();
        paramsPost.put("uid", MRadar.Login.UID);
        paramsPost.put("obj_uid", String.valueOf(user.getUserID()));
        // Same request shape as follow, only the endpoint differs; the reply is read the same way.
        MRadarRestClient.post("https://api.app-host.example/apptest/v2.php/sns/user/unfollow", paramsUrl, paramsPost, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Logger.e(TAG, "onSuccess = " + response.toString());
                progress.dismiss();
                int status = response.optInt("status");
                if (status == 0) {
                    MRadarUtil.LoginUtil.checkLogin(ActivityFanList.this, response);
                } else if (status == 1) {
                    // updateSquareFollowed toggles whatever state the row holds, so follow and
                    // unfollow share it.
                    updateSquareFollowed(user.getUserID());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Logger.e(TAG, "onFailure statusCode = " + statusCode + " responseString = " + responseString);
                progress.dismiss();
                Toast.makeText(getApplicationContext(), R.string.loadfail, Toast.LENGTH_SHORT).show();
            }

            // A failed request with no body or a JSON body arrives here, not in the String overload.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
            }

        });
    }

    /**
     * 切换列表中该用户的关注状态：0与2互换，1与3互换
     */
    private void updateSquareFollowed(String obj_uid) {
        // Scans for the first user whose id matches and stops there. Example: a row at 3 becomes
        // 1, so getView moves it from the plain selector to the gray one with the relationship1
        // text. Values outside 0 to 3 are left as they are.
        for (OrmUser user : mUserList) {
            if (user.getUserID().equals(obj_uid)) {
                switch (user.getRelationship()) {
                    case 0:
                        user.setRelationship(2);
                        break;
                    case 1:
                        user.setRelationship(3);
                        break;
                    case 2:
                        user.setRelationship(0);
                        break;
                    case 3:
                        user.setRelationship(1);
                        break;
                }
                break;
            }
        }
        // The list is redrawn even when no id matched.
        mAdapter.notifyDataSetChanged();
    }

    private void onIconClicked(ViewHolderFan holder) {
        final OrmUser user = mUserList.get(holder.mPosition);
        // The current follow state is passed along so the profile screen opens showing it.
        ActivityOthers.toActivity(mContext, user.getUserID(), user.getUserName(), user.getIconUrl(), user.isFollowedByMe());
    }

    /**
     * Each inflated row gets one holder, set both as the row's tag and as the click listener for
     * the row and its follow button. mPosition is rewritten on every bind because a recycled row
     * shows a different user.
     */
    class ViewHolderFan implements View.OnClickListener {
        int mPosition;
        RoundImageView mIcon;
        TextView mTvName;
        TextView mFollow;

        @Override
        public void onClick(View v) {
            // Only the follow button's id leads to the follow dialog; a tap anywhere else on the
            // row opens the profile.
            switch (v.getId()) {
                case R.id.follow:
                    onFollowClicked(this);
                    break;
                default:
                    onIconClicked(this);
                    break;
            }
        }
    }

    class FanAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mUserList.size();
        }

        @Override
        public Object getItem(int position) {
            return mUserList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The ids are list positions, so they shift whenever users are added ahead of a row.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // New rows get their holder and listeners once. Recycled rows reuse them, so only the
            // data below is bound again.
            if (convertView == null) {
                ViewHolderFan holder = new ViewHolderFan();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_personal_fan, parent, false);
                convertView.setTag(holder);

                holder.mIcon = (RoundImageView) convertView.findViewById(R.id.icon);
                holder.mTvName = (TextView) convertView.findViewById(R.id.name);
                holder.mFollow = (TextView) convertView.findViewById(R.id.follow);
                holder.mFollow.setOnClickListener(holder);
                convertView.setOnClickListener(holder);
            }

            OrmUser user = mUserList.get(position);
            ViewHolderFan holder = (ViewHolderFan) convertView.getTag();
            holder.mPosition = position;
            holder.mTvName.setText(user.getUserName());
            // A null or empty icon URL falls back to the default icon. The icon is set in both
            // branches so a recycled row never keeps the last user's picture.
            if (!TextUtils.isEmpty(user.getIconUrl())) {
                AppMRadar.getInstance().getFinalBitmap().display(holder.mIcon, user.getIconUrl(),false);
            } else {
                holder.mIcon.setImageResource(R.drawable.user_icon);
            }

            // The viewer's own row hides the follow button. The other branch sets it visible
            // again, which a recycled row that was hidden needs.
            if (user.getUserID().equals(MRadar.Login.UID)) {
                holder.mFollow.setVisibility(View.GONE);
            } else {
                if (user.getRelationship() == 1) {
                    holder.mFollow.setBackgroundResource(R.drawable.personal_fan_follow_gray_selector);
                    holder.mFollow.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.relationship1), null, null, null);
                    holder.mFollow.setText(R.string.relationship1);
                } else if (user.getRelationship() == 2) {
                    holder.mFollow.setBackgroundResource(R.drawable.personal_fan_follow_gray_selector);
                    holder.mFollow.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.relationship2), null, null, null);
                    holder.mFollow.setText(R.string.relationship2);
                } else if (user.getRelationship() == 3) {
                    holder.mFollow.setBackgroundResource(R.drawable.personal_fan_follow_selector);
                    holder.mFollow.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.relationship3), null, null, null);
                    holder.mFollow.setText(R.string.relationship3);
                } else {
                    // Relationship 0 and any value other than 1, 2 or 3 get the same look as
                    // relationship 3.
                    holder.mFollow.setBackgroundResource(R.drawable.personal_fan_follow_selector);
                    holder.mFollow.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.relationship3), null, null, null);
                    holder.mFollow.setText(R.string.relationship3);
                }
                holder.mFollow.setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }

}
