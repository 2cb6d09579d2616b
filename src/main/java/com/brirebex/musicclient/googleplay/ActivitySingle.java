/*
 * Drives the detail screen for one song: a two-page pager with the cover and scrolling lyrics,
 * play controls bound to the shared player service, a favourite toggle stored through the playlist
 * helper, and panels filled from server replies. Those panels cover the claim or first discoverer,
 * the most-played listener, collectors, comments and other play sources. loadData runs on create
 * and again on every new intent, and it first fixes mTrack, because each later init step and every
 * request keys on its md5. Player events reach the PlayerEngineListener methods, and
 * isPlayThisSong filters them so only the shown song moves the button, times and progress bar. The
 * cover arrives through the Displayer callbacks into mHandler, which shows it, queues a
 * BlurSongImage task, and swaps the blurred copy in when onMove asks for it.
 */
package com.brirebex.musicclient.googleplay;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.brirebex.musicclient.adapter.AdapterCollectUser;
import com.brirebex.musicclient.adapter.AdapterPager;
import com.brirebex.musicclient.api.EventAction;
import com.brirebex.musicclient.core.UserInfo;
import com.brirebex.musicclient.image.core.BitmapDisplayConfig;
import com.brirebex.musicclient.image.display.Displayer;
import com.brirebex.musicclient.lyric.LyricManager;
import com.brirebex.musicclient.lyric.ScrollLrcView;
import com.brirebex.musicclient.orm.playlist.OrmFavorite;
import com.brirebex.musicclient.orm.playlist.PlaylistHelper;
import com.brirebex.musicclient.orm.social.OrmComment;
import com.brirebex.musicclient.player.MusicTrack;
import com.brirebex.musicclient.player.PlayerEngine;
import com.brirebex.musicclient.player.PlayerEngineListener;
import com.brirebex.musicclient.player.PlayerManager;
import com.brirebex.musicclient.player.Playlist;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.util.InfoUtils;
import com.brirebex.musicclient.util.LocationUtil;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.widget.CirclePageIndicator;
import com.brirebex.musicclient.widget.HorizontalGridView;
import com.brirebex.musicclient.widget.MoveObserverViewPager;
import com.brirebex.musicclient.widget.PlayButton;
import com.brirebex.musicclient.widget.PlayProgressBar;
import com.brirebex.musicclient.widget.PopupWindowMore;
import com.brirebex.musicclient.widget.ProgressShowView;
import com.brirebex.musicclient.widget.RoundImageView;
import com.brirebex.musicclient.widget.TopicUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySingle extends ActivityBase implements View.OnClickListener,
		PlayerEngineListener, MoveObserverViewPager.MoveObserver, Displayer, PlayProgressBar.ProgressChangedByUserListener {
	/**
	 * Appended to the cover address to make the memory-cache key of the blurred cover, so the blur
	 * and the plain image are cached under different keys.
	 */
	public static final String BLUR = "blur";
	/**
	 * Result code that onActivityResult answers by calling claim again; the request code is not
	 * checked.
	 */
	public static final int RESULT_CODE = 100;
	/**
	 * Values of the status field in the discover reply to claim(): CLAIM_OK shows the claim stamp
	 * panel, CLAIM_FAIL the first-discoverer and most-played panel, and ALL_FAIL the login tip;
	 * any other value adds nothing.
	 */
	public static final int CLAIM_OK = 1;
	private static final int CLAIM_FAIL = 2;
	private static final int ALL_FAIL = 0;

	/**
	 * What codes for mHandler; FLAG_SONG_BLUE_IMAGE_SHOW is sent by onMove, while the other two
	 * follow the cover load and the blur task.
	 */
	public static final int FLAG_SONG_IMAGE_LOAD_END = 0;// 专辑图片加载完成
	public static final int FLAG_SONG_IMAGE_LOAD_BLUR_END = 1;// 专辑模糊图片加载完成	
	public static final int FLAG_SONG_BLUE_IMAGE_SHOW = 2;// 显示模糊封面图片

	
	private ImageView mClaim;
	private TextView mCurrentTime;
	private TextView mTotalTime;
	private PlayButton mBtnPlay;
	private PlayProgressBar mPlayProgressBar;
	/**
	 * Read from the intent's isFromAppwidget extra in loadData and reset to false on each play tap
	 * while the player is idle.
	 */
	private boolean isFromWidget = false;
	private ImageView iv_fav;

	private ScrollLrcView mScrollLrcView;
	private LyricManager mLyricManager;


	private HorizontalGridView mFavRecentlyUser;
	private View mFavRecentlyContent;

	private PlaylistHelper playlisthelper;

	private LinearLayout mCommentView;

	/**
	 * Mirrors whether the favourite table holds this md5; it picks the fav icon and which branch
	 * favClicked takes, and favClicked flips it after each toggle.
	 */
	private boolean isFav = false;

	private EditText mComment;

	private View mNoCommentView;

	/**
	 * Comment id of the comment being answered; set by a row's reply action, sent with the next
	 * comment post, and cleared only after that post is accepted.
	 */
	private String pcid;

	/**
	 * User id paired with pcid, sent and cleared together with it.
	 */
	private String puid;

	private ProgressDialog mProgress;

	private ScrollView mAllContentView;

	/**
	 * The song shown; initTitleBar sets it at the start of every loadData, and every request and
	 * player match reads its md5 and type.
	 */
	DoresoMusicTrack mTrack;

	private ViewGroup mMoreInfo;

	private View mFirstUserView;

	private ImageView mFirstIcon;

	private TextView mFirstTime;

	private TextView mPlayMaxName;

	private TextView mFirstName;

	private View mPlayMaxUserVew;

	private ImageView mPlayMaxIcon;

	private TextView mPlayMaxTime;

	private PopupWindow mDeletePopupWindow;

	/**
	 * Id passed to the last deleteComment call, sent as the cid of the delete request.
	 */
	private String mDeleteCommentId;

	private ImageView mSongImage;
	private Button submit;

	private PopupWindow mOtherPlayPopupWindow;

	private ImageView mOtherPlay;

	/**
	 * Filled by getPlaySource's reply with one entry per source, and read by showPopMore to build
	 * its rows.
	 */
	private List<PlaySource> mPlaySources;

	/**
	 * Player position worked out from the last seek percentage; playFromPosition uses it directly,
	 * and so does the play button when a seek was made while paused.
	 */
	private int mNewPlayProgress;

	/**
	 * Set by a finished seek and cleared when that pending seek is played, or when onTrackProgress
	 * sees the reported percentage differ from mNewPlayProgress by more than 10.
	 */
	private boolean mIsProgressChangedByUser = false;

	/**
	 * True between the start and end of a drag on the progress bar, so onTrackProgress stops
	 * moving the bar under the finger.
	 */
	private boolean mIsProgressChangedByUserStart = false;

	/**
	 * Set on stop and cleared on start; handed to play() when the paused song is resumed.
	 */
	private boolean mIsPlayEnd = false;

	/**
	 * Player position saved on pause, zeroed on stop, and used as the start point when the
	 * playlist is rebuilt for this song.
	 */
	private long mPausePostion;

	private View mLyricOver;

	private PopupWindowMore popupWindowMore;

	private ImageView mSongImageOver;

	/**
	 * Set when onMove asks for the blurred cover before the blur task has finished, so that the
	 * blur-done message swaps it in later.
	 */
	private boolean mIsShowBlurImage = false;
	
	private FragmentHumming mHummingFragment;


	/**
	 * Longitude sent with a claim, together with mLatitude; both stay 0.0 until a location is
	 * found, and they keep the previous fix if a later lookup returns none.
	 */
	private double mLongitude;

	private double mLatitude;

	/**
	 * The comment rows this screen added to mCommentView, kept so that a refresh removes exactly
	 * those rows and leaves the container's other children in place.
	 */
	private List<View> mCommentCaches;

	/**
	 * Static because toActivitySingle sets it before an instance exists; initViewPage hands it to
	 * the LyricManager, and a launch through toActivitySingleFromService leaves the earlier value
	 * in place.
	 */
	private static long mStartTime;

	private Bitmap mSongBitmap;

	/**
	 * Blurred copy of the cover, written by BlurSongImage and shown by mHandler.
	 */
	private Bitmap mBlurSongImage;

	/**
	 * Created with the no-argument constructor while the activity is built on the main thread, so
	 * it binds to the main looper and lets BlurSongImage hand results back to the UI thread.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case FLAG_SONG_IMAGE_LOAD_END:
				// The loaded cover goes into both image views, then a blur of it is queued; the
				// blur result comes back as FLAG_SONG_IMAGE_LOAD_BLUR_END.
				mSongBitmap = (Bitmap) msg.obj;
				mSongImage.setImageBitmap(mSongBitmap);
				mSongImageOver.setImageBitmap(mSongBitmap);
				AppMRadar.getInstance().submitTask(new BlurSongImage(mSongBitmap));				
				break;
			case FLAG_SONG_IMAGE_LOAD_BLUR_END:
				// A finished blur is shown only if onMove already asked for it; otherwise it waits
				// in mBlurSongImage for the next show request.
				if (!mIsShowBlurImage || mBlurSongImage == null) {
					break;
				}
				mSongImage.setImageBitmap(mBlurSongImage);
				break;
			case FLAG_SONG_BLUE_IMAGE_SHOW:
				// If the blur is ready it is shown at once; if not, the request is recorded so
				// that the blur-done message shows it.
				if (!(mBlurSongImage==null)) {
					mSongImage.setImageBitmap(mBlurSongImage);
				} else {
					mIsShowBlurImage = true;
				}
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Launches the screen for a track. startTime is stored in the static mStartTime before the
	 * intent starts, and isRecord selects the claim path, the lyric mode and whether playback
	 * starts automatically.
	 */
	public static void toActivitySingle(Context context,DoresoMusicTrack track, boolean isRecord, int type,long startTime) {
		EventAction.event_toSingle(context, type);
		mStartTime = startTime;
		Intent intent = new Intent(context, ActivitySingle.class);
		intent.putExtra("tosingle", track);
		intent.putExtra("isRecord", isRecord);		
		// Lets a context that is not an activity, such as an application or service context, start
		// the activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Variant for callers without a start time or isRecord flag. isRecord then reads as false, so
	 * the screen starts playback and shows the discoverer panel, and mStartTime keeps whatever an
	 * earlier launch stored.
	 */
	public static void toActivitySingleFromService(Context context,DoresoMusicTrack track, int type) {
		EventAction.event_toSingle(context, type);
		Intent intent = new Intent(context, ActivitySingle.class);
		intent.putExtra("tosingle", track);		
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	/**
	 * Converts dp to pixels by the screen density and rounds to nearest by adding 0.5 before the
	 * int cast. For example, 152 dp at density 2.0 gives 304.5, which casts to 304, and at density
	 * 1.5 gives 228.5, which casts to 228.
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_single);
		// The favourite lookups in initOperateBar and favClicked go through this helper, and
		// onClose closes it.
		playlisthelper = PlaylistHelper.getHelper(mContext);
		// Registers this activity in listener slot 1; onClose removes the same slot.
		PlayerManager.getInstance().setPlayEngineListener(this, 1);
		InfoUtils.saveSingleCopyTips(getApplicationContext());
		// Built before loadData because the comment and delete requests show this dialog and
		// dismiss it in their onFinish.
		mProgress = new ProgressDialog(this);
		mProgress.setCancelable(true);
		mProgress.setMessage(MRadarUtil.getString(this, R.string.loading));
		loadData(getIntent());
	}

	/**
	 * The order matters. initTitleBar sets mTrack, which the rest read; initViewPage finds the
	 * cover views and the outer ScrollView used by initCollectInfo and by the end of this method;
	 * initOtherInfo finds mMoreInfo and mClaim before claim's reply can use them. Each init step
	 * starts its own request, so replies can arrive in any order.
	 */
	private void loadData(Intent intent) {
		initTitleBar(intent);		
		initViewPage(intent);
		initOperateBar(intent);
		initHummingInfo();
		initOtherInfo(intent);	
		initCollectInfo();		
		initCommentInfo();		
		initPlaySource();				

		// Registers this activity for image-load callbacks under TAG, which lead to
		// loadCompletedisplay and loadFailDisplay.
		AppMRadar.getInstance().getFinalBitmap().addDisplayer(this, TAG);
		mCurrentTime = (TextView) findViewById(R.id.current_time);
		mTotalTime = (TextView) findViewById(R.id.total_time);
		isFromWidget = intent.getBooleanExtra("isFromAppwidget", false);
		// Both cover views show the default art until the real cover loads.
		mSongImage.setImageDrawable(AppMRadar.getInstance().getDrawable(this, R.drawable.single_album_default));
	    mSongImageOver.setImageDrawable(AppMRadar.getInstance().getDrawable(this, R.drawable.single_album_default));
		// Only mSongImageOver loads the cover; its completion callback, matched by view id, posts
		// the bitmap that then fills mSongImage too.
		AppMRadar.getInstance().getFinalBitmap().display(mSongImageOver, "http://music.vendor.example/apptest/v2.php/image/get_album?size=big&md5="+mTrack.getMd5(), true);
		// Built last; it reports user seeks back to this activity through
		// ProgressChangedByUserListener.
		mPlayProgressBar = new PlayProgressBar((ProgressShowView)findViewById(R.id.progress), findViewById(R.id.ball), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Reruns the whole setup with the new intent, so the title, lyrics, playback, panels and
		// requests all switch to the new track.
		loadData(intent);
	}

	/**
	 * Takes the track either from the parcelable extra or from a scheme link whose data starts
	 * with the prefix checked below, where the rest is a JSON object with artist, title and md5. A
	 * link whose JSON fails to parse leaves an empty track with none of those fields set.
	 */
	private void initTitleBar(Intent intent) {
		showBackBtn();
		setOperateMenuBackground(R.drawable.sel_single_more);
		
		//海报Scheme跳转到此
		String scheme = intent.getScheme();
		String value = intent.getDataString();
		Logger.e(TAG, "scheme:"+scheme+"////value:"+value);
		if (scheme!=null&&value!=null&&scheme.equals("doreso")&&value.startsWith("doreso://meta=")) {
			mTrack = new DoresoMusicTrack();			
			// Cutting the prefix leaves only the JSON text; missing keys become empty strings
			// through optString.
			value = value.replace("doreso://meta=", "");
			try {
				JSONObject object = new JSONObject(value);
				mTrack.setArtist(object.optString("artist", ""));
				mTrack.setName(object.optString("title", ""));
				mTrack.setMd5(object.optString("md5", ""));
			} catch (Exception e) {
				e.printStackTrace();
			}							
		}else{
			mTrack = intent.getParcelableExtra("tosingle");
		}
				
		setTitle(mTrack.getName());
		setTitleSize(18);
		setSubtitle(mTrack.getArtist());
	}

	/**
	 * Builds the two pages, cover first and lyrics second, and ties the pager to this activity as
	 * its MoveObserver so that paging drives onMove.
	 */
	private void initViewPage(Intent intent) {
		mLyricOver = findViewById(R.id.lyric_over);
		List<View> pages = new ArrayList<View>(2);
		//Cover
		mSongImage = (ImageView) findViewById(R.id.song_image);
		//cover-->gray
		mSongImageOver = (ImageView) findViewById(R.id.song_image_over);
		View imagePage = LayoutInflater.from(this).inflate(R.layout.single_song_image, null);
		pages.add(imagePage);
		View lyricPage = LayoutInflater.from(this).inflate(R.layout.single_lyric, null);
		lyricPage.findViewById(R.id.iv_error_info).setOnClickListener(this);
		mScrollLrcView = (ScrollLrcView) lyricPage.findViewById(R.id.lyrics_view);
		mAllContentView = (ScrollView) findViewById(R.id.nscrollview);
		// Gives the lyric view the outer ScrollView that also holds the panels below the pager.
		mScrollLrcView.setParentScrollView(mAllContentView);			

		// 根据Track加载Lyric
		if (mTrack != null) {
			boolean isRecord = intent.getBooleanExtra("isRecord", false);			
			if (isRecord) {
				InfoUtils.saveSingleGoodRepuation(this);
			}
			// The lyric manager gets the start time stored by toActivitySingle and the isRecord
			// flag, then the track whose lyrics it drives.
			mLyricManager = new LyricManager(mStartTime, mScrollLrcView,
					null, isRecord);	
			mLyricManager.setTrack(mTrack);
		}		
		
		pages.add(lyricPage);				
		MoveObserverViewPager viewpager = (MoveObserverViewPager) findViewById(R.id.viewpager);
		AdapterPager adapter = new AdapterPager(pages);
		viewpager.setObserver(this);
		viewpager.setAdapter(adapter);
		CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);		
		// ARGB colours: alpha 0x80 (128 of 255) gives half-transparent white for the empty dots
		// and the stroke, and 0xFF gives opaque white for the current page.
		indicator.setPageColor(0x80FFFFFF);
		indicator.setFillColor(0xFFFFFFFF);
		indicator.setStrokeColor(0x80FFFFFF);
		indicator.setViewPager(viewpager);		
	}

	/**
	 * Posting defers the scroll until after the view's pending layout, so it reaches the top of
	 * the content as laid out.
	 */
	public void toHeader() {
		mAllContentView.post(new Runnable() {

			@Override
			public void run() {
				mAllContentView.scrollTo(0, 0);
			}
		});
	}

	/**
	 * Sets the fav icon from the database, then reconciles the player with this song. If the
	 * player is already playing a track whose id equals this md5, it is left alone; if it is
	 * playing another track, that track is stopped. Whenever there is no match, the playlist is
	 * replaced by this single track, which is then selected. Unless the launch came from
	 * recognition, playback then starts. Any exception from the player service ends the step
	 * silently.
	 */
	private void initOperateBar(Intent intent) {
		ImageView similar = (ImageView) findViewById(R.id.similar);
		similar.setOnClickListener(this);
		iv_fav = (ImageView) findViewById(R.id.fav);
		iv_fav.setOnClickListener(this);
		if (playlisthelper != null) {
			isFav = MRadarUtil.isFav(playlisthelper.getFavouriteDao(),
					mTrack.getMd5());
		}
		if (isFav) {
			iv_fav.setBackgroundResource(R.drawable.fav_ok);
		} else {
			iv_fav.setBackgroundResource(R.drawable.btn_fav);
		}
		findViewById(R.id.share).setOnClickListener(this);
		mBtnPlay = (PlayButton) findViewById(R.id.play);
		mBtnPlay.setOnClickListener(this);
		try {			
			boolean isNeedAdd = true;
			if (AppMRadar.getInstance().getIPlayerService().isPlaying()) {
				MusicTrack lastTrack = AppMRadar.getInstance()
						.getIPlayerService().getPlaylist().getSelectedTrack();
				// Only the id is compared here, unlike isPlayThisSong, which also compares the
				// type.
				if (lastTrack != null
						&& lastTrack.getMusicID().equals(mTrack.getMd5())) {
					mBtnPlay.setPlaying();
					isNeedAdd = false;
				}else{
					AppMRadar.getInstance().getIPlayerService().stop();
					mBtnPlay.setPlayEnd();
				}
			}

			// 如果没有电台或已有的电台中没有此新播放的音乐，则更新列表
			if (isNeedAdd) {					
				// Cleared first so the list holds only this track; the index is then looked up by
				// md5 and selected.
				Playlist playlist = PlayerManager.getInstance().getPlaylist();
				playlist.clear();
				playlist.addTrack(MRadarUtil.getMusicTrack(mTrack));
				int index = PlayerManager.getInstance().getPlaylist()
						.getTrackIndex(mTrack.getMd5());
				PlayerManager.getInstance().getPlaylist().select(index);			
			}
			
			// Recognition launches leave playback to the user; other launches start at once with
			// play(false).
			if (!intent.getBooleanExtra("isRecord", false)) {
				AppMRadar.getInstance().getIPlayerService().play(false);
				mBtnPlay.setPlaying();					
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initPlaySource() { // 其他播放源View初始化
	
		// getPlaySource hides this button and shows it again only when the server lists at least
		// one source.
		mOtherPlay = (ImageView) findViewById(R.id.other_play);
		getPlaySource();
	}

	/**
	 * Shown for a claim reply with status ALL_FAIL. The login button leads to onClick's login
	 * case, whose result can trigger a new claim, and mMoreInfo was already emptied by
	 * initOtherInfo(Intent).
	 */
	private void initLoginTip() { // 登录
		View loginTipView = LayoutInflater.from(getBaseContext()).inflate(R.layout.login_tip, mMoreInfo, false);
		Button login = (Button) loginTipView.findViewById(R.id.login);
		login.setOnClickListener(this);
		mMoreInfo.addView(loginTipView);
		mMoreInfo.setVisibility(View.VISIBLE);
		
	}

	/**
	 * Shows the claim panel for a successful claim: the logged-in user's name and icon, a
	 * place-and-time line, and, after one second, the claim stamp scaling in.
	 */
	private void initClaimInfo(final JSONObject response) { // 认领
		View claimInfoView = LayoutInflater.from(getBaseContext()).inflate(
				R.layout.claim_info, mMoreInfo, false);
		TextView userName = (TextView) claimInfoView.findViewById(R.id.user);
		userName.setText(MRadar.Login.NAME);

		TextView userTime = (TextView) claimInfoView
				.findViewById(R.id.user_time);

		try {
			// The location string is split on '|', escaped because split takes a regex. For
			// "a|b|c" the three parts give "c b·" followed by today's date, while two parts or
			// fewer give the date alone.
			String[] location = response.getJSONObject("data").getString("location").split("\\|");
			if(location.length>2){
				userTime.setText(location[location.length-1]+" "+location[location.length-2]+"·"+MRadarUtil.Time.getDateNew(System.currentTimeMillis()));				
			}else{
				userTime.setText(MRadarUtil.Time.getDateNew(System.currentTimeMillis()));
			}			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		RoundImageView userIcon = (RoundImageView) claimInfoView
				.findViewById(R.id.icon);
		if (!TextUtils.isEmpty(MRadarUtil.LoginUtil.getIconUrl())) {
			AppMRadar.getInstance().getFinalBitmap().display(userIcon, MRadarUtil.LoginUtil.getIconUrl(), false);
		}
		// Clears anything shown before so the claim panel stands alone.
		mMoreInfo.removeAllViews();
		mMoreInfo.addView(claimInfoView);
		mMoreInfo.setVisibility(View.VISIBLE);

		// The stamp appears one second after the panel; the animation scales it from 2x down to 1x
		// around its centre over 700 ms, and the image chosen depends on MRadarUtil.isCH.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (MRadarUtil.isCH(getApplicationContext())) {
					mClaim.setBackgroundResource(R.drawable.claim);
				} else {
					mClaim.setBackgroundResource(R.drawable.claim_en);
				}
				mClaim.setVisibility(View.VISIBLE);

				Animation scaleAnimation = new ScaleAnimation(2.0f, 1.0f, 2.0f,
						1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
				scaleAnimation.setDuration(700);
				mClaim.setAnimation(scaleAnimation);
				scaleAnimation.start();
			}
		}, 1000);
	}

	/**
	 * Used for a CLAIM_FAIL reply. The panel shows the first user from data.user, with its time in
	 * seconds turned into milliseconds, and then asks for the most-played user. A JSON error skips
	 * the rest of the first-user fields, but the panel is still added.
	 */
	private void initOtherInfo(JSONObject response) { // 首位发现者与播放最多者
		View otherInfoView = LayoutInflater.from(getBaseContext()).inflate(
				R.layout.other_info, mMoreInfo, false);

		mFirstUserView = otherInfoView.findViewById(R.id.first_user_view);
		mPlayMaxUserVew = otherInfoView.findViewById(R.id.play_max_user_view);

		mFirstIcon = (ImageView) otherInfoView.findViewById(R.id.first_icon);
		mFirstName = (TextView) otherInfoView.findViewById(R.id.first_name);
		mFirstTime = (TextView) otherInfoView.findViewById(R.id.first_time);
		try {
			UserInfo userInfo = new UserInfo();
			JSONObject user = response.getJSONObject("data").getJSONObject(
					"user");
			String photo = user.getString("photourl");
			userInfo.photoUrl = photo;
			AppMRadar.getInstance().getFinalBitmap().display(mFirstIcon, photo, false);

			String nickName = user.getString("nickname");
			mFirstName.setText(nickName);
			userInfo.nickName = nickName;

			userInfo.uid = user.getString("uid");
			mFirstUserView.setTag(userInfo);
			mFirstUserView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					UserInfo userInfo = (UserInfo) v.getTag();
					ActivityOthers.toActivity(ActivitySingle.this,
							userInfo.uid, userInfo.nickName,
							userInfo.photoUrl, false);
				}
			});
			// Seconds times 1000 give milliseconds, so 60 becomes 60000.
			mFirstTime.setText(TopicUtil.Unix2LocalStamp4(user.getLong("time") * 1000));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		mPlayMaxIcon = (ImageView) otherInfoView
				.findViewById(R.id.play_max_icon);
		mPlayMaxName = (TextView) otherInfoView
				.findViewById(R.id.play_max_name);
		mPlayMaxTime = (TextView) otherInfoView
				.findViewById(R.id.play_max_time);

		mMoreInfo.addView(otherInfoView);
		mMoreInfo.setVisibility(View.VISIBLE);
		// Called after the most-played views are found, since its reply writes into them.
		getPlayMax();
	}

	/**
	 * Lets the humming fragment register itself so that each loadData asks it to reload; before
	 * registration, initHummingInfo does nothing.
	 */
	public void setFragmentHumming(FragmentHumming humming){
		mHummingFragment = humming;
	}
	
	private void initHummingInfo(){		
		if (mHummingFragment!=null) {
			mHummingFragment.loadData();
		}
	}
	
	/**
	 * Resets the panel area and hides the claim stamp on every load. Recognition launches try to
	 * claim the song; others build the same first-user and most-played panel and fill it from
	 * getClaimInfo, whose reply makes the panel visible.
	 */
	private void initOtherInfo(Intent intent) { // 是否有认领、播放
		mMoreInfo = (ViewGroup) findViewById(R.id.more_info);
		mMoreInfo.removeAllViews();
		mClaim = (ImageView) findViewById(R.id.claim);
		mClaim.setVisibility(View.GONE);
		boolean isRecord = intent.getBooleanExtra("isRecord", false);
		if (isRecord) {
			claim();
		} else {
			View otherInfoView = LayoutInflater.from(getBaseContext())
					.inflate(R.layout.other_info, mMoreInfo, false);
			mFirstUserView = otherInfoView.findViewById(R.id.first_user_view);
			mPlayMaxUserVew = otherInfoView
					.findViewById(R.id.play_max_user_view);

			mFirstIcon = (ImageView) otherInfoView.findViewById(R.id.first_icon);
			mFirstName = (TextView) otherInfoView.findViewById(R.id.first_name);
			mFirstTime = (TextView) otherInfoView.findViewById(R.id.first_time);

			mPlayMaxIcon = (ImageView) otherInfoView
					.findViewById(R.id.play_max_icon);
			mPlayMaxName = (TextView) otherInfoView
					.findViewById(R.id.play_max_name);
			mPlayMaxTime = (TextView) otherInfoView
					.findViewById(R.id.play_max_time);

			mMoreInfo.addView(otherInfoView);
			getClaimInfo();
		}
	}

	private void claim() { // 认领
		// Without a location fix the coordinates stay as they were, 0.0 on a first call, and they
		// are still sent as strings such as "0.0".
		LocationUtil util = LocationUtil.getInstance(this);
		Location location = util.getLocation();
		if (location != null) {
			mLongitude = location.getLongitude();
			mLatitude = location.getLatitude();
		}
		RequestParams postParams = new RequestParams();
		postParams.add("md5sum", mTrack.getMd5());
		postParams.add("uid", MRadar.Login.UID);
		postParams.add("lng", mLongitude + "");
		postParams.add("lat", mLatitude + "");
		// The reply's status decides which panel is added; a reply without an int status is only
		// logged by the catch.
		MRadarRestClient.post("https://app.vendor.example/v4/discover", null, postParams,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							int status = response.getInt("status");
							switch (status) {
							case CLAIM_OK: // 认领时
								initClaimInfo(response);
								break;
							case CLAIM_FAIL:
								initOtherInfo(response);
								break;
							case ALL_FAIL: // 登录
								initLoginTip();
								break;
							default:
								break;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						// A failed request only logs; mMoreInfo stays as initOtherInfo(Intent)
						// left it, with no child added.
						Logger.i("sssss", "Claim fail:" + throwable);
					}
				});
	}

	/**
	 * Finds the collectors strip and gives it the outer ScrollView, then asks the server for
	 * collectors; the section stays as laid out until the reply shows or hides it.
	 */
	private void initCollectInfo() {
		mFavRecentlyUser = (HorizontalGridView) findViewById(R.id.fav_recently_user);
		mFavRecentlyUser.setParentScrollView(mAllContentView);

		mFavRecentlyContent = findViewById(R.id.fav_recently_content);
		
		getCollect();
	}
	
	

	/**
	 * Wires the comment box so that the keyboard's send action or Enter submits through the same
	 * onClick path as the button, then loads the comment list.
	 */
	private void initCommentInfo() {
		mCommentView = (LinearLayout) findViewById(R.id.comment);
		mNoCommentView = findViewById(R.id.no_comment);
		mComment = (EditText) findViewById(R.id.comment_content);
		mComment.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean result = false;
				if (actionId == EditorInfo.IME_ACTION_SEND
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					// Enter comes here on key down and again on key up: send once, on the down.
					if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
						submit.performClick();
					}
					result = true;
				}
				return result;
			}
		});
		// Found after the listener is set, which still works because the listener runs only on
		// later key input.
		submit = (Button) findViewById(R.id.submit);
		submit.setOnClickListener(this);

		getCommentInfo();
	}

	/**
	 * Loads the comment list for this md5. The reply passes through checkLogin, and only then is
	 * it parsed and saved by TopicUtil under the feed key. An empty list or a failed request shows
	 * the no-comment view and removes the rows added before, while a reply that fails checkLogin
	 * changes nothing.
	 */
	private void getCommentInfo() { // 评论列表
		RequestParams urlParams = new RequestParams();
		urlParams.put("obj_id", mTrack.getMd5());
		urlParams.put("type", "song");
		urlParams.put("token", MRadar.Login.TOKEN);
		urlParams.put("max_id", 0);

		RequestParams postParams = new RequestParams();
		postParams.put("uid", MRadar.Login.UID);
		MRadarRestClient.post(
				"https://music.vendor.example/apptest/v2.php/sns/comment/get",
				urlParams, postParams, new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						Logger.e(TAG, "onSuccess = " + response);

						if (MRadarUtil.LoginUtil.checkLogin(mContext, response)) {
							List<OrmComment> result = TopicUtil.parseAndSaveCommentJSON(response,"feed");
							if (result.size() > 0) {
								showComment(result);
							} else {
								mNoCommentView.setVisibility(View.VISIBLE);
								if(mCommentCaches!=null){
									for(View view:mCommentCaches){
										mCommentView.removeView(view);
									}
									mCommentCaches.clear();
								}
							}
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						Logger.e(TAG, "onFailure statusCode = " + responseString);
						mNoCommentView.setVisibility(View.VISIBLE);
						if(mCommentCaches!=null){
							for(View view:mCommentCaches){
								mCommentView.removeView(view);
							}
							mCommentCaches.clear();
						}
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}
				});
	}

	/**
	 * Replaces the previous rows with one inflated row per comment, added in list order. Each row
	 * shows the name, text, time and, for a reply, the name it answers; tapping the row opens the
	 * shared action popup, and tapping the avatar opens that user's page.
	 */
	private void showComment(List<OrmComment> result) {
		mNoCommentView.setVisibility(View.GONE);
		if(mCommentCaches!=null){
			for(View view:mCommentCaches){
				mCommentView.removeView(view);
			}
			mCommentCaches.clear();
		}
		for (final OrmComment commentInfo : result) {
			View commentUser = LayoutInflater.from(ActivitySingle.this).inflate(R.layout.comment_item, mCommentView, false);
			ImageView user = (ImageView) commentUser.findViewById(R.id.user);
			TextView name = (TextView) commentUser.findViewById(R.id.name);
			TextView comment = (TextView) commentUser.findViewById(R.id.comment);
			TextView time = (TextView) commentUser.findViewById(R.id.time);
			TextView tv_reply = (TextView) commentUser.findViewById(R.id.tv_reply);

			UserInfo userInfo = new UserInfo();

			long timeL = commentInfo.getPostTime();
			String contents = commentInfo.getContent();
			comment.setText(contents);

			final String nickName = commentInfo.getUserName();
			userInfo.nickName = nickName;
			name.setText(nickName);
			String photoUrl = commentInfo.getIconUrl();
			userInfo.photoUrl = photoUrl;
			final String uid = commentInfo.getUserID();
			final String cid = commentInfo.getCommentID();
			commentUser.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The popup is created once, anchored to tip_bg, and reused by every row.
					if(popupWindowMore==null){
						popupWindowMore = new PopupWindowMore(mContext,findViewById(R.id.tip_bg));
					}
					// Bound on every tap, so reply, delete and copy act on the comment tapped now.
					popupWindowMore.setListener(new PopupWindowMore.PopMoreListener() {
						@Override
						public void onUsedClicked() {
						}
						
						@Override
						public void onReplyClicked() {
							// Showing the keyboard and focusing the box readies a reply; the hint
							// names the person answered, and pcid and puid mark the target until
							// the reply is sent.
							InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
			                imm.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);   
							mComment.setFocusable(true);
							mComment.setFocusableInTouchMode(true);
							mComment.requestFocus();	
							mComment.setHint(getString(R.string.comment)+":"+nickName);
							pcid = cid;
							puid = uid;
						}

						@Override
						public void onDelClicked() {
							deleteComment(cid);
						}

						@Override
						public void onCopyClicked() {
							MRadarUtil.stringToCopy(mContext, commentInfo.getContent(),R.string.single_text_copy_login);
						}
					});
					// Delete is offered only for the logged-in user's own comments.
					boolean isShowDel = uid.equals(MRadar.Login.UID);	
					popupWindowMore.show(isShowDel, false);
				}
			});
			// The reply label comes from a string resource with '%' replaced by the parent's
			// nickname, so "reply %" with nickname X reads "reply X".
			if(!TextUtils.isEmpty(commentInfo.getPuid())){
				tv_reply.setVisibility(View.VISIBLE);
				tv_reply.setText(getString(R.string.helpinfo_reply).replace("%", commentInfo.getPnickname()));
			}else{
				tv_reply.setVisibility(View.GONE);
			}
			userInfo.uid = uid;
			
			user.setTag(userInfo);
			user.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					UserInfo userInfo = (UserInfo) v.getTag();
					ActivityOthers.toActivity(ActivitySingle.this,
							userInfo.uid, userInfo.nickName,
							userInfo.photoUrl, false);
				}
			});
			AppMRadar.getInstance().getFinalBitmap().display(user, photoUrl, false);
			time.setText(TopicUtil.Unix2LocalStamp(this,timeL));

			// Created with the first row; each row is then recorded so the next refresh can remove
			// it.
			if (mCommentCaches==null) {
				mCommentCaches = new ArrayList<View>();
			}
			mCommentCaches.add(commentUser);
			mCommentView.addView(commentUser);
		}
	}

	/**
	 * Posts the text as a comment on this md5, or as a reply when pcid is set. Every path
	 * re-enables submit, which onClick disabled, and onFinish dismisses the progress dialog.
	 */
	private void comment(String commitStr) { // 评论
		mProgress.show();
		RequestParams urlParams = new RequestParams();
		urlParams.put("obj_id", mTrack.getMd5());
		urlParams.put("type", "song");
		urlParams.put("token", MRadar.Login.TOKEN);
		// Reply fields are added only while a reply target is set; otherwise the post is a plain
		// comment.
		if (!TextUtils.isEmpty(pcid)) {
			urlParams.put("pcid", pcid);
			urlParams.put("puid", puid);
		}

		RequestParams postParams = new RequestParams();
		postParams.put("uid", MRadar.Login.UID);
		postParams.put("contents", commitStr);

		MRadarRestClient.post(
				"https://music.vendor.example/apptest/v2.php/sns/comment/add",
				urlParams, postParams, new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						// A refused post (e.g. an expired login) keeps the typed comment.
						if (!MRadarUtil.LoginUtil.checkLogin(mContext, response)) {
							Toast.makeText(ActivitySingle.this, R.string.dofail,
									Toast.LENGTH_SHORT).show();
							submit.setEnabled(true);
							return;
						}
						mComment.setText("");
						// A reply is sent once: the next comment is a comment of its own again.
						pcid = null;
						puid = null;
						mComment.setHint(R.string.comment);
						Toast.makeText(ActivitySingle.this, R.string.dosuccess,
								Toast.LENGTH_SHORT).show();
						// Reloads the list so the new comment appears.
						getCommentInfo();
						submit.setEnabled(true);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						Logger.i("sssss", "Comment fail:" + responseString
								+ " throwable:" + throwable);
						Toast.makeText(ActivitySingle.this, R.string.connect_error,
								Toast.LENGTH_SHORT).show();
						submit.setEnabled(true);
					}

					// A failure with no body or a JSON body (no connection) comes here.
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						// Both failure forms end in the string handler, so the toast and the
						// re-enabled button happen either way; a null body becomes the text
						// "null".
						onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
					}

					@Override
					public void onFinish() {
						super.onFinish();
						mProgress.dismiss();
					}
				});
	}

	@Override
	protected void onOperateMenuClicked() {
		super.onOperateMenuClicked();
		// The title bar's menu button opens the more-actions screen for this track.
		ActivityMore.toActivity(this, mTrack);
	}

	@Override
	public void onClick(View v) {
		// Dispatches taps by view id; share, error report and favourite refuse tracks of type 1 or
		// 3 with a message instead of acting.
		switch (v.getId()) {
		case R.id.share:								
			if (mTrack!=null&&(mTrack.getType()==1||mTrack.getType()==3)) { //进入本地歌曲Single		
				MRadarUtil.show(getApplicationContext(), R.string.single_native_share);				
			}else{
				MobclickAgent.onEvent(ActivitySingle.this, "single_share");			
				ActivityShare.toActivity(ActivitySingle.this, mTrack,"","");
			}					
			break;
		case R.id.submit: // 评论
			// Posting needs a logged-in user; without one, the login screen opens and nothing is
			// sent.
			if (TextUtils.isEmpty(MRadar.Login.UID)) {
				ActivityLogin.toActivity(this);
				MRadarUtil.show(this, R.string.login_login);
				break;
			}
			String comment = mComment.getText().toString();
			// Only spaces are removed for this check, so text made only of spaces is refused,
			// while any other character passes.
			if (TextUtils.isEmpty(comment.replace(" ", ""))) {
				Toast.makeText(this,R.string.text_search_invalid_keyword, Toast.LENGTH_SHORT).show();
				break;
			}
			comment(comment);
			// Disabled until the request handler answers, so a second tap cannot send the same
			// comment again.
			submit.setEnabled(false);
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard belongs to the comment box; the window may have no focused view (IME send).
			imm.hideSoftInputFromWindow(mComment.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);// 隐藏键盘
			break;
		case R.id.play: // 播放
			try {
				// While playing: if the player's selected track is this song, the position is
				// saved and playback paused; otherwise the other song is stopped, the list is
				// replaced by this song, and play starts from mPausePostion.
				if (AppMRadar.getInstance().getIPlayerService().isPlaying()) { // 正在播放
					if (isPlayThisSong(null)) {
						mPausePostion = AppMRadar.getInstance().getIPlayerService().getPosition();
						// 记录当前位置
						AppMRadar.getInstance().getIPlayerService().pause();
						MobclickAgent.onEvent(this, "single_pause");
					} else {
						AppMRadar.getInstance().getIPlayerService().stop();
						Playlist playlist = PlayerManager.getInstance().getPlaylist();
						playlist.clear();						
						playlist.addTrack(MRadarUtil.getMusicTrack(mTrack));
						AppMRadar.getInstance().getIPlayerService().playFromPosition((int)mPausePostion);
					}
				} else {
					// Paused on this song: resume (or play from the seek made while paused). The list
					// is rebuilt only for another song, since clearing it drops the selection.
					Playlist playlist = PlayerManager.getInstance().getPlaylist();
					// Cleared on every tap while the player is idle.
					isFromWidget = false;
					if (isPlayThisSong(null)) {
						// A seek made while paused is played from the chosen position once, then
						// the flag is cleared; otherwise play resumes with mIsPlayEnd, which is
						// true after a stop.
						if (mIsProgressChangedByUser) {
							AppMRadar.getInstance().getIPlayerService().playFromPosition(mNewPlayProgress);
							mIsProgressChangedByUser = false;
						} else {
							Logger.e(TAG, "mIsPlayEnd:" + mIsPlayEnd);
							AppMRadar.getInstance().getIPlayerService().play(mIsPlayEnd);						
						}
					}else{
						playlist.clear();
						playlist.addTrack(MRadarUtil.getMusicTrack(mTrack));
						AppMRadar.getInstance().getIPlayerService().playFromPosition((int)mPausePostion);
					}						
					MobclickAgent.onEvent(this, "single_play");
				}				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			break;
		case R.id.other_play: // 其他播放源
			// Shows the list of other play sources, if any were loaded.
			showPopMore(this);
			break;
		case R.id.fav: // 喜欢
			// Favourites need a logged-in user; otherwise the login screen opens.
			if (TextUtils.isEmpty(MRadar.Login.UID)) {
				ActivityLogin.toActivity(this);
				break;
			}
			favClicked();
			break;
		case R.id.similar:// 相似歌曲
			ActivitySimilarSong.toActivity(this, mTrack.getMd5());
			break;
		case R.id.more:
			// The more button gets this listener only when the collectors reply has at least one
			// entry.
			ActivityMoreCollect.toActivity(this, mTrack.getMd5());
			break;
		case R.id.login:
			Intent intent = new Intent(ActivitySingle.this, ActivityLogin.class);
			// Started for a result; onActivityResult ignores the request code 10 and acts only on
			// the result code.
			startActivityForResult(intent, 10);
			break;
		case R.id.iv_error_info: //我要报错
			if (mTrack!=null&&(mTrack.getType()==1||mTrack.getType()==3)) { //进入本地歌曲Single		
				MRadarUtil.show(getApplicationContext(), R.string.single_native_error);				
			}else{
				ActivityErrorInfo.toActivity(this, mTrack);		
			}
			
			break;
		default:
			break;
		}

	}

	/**
	 * Shows the other-sources popup under its button and does nothing when no sources were loaded.
	 * The popup and its rows are built on the first show from mPlaySources as it is then, and
	 * reused afterwards. Each row opens the web player for its source and closes the popup.
	 */
	private void showPopMore(Context context) {
		if (mPlaySources != null && mPlaySources.size() > 0) {
			if (mOtherPlayPopupWindow == null) {
				mOtherPlayPopupWindow = new PopupWindow(context);
				LinearLayout view = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.pop_other_play, null);

				View line = null;
				for (PlaySource playSource : mPlaySources) {
					View other_play = LayoutInflater.from(this).inflate(
							R.layout.pop_other_play_item, view, false);
					ImageView icon = (ImageView) other_play
							.findViewById(R.id.icon);
					TextView name = (TextView) other_play
							.findViewById(R.id.name);
					line = other_play.findViewById(R.id.line);
					
					AppMRadar.getInstance().getFinalBitmap().display(icon, playSource.icon, false);
					name.setText(playSource.name);
					other_play.setTag(playSource);
					other_play.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {							
							PlaySource playSource = (PlaySource) v.getTag();							
							ActivityWebPlay.toActivity(
									ActivitySingle.this, playSource.url,playSource.name);
							mOtherPlayPopupWindow.dismiss();
						}
					});
					view.addView(other_play);
				}
				// The last row's divider is hidden, so lines appear only between rows.
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				mOtherPlayPopupWindow.setWidth(dip2px(this, 152));
				mOtherPlayPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
				mOtherPlayPopupWindow.setContentView(view);
				// A transparent background, together with outside touch and focus, lets a tap
				// outside or the back key close the popup.
				mOtherPlayPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
				mOtherPlayPopupWindow.setOutsideTouchable(true);
				mOtherPlayPopupWindow.setFocusable(true);
			}
			// Centres the 152 dp popup under the button: at density 2.0 the popup is 304 px, and
			// with a 100 px button the offset is (304 - 100) / 2 = 102, shifted left. The
			// dimension moves the popup up by its size.
			final int offsetX = (dip2px(this, 152) - mOtherPlay.getWidth()) / 2;
			mOtherPlayPopupWindow.showAsDropDown(mOtherPlay, -offsetX,-context.getResources().getDimensionPixelSize(R.dimen.single_pop_y_offset));
		}
	}

	/**
	 * Deletes a comment by its id. A reply that passes checkLogin shows success and any other
	 * reply shows failure, and either way the list is reloaded; a failed request shows failure
	 * without reloading.
	 */
	private void deleteComment(String commentId) {
		mDeleteCommentId = commentId;
		mProgress.show();
		RequestParams urlParams = new RequestParams();
		urlParams.put("cid", mDeleteCommentId);
		urlParams.put("type", "song");
		urlParams.put("token", MRadar.Login.TOKEN);

		RequestParams postParams = new RequestParams();
		postParams.put("uid", MRadar.Login.UID);

		MRadarRestClient.post(
				"https://music.vendor.example/apptest/v2.php/sns/comment/del",
				urlParams, postParams, new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						Logger.e(TAG, "onSuccess = " + response);
						MRadarUtil.show(mContext, MRadarUtil.LoginUtil.checkLogin(mContext, response)
								? R.string.dosuccess : R.string.dofail);
						getCommentInfo();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						Logger.e(TAG, "onFailure statusCode = " + responseString);
						MRadarUtil.show(mContext, R.string.dofail);
					}

					@Override
					public void onFinish() {
						super.onFinish();
						mProgress.dismiss();
					}
				});
	}

	/**
	 * Toggles the favourite for tracks other than types 1 and 3. Removing finds the stored row,
	 * sets its type to 2, updates it and passes it to addFav. Adding creates a row from the track
	 * if none exists, or sets an existing one back to type 1, then passes it to addFav. isFav and
	 * the icon flip even when the database step fails, since those SQLExceptions are only printed.
	 */
	private void favClicked() { // 喜欢
		try {
			if (mTrack != null) {
				// 本地歌曲暂时不支持收藏
				if (mTrack.getType()==1||mTrack.getType()==3) { //进入本地歌曲Single		
					MRadarUtil.show(getApplicationContext(), R.string.single_native_fav);					
				}else{
					if (isFav) {
						OrmFavorite orm = MRadarUtil.getOrmFavorite(
								playlisthelper.getFavouriteDao(), mTrack.getMd5());
						if(orm != null){
							orm.setType(2);
							try {
								playlisthelper.getFavouriteDao().update(orm);
							} catch (SQLException e) {
								e.printStackTrace();
							}
							MRadarUtil.addFav(getApplicationContext(),playlisthelper, orm);
						}						
						isFav = false;
						iv_fav.setBackgroundResource(R.drawable.btn_fav);	
						MobclickAgent.onEvent(ActivitySingle.this, "single_fav_cancel");
					} else {
						OrmFavorite ormFav = MRadarUtil.getOrmFavorite(
								playlisthelper.getFavouriteDao(), mTrack.getMd5());
						if(ormFav == null){
							ormFav = MRadarUtil.getOrmFavourite(mTrack);
							try {
								playlisthelper.getFavouriteDao().create(ormFav);
							} catch (SQLException e) {
								e.printStackTrace();
							}
						}else{
							ormFav.setType(1);
							try {
								playlisthelper.getFavouriteDao().update(ormFav);
							} catch (SQLException e) {
								e.printStackTrace();
							}
						}
						
						MRadarUtil.addFav(getApplicationContext(),playlisthelper, ormFav);
						isFav = true;
						iv_fav.setBackgroundResource(R.drawable.fav_ok);
						MobclickAgent.onEvent(ActivitySingle.this, "single_fav");
					}			
				}						
			}
		} catch (Exception e) {
			// Any other exception ends the toggle with the same message shown for types 1 and 3.
			MRadarUtil.show(getApplicationContext(), R.string.single_native_fav);
		}

	}

	/**
	 * Fetches who first claimed this song. A status-1 reply fills the first-user row, with
	 * data.time in seconds turned into milliseconds. Any other reply, a JSON error or a failed
	 * request shows the no-claim text and hides the time. Each path calls getPlayMax once, so the
	 * most-played row is requested after this one.
	 */
	private void getClaimInfo() { // 认领
		RequestParams getParams = new RequestParams();
		getParams.put("md5sum", mTrack.getMd5());

		MRadarRestClient.get("https://app.vendor.example/v4/discover", getParams,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							// The panel is shown for any successful reply, whatever its status.
							mMoreInfo.setVisibility(View.VISIBLE);
							if (response.getInt("status") == 1) {
								try {
									JSONObject data = response.getJSONObject("data");
									JSONObject user = data.getJSONObject("user");
									String photo = user.getString("photourl");
									UserInfo userInfo = new UserInfo();
									userInfo.photoUrl = photo;
									AppMRadar.getInstance().getFinalBitmap().display(mFirstIcon, photo, false);
									String nickName = user.getString("nickname");
									mFirstName.setText(nickName);
									userInfo.nickName = nickName;

									userInfo.uid = user.getString("uid");
									mFirstUserView.setTag(userInfo);
									mFirstUserView
											.setOnClickListener(new View.OnClickListener() {

												@Override
												public void onClick(View v) {
													UserInfo userInfo = (UserInfo) v
															.getTag();
													ActivityOthers.toActivity(
															ActivitySingle.this,
															userInfo.uid,
															userInfo.nickName,
															userInfo.photoUrl,
															false);
												}
											});
									mFirstTime
											.setText(TopicUtil.Unix2LocalStamp4(data.getLong("time") * 1000));
									mFirstTime.setVisibility(View.VISIBLE);
									getPlayMax();
									return;
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						mFirstName.setText(R.string.no_claim);
						mFirstTime.setVisibility(View.GONE);
						getPlayMax();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						Logger.i("sssss", "Get claim info fail:" + throwable);
						mFirstName.setText(R.string.no_claim);
						mFirstTime.setVisibility(View.GONE);
						getPlayMax();
					}
				});
	}

	/**
	 * Asks for the single top listener of this md5 (limit 1). With status 1 and a positive total,
	 * the first result's user and score fill the row, shown as the score followed by the play_time
	 * text, for example 12 then that text. Otherwise, or on a JSON error or failed request, the
	 * no-play text is shown and the count hidden.
	 */
	private void getPlayMax() { // 播放最多
		RequestParams getParams = new RequestParams();
		getParams.add("md5sum", mTrack.getMd5());
		getParams.add("limit", "1");
		MRadarRestClient.get("https://app.vendor.example/v4/rank/play", getParams,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							if (response.getInt("status") == 1) {
								JSONObject data = response.getJSONObject("data");
								if (data.getInt("total") > 0) {
									JSONObject info = data.getJSONArray(
											"results").getJSONObject(0);
									int score = info.getInt("score");
									JSONObject maxUser = info
											.getJSONObject("user");

									UserInfo userInfo = new UserInfo();
									String photo = maxUser.getString("photourl");
									userInfo.photoUrl = photo;
									AppMRadar.getInstance().getFinalBitmap().display(mPlayMaxIcon, photo, false);
									String nickName = maxUser
											.getString("nickname");
									mPlayMaxName.setText(nickName);
									userInfo.nickName = nickName;

									userInfo.uid = maxUser.getString("uid");
									mPlayMaxTime.setText(score
											+ getString(R.string.play_time));
									mPlayMaxTime.setVisibility(View.VISIBLE);

									mPlayMaxUserVew.setTag(userInfo);
									mPlayMaxUserVew
											.setOnClickListener(new View.OnClickListener() {

												@Override
												public void onClick(View v) {
													UserInfo userInfo = (UserInfo) v
															.getTag();
													ActivityOthers.toActivity(
															ActivitySingle.this,
															userInfo.uid,
															userInfo.nickName,
															userInfo.photoUrl,
															false);
												}
											});
									return;
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						mPlayMaxName.setText(R.string.no_play);
						mPlayMaxTime.setVisibility(View.GONE);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						Logger.i("sssss", "Get play max info fail:" + throwable);
						mPlayMaxName.setText(R.string.no_play);
						mPlayMaxTime.setVisibility(View.GONE);
					}
				});
	}

	/**
	 * Fetches users who collected this song. The section and its more button appear only for a
	 * status-1 reply with a positive total, and the section is hidden in every other case.
	 */
	private void getCollect() { // 收藏者
		RequestParams getParams = new RequestParams();
		getParams.add("md5sum", mTrack.getMd5());
		MRadarRestClient.get("https://app.vendor.example/v4/collect", getParams,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							if (response.getInt("status") == 1) {
								JSONObject data = response.getJSONObject("data");
								if (data.getInt("total") > 0) {
									mFavRecentlyContent
											.setVisibility(View.VISIBLE);
									findViewById(R.id.more).setOnClickListener(
											ActivitySingle.this);
									JSONArray result = data
											.getJSONArray("results");
									showCollectUser(result);
									return;
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						mFavRecentlyContent.setVisibility(View.GONE);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						Logger.i("sssss", "Get collect info fail:" + throwable);
						mFavRecentlyContent.setVisibility(View.GONE);
					}
				});

	}

	/**
	 * Builds one UserInfo per result whose meta object has a uid, with time in seconds turned into
	 * milliseconds; entries without one, or with a JSON error, are skipped. The grid is then sized
	 * with the length of the raw array.
	 */
	private void showCollectUser(JSONArray result) {
		List<UserInfo> users = new ArrayList<UserInfo>();
		for (int i = 0; i < result.length(); i++) {
			try {
				JSONObject info = result.getJSONObject(i);
				UserInfo userInfo = new UserInfo();
				JSONObject meta = info.getJSONObject("meta");
				if(meta.has("uid")){
					userInfo.nickName = meta.getString("nickname");
					userInfo.photoUrl = meta.getString("photourl");
					userInfo.uid = meta.getString("uid");
					userInfo.timeL = info.getLong("time") * 1000;
					users.add(userInfo);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		AdapterCollectUser adapterPlayGridView = new AdapterCollectUser(this,
				users);
		mFavRecentlyUser.setAdapter(adapterPlayGridView);
		mFavRecentlyUser.setColumnWidth(getResources()
				.getDimensionPixelSize(R.dimen.others_item_width));
		mFavRecentlyUser.setHorizontalSpacing(getResources()
				.getDimensionPixelSize(R.dimen.collect_item_hori_space));
		mFavRecentlyUser.refreshGridView(result.length());
	}

	@Override
	public void onTrackStart(MusicTrack track) {
		Logger.i("sssss", "onTrackStart");
		// Only events for the shown song are applied: the button switches to playing, the end flag
		// clears, and the total time is read from the player service.
		if (isPlayThisSong(track)) {
			mBtnPlay.setPlaying();
			mIsPlayEnd = false;
			mCurrentTime.setText("00:00");

			try {
				mTotalTime
						.setText(MRadarUtil.Time
								.secondsToString(AppMRadar.getInstance()
										.getIPlayerService().getDuration()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onTrackPause(MusicTrack track) {
		Logger.i("sssss", "onTrackPause");
		// A pause only flips the button; times and progress stay where they were.
		if (isPlayThisSong(track)) {
			mBtnPlay.setPlayEnd();
		}
	}

	@Override
	public void onTrackStop(MusicTrack track) {
		Logger.i("sssss", "onTrackStop");
		// A stop resets the times, the bar and the saved pause position, and marks the song as
		// ended for the next play.
		if (isPlayThisSong(track)) {
			mBtnPlay.setPlayEnd();
			mCurrentTime.setText("00:00");
			mTotalTime.setText("00:00");
			mIsPlayEnd = true;
			mPlayProgressBar.setPlayProgress(0);
			mPausePostion = 0; //当前位置归零
		}
	}

	@Override
	public void onTrackResume(MusicTrack track) {
	}

	@Override
	public void onTrackBuffering(int percent) {
		// Buffering has no track argument, so the match uses the player's selected track.
		if (isPlayThisSong(null)) {
			mPlayProgressBar.setLoadProgress(percent);
		}
	}

	/**
	 * Refreshes lyrics and times on each tick for the shown song. The percentage multiplies before
	 * dividing, so 30000 ms of a 120000 ms song gives 3000000 / 120000 = 25 rather than 0. A zero
	 * duration skips the update, which avoids dividing by zero.
	 */
	@Override
	public void onTrackProgress(long milliSeconds) {
		try {
			if (isPlayThisSong(null)) {
				// Automatic lyric scrolling is turned off once real progress arrives, and the
				// lyric view then follows refreshLrc.
				if (mLyricManager.isAutoScrollLrc()) {
					mLyricManager.closeAutoScrollLrc();
				}
				mLyricManager.refreshLrc();
				long duration = AppMRadar.getInstance().getIPlayerService().getDuration();
				if (duration != 0) {
					mCurrentTime.setText(MRadarUtil.Time.secondsToString(milliSeconds));
					mTotalTime.setText(MRadarUtil.Time.secondsToString(duration));
					int newProgress = (int) (milliSeconds * 100 / duration);
					// After a seek, the flag is cleared on the first tick whose percentage differs
					// from mNewPlayProgress by more than 10, without moving the bar on that tick;
					// otherwise the bar follows playback unless a drag is under way.
					if (mIsProgressChangedByUser && Math.abs(newProgress - mNewPlayProgress) > 10) {
						mIsProgressChangedByUser = false;
					} else if (!mIsProgressChangedByUserStart) {
						mPlayProgressBar.setPlayProgress(newProgress);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onTrackError(int errorCode, MusicTrack track) {
		// Resets the button and times for the shown song and shows a message chosen by error code;
		// PlayerEngine.ERROR_NETWORK and the literal 2 share the network message. The method
		// returns false in every case.
		if (isPlayThisSong(track)) {
			mBtnPlay.setPlayEnd();
			mCurrentTime.setText("00:00");
			mTotalTime.setText("00:00");
			Logger.e(TAG, "onTrackError" + errorCode);
			switch (errorCode) {
			case PlayerEngine.ERROR_NETWORK:
			case 2:
				MRadarUtil.show(getApplicationContext(), R.string.trackerror_network);				
				break;
			case PlayerEngine.ERROR_NO_SONG: //暂无此歌曲
				MRadarUtil.show(getApplicationContext(), R.string.trackerror_nosong);				
				break;
			default:
				MRadarUtil.show(getApplicationContext(), R.string.trackerror_unknown);				
				break;
			}			
		}
		return false;
	}

	@Override
	public void onTrackPreparing(MusicTrack track) {
	}

	@Override
	public void onTrackPrepared(MusicTrack track) {
		// When the shown song is ready, lyrics are set up again; if that reports false the refresh
		// is skipped, while an exception still lets it run.
		if (isPlayThisSong(track)) {
			try {
				if (!mScrollLrcView.reSetupLyrics()) {
					return;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			mLyricManager.refreshLrc();
		}
	}

	@Override
	public void onTrackCached(MusicTrack track) {
	}

	/**
	 * Follows the pager's scroll offset. At 0.3, 1 - 0.3 = 0.7 is below 0.8, so the sharp cover
	 * fades to alpha 0.7; at 0.1 the value 0.9 is not, so the blurred cover is requested and the
	 * times hidden. The lyric shade's alpha is 0.4 × offset, so 0.2 at an offset of 0.5.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onMove(float offset) {
		try{
			if ((1 - offset) < 0.8) {
				mSongImageOver.setAlpha(1 - offset);
			}else{
				mHandler.obtainMessage(FLAG_SONG_BLUE_IMAGE_SHOW).sendToTarget();
				mTotalTime.setVisibility(View.GONE);
				mCurrentTime.setVisibility(View.GONE);
			}		
			mLyricOver.setAlpha(0.4f * offset);
			
				// The shade becomes visible, starting at alpha 0, the first time it is found
				// hidden.
				if (mLyricOver.getVisibility() == View.GONE) {					
					mLyricOver.setVisibility(View.VISIBLE);
					mLyricOver.setAlpha(0f);
				}
			
			
			// At offset 0 the else branch above has already run and hidden the times, so this
			// block shows them again and makes the sharp cover opaque.
			if (offset == 0) {
				mSongImageOver.setAlpha(1.0f);
				mTotalTime.setVisibility(View.VISIBLE);
				mCurrentTime.setVisibility(View.VISIBLE);
			}		
				
		}catch (NoSuchMethodError e) {
			// View.setAlpha exists only from API level 11, so on older systems the call throws
			// NoSuchMethodError, which is caught here.
			e.printStackTrace();
		}		
	}

	/**
	 * Turns the dropped percentage into a player position, so 40 % of 200000 ms gives 80000. The
	 * player seeks at once only while playing; when paused, the position waits for the play
	 * button. Both flags are set so that onTrackProgress treats the seek as pending and the drag
	 * as over.
	 */
	@Override
	public void onProgressChangedByUser(int progress) {
		try {
			mNewPlayProgress = (int) (progress
					* AppMRadar.getInstance().getIPlayerService().getDuration() / 100);
			if(AppMRadar.getInstance().getIPlayerService().isPlaying()){
				AppMRadar.getInstance().getIPlayerService().playFromPosition(mNewPlayProgress);
			}			
			mIsProgressChangedByUser = true;
			mIsProgressChangedByUserStart = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onProgressChangedByUserStart() {
		// Stops onTrackProgress from moving the bar while the user drags it.
		mIsProgressChangedByUserStart = true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the result code is checked, so any screen returning RESULT_CODE makes this activity
		// claim the song again.
		if (resultCode == RESULT_CODE) { // 重新认领
			claim();
		}
	}

	/**
	 * Hides the other-sources button, then asks for sources in Chinese or English according to
	 * MRadarUtil.isCH. With status 1 and a non-empty array, it shows the button and replaces
	 * mPlaySources with one entry per item; a JSON error can leave the list partly filled.
	 */
	private void getPlaySource() { // 其他歌源
		mOtherPlay.setVisibility(View.GONE);
		RequestParams getParams = new RequestParams();
		getParams.add("md5sum", mTrack.getMd5());

		if (MRadarUtil.isCH(this)) {
			getParams.add("lang", "cn");
		} else {
			getParams.add("lang", "en");
		}
		MRadarRestClient.get("https://app.vendor.example/v4/playsource",
				getParams, new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							if (response.getInt("status") == 1) {
								JSONArray data = response.getJSONArray("data");
								if (data.length() > 0) {
									mOtherPlay.setVisibility(View.VISIBLE);
									mOtherPlay.setOnClickListener(ActivitySingle.this);
									if (mPlaySources == null) {
										mPlaySources = new ArrayList<PlaySource>();
									}
									mPlaySources.clear();
									for (int i = 0; i < data.length(); i++) {
										JSONObject playSourceInfo = data.getJSONObject(i);
										PlaySource playSource = new PlaySource();
										playSource.url = playSourceInfo.getString("url");
										playSource.name = playSourceInfo.getString("source");
										playSource.icon = playSourceInfo.getString("icon");
										mPlaySources.add(playSource);
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						Logger.i("sssss", "get play source info fail:" + throwable);
					}
				});
	}

	@Override
	public void onBackPressed() {
		// super handles the back press first, then the screen releases its resources.
		super.onBackPressed();
		onClose();
	}

	@Override
	protected boolean onBackBtnClicked() {
		// Here resources are released before the base class handles the back button.
		onClose();
		return super.onBackBtnClicked();
	}

	/**
	 * Closes the playlist helper once, guarded by its null check, stops the lyric auto-scroll,
	 * drops both cover bitmaps, and removes the listener slot 1 registered in onCreate.
	 */
	private void onClose() {
		if (playlisthelper != null) {
			playlisthelper.close();
			playlisthelper = null;
		}
		mLyricManager.stopAutoScrollLrc();
		if(mBlurSongImage!=null){
			mBlurSongImage = null;
		}
		if(mSongBitmap!=null){
			mSongBitmap = null;
		}
		PlayerManager.getInstance().removePlayListener(1);
	}
	
	@Override
	protected void onTitleClicked(View view) {
		super.onTitleClicked(view);
		// Tapping the title copies its text.
		MRadarUtil.stringToCopy(getApplicationContext(), ((TextView) view).getText().toString(),R.string.song_title_copy_tips);
		MobclickAgent.onEvent(this, "single_title_copy");
	}

	@Override
	public void loadCompletedisplay(View imageView, Bitmap bitmap,
			BitmapDisplayConfig config) {
		// Only the completion for the cover over-image is used, and any other view's load is
		// ignored; the bitmap goes through mHandler to the UI thread.
		if (imageView instanceof ImageView) {
			if (imageView.getId() == R.id.song_image_over) {				
				mHandler.obtainMessage(FLAG_SONG_IMAGE_LOAD_END, bitmap).sendToTarget();												
			}
		}		
	}

	@Override
	public void loadFailDisplay(View imageView, Bitmap bitmap) {
		if (imageView instanceof ImageView) {			
			if (imageView.getId() == R.id.song_image_over) {				
				// On failure the default album art's bitmap is used instead, so the same path
				// shows it and blurs it; the drawable must be a BitmapDrawable for the cast to
				// hold.
				mSongBitmap = ((BitmapDrawable) AppMRadar.getInstance().getDrawable(this,
						R.drawable.single_album_default)).getBitmap();
				mHandler.obtainMessage(FLAG_SONG_IMAGE_LOAD_END, mSongBitmap).sendToTarget();								
			}			
		}
	}
	
	/**
	 * Task that blurs the cover once per song. It looks the blurred copy up in the memory cache
	 * under the cover address plus BLUR, makes it with BoxBlurFilter and caches it when missing,
	 * then announces it to mHandler.
	 */
	private class BlurSongImage implements Runnable{

		private Bitmap bitmap;

		public BlurSongImage(Bitmap bitmap) {
			this.bitmap = bitmap;
		}
		
		@Override
		public void run() {
			//在线程中执行bitmap处理操作
			String url = "http://music.vendor.example/apptest/v2.php/image/get_album?size=big&md5=" + mTrack.getMd5()+ BLUR;
			mBlurSongImage = AppMRadar.getInstance().getFinalBitmap().getBitmapFromCache(url);			
			if (mBlurSongImage == null) {
				mBlurSongImage = MRadarUtil.BoxBlurFilter(bitmap);
				AppMRadar.getInstance().getFinalBitmap().addToMemoryCache(url, mBlurSongImage);								
			}			
			// mBlurSongImage is set before the message is sent, so the handler finds it when it
			// runs.
			mHandler.obtainMessage(FLAG_SONG_IMAGE_LOAD_BLUR_END).sendToTarget();											
		}
		
	}

	/**
	 * 比较播放的歌曲是否是Single显示的歌曲
	 */
	private boolean isPlayThisSong(MusicTrack trackTemp) {		
		// With a null argument the player's selected track is compared; otherwise the given track
		// is. Both the id, matched against mTrack's md5, and the type must be equal, and any
		// exception gives false.
		try {
			if (trackTemp == null) {
				MusicTrack track = AppMRadar.getInstance().getIPlayerService()
						.getPlaylist().getSelectedTrack();
				if (track != null && track.getMusicID().equals(mTrack.getMd5())&&track.getType()==mTrack.getType()) {					
					return true;
				}
			} else {
				if (mTrack != null && mTrack.getMd5().equals(trackTemp.getMusicID())&&mTrack.getType()==trackTemp.getType()) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
