/*
 * Shows another user's profile screen: a swipeable header with avatar, gender, description and
 * follow/fan/claim counts, two horizontal strips of favourite and played tracks, and a pull-up
 * list of the user's humming songs. onCreate reads the uid, name, icon URL and follow flag written
 * by toActivity, builds the header, then initViewListData starts the three list requests and
 * getRelationShip refreshes the follow flag. onResume runs getInfo, so the avatar and counts
 * reload each time the screen comes back. Each reply is handled by an anonymous handler that fills
 * a list field and notifies the adapter built on that field. The follow button goes through
 * follow(), which picks an endpoint from mIsFollowed, and the header frame can be stretched by a
 * downward drag in onTouch and shrunk back by HideHeaderTask.
 */
package com.brirebex.musicclient.googleplay;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.brirebex.musicclient.adapter.AdapterFavGridView;
import com.brirebex.musicclient.adapter.AdapterHumming;
import com.brirebex.musicclient.adapter.AdapterPager;
import com.brirebex.musicclient.api.Claim;
import com.brirebex.musicclient.api.HummingSong;
import com.brirebex.musicclient.player.PlayerManager;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.widget.CirclePageIndicator;
import com.brirebex.musicclient.widget.HorizontalView;
import com.brirebex.musicclient.widget.PullUpRefreshListView;
import com.brirebex.musicclient.widget.RoundImageView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * The activity is its own click, touch and load-more listener, so every tap goes through the
 * single onClick switch on view id, and onLoadMore asks getHumData for the next page.
 */
