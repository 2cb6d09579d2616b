/*
 * Shows the saved song menus as a list and lets the user open, create or batch-delete them.
 * onResume reloads mList from mHelper every time the screen returns, so a menu created here or
 * renamed in ActivitySongMenuSongs shows up. Tapping a row passes that menu's key and name to
 * ActivitySongMenuSongs. Delete mode is a flag held by the adapter, and setBottomViewStatus_ sets
 * it and slides the bottom bar in or out. The cancel button, the delete button and the back key
 * all leave delete mode, and back only finishes the activity when delete mode is off.
 */
package com.brirebex.musicclient.googleplay;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.brirebex.musicclient.adapter.AdapterSongMenu;
import com.brirebex.musicclient.orm.playlist.OrmSongMenu;
import com.brirebex.musicclient.util.MRadarUtil;

import java.util.ArrayList;
import java.util.List;

public class ActivitySongMenu extends ActivityCommonList implements
		OnClickListener {
	/**
	 * The adapter is built around mList itself, so reloadData refills that same list in place
	 * instead of replacing it.
	 */
	private AdapterSongMenu adapter;
	private List<OrmSongMenu> mList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_songmenu);
		initViews();
	}

	private void initViews() {
		// 新建歌曲单
		View linear_new = findViewById(R.id.linear_new);
		linear_new.setOnClickListener(this);
		// 删除歌曲单
		View linear_del = findViewById(R.id.linear_del);
		linear_del.setOnClickListener(this);
		listView = (ListView) findViewById(R.id.listview);
		mBottomView = findViewById(R.id.view_bottom_del);
		((Button) findViewById(R.id.btn_bottom_fav)).setText(MRadarUtil
				.getString(this, R.string.local_cancel));
		findViewById(R.id.btn_bottom_fav).setOnClickListener(this);
		findViewById(R.id.btn_bottom_del).setOnClickListener(this);

		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(getApplicationContext(),
						ActivitySongMenuSongs.class);
				// These extra keys must match the ones ActivitySongMenuSongs reads. The position
				// indexes mList directly because the adapter shows that list.
				intent.putExtra("tosongmenusongs_key", mList.get(position)
						.getKey());
				intent.putExtra("tosongmenusongs_name", mList.get(position)
						.getName());
				startActivity(intent);
			}
		});

		// Created empty here and first filled by onResume, which runs after onCreate.
		mList = new ArrayList<OrmSongMenu>();
		adapter = new AdapterSongMenu(getApplicationContext(), mList);
		listView.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		bindData();
	}

	/** 绑定数据 */
	private void bindData() {
		reloadData();
	}

	/** 重新加载数据 */
	private void reloadData() {
		// The list is cleared before it is refilled, so stored menus are not added twice, then the
		// adapter is notified so it redraws.
		mList.clear();
		mList.addAll(mHelper.getAllSonglist());
		adapter.notifyDataSetChanged();
	}

	/** 底部栏状态 */
	private void setBottomViewStatus_(int status) {
		// Only GONE and VISIBLE change the adapter's delete flag, though any status still reaches
		// setVisibility below.
		switch (status) {
		case View.GONE:
			adapter.setDel(false);
			break;

		case View.VISIBLE:
			adapter.setDel(true);
			break;
		}

		// The slide animation runs only when there are rows; with an empty list the bar just
		// changes visibility. Each animation is loaded on first use and then reused.
		if (adapter.getCount() > 0) {
			if (adapter.getDel()) {
				if (null == mAnimIn) {
					mAnimIn = AnimationUtils.loadAnimation(
							getApplicationContext(), R.anim.move_up_in);
				}
				mBottomView.startAnimation(mAnimIn);
			} else {
				if (null == mAnimOut) {
					mAnimOut = AnimationUtils.loadAnimation(
							getApplicationContext(), R.anim.move_down_out);
				}
				mBottomView.startAnimation(mAnimOut);
			}
		}
		mBottomView.setVisibility(status);
	}

	/** 新建歌曲单 */
	@SuppressWarnings("deprecation")
	private void showNewPop() {
		View view = LayoutInflater.from(this).inflate(
				R.layout.pop_songmenu_new, null);
		final PopupWindow pop = new PopupWindow(view,
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		final EditText edit = (EditText) view.findViewById(R.id.edit);
		String text = getResources().getString(R.string.songmenu_add_songmenu);
		int count = mHelper.getSonglistCount();
		// The default name is the resource text with the current menu count appended when it is
		// nonzero, e.g. with 3 menus the text ends in "3".
		if (count > 0) {
			text += count;
		}
		edit.setText(text);
		edit.setSelection(text.length());
		Button btn_sure = (Button) view.findViewById(R.id.btn_sure);
		Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
		btn_sure.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String songMenuName = edit.getText().toString();
				if (!TextUtils.isEmpty(songMenuName)) {
					// Names longer than 20 characters are rejected before the duplicate-name
					// lookup.
					if (songMenuName.length() > 20) {
						MRadarUtil.show(ActivitySongMenu.this,
								R.string.songmenu_name_text);
					} else {
						// 先检查是否有相同的歌曲单名称
						int count = mHelper
								.getSonglistCountForName(songMenuName);
						// A menu is saved only when no stored menu has this name. The creation
						// time in milliseconds is stored as the duration and also appended to the
						// fixed prefix to form the key that later loads this menu's songs.
						if (count == 0) {
							OrmSongMenu newOrmSongMenu = new OrmSongMenu();
							newOrmSongMenu.setDuration(System
									.currentTimeMillis());
							newOrmSongMenu.setName(songMenuName);
							newOrmSongMenu.setNum(0);
							newOrmSongMenu.setKey("singername"
									+ newOrmSongMenu.getDuration());
							mHelper.saveSonglist(newOrmSongMenu);
							reloadData();
							pop.dismiss();
						} else {
							MRadarUtil.show(ActivitySongMenu.this,
									R.string.songmenu_had_songmenu);
						}
					}
				} else {
					MRadarUtil.show(ActivitySongMenu.this,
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
		// A background drawable is set together with setOutsideTouchable so that a touch outside
		// the popup dismisses it.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.showAtLocation(listView, Gravity.BOTTOM, 0, 0);
		edit.requestFocus();
		InputMethodManager inputManager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Opens the soft keyboard right after the field takes focus, so the name can be typed at
		// once.
		inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			back();
			break;

		case R.id.btn_bottom_fav:
			if (adapter.getDel()) {
				setBottomViewStatus_(View.GONE);
			}
			break;

		case R.id.btn_bottom_del:

			SparseIntArray array = adapter.getDeleteSongMenus();
			// Each value in the adapter's selection array is passed to deleteSonglist. The array
			// is then cleared so the next delete mode starts with nothing selected.
			for (int i = 0; i < array.size(); i++) {
				mHelper.deleteSonglist(array.valueAt(i));
			}
			adapter.getDeleteSongMenus().clear();
			reloadData();
			if (adapter.getDel()) {
				setBottomViewStatus_(View.GONE);
			}

			break;

		// 新建歌曲单
		case R.id.linear_new:
			showNewPop();
			break;

		// 删除歌曲单
		case R.id.linear_del:
			// Delete mode is entered only when there is at least one row and it is not already on.
			if (adapter != null && adapter.getCount() > 0) {
				if (!adapter.getDel()) {
					setBottomViewStatus_(View.VISIBLE);
				}
			}
			break;
		}
	}

	private void back() {
		// Back first leaves delete mode if it is showing, and only otherwise finishes the
		// activity.
		if (adapter != null && adapter.getCount() > 0 && adapter.getDel()) {
			setBottomViewStatus_(View.GONE);
		} else {
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Only the first key-down of a held back key is handled, so holding the key does not
		// cancel delete mode and then exit straight away.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			back();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
}
