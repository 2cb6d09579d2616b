/*
 * Runs as a started Android service that, on each start with the pullMsg action, fetches notices
 * and messages for the logged-in user from the server and stores them in the per-user social
 * database. Notices take two requests: the first returns notice ids, and the second fetches the
 * entities for at most twenty of them. Messages are fetched incrementally, starting after the
 * newest stored post time. Both paths report completion through MsgManager.endPullMsg. Two boolean
 * flags stop a later start from issuing an overlapping request of the same kind, and the database
 * helper is opened in onCreate and released in onDestroy.
 */
package com.brirebex.musicclient.msg;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

import com.j256.ormlite.stmt.PreparedQuery;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brirebex.musicclient.googleplay.ActivityBase;
import com.brirebex.musicclient.googleplay.R;
import com.brirebex.musicclient.orm.social.OrmMsg;
import com.brirebex.musicclient.orm.social.OrmNotice;
import com.brirebex.musicclient.orm.social.SocialHelper;
import com.brirebex.musicclient.orm.social.SocialHelperAware;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.widget.TopicUtil;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgService extends Service {
    public static final String TAG = "MsgService";

    /**
     * Intent action that triggers a pull; a start with any other action, or with a null intent,
     * does nothing.
     */
    public static final String ACTION = "pullMsg";

    /**
     * Created in onCreate with the user id current at that moment and released in onDestroy; every
     * database access in this service goes through its getHelper.
     */
    private SocialHelperAware mSocialHelperAware;

    /**
     * Set while a message-list request is in flight and cleared in that request's onFinish.
     */
    private boolean mIsLoadingMsg;

    /**
     * Plays the same role for the notice-id request only; the follow-up entity request started
     * from its onSuccess is not covered by this flag.
     */
    private boolean mIsLoadingNotice;

    /**
     * Returning null means the service cannot be bound and is driven only through start commands.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Notices are requested before messages, but both calls only start asynchronous requests, so
     * their responses can arrive in either order. START_STICKY asks the system to recreate the
     * service after it is killed, and such a restart delivers a null intent, which the null check
     * skips.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION.equals(intent.getAction())) {
            getNoticeId();// notice id 解析成notice entity
            getMsgList();
        }
        return START_STICKY;
    }

    private void getMsgList() {
        // Guards against overlapping message requests. The flag is cleared only in onFinish.
        if (mIsLoadingMsg) {
            return;
        }
        mIsLoadingMsg = true;
        // The newest stored post time becomes the timeline parameter, so the server is asked only
        // for messages after it; 0 means no message is stored or the lookup failed.
        SocialHelper helper = mSocialHelperAware.getHelper(MRadar.Login.UID);
        final long time = getLastMsgTime(helper);
        // Divides the stored post time by 1000 with truncation, e.g. 1500000000999 becomes
        // "1500000000"; a time of 0 sends "0".
        String timeString = String.valueOf(time / 1000);
        //开始拉消息
        MsgManager.beginPullMsg();
        RequestParams urlParams = new RequestParams();
        urlParams.put("timeline", timeString);
        urlParams.put("token", MRadar.Login.TOKEN);
        RequestParams postParams = new RequestParams();
        postParams.put("uid", MRadar.Login.UID);
        MRadarRestClient.post("https://music.service.example/apptest/v2.php/sns/message/getlist", urlParams, postParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(final int statusCode, Header[] headers, JSONObject response) {
                Logger.e(TAG, "Get msg response:"+response.toString());
                // The second argument is true only when time was 0, that is, when no stored
                // message was found.
                List<OrmMsg> ormMsgList = TopicUtil.parseAndSaveMsgListJSON(response, time == 0);
                boolean isNewMsg = false;
                // endPullMsg is told there are new messages whenever parsing returned any, even if
                // the batch save below throws, because that exception is only printed.
                if (ormMsgList.size() > 0) {
                    try {
                        SocialHelper helper = mSocialHelperAware.getHelper(MRadar.Login.UID);
                        helper.saveMsgsInBatchTasks(ormMsgList);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    isNewMsg = true;
                    MsgManager.endPullMsg(getApplicationContext(), isNewMsg);
                } else {
                    MsgManager.endPullMsg(getApplicationContext(), isNewMsg);

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A failed request still ends the pull and reports no new messages, so this path
                // also follows beginPullMsg with an endPullMsg.
                Logger.e(TAG, "onFailure statusCode = " + statusCode);
                MsgManager.endPullMsg(getApplicationContext(), false);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // onFinish runs after both success and failure, so the loading flag is always reset
                // once the request finishes.
                mIsLoadingMsg = false;
            }
        });

    }

    /**
     * Finds the newest message by ordering the message table by post_time descending and taking
     * the first row; an empty table or any exception yields 0, which getMsgList treats as having
     * no history.
     */
    public long getLastMsgTime(SocialHelper helper) {
        long result = 0;
        try {
            PreparedQuery<OrmMsg> preparedQuery = helper.getDaoMsg().queryBuilder().orderBy("post_time", false).prepare();
            OrmMsg ormMsg = helper.getDaoMsg().queryForFirst(preparedQuery);
            if (ormMsg != null) {
                result = ormMsg.getPostTime();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    private void getNoticeId() {
        // Without a logged-in user id no notice request is made, but the message request in
        // onStartCommand still goes out.
        if (TextUtils.isEmpty(MRadar.Login.UID)) {
            return;
        }
        if (mIsLoadingNotice) {
            return;
        }
        mIsLoadingNotice = true;
        RequestParams urlParams = new RequestParams();
        urlParams.add("token", MRadar.Login.TOKEN);
        RequestParams postParams = new RequestParams();
        postParams.add("uid", MRadar.Login.UID);
        MRadarRestClient.post("https://music.service.example/apptest/v2.php/sns/notice/getid_class_1", urlParams, postParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.e(TAG, "Get notice id response:"+response.toString());
                // Runs before the data is parsed, so a session rejected as logged in elsewhere
                // clears the local login info while the rest of the response is still processed.
                checkLogin(response);
                try {
                    if (response.has("data")) {
                        JSONArray array = response.getJSONArray("data");
                        int size = array.length();
                        // Only the first 20 ids are sent to the entity request; any later ones are
                        // dropped for this pull.
                        if (array.length() > 20) {
                            size = 20;
                        }
                        StringBuilder sb = new StringBuilder();
                        // Joins the ids with commas and no trailing comma, e.g. data [5, 9, 12]
                        // gives "5,9,12"; an empty array gives an empty string, which is logged
                        // instead of requested.
                        for (int i = 0; i < size; i++) {
                            sb.append(array.get(i).toString());
                            if (i != size - 1) {
                                sb.append(",");
                            }
                        }

                        String ids = sb.toString();
                        if (!TextUtils.isEmpty(ids)) {
                            getNoticeEntity(ids);
                        } else {
                            Logger.i(TAG, "Get notice ids is null");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Cleared after either success or failure, which can happen before the entity
                // request started from onSuccess has finished.
                mIsLoadingNotice = false;
            }
        });

    }

    /**
     * Only a status of 0, which is also the default when the field is missing, together with the
     * exact message "not login" counts as being signed out; in that case a toast is shown and both
     * the stored login info and the personal last-time record are cleared.
     */
    private void checkLogin(JSONObject response) {
        final int status = response.optInt("status", 0);
        if (status == 0) {
            final String msg = response.optString("msg", "");
            if ("not login".equals(msg)) {
                Toast.makeText(this, R.string.login_other_device, Toast.LENGTH_LONG).show();
                MRadarUtil.LoginUtil.clearLoginInfo(MsgService.this);
                MRadarUtil.clearPersonalLastTime(MsgService.this);
            }
        }


    }

    /**
     * Fetches the full notices for the comma-separated id list built by getNoticeId and saves them
     * in one batch.
     */
    private void getNoticeEntity(final String ids) {
        RequestParams urlParams = new RequestParams();
        urlParams.add("token", MRadar.Login.TOKEN);
        urlParams.add("ids", ids);

        RequestParams postParams = new RequestParams();
        postParams.add("uid", MRadar.Login.UID);
        MRadarRestClient.post("https://music.service.example/apptest/v3.php/sns/notice/get_notice_entity", urlParams, postParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.e(TAG,"Get notice entity response:"+response.toString());
                List<OrmNotice> notices = TopicUtil.parseJsonNoticeList(response);
                Logger.e("sssss", "list.size():" + notices.size());
                // As with messages, a non-empty parse reports new data even when the save throws.
                if (notices.size() > 0) {
                    try {
                        SocialHelper helper = mSocialHelperAware.getHelper(MRadar.Login.UID);
                        helper.saveNoticesInBatchTasks(notices);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    MsgManager.endPullMsg(getApplicationContext(), true);
                } else {
                    // 如果没有获取到数据, 则结束
                    MsgManager.endPullMsg(getApplicationContext(), false);
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                MsgManager.endPullMsg(getApplicationContext(), false);
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The helper aware object is built with the user id at creation time, while later calls
        // ask it for a helper by the then-current MRadar.Login.UID.
        mSocialHelperAware = new SocialHelperAware(MsgService.this, MRadar.Login.UID);
        // Registers the service in the shared ActivityBase list; onDestroy removes it again.
        ActivityBase.mAllService.add(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mSocialHelperAware.release();
        ActivityBase.mAllService.remove(this);
    }
}
