/*
 * Lists the songs of one song menu and lets the user open, delete or rename them. The menu's name
 * and key arrive as intent extras from ActivitySongMenu. On every onResume, bindData uses the key
 * to load the stored rows and converts each one into a track in list_common. In delete mode, taps
 * mark rows in the adapter, and the bottom delete button removes the marked rows, refreshes the
 * menu and reloads the list. The edit button opens a rename popup.
 */
package com.brirebex.musicclient.googleplay;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brirebex.musicclient.adapter.AdapterCommonList;
import com.brirebex.musicclient.orm.playlist.OrmSongMenuSongs;
import com.brirebex.musicclient.util.MRadarUtil;

import java.util.List;

/** 歌曲单中的歌曲列表 */
public class ActivitySongMenuSongs extends ActivityCommonList implements
		OnClickListener, OnItemClickListener {
	private TextView mTvTitle;
	/**
	 * mTableName is the displayed name and changes on a successful rename; mTableKey stays fixed
	 * and identifies the menu in storage.
	 */
	private String mTableName, mTableKey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_songmenusongs);
		initView();

	}

	@Override
	protected void onResume() {
		super.onResume();
		bindData();
	}

	@Override
	protected void initView() {
		super.initView();
		findViewById(R.id.btn_edit).setOnClickListener(this);
		mTvTitle = (TextView) findViewById(R.id.title);
		findViewById(R.id.tv_common_back).setOnClickListener(this);
		mTableName = getIntent().getStringExtra("tosongmenusongs_name");
		mTableKey = getIntent().getStringExtra("tosongmenusongs_key");
		listView.setOnItemClickListener(this);
		// The adapter wraps list_common, which bindData clears and refills in place.
		adapter_common = new AdapterCommonList(this, list_common);
		listView.setAdapter(adapter_common);
		Button button = (Button) findViewById(R.id.btn_bottom_fav);
		button.setText(MRadarUtil.getString(this, R.string.local_cancel));
		button.setOnClickListener(this);
		findViewById(R.id.btn_bottom_del).setOnClickListener(this);
	}

	/** 绑定数据 */
	private void bindData() {
		mTvTitle.setText(mTableName);
		list_common.clear();

		List<OrmSongMenuSongs> menuSongs = mHelper
				.getAllSongInList(mTableKey);

		// Each stored entry becomes a track object, so the shared list adapter can show it like
		// any other song list.
		for (OrmSongMenuSongs menuSong : menuSongs) {
			list_common.add(MRadarUtil.getDoresoMusicTrack(menuSong));
		}
		adapter_common.notifyDataSetChanged();
	}

	/** 删除 */
	private void delSong() {
		// The keys of the delete array are row positions in list_common. Each row's id string is
		// parsed as an int to look up the stored entry. A failure on one row is printed, and the
		// loop goes on with the rest.
		SparseIntArray array = adapter_common.getDelArray();
		for (int i = 0; i < array.size(); i++) {
			try {
				OrmSongMenuSongs track = mHelper.getSongMenuSongsDao()
						.queryForId(
								Integer.parseInt(list_common.get(
										array.keyAt(i)).getId()));
				mHelper.deleteSongMenuSong(track);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// After the deletions the menu is refreshed by its key, then the list is reloaded and
		// delete mode is closed.
		MRadarUtil.refushSongMenu(mHelper, mTableKey);
		bindData();
		setBottomViewStatus(View.GONE);
	}

	@Override
	public void onClick(View v) {
		// The parent class handles its own clicks first, then this switch handles this screen's
		// buttons.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_bottom_fav:
			setBottomViewStatus(View.GONE);
			break;
		case R.id.btn_bottom_del:
			delSong();
			break;
		case R.id.tv_common_back:
			finish();
			break;
		case R.id.btn_edit:
			showNewPop();
			break;
		}
	}

	/** 编辑歌曲单 */
	@SuppressWarnings("deprecation")
	private void showNewPop() {
		View view = LayoutInflater.from(this).inflate(
				R.layout.pop_songmenu_new, null);
		final PopupWindow pop = new PopupWindow(view,
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		final EditText edit = (EditText) view.findViewById(R.id.edit);
		// The popup starts with the current name and puts the cursor at its end.
		String text = mTableName;
		TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
		tv_title.setText(MRadarUtil.getString(getApplicationContext(),
				R.string.songmenu_pop_edit_title));
		edit.setText(text);
		edit.setSelection(text.length());
		Button btn_sure = (Button) view.findViewById(R.id.btn_sure);
		Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
		btn_sure.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = edit.getText().toString();
				if (!TextUtils.isEmpty(text)) {
					// 先检查是否有相同的歌曲单名称
					int count = mHelper.getSonglistCountForName(text);
					// Any menu that already has the name blocks the rename, including this menu
					// itself, so submitting the unchanged name shows the duplicate message.
					if (count == 0) {
						boolean ret = mHelper.renameSonglist(mTableName, text);
						// The local name and the title change only when storage reports success;
						// the popup closes either way.
						if (ret) {
							mTableName = text;
							mTvTitle.setText(mTableName);
						}else{
							MRadarUtil.show(ActivitySongMenuSongs.this,R.string.dofail);
						}
						pop.dismiss();
					} else {
						MRadarUtil.show(ActivitySongMenuSongs.this,
								R.string.songmenu_had_songmenu);
					}
				} else {
					MRadarUtil.show(ActivitySongMenuSongs.this,
							R.string.songmenu_name_null);
				}
			}
		});

		btn_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});

		pop.setOutsideTouchable(true);
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.showAtLocation(listView, Gravity.BOTTOM, 0, 0);
		edit.requestFocus();
		InputMethodManager inputManager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// In delete mode a tap marks the row instead of opening the song.
		if (adapter_common.isDel()) {
			adapter_common.setCheck(position);
		} else {
			// 跳转到歌曲详情
			ActivitySingle.toActivitySingle(this, list_common.get(position),
					false,13,0);
		}
	}
}
