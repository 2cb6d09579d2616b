package com.brirebex.musicclient.googleplay;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.brirebex.musicclient.downloadapp.AppDownloadJob;
import com.brirebex.musicclient.downloadapp.AppDownloadManager;
import com.brirebex.musicclient.msg.MsgManager;
import com.brirebex.musicclient.msg.MsgObserver;
import com.brirebex.musicclient.orm.history.HistoryHelper;
import com.brirebex.musicclient.orm.history.OrmNews;
import com.brirebex.musicclient.orm.social.SocialHelperAware;
import com.brirebex.musicclient.recommend.app.AppRecommend;
import com.brirebex.musicclient.util.CheckVersionAsync;
import com.brirebex.musicclient.util.InfoUtils;
import com.brirebex.musicclient.util.JsonUtils;
import com.brirebex.musicclient.util.MD5;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarRestClient;
import com.brirebex.musicclient.util.MRadarUrl;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.util.NetUtil;
import com.brirebex.musicclient.util.PhoneUtil;
import com.brirebex.musicclient.widget.CircleView;
import com.brirebex.musicclient.services.MyWidgetService;
import com.brirebex.musicclient.widget.FragmentTabHost;
import com.brirebex.musicclient.widget.MyDialog;

import java.sql.SQLException;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMain extends FragmentActivity implements
		GestureDetector.OnGestureListener, MsgObserver {

	private FragmentTabHost mTabHost;

	private static ActivityMain mInstance = null;

	private HistoryHelper mHistoryHelper;

	private long mLastResumeEndTime = 0;

	private boolean mIsGetNews = false;

	public static ActivityMain getInstance() {
		return mInstance;
	}

	private CircleView mCircleView;

	private LinearLayout[] mAllBottomBarBtn;
	/**
	 * 在当前Activity内控制所有的TabButton
	 */
	private int[] mAllBottomBarBtnIds = { R.id.frame_plaza, R.id.frame_map,
			R.id.frame_home, R.id.frame_msg, R.id.frame_personal };
	private ImageView[] mBottomBarIVs;
	private int[] mBottomBarImgIds = { R.id.iv_plaza, R.id.iv_map, R.id.iv_home,
			R.id.iv_msg, R.id.iv_personal };
	private TextView[] mBottomBarTVs;
	private int[] mBottomBarTextIds = { R.id.tv_plaza, R.id.tv_map, R.id.tv_home,
			R.id.tv_msg, R.id.tv_personal };
	private int[] mBottomBarDrawNorIds = { R.drawable.main_rb_share_nor,
			R.drawable.main_rb_map_nor, R.drawable.main_rb_home_nor,
			R.drawable.main_rb_more_nor, R.drawable.main_rb_person_nor };
	private int[] mBottomBarDrawPreIds = { R.drawable.main_rb_share_pre,
			R.drawable.main_rb_map_pre, R.drawable.main_rb_home_pre,
			R.drawable.main_rb_more_pre, R.drawable.main_rb_person_pre };

	private String mTabs[] = { "PLAZA", "MAP", "MAIN", "MESSAGE", "PERSONAL" };
	/** 更新碎片内容时所使用的Class */
	private Class[] mFrameCls = { FragmentPlaza.class, FragmentRank.class,
			FragmentMain.class, FragmentMessage.class, FragmentPersonal.class };
	/** 当前正在显示的碎片标志 */
	private int mCurrentFrame = -1;
	private RelativeLayout mGuideLayout;
	private FrameLayout frame_main;
	private boolean isRecord = false;
	private FrameLayout frame;
	private AnimationDrawable animationDrawable;
	private ImageView iv_home_anim;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInstance = this;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);

		checkSign();
		init();
	}

	private void init() {
		// 初始化雷达浮层
		AppMRadar.getInstance().init();

		new CheckVersionAsync(this, false).getData();

		Animation anim_rote = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.rote_main);
		anim_rote.setRepeatCount(Animation.INFINITE);
		anim_rote.setInterpolator(new LinearInterpolator());

		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup(this, getSupportFragmentManager(),
				android.R.id.tabcontent);
		mTabHost.getTabWidget().setVisibility(View.GONE);
		for (int i = 0; i < mTabs.length; i++) {
			mTabHost.addTab(mTabHost.newTabSpec(mTabs[i]).setIndicator(mTabs[i]), mFrameCls[i], null);
		}

		frame = (FrameLayout) findViewById(R.id.frame);
		frame_main = (FrameLayout) findViewById(R.id.frame_main);
		FrameLayout tabContent = (FrameLayout) findViewById(android.R.id.tabcontent);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabContent.getLayoutParams();
		params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.main_fragment_bottom);
		tabContent.setLayoutParams(params);
		mAllBottomBarBtn = new LinearLayout[mAllBottomBarBtnIds.length];
		mBottomBarIVs = new ImageView[mAllBottomBarBtnIds.length];
		mBottomBarTVs = new TextView[mAllBottomBarBtnIds.length];
		for (int i = 0; i < mAllBottomBarBtnIds.length; i++) {
			final int position = i;
			LinearLayout tabBtn = (LinearLayout) findViewById(mAllBottomBarBtnIds[i]);
			ImageView iv = (ImageView) findViewById(mBottomBarImgIds[i]);
			TextView tv = (TextView) findViewById(mBottomBarTextIds[i]);
			tabBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickedFrame(position);
				}
			});

			iv.setBackgroundResource(mBottomBarDrawNorIds[i]);
			mAllBottomBarBtn[i] = tabBtn;
			mBottomBarIVs[i] = iv;
			mBottomBarTVs[i] = tv;
		}

		iv_home_anim = (ImageView) findViewById(R.id.iv_home_anim);
		iv_home_anim.setImageResource(R.drawable.main_home_animlist);


		// A recognition asked for from the home-screen widget starts once the MAIN tab shows.
		isRecord = getIntent().getBooleanExtra(MyWidgetService.EXTRA_RECORD, false);
		mAllBottomBarBtn[2].performClick();

		mCircleView = (CircleView) findViewById(R.id.circle_red);

		ActivityBase.mAllActivity.add(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		isRecord = intent.getBooleanExtra(MyWidgetService.EXTRA_RECORD, false);
		if (isRecord) {
			mAllBottomBarBtn[2].performClick();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		MsgManager.entryActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		AppMRadar.getInstance().checkFloatWindow(this);

		isHasNewFromNews();

		checkNewMsg();


		MobclickAgent.onResume(this);
		MsgManager.registerObserver(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		MobclickAgent.onPause(this);
		MsgManager.unregisterObserver(this);

		//ActivityMain退到后台时关闭浮层
		AppMRadar.getInstance().dismissFloatWindow();
	}

	@Override
	protected void onStop() {
		super.onStop();
		MsgManager.exitActivity();
	}

	public void fragmentResume() {
		// 判断时间是否超过了5分钟且有网络
		long current = System.currentTimeMillis();
		if (current - mLastResumeEndTime > 5 * 60 * 1000 && NetUtil.isNetworkEnable(this)) {
			// 还没有获取新新闻
			if (!mIsGetNews) {
				mIsGetNews = true;
				if (mHistoryHelper == null) {
					mHistoryHelper = HistoryHelper.getHelper(this);
				}

				// 假设timeLineReply类型的消息历史记录最新在上面
				int count = 0;
				try {
					count = (int) mHistoryHelper.getDaoNews().countOf();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
				long maxTime_reply = 0;
				long maxTime_notice = 0;
				if (count > 0) {
					Cursor cursor_reply = null;
					Cursor cursor_notice = null;
					try {
						String selection_reply = mHistoryHelper.getDaoNews()
								.queryBuilder().where().eq("type",
										OrmNews.NEWSTYPE_REPLY).getStatement();
						String selection_notice = mHistoryHelper.getDaoNews()
								.queryBuilder().where().eq("type",
										OrmNews.NEWSTYPE_ACTIVITY).getStatement();
						cursor_reply = mHistoryHelper.getWritableDatabase()
								.query("news", null, selection_reply, null,
										null, null, "sort_key desc");

						cursor_notice = mHistoryHelper.getWritableDatabase()
								.query("news", null, selection_notice, null,
										null, null, "sort_key desc");
						if (cursor_reply.getCount() > 0) {
							cursor_reply.moveToFirst();
							maxTime_reply = cursor_reply.getLong(cursor_reply
									.getColumnIndex("sort_key"));
						}
						if (cursor_notice.getCount() > 0) {
							cursor_notice.moveToFirst();
							maxTime_notice = cursor_notice.getLong(cursor_notice
									.getColumnIndex("sort_key"));
						}
					} catch (Exception e) {
						e.printStackTrace();
						mIsGetNews = false;
						return;
					} finally {
						if (cursor_reply != null) {
							cursor_reply.close();
						}
						if (cursor_notice != null) {
							cursor_notice.close();
						}
					}

				} else {
					maxTime_reply = 0;
					maxTime_notice = 0;
				}

				RequestParams params = new RequestParams();
				params.add("timeline_reply", (int) (maxTime_reply / 1000) + "");
				params.add("timeline_notice", (int) (maxTime_notice / 1000) + "");
				params.add("uuid", PhoneUtil.getUserid(this));
				params.add("uid", MRadar.Login.UID);
				params.add("lang", MRadarUtil.getCountry(this));
				MRadarRestClient.get(MRadarUrl.NEWS_GETURL, params,
						new JsonHttpResponseHandler() {
							@Override
							public void onSuccess(int statusCode,
									Header[] headers, JSONArray response) {
								super.onSuccess(statusCode, headers, response);
								mLastResumeEndTime = System.currentTimeMillis();

								List<OrmNews> list = JsonUtils
										.getNewsList(response);
								for (OrmNews ormNew : list) {
									mHistoryHelper.saveNew(ormNew);
								}
								if (list.size() > 0) {
									isHasNewFromNews();
									// The unread news light the message tab's dot.
									checkNewMsg();
								}
							}

							@Override
							public void onFinish() {
								super.onFinish();
								mIsGetNews = false;
							}
						});
			}
		}
		isHasNewFromNews();
	}

	/** 判断news_history表中是否有未读信息 */
	public boolean isHasNewFromNews() {
		boolean hasNew = false;
		try {
			if (mHistoryHelper == null) {
				mHistoryHelper = HistoryHelper.getHelper(this);
			}
			long unread = mHistoryHelper.getNewClaimCount();

			if (unread > 0) {
				mCircleView.setVisibility(View.VISIBLE);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
		mCircleView.setVisibility(View.GONE);
		return hasNew;
	}

	private void checkSign() {
		String sign = MD5.getSign(this, getPackageName());
		if (!TextUtils.isEmpty(sign)) {
			RequestParams params = new RequestParams();
			params.add("signstring", sign);
			MRadarRestClient.get("http://music.example/apptest/v2.php/signconfirm/index", params,
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONArray response) {
							super.onSuccess(statusCode, headers, response);
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							super.onSuccess(statusCode, headers, response);

							try {
								int status = response.getInt("status");
								if (status == 0) {
									final MyDialog dialog = new MyDialog(
											ActivityMain.this,
											R.style.TransparentDialog);
									dialog.setMsg(MRadarUtil.getString(
											ActivityMain.this, R.string.notsign));
									dialog.setListener(new MyDialog.TVOnClickListener() {
										@Override
										public void onSureListener() {
											downloadRadar();
											dialog.dismiss();
											finish();
										}

										@Override
										public void onCancelListener() {
											downloadRadar();
											dialog.dismiss();
											finish();
										}
									});
									dialog.show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
		}
	}

	private void downloadRadar() {
		AppRecommend app = new AppRecommend();
		app.setDownload("http://down.example/downloads/android/d.php");
		app.setName(MRadarUtil.getString(getApplicationContext(), R.string.app_name));
		app.setPackage(getPackageName());
		AppDownloadJob job = new AppDownloadJob(this,app);
		AppDownloadManager.getInstance().addJob(job);
		AppDownloadManager.downloadApp(this,app.getName());
	}

	private void checkNewMsg() {
		CircleView circleViewNew = (CircleView) findViewById(R.id.circle_red_new);

		SocialHelperAware socialHelperAware = new SocialHelperAware(this,
				MRadar.Login.UID);
		long msgListCount = 0;
		long noticeListCount = 0;
		try {
			msgListCount = socialHelperAware
					.getHelper(MRadar.Login.UID)
					.getDaoMsg()
					.queryBuilder()
					.where()
					.eq("read", false).countOf();
			noticeListCount = socialHelperAware
					.getHelper(MRadar.Login.UID)
					.getDaoNotice()
					.queryBuilder()
					.where()
					.eq("read", false).countOf();
		} catch (Exception e) {
			e.printStackTrace();
		}

		long historyMsgCount = 0;
		if (mHistoryHelper != null) {
			historyMsgCount = mHistoryHelper.getUnreadNewCount();
		}

		if (historyMsgCount > 0 || msgListCount > 0 || noticeListCount > 0) {
			circleViewNew.setVisibility(View.VISIBLE);
		} else {
			circleViewNew.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	public void radioStartAnim(Animation anim, final boolean isRecord) {
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (isRecord) {
					frame.clearAnimation();
					frame.setVisibility(View.INVISIBLE);
				} else {
					frame.setVisibility(View.VISIBLE);
					frame.clearAnimation();
				}
			}
		});

		if (isRecord) {
			setAllTabBtnClickable(false);
		} else {
			setAllTabBtnClickable(true);
		}
		frame.startAnimation(anim);
	}

	private void setAllTabBtnClickable(boolean isAble) {
		for (LinearLayout tabBtn : mAllBottomBarBtn) {
			tabBtn.setClickable(isAble);
		}
	}

	private OnMainListener listener;

	public void setListener(OnMainListener listener) {
		this.listener = listener;
	}

	public static interface OnMainListener {
		boolean isRecord();

		void widgetRecord();

		boolean onBackListener();

		void refreshAgain();

		void guide(String type);
	}

	public void widgetRecord() {
		if (isRecord && listener != null) {
			listener.widgetRecord();
			isRecord = false;
		}
	}

	public void removeGuideView(String type) {
		if (mGuideLayout != null) {
			frame_main.removeView(mGuideLayout);
			mGuideLayout = null;
			InfoUtils.saveGuideType(this, type);
		}
	}

	public String addGuideView(int index) {

		if (mGuideLayout != null) {
			frame_main.removeView(mGuideLayout);
			mGuideLayout = null;
		}

		String type = InfoUtils.getGuideType(this, index);

		int id = 0;
		if (TextUtils.isEmpty(type))
			type = "";
		else {
			if (type.equals("guide_main_automatic"))
				id = R.layout.guide_main_auto;
			else if (type.equals("guide_main_record"))
				id = R.layout.guide_main_record;
			else if (type.equals("guide_plaza"))
				id = R.layout.guide_plaza;
			else if (type.equals("guide_personal"))
				id = R.layout.guide_plaza;
			mGuideLayout = (RelativeLayout) View.inflate(this, id, null);
			final String guideType = type;
			mGuideLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					removeGuideView(guideType);
				}
			});
			frame_main.addView(mGuideLayout);
		}

		return type;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e) {
		boolean result = true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK: {
				// 返回键只在监听器存在且未处理时才切换页面
				if (listener == null || listener.onBackListener()) {
					return result;
				}

				if (mCurrentFrame == 2) {
					moveTaskToBack(true);
					AppMRadar.getInstance().dismissFloatWindow();
				}else {
					mAllBottomBarBtn[2].performClick();
					mCurrentFrame = 2;
				}
				
			}
			break;
			default:
				result = super.onKeyDown(keyCode, e);
				break;
		}
		return result;
	}

	/**
	 * 点击一个TabButton后的处理
	 *
	 * @param position
	 *            顺序所在的下标
	 */
	private void clickedFrame(int position) {
		if (mCurrentFrame == position && listener != null) {
			listener.refreshAgain();
		}

		switch (position) {
			case 0:
				MobclickAgent.onEvent(getApplicationContext(), "main_plaza");
				break;
			case 1:
				MobclickAgent.onEvent(getApplicationContext(), "main_map");
				break;
			case 2:
				MobclickAgent.onEvent(getApplicationContext(), "main");
				break;
			case 3:
				MobclickAgent.onEvent(getApplicationContext(), "main_message");
				break;
			case 4:
				MobclickAgent.onEvent(getApplicationContext(), "main_personal");
				break;
		}
		if (position == 2) {
			iv_home_anim.setVisibility(View.VISIBLE);
			animationDrawable = (AnimationDrawable) iv_home_anim.getDrawable();
			animationDrawable.start();
		} else {
			if (animationDrawable != null) {
				animationDrawable.stop();
				iv_home_anim.setVisibility(View.GONE);
				animationDrawable = null;
			}
		}
		if (mCurrentFrame > -1) {
			// 将之前显示的碎片设为休眠状态
			mBottomBarIVs[mCurrentFrame]
					.setBackgroundResource(mBottomBarDrawNorIds[mCurrentFrame]);
			mBottomBarTVs[mCurrentFrame]
					.setTextColor(getResources().getColor(R.color.main_tv_color_nor));
		}
		// 添加现在要显示的碎片
		mBottomBarIVs[position]
				.setBackgroundResource(mBottomBarDrawPreIds[position]);
		mBottomBarTVs[position]
				.setTextColor(getResources().getColor(R.color.main_tv_color_pre));
		mTabHost.setCurrentTabByTag(mTabs[position]);
		mCurrentFrame = position;
	}

	private void exit() {
		ActivityBase.exit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.FIRST, MENU_ID_THIRD, 3, getResources().getString(
				R.string.exit));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_ID_THIRD:
				exit();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	private static final int MENU_ID_THIRD = 3;

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if (e1 != null && e2 != null) {
			if (e1.getX() - e2.getX() > 40 && Math.abs(velocityX) > 0) {
				if (listener != null) {
					listener.guide(null);
					frame_main.removeView(mGuideLayout);
					InfoUtils.saveGuideType(this, null);
					return false;
				}
			}
		}

		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public void onMsgUpdate() {
		checkNewMsg();
	}
}
