/*
 * Ringtone search screen. toWoMusicActivity opens it with a title that pre-fills the search box,
 * and binData sends a GET search with the box text. The callbacks run in this order: onThreadStart
 * shows the progress dialog, then onComplete or onError, then onFinish dismisses it. Results are
 * parsed into WoMusic items and copied into the list shared with the adapter. On destroy the
 * adapter and the player's playlist are cleared, and activity results are forwarded to the
 * adapter.
 */
package com.brirebex.musicclient.googleplay;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.brirebex.musicclient.adapter.WoMusicSongAdapter;
import com.brirebex.musicclient.api.WoMusic;
import com.brirebex.musicclient.player.PlayerManager;
import com.brirebex.musicclient.thread.GetTask;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.woring.WoMusicUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WoMusicActivity extends ActivityBase implements View.OnClickListener, GetTask.ThreadListener {

    /**
     * Same instance the adapter holds, so it must be changed in place rather than reassigned.
     */
    private List<WoMusic> list;
    private WoMusicSongAdapter adapter;
    private EditText edit;
    private ProgressDialog progress;

    /**
     * The title is trimmed here, so a null title throws a NullPointerException before the activity
     * starts.
     */
    public static void toWoMusicActivity(Context context, String title) {
        Intent intent = new Intent(context, WoMusicActivity.class);
        intent.putExtra("title", title.trim());
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.womusic);
        initView();
        // initView must run first, because binData reads the EditText it sets up.
        binData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adapter.clear();
        PlayerManager.getInstance().getPlaylist().clear();
    }

    private void binData() {
        // Requests page 0 with up to 30 results, search type 1, and the current box text as
        // keywords; an empty box sends an empty keyword.
        Map<String, String> map = new HashMap<String, String>();
        map.put("showNum", "30");
        map.put("pageNo", "0");
        map.put("searchType", "1");
        map.put("keywords", edit.getText().toString());
        // Every call starts a new GetTask that reports back to this activity.
        GetTask task = new GetTask("http://api.10155.com/v1/search", map, this);
        task.start();
    }

    private void initView() {
        setTitle(R.string.ring_get);
        showBackBtn();
        this.progress = new ProgressDialog(this);
        progress.setMessage("加载中...");
        progress.setCancelable(true);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.iv_clear).setOnClickListener(this);
        findViewById(R.id.iv_search).setOnClickListener(this);
        ListView listview = (ListView) findViewById(R.id.listview);
        edit = (EditText) findViewById(R.id.edittext);
        String title = getIntent().getStringExtra("title");
        edit.setText(title);
        // Places the cursor at the end of the pre-filled title; a launch without the "title" extra
        // would throw here.
        edit.setSelection(title.length());
        list = new ArrayList<WoMusic>();
        adapter = new WoMusicSongAdapter(this, list);
        listview.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.iv_clear:
            // Clearing the box does not trigger a new search.
            edit.setText("");
            break;
        case R.id.iv_search:
            binData();
            break;
        default:
            break;
        }
    }

    @Override
	public void onBackPressed() {
		super.onBackPressed();
		adapter.clear();
		finish();
	}

	@Override
    public void onComplete(Object result) {
        Logger.e("result", result + "");
        // A null parse result counts as failure and shows a toast while keeping the old results;
        // an empty list replaces them and leaves the view empty.
        List<WoMusic> list = WoMusicUtil.getWoMusicList(result.toString());
        if (list != null) {
            this.list.clear();
            this.list.addAll(list);
            adapter.notifyDataSetChanged();
        } else {
            MRadarUtil.show(getApplicationContext(), "查询失败，请重试");
        }
    }

    @Override
    public void onError(String error) {
        MRadarUtil.show(getApplicationContext(), "查询失败，请重试");
    }

    @Override
    public void onFinish() {
        // Runs after either outcome, so the dialog opened in onThreadStart is always dismissed.
        progress.dismiss();
    }

    @Override
    public void onThreadStart() {
        Logger.e("start", "start");
        progress.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The guard skips forwarding if initView has not yet created the adapter.
        if (adapter != null) {
            this.adapter.onActivityResult(requestCode, resultCode, data);
        }
    }
}
