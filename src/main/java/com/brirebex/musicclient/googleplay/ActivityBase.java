/*
 * Base activity for the app's screens. It records each live instance in a shared static list,
 * hides the window title, and wires a common title bar whose back button, title and right-hand
 * button call overridable hooks. The click listener is attached on the first onStart, after the
 * subclass has set its content view in onCreate, so the bar's views can be found by then. Start
 * and stop are reported to MsgManager, and pause and resume to MobclickAgent. The static exit()
 * shuts the app down: it finishes every recorded activity, stops every recorded service and kills
 * the process.
 */
package com.brirebex.musicclient.googleplay;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.umeng.analytics.MobclickAgent;
import com.brirebex.musicclient.api.Listener;
import com.brirebex.musicclient.msg.MsgManager;
import com.brirebex.musicclient.util.MRadar;
import com.brirebex.musicclient.util.MRadarUtil;

import java.util.ArrayList;
import java.util.List;

public class ActivityBase extends FragmentActivity {
    /**
     * Shared by all instances: onCreate adds each activity, onDestroy removes it, and exit()
     * finishes whatever is still listed.
     */
    public static List<Activity> mAllActivity = new ArrayList<Activity>();
    /**
     * Nothing in this class adds to it; exit() calls stopSelf on each entry and then clears it.
     */
    public static List<Service> mAllService = new ArrayList<Service>();
    public static List<Listener> mListeners = new ArrayList<Listener>();

    protected Context mContext;

    /**
     * Set in onCreate to the runtime subclass's simple name, so a subclass logs under its own name
     * without setting this itself.
     */
    protected String TAG;//子类tag

    /**
     * Guards onStart so the title-bar listeners are attached only on the first start, not again
     * each time the screen returns to the foreground.
     */
    private boolean mIsInit = false;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mContext = this;

        // Must run before any setContentView, because window features can only be requested before
        // content is added; this is why subclasses call super.onCreate first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//去除标题栏

        mAllActivity.add(this);
        TAG = getClass().getSimpleName();

        // Screen width is cached process-wide: only the first activity created measures it, and
        // later ones reuse the nonzero value.
        if(MRadar.Record.WIDTH == 0) {
            MRadar.Record.WIDTH = MRadarUtil.getWidth(this);
        }

        AppMRadar.getInstance().init();
    }

    /**
     * Shared handler for the title bar. Back finishes the activity unless onBackBtnClicked returns
     * false, and the title and right-hand button forward to their hooks.
     */
    protected OnClickListener mBaseClickListener = new OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
            //返回按钮点击事件
                case R.id.btn_back:
                    if (onBackBtnClicked()) {
                        finish();
                    }
                    break;
            //标题栏点击事件
                case R.id.title:
                    onTitleClicked(v);
                    break;
            //标题栏右侧按钮点击事件
                case R.id.btn_operate:
                    onOperateMenuClicked();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 设置标题
     */
    public void setTitle(int resId) {
        //获得标题栏
        TextView tv = (TextView) findViewById(R.id.title);
        // A layout without a title bar returns null here, so the call does nothing instead of
        // throwing.
        if (tv != null) {
            tv.setText(resId);
        }
    }

    public void setTitle(String title) {
        TextView tv = (TextView) findViewById(R.id.title);
        if (tv != null) {
            tv.setText(title);
        }
    }

    /**
     * 设置标题字体大小
     */
    public void setTitleSize(int dp) {
        TextView tv = (TextView) findViewById(R.id.title);
        if (tv != null) {
            // The value is applied in sp, not dp, so the size also follows the user's font scale.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, dp);
        }
    }

    public void setSubtitle(String subTitle) {
        TextView tv = (TextView) findViewById(R.id.subtitle);

        // The subtitle stays hidden until text is set here, and it is then made visible.
        if (tv != null) {
            tv.setText(subTitle);
            tv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 设置标题栏右侧按钮背景并显示
     */
    public void setOperateMenuBackground(int resId) {
        View v = findViewById(R.id.btn_operate);
        if (v != null) {
            v.setBackgroundResource(resId);
            v.setVisibility(View.VISIBLE);
        }
    }

    public void setOperateMenuText(int tvId) {
        TextView tv = (TextView) findViewById(R.id.btn_operate);
        if (tv != null) {
            tv.setText(tvId);
            tv.setVisibility(View.VISIBLE);
        }
    }

    public void setOperateMenuTextColor(int color) {
        TextView tv = (TextView) findViewById(R.id.btn_operate);
        if (tv != null) {
            tv.setTextColor(color);
        }
    }

    /**
     * 显示返回按钮
     */
    public void showBackBtn() {
        View back = findViewById(R.id.btn_back);
        if (back != null) {
            back.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 返回按钮点击事件
     * @return true - 返回上一页面，否则不返回
     */
    protected boolean onBackBtnClicked() {
        // By default the back button closes the screen; a subclass returns false to keep the
        // screen open, for example to ask first.
        return true;
    }

    /**
     * 标题栏右侧按钮点击事件
     */
    protected void onOperateMenuClicked() {
    }

    protected void onTitleClicked(View v) {
    }

    /**
     * Removing this instance from mAllActivity means a later exit() will not call finish on an
     * activity that is already destroyed.
     */
    protected void onDestroy() {
        super.onDestroy();
        //注销
        mAllActivity.remove(this);
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Reports this context to MsgManager on every start; onStop pairs it with exitActivity.
        MsgManager.entryActivity(mContext);
        if (mIsInit == false) {
            mIsInit = true;
            // The lookup is done here rather than in onCreate because the subclass calls
            // setContentView only after super.onCreate returns.
            View view = findViewById(R.id.btn_back);
            if (view != null) {
                view.setOnClickListener(mBaseClickListener);
            }
            view = findViewById(R.id.btn_operate);
            if (view != null) {
                view.setOnClickListener(mBaseClickListener);
            }
            view = findViewById(R.id.title);
            if (view != null) {
                view.setOnClickListener(mBaseClickListener);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        MsgManager.exitActivity();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);

        // AppMRadar's float window is dismissed each time any screen resumes.
        AppMRadar.getInstance().dismissFloatWindow();
    }

    public static void exit(){

        // Shared resources held by the application object are released first: the SDK, the home
        // receiver, the service binding and all notifications. Activities and services are stopped
        // after that.
        ShareSDK.stopSDK(AppMRadar.getInstance());
        if(AppMRadar.getInstance().getHomeReceiver()!=null){
            // Unregistering a receiver that is not registered throws, so the failure is only
            // logged and the shutdown goes on.
            try {
                AppMRadar.getInstance().unregisterReceiver(AppMRadar.getInstance().getHomeReceiver());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        AppMRadar.getInstance().unBindService();

        NotificationManager mNotificationManager = (NotificationManager)AppMRadar.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();

        for(Activity activity : mAllActivity){
            activity.finish();
        }
        for(Service service : mAllService) {
            service.stopSelf();
        }
        // The lists are cleared only after both loops have run over them.
        mAllService.clear();
        mAllActivity.clear();

        // Ends the process directly; System.exit follows as a second way to stop the VM.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }
}