public class ActivityOthers extends ActivityBase implements View.OnClickListener,
        View.OnTouchListener, PullUpRefreshListView.PullToLoadMoreListener {
    /**
     * Used as the log tag when getHumData prints each reply.
     */
    public static final String TAG = "ActivityOthers";

    /**
     * Avatar URL from the intent; shown directly when viewing someone else, and also handed to
     * HummingSong parsing along with mUserName and mUserID.
     */
    private String mIconUrl;
    /**
     * Uid of the profile shown; compared as a string with MRadar.Login.UID to detect the viewer's
     * own profile, and sent as uid or obj_uid in every request of this screen.
     */
    private String mUserID;
    private String mUserName;
    /**
     * Starts from the intent extra, is overwritten by getRelationShip's reply, is flipped by
     * follow() after a status 1 reply, and decides whether follow() calls the follow or the
     * unfollow endpoint.
     */
    private boolean mIsFollowed;

    private TextView mTvFollowCount;
    private TextView mTvFanCount;
    private TextView mTVClaimCount;
    private RoundImageView mIcon;
    private TextView mTvDesc;
    /**
     * Shown only while a follow or unfollow request runs; dismissed in that request's onFinish.
     */
    private ProgressDialog progress;
    private PullUpRefreshListView mPullUpRefreshListView;
    /**
     * Given to adapterFavGridView at construction; the fav handler clears and refills this same
     * list object instead of assigning a new one, then calls notifyDataSetChanged.
     */
    private List<Claim> mFavTracks;
    private List<Claim> mPlayTracks;
    /**
     * Holds every loaded humming page; its size is the start offset of the next page request, so
     * clearing it resets paging to the first page.
     */
    private List<HummingSong> mHummingSongs;
    private View mHeadView;
    private HorizontalView mFavHorizontalGridView;
    private HorizontalView mPlayHorizontalGridView;

    private LinearLayout linear_fav;
    private LinearLayout linear_play;
    private LinearLayout linear_myhumming_title;
    private AdapterFavGridView adapterFavGridView;
    private AdapterFavGridView adapterPlayGridView;
    private AdapterHumming mAdapterHumming;

    private FrameLayout frame;
    private TextView btn_follow;
    private ImageView iv_sex;
    private TextView tv_average;
    /**
     * Raw screen Y where the current drag began; 0 means no start position has been recorded yet.
     */
    private int lastMove;
    /**
     * Resting header height in pixels, read from the other_top_height dimension; base of the drag
     * stretch and floor of HideHeaderTask.
     */
    private int minHeight;
    /**
     * The frame's own layout-params object, changed in place by onTouch and HideHeaderTask and
     * reapplied with setLayoutParams. The cast needs the frame's parent to be a LinearLayout,
     * otherwise it throws ClassCastException.
     */
    private LinearLayout.LayoutParams params;

    /**
     * Entry point for opening a profile; the extra keys written here must match those read in
     * onCreate, and onClick reads "url" again from the same intent.
     */
    public static void toActivity(Context c, String uid, String user_name,
            String url, boolean isFollowed) {
        Intent i = new Intent(c, ActivityOthers.class);
        i.putExtra("uid", uid);
        i.putExtra("user_name", user_name);
        i.putExtra("url", url);
        i.putExtra("isFollowed", isFollowed);
        c.startActivity(i);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches listener slot 16 from the PlayerManager singleton after the base class
        // teardown.
        PlayerManager.getInstance().removePlayListener(16);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here rather than in onCreate means counts and avatar pick up changes made on
        // screens opened from this one, such as the follow list or the own-profile editor.
        getInfo();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_others);
        // Built once and reused for every follow toggle; being cancelable lets the user dismiss it
        // before the reply arrives.
        progress = new ProgressDialog(this);
        progress.setMessage(MRadarUtil.getString(this, R.string.loading));
        progress.setCancelable(true);
        mUserID = getIntent().getStringExtra("uid");
        mUserName = getIntent().getStringExtra("user_name");
        mIconUrl = getIntent().getStringExtra("url");
        mIsFollowed = getIntent().getBooleanExtra("isFollowed", false);

        // The two header pages: the first holds avatar, gender and the follow/message buttons, the
        // second holds the description text.
        List<View> list = new ArrayList<>();
        View viewPic = LayoutInflater.from(this).inflate(
                R.layout.personal_viewpager_info1, null);
        View viewProfile = LayoutInflater.from(this).inflate(
                R.layout.personal_viewpager_info2, null);
        list.add(viewPic);
        list.add(viewProfile);
        // Placeholder title from the intent; getInfo replaces it with the server nickname when its
        // reply arrives.
        setTitle(mUserName);
        showBackBtn();

        mTvDesc = (TextView) viewProfile.findViewById(R.id.tv_idesc);
        mHeadView = LayoutInflater.from(this).inflate(
                R.layout.headview_others, null);
        mTvFollowCount = (TextView) mHeadView.findViewById(R.id.tv_follow);
        mTvFollowCount.setOnClickListener(this);

        mTvFanCount = (TextView) mHeadView.findViewById(R.id.tv_fans);
        mTvFanCount.setOnClickListener(this);

        mTVClaimCount = (TextView) mHeadView.findViewById(R.id.tv_claim);
        mTVClaimCount.setOnClickListener(this);

        iv_sex = (ImageView) viewPic.findViewById(R.id.iv_sex);
        mIcon = (RoundImageView) viewPic.findViewById(R.id.icon);
        // Default picture until getInfo loads the real one.
        mIcon.setImageResource(R.drawable.user_icon);
        mIcon.setOnClickListener(this);

        // String.valueOf turns a null uid into "null", so this comparison cannot throw. On the
        // viewer's own profile the follow/message area and the help/share row are hidden, so their
        // listeners are only wired for other users.
        if (String.valueOf(mUserID).equals(MRadar.Login.UID)) {
            mHeadView.findViewById(R.id.linear_ta).setVisibility(View.GONE);
            viewPic.findViewById(R.id.linear_other_info).setVisibility(
                    View.GONE);
        } else {
            mHeadView.findViewById(R.id.linear_help).setOnClickListener(this);
            mHeadView.findViewById(R.id.linear_sharelist).setOnClickListener(
                    this);
        }
        frame = (FrameLayout) mHeadView.findViewById(R.id.frame);
        btn_follow = (TextView) viewPic.findViewById(R.id.btn_follow);
        viewPic.findViewById(R.id.btn_msg).setOnClickListener(this);
        btn_follow.setOnClickListener(this);
        // Initial label from the intent flag; getRelationShip may change it once the server
        // answers.
        btn_follow
                .setText(mIsFollowed ? R.string.others_follow_yes
                        : R.string.others_follow_no);
        ViewPager viewPager = (ViewPager) mHeadView
                .findViewById(R.id.viewpager);
        AdapterPager pager_adapter = new AdapterPager(list);
        viewPager.setAdapter(pager_adapter);
        CirclePageIndicator indicator = (CirclePageIndicator) mHeadView
                .findViewById(R.id.indicator);
        indicator.setViewPager(viewPager);
        // ARGB colours: half-transparent white for unselected dots and outlines, opaque white for
        // the current page.
        indicator.setPageColor(0x80ffffff);
        indicator.setFillColor(0xffffffff);
        indicator.setStrokeColor(0x80ffffff);

        // Placeholder zero counts in the same "number, newline, label" layout that getInfo writes
        // later.
        mTvFollowCount.setText("0\n"
                + MRadarUtil.getString(this, R.string.personal_btn_follow));
        mTvFanCount.setText("0\n"
                + MRadarUtil.getString(this, R.string.personal_btn_followed));
        mTVClaimCount.setText("0\n"
                + MRadarUtil.getString(this, R.string.claim_num));

        // The frame's params are captured only after its resting height is known; both feed
        // onTouch and HideHeaderTask.
        minHeight = getResources().getDimensionPixelSize(R.dimen.other_top_height);
        params = (LinearLayout.LayoutParams) frame
                .getLayoutParams();
        // Must run after mHeadView is inflated and filled, because initViewListData adds it as the
        // list header and looks up the track strips inside it.
        initViewListData();
        getRelationShip();
    }

    /**
     * Creates the three data lists and their adapters, attaches the profile header to the humming
     * list, and then fires the three first-page loads. getHumData is called with false so the
     * humming list is replaced rather than appended to.
     */
    private void initViewListData() {
        mFavTracks = new ArrayList<Claim>();
        mPlayTracks = new ArrayList<Claim>();
        mHummingSongs = new ArrayList<HummingSong>();
        linear_myhumming_title = (LinearLayout) mHeadView
                .findViewById(R.id.linear_humming_title);
        tv_average = (TextView) mHeadView
                .findViewById(R.id.tv_average);
        mPullUpRefreshListView = (PullUpRefreshListView) findViewById(R.id.pulluplistview);
        mPullUpRefreshListView.setOnLoadMoreListener(this);
        // The header scrolls as the first row of the humming list, so the whole profile moves with
        // the songs below it.
        mPullUpRefreshListView.addHeaderView(mHeadView);
        mAdapterHumming = new AdapterHumming(this, mHummingSongs);
        mPullUpRefreshListView.setAdapter(mAdapterHumming);

        linear_fav = (LinearLayout) mHeadView.findViewById(R.id.linear_fav);
        linear_play = (LinearLayout) mHeadView.findViewById(R.id.linear_play);
        TextView tv_more_fav = (TextView) mHeadView
                .findViewById(R.id.tv_more_fav);
        TextView tv_more_play = (TextView) mHeadView
                .findViewById(R.id.tv_more_play);
        tv_more_fav.setOnClickListener(this);
        tv_more_play.setOnClickListener(this);

        mFavHorizontalGridView = (HorizontalView) mHeadView
                .findViewById(R.id.horizontal_fav);
        mPlayHorizontalGridView = (HorizontalView) mHeadView
                .findViewById(R.id.horizontal_play);

        // Two separate adapter instances of the same class, each bound to its own list so the
        // favourite and played strips update independently.
        adapterFavGridView = new AdapterFavGridView(this, mFavTracks);
        adapterPlayGridView = new AdapterFavGridView(this, mPlayTracks);

        mFavHorizontalGridView.setAdapter(adapterFavGridView);
        mPlayHorizontalGridView.setAdapter(adapterPlayGridView);
        getFavData();
        getPlayData();
        getHumData(false);
    }

    /**
     * Issues up to two requests. When nobody is logged in or another user's profile is shown, the
     * avatar comes straight from the intent URL; on the viewer's own profile their info is
     * fetched, saved through LoginUtil and the icon is taken from the saved data. A second request
     * for mUserID then fills gender, title, description and counts in every case.
     */
    private void getInfo() {

        if (TextUtils.isEmpty(MRadar.Login.UID) || !mUserID.equals(MRadar.Login.UID)) {
            AppMRadar
            .getInstance()
            .getFinalBitmap()
            .display(mIcon, mIconUrl, false);
        } else {
            // Own-profile branch: the picture comes from fresh server data instead of the URL
            // passed in the intent.
            MRadarRestClient.get("https://app.musicapi.example/v4/user/info?uid=" + MRadar.Login.UID,
                    null, new JsonHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode,
                                Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                            JSONObject data = response.optJSONObject("data");
                            // Saving comes first so getIconUrl on the next line reads the URL from
                            // this reply.
                            MRadarUtil.LoginUtil.saveLoginInfo(mContext, data);
                            AppMRadar
                            .getInstance()
                            .getFinalBitmap()
                            .display(mIcon, MRadarUtil.LoginUtil.getIconUrl(),
                                    false);

                        }

                        @Override
                        public void onFailure(int statusCode,
                                Header[] headers, String responseString,
                                Throwable throwable) {
                            super.onFailure(statusCode, headers, responseString,
                                    throwable);
                        }
                    });
        }
        // Runs in both branches above; this reply fills the header fields.
        MRadarRestClient.get("https://app.musicapi.example/v4/user/info?uid=" + mUserID, null,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode,
                            Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        JSONObject data = response.optJSONObject("data");
                        // If the reply has no data, or data has no meta object, the first access
                        // throws inside the try. The catch then shows 0 for all three counts.
                        try {
                            JSONObject meta = data.optJSONObject("meta");

                            // A sex value of 0 or a missing field shows the male icon, 1 shows the
                            // female icon, and any other value clears the background.
                            if (meta.optInt("sex", 0) == 0) {
                                iv_sex.setBackgroundResource(R.drawable.personal_male);
                            } else if (meta.optInt("sex", 0) == 1) {
                                iv_sex.setBackgroundResource(R.drawable.personal_female);
                            } else {
                                iv_sex.setBackgroundResource(0);
                            }

                            // A missing nickname gives an empty title, replacing the intent name
                            // set in onCreate.
                            setTitle(meta.optString("nickname", ""));
                            // The description is the others_idesc prefix followed by idesc; when
                            // idesc is empty or missing, the app_sign string is used after the
                            // prefix instead.
                            if (TextUtils.isEmpty(meta.optString("idesc", ""))) {
                                mTvDesc.setText(MRadarUtil.getString(
                                        getApplicationContext(),
                                        R.string.others_idesc)
                                        + MRadarUtil.getString(
                                                getApplicationContext(),
                                                R.string.app_sign));

                            } else {
                                mTvDesc.setText(MRadarUtil.getString(
                                        getApplicationContext(),
                                        R.string.others_idesc)
                                        + meta.optString("idesc", ""));
                            }

                            // The counts come from top-level fields of data (following,
                            // followed_by, discover), not from meta; a missing field shows 0.
                            mTvFollowCount
                            .setText(data.optInt("following", 0)
                                    + "\n"
                                    + MRadarUtil
                                    .getString(
                                            getApplicationContext(),
                                            R.string.personal_btn_follow));
                            mTvFanCount
                            .setText(data.optInt("followed_by", 0)
                                    + "\n"
                                    + MRadarUtil
                                    .getString(
                                            getApplicationContext(),
                                            R.string.personal_btn_followed));
                            mTVClaimCount.setText(data.optInt("discover", 0)
                                    + "\n"
                                    + MRadarUtil.getString(ActivityOthers.this,
                                            R.string.claim_num));
                        } catch (Exception e) {
                            e.printStackTrace();
                            mTvFollowCount
                            .setText("0"
                                    + "\n"
                                    + MRadarUtil
                                    .getString(
                                            getApplicationContext(),
                                            R.string.personal_btn_follow));
                            mTvFanCount
                            .setText("0"
                                    + "\n"
                                    + MRadarUtil
                                    .getString(
                                            getApplicationContext(),
                                            R.string.personal_btn_followed));
                            mTVClaimCount.setText("0"
                                    + "\n"
                                    + MRadarUtil.getString(ActivityOthers.this,
                                            R.string.claim_num));
                        }
                    }

                    @Override
                    public void onFailure(int statusCode,
                            Header[] headers, String responseString,
                            Throwable throwable) {
                        // On failure only the log is written; the header keeps whatever it showed
                        // before, such as the zeros from onCreate.
                        Logger.e("responseString", responseString);
                    }
                });
    }

    /**
     * Asks the server how the logged-in user relates to the profile shown. The token travels in
     * the extra-header parameters, while both uids go in the form body. The reply is a plain-text
     * integer, not JSON.
     */
    private void getRelationShip() {
        RequestParams extraHead = new RequestParams();
        extraHead.add("token", MRadar.Login.TOKEN);
        RequestParams params = new RequestParams();
        params.add("obj_uid", mUserID + "");
        params.add("uid", MRadar.Login.UID);
        MRadarRestClient.post(
                "https://sns.musicapi.example/apptest/v2.php/sns/user/get_relationship",
                extraHead, params, new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                            String responseString) {
                        try {
                            Logger.e("getRelationShip", responseString);
                            // A non-numeric reply makes parseInt throw NumberFormatException; the
                            // catch below swallows it and the button keeps its current label.
                            int status = Integer.parseInt(responseString);
                            // Replies 0 and 3 mean not followed and 1 and 2 mean followed. Any
                            // other number leaves mIsFollowed unchanged, but the label is still
                            // rewritten from it. For example, a reply of "2" sets the flag to true
                            // and shows others_follow_yes.
                            switch (status) {
                                case 0:
                                case 3:
                                    mIsFollowed = false;
                                    break;
                                case 1:
                                case 2:
                                    // 已关注
                                    mIsFollowed = true;
                                    break;
                            }
                            btn_follow
                            .setText(mIsFollowed ? R.string.others_follow_yes
                                    : R.string.others_follow_no);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            String responseString, Throwable throwable) {
                        Logger.e("getRelationShip", responseString);
                    }
                });
    }

    /**
     * Returning false leaves the event unconsumed, so the touched view still scrolls or clicks
     * normally while the header stretches.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Baseline for the drag distance computed on every following move event.
                lastMove = (int) event.getRawY();
                break;

            case MotionEvent.ACTION_MOVE:
                // If no start position was recorded, the first move becomes the baseline, so that
                // event gives a distance of 0.
                if (lastMove == 0) {
                    lastMove = (int) event.getRawY();
                }
                // The drag is damped to a quarter and only downward drags count. For example, a
                // 200 px pull grows the frame by 50 px. Growth stops once distance / 4 reaches
                // minHeight, so the frame stays below twice its resting height.
                int distance = (int) (event.getRawY() - lastMove);
                if (distance > 0 && distance / 4 < minHeight) {
                    params.height = minHeight + distance / 4;
                    frame.setLayoutParams(params);
                }
                break;

            case MotionEvent.ACTION_UP:
                // Each release starts a new HideHeaderTask, which animates the frame from its
                // current height back to minHeight.
                new HideHeaderTask().execute();
                break;
        }
        return false;
    }

    /**
     * Routes every tap by view id. The trailing int passed to ActivityComList differs per source:
     * 1 for the favourites "more" link, 2 for the claim count and 3 for the played "more" link.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.linear_help:
                ActivityOtherHelp.toActivity(ActivityOthers.this, mUserID,
                        mUserName);
                break;
            case R.id.icon:
                // Tapping one's own avatar opens the login-info editor; anyone else's opens the
                // icon viewer with the original intent URL, not one refreshed by getInfo.
                if (String.valueOf(mUserID).equals(MRadar.Login.UID)) {
                    ActivityLoginInfo.toActivityLoginInfo(ActivityOthers.this);
                } else {
                    ActivityOthersIcon.toActivity(ActivityOthers.this,
                            getIntent().getStringExtra("url"));
                }
                break;
            case R.id.tv_claim:
                ActivityComList.toActivity(this, mUserID, mUserName,
                        2);
                break;
            case R.id.tv_follow:
                ActivityFollowList.toActivity(this, mUserID, mUserName);
                break;
            case R.id.tv_fans:
                ActivityFanList.toActivity(this, mUserID, mUserName);
                break;
            case R.id.linear_sharelist:
                ActivityOthersShare.toActivity(
                        ActivityOthers.this,
                        mUserID,
                        mUserName,
                        1);
                break;
            case R.id.tv_more_fav:
                ActivityComList.toActivity(
                        ActivityOthers.this,
                        mUserID,
                        mUserName,
                        1);
                break;
            case R.id.tv_more_play:
                ActivityComList.toActivity(
                        ActivityOthers.this,
                        mUserID,
                        mUserName,
                        3);
                break;
            case R.id.btn_follow:
                follow();
                break;
            case R.id.btn_msg:
                startMsg();
                break;
        }
    }

    /**
     * Toggles the follow state. The dialog is shown before the request, the token goes in the
     * extra-header parameters and both uids in the body. mIsFollowed picks the endpoint: unfollow
     * when true, follow when false. Status 1 flips the flag and label, status 0 is passed to
     * LoginUtil.checkLogin, and any other status changes nothing.
     */
    private void follow() {
        progress.show();
        RequestParams extraHead = new RequestParams();
        extraHead.put("token", MRadar.Login.TOKEN);
        RequestParams params = new RequestParams();
        params.put("uid", MRadar.Login.UID);
        params.put("obj_uid", mUserID + "");
        if (mIsFollowed) {
            MRadarRestClient.post(
                    "https://sns.musicapi.example/apptest/v2.php/sns/user/unfollow",
                    extraHead, params, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode,
                                Header[] headers, JSONObject response) {
                            Logger.e("ActivityOthers", "onSuccess = "
                                    + response.toString());
                            int status = response.optInt("status");
                            if (status == 0) {
                                // Status 0 hands the whole reply to LoginUtil.checkLogin and
                                // leaves the follow flag unchanged.
                                MRadarUtil.LoginUtil.checkLogin(mContext, response);
                            } else if (status == 1) {

                                // The flag changes only after the server confirms, so a failed
                                // request leaves the button as it was.
                                mIsFollowed = false;
                                btn_follow
                                .setText(mIsFollowed ? R.string.others_follow_yes
                                        : R.string.others_follow_no);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode,
                                Header[] headers, String responseString,
                                Throwable throwable) {
                            // Network or HTTP failure: a dofail toast is shown and the flag stays
                            // as it was.
                            MRadarUtil.show(getApplicationContext(),
                                    R.string.dofail);
                            Logger.e("ActivityOthers", "onFailure statusCode = "
                                    + statusCode);
                        }

                        // onFinish runs after success and after failure, so the dialog is dismissed
                        // either way. The dialog is cancelable, so the user can close it early.
                        // The request itself is not cancelled by that.
                        @Override
                        public void onFinish() {
                            super.onFinish();
                            progress.dismiss();
                        }

                    });
        } else {
            MRadarRestClient.post(
                    "https://sns.musicapi.example/apptest/v2.php/sns/user/follow", extraHead,
                    params, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode,
                                Header[] headers, JSONObject response) {
                            Logger.e("ActivityOthers", "onSuccess = "
                                    + response.toString());
                            int status = response.optInt("status");
                            // Same status handling as the unfollow branch, with status 1 setting
                            // the flag to true instead.
                            if (status == 0) {
                                MRadarUtil.LoginUtil.checkLogin(mContext, response);
                            } else if (status == 1) {
                                mIsFollowed = true;
                                btn_follow
                                .setText(mIsFollowed ? R.string.others_follow_yes
                                        : R.string.others_follow_no);

                            }
                        }

                        @Override
                        public void onFailure(int statusCode,
                                Header[] headers, String responseString,
                                Throwable throwable) {
                            // Same failure handling as the unfollow branch, with the log written
                            // before the toast.
                            Logger.e("ActivityOthers", "onFailure statusCode = "
                                    + statusCode);
                            MRadarUtil.show(getApplicationContext(),
                                    R.string.dofail);
                        }

                        @Override
                        public void onFinish() {
                            super.onFinish();
                            // Mirrors the unfollow branch: the dialog closes after success or
                            // failure alike.
                            progress.dismiss();
                        }

                    });
        }
    }

    /**
     * Loads up to 10 favourite tracks for mUserID. linear_fav is made visible only when at least
     * one track arrives; an empty reply changes nothing, even though the list has been cleared.
     */
    private void getFavData() {
        RequestParams params = new RequestParams();
        params.put("limit", "" + 10);
        params.put("uid", mUserID);
        MRadarRestClient.get("https://app.musicapi.example/v4/collect",
                params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode,
                            Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        // Clear-then-add keeps the list object the adapter was built on and drops
                        // the rows of any earlier load.
                        mFavTracks.clear();
                        mFavTracks.addAll(Claim
                                .parseJsonFromCommonList(response));
                        if (mFavTracks.size() > 0) {
                            linear_fav.setVisibility(View.VISIBLE);
                            adapterFavGridView.notifyDataSetChanged();
                            // After notifying, the same adapter is set on the HorizontalView
                            // again.
                            mFavHorizontalGridView
                            .setAdapter(adapterFavGridView);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode,
                            Header[] headers, String responseString,
                            Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString,
                                throwable);
                        // Any failure shows the generic dofail toast; the strip keeps its previous
                        // contents.
                        MRadarUtil
                        .show(getApplicationContext(), R.string.dofail);
                    }
                });

    }

    /**
     * Same flow as getFavData for up to 10 recently played tracks, filling mPlayTracks and
     * revealing linear_play only when the reply is non-empty.
     */
    private void getPlayData() {
        RequestParams params = new RequestParams();
        params.put("limit", "" + 10);
        params.put("uid", mUserID);

        MRadarRestClient.get("https://app.musicapi.example/v4/play",
                params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode,
                            Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        mPlayTracks.clear();
                        mPlayTracks.addAll(Claim
                                .parseJsonFromCommonList(response));
                        if (mPlayTracks.size() > 0) {
                            linear_play.setVisibility(View.VISIBLE);
                            adapterPlayGridView.notifyDataSetChanged();
                            mPlayHorizontalGridView
                            .setAdapter(adapterPlayGridView);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode,
                            Header[] headers, String responseString,
                            Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString,
                                throwable);
                        MRadarUtil
                        .show(getApplicationContext(), R.string.dofail);
                    }
                });

    }

    /**
     * Fetches one page of up to 10 humming songs, using the current list size as the start offset.
     * For example, with 10 songs loaded a load-more sends start=10, limit=10, and the reply is
     * appended. In the calls shown, the first load runs while the list is still empty, so it sends
     * start=0.
     */
    private void getHumData(final boolean isLoadMore) {
        RequestParams params = new RequestParams();
        params.put("limit", "" + 10);
        params.put("uid", mUserID);
        params.put("start", mHummingSongs.size()+"");
        MRadarRestClient.get("https://app.musicapi.example/v4/humming",
                params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode,
                            Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        // Without a data object nothing is parsed, and the list view is only told
                        // to finish loading.
                        JSONObject data = response
                                .optJSONObject("data");
                        if (data != null) {
                            int average = data.optInt("average",
                                    0);
                            List<HummingSong> list = HummingSong
                                    .parseJsonFromCommonListHumming(
                                            response,
                                            mIconUrl,
                                            mUserName,
                                            mUserID);
                            // A first load replaces the list; a load-more keeps the earlier pages
                            // and appends.
                            if (!isLoadMore) {
                                mHummingSongs.clear();
                            }
                            mHummingSongs.addAll(list);
                            Logger.e(TAG,
                                    mHummingSongs.size()
                                    + "getHumData:"
                                    + response.toString());
                            // A non-empty page refreshes the adapter, shows the humming title row
                            // and writes the average from this reply. An empty page calls
                            // finishLoadMore(true) on the list view instead.
                            if (list.size() > 0) {

                                mAdapterHumming.notifyDataSetChanged();
                                linear_myhumming_title
                                .setVisibility(View.VISIBLE);
                                tv_average.setText(average
                                        + "");
                            } else{
                                mPullUpRefreshListView.finishLoadMore(true);
                            }

                        }else{
                            mPullUpRefreshListView.finishLoadMore(true);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode,
                            Header[] headers, String responseString,
                            Throwable throwable) {
                        // Failures only reach the base handler: no toast appears and the list
                        // keeps its rows.
                        super.onFailure(statusCode, headers, responseString,
                                throwable);
                    }
                });
    }

    /**
     * Opens a conversation with the shown user, passing the same uid and name this screen
     * received.
     */
    private void startMsg() {
        ActivityConversation.toActivity(mContext, mUserID, mUserName);
    }

    /**
     * Called by PullUpRefreshListView when the user pulls past the end; appends the next page.
     */
    @Override
    public void onLoadMore(PullUpRefreshListView listView) {
        getHumData(true);
    }

    /**
     * Shrinks the header frame back to minHeight in 20-pixel steps about every 10 ms. For example,
     * from 250 px with minHeight 200 it publishes 230, then 210; the next step, 190, is at or
     * below 200, so the loop stops and returns 200.
     */
    class HideHeaderTask extends AsyncTask<Void, Integer, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            // Starts from the height onTouch left in the shared params object.
            int height = ActivityOthers.this.params.height;
            while (true) {
                height = height - 20;
                if (height <= minHeight) {
                    height = minHeight;
                    break;
                }
                // publishProgress hands each height to onProgressUpdate, which AsyncTask runs on
                // the UI thread, where views may be changed.
                publishProgress(height);
                try {
                    // The pause paces the animation at roughly 20 pixels per 10 ms.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // An interrupt is only logged; the loop keeps going until the floor is
                    // reached.
                    e.printStackTrace();
                }
            }
            return height;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            ActivityOthers.this.params.height = values[0];
            frame.setLayoutParams(ActivityOthers.this.params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The loop breaks before publishing the clamped value, so this final step is what sets
            // the frame exactly to minHeight.
            ActivityOthers.this.params.height = result;
            frame.setLayoutParams(ActivityOthers.this.params);
        }

    }

}
