/*
 * Shows a full-screen popup from the bottom that adds one or more tracks to a playlist, either one
 * picked from a list or a new one named in an inline form. The constructor loads every playlist
 * from PlaylistHelper into a list that the adapter and the click handlers share. show() stores the
 * tracks and switches to the picker panel. Picking a row or confirming a new name calls
 * saveToSongMenu, which writes each track not already in that playlist. CompleteListener runs on
 * every dismiss and again after a save, so it can fire twice in one session.
 */
package com.brirebex.musicclient.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.brirebex.musicclient.googleplay.R;
import com.brirebex.musicclient.orm.playlist.OrmSongMenu;
import com.brirebex.musicclient.orm.playlist.OrmSongMenuSongs;
import com.brirebex.musicclient.orm.playlist.PlaylistHelper;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadarUtil;

import java.util.ArrayList;
import java.util.List;

public class PopupWindowSongMenu implements View.OnClickListener{

	private Context context;
	private View view;
	private PopupWindow pop;
	private List<DoresoMusicTrack> tracks;
	private SongMenuAdapter adapter;
	private PlaylistHelper helper;
	private CompleteListener listener;
	private List<OrmSongMenu> list;
	private LinearLayout linear_addsongmenu;
	private LinearLayout linear_newsongmenu;
	public interface CompleteListener {
		public void onComplete();
	}
	public void setListener(CompleteListener listener) {
		this.listener = listener;
	}
	public PopupWindowSongMenu(Context context, PlaylistHelper helper) {
		this.context = context;
		tracks = new ArrayList<DoresoMusicTrack>();
		view = LayoutInflater.from(context).inflate(R.layout.pop_single_songmenu, null);
		// The fourth argument makes the popup focusable, so the name field in the new-playlist
		// form can take keyboard input. The background drawable lets outside touches and the back
		// key dismiss it.
		pop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		pop.setAnimationStyle(R.style.AnimationSleep);
		pop.setOutsideTouchable(true);
		pop.setBackgroundDrawable(new BitmapDrawable());
		// Every dismissal path, including an outside touch, lands here, so onComplete runs even
		// when nothing was saved.
		pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if(listener != null){
					listener.onComplete();
				}
			}
		});
		linear_addsongmenu = (LinearLayout) view.findViewById(R.id.linear_addsongmenu);
		linear_newsongmenu = (LinearLayout) view.findViewById(R.id.linear_newsongmenu);
		TextView tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);
		tv_cancel.setOnClickListener(this);
		ListView listview = (ListView) view.findViewById(R.id.listview);
		list = new ArrayList<OrmSongMenu>();
		this.helper = helper;
		// A null or empty result leaves list empty. The same list object goes to the adapter, so
		// playlists added later in showNewPop appear after notifyDataSetChanged.
		List<OrmSongMenu> list_songs = helper.getAllSonglist();
		if(list_songs != null && list_songs.size()>0){
			list.addAll(list_songs);
		}
		// The footer is the "new playlist" row. The adapter count leaves it out, so its position
		// always equals list.size().
		View footer = LayoutInflater.from(context).inflate(R.layout.item_pop_single_songmenu_new, null);
		listview.addFooterView(footer);
		adapter = new SongMenuAdapter(context, list);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				// With 3 playlists, positions 0 to 2 save into a playlist, and position 3 (the
				// footer) opens the new-name form without dismissing.
				if(position >= list.size()){
					showNewPop();
				}else{
					saveToSongMenu(list.get(position).getKey());
					pop.dismiss();
				}
			}
		});
	}
	public boolean isShow() {
		return pop.isShowing();
	}
	public void dismiss() {
		pop.dismiss();
	}
	/**
	 * A track counts as a duplicate when the same name and artist are already under this key; it
	 * is skipped with a toast. Each saved track marks an ownerless playlist as the user's, then
	 * shows a success toast and refreshes the playlist, so a batch of N tracks can show N toasts.
	 */
	private void saveToSongMenu(String key){
		for (DoresoMusicTrack doresoMusicTrack : tracks) {
			boolean hasInList = helper.isSongInList(key, doresoMusicTrack.getName(), doresoMusicTrack.getArtist());
			if(hasInList){
				MRadarUtil.show(context, R.string.songmenusongs_hadsong);
				continue;
			}
			if(!helper.isSonglistHaveOwner(key)){
				helper.setSonglistOwnerMine(key);
			}
			
			OrmSongMenuSongs song = new OrmSongMenuSongs();
			song.setAlbum(doresoMusicTrack.getAlbum());
			song.setKey(key);
			song.setMusic_path(doresoMusicTrack.getMusicpath());
			song.setMd5(doresoMusicTrack.getMd5());
			song.setSinger(doresoMusicTrack.getArtist());
			song.setTime(System.currentTimeMillis());
			song.setTitle(doresoMusicTrack.getName());
			helper.saveSongMenuSong(song);
			MobclickAgent.onEvent(context,"single_add_songmenu");
			MRadarUtil.show(context, R.string.dosuccess);
			MRadarUtil.refushSongMenu(helper, key);
		}
		if(listener != null){
			listener.onComplete();
		}
	}

	/**
	 * Replaces any tracks from an earlier session and resets to the picker panel, because the last
	 * session may have left the new-name form visible.
	 */
	public void show(DoresoMusicTrack track) {
		tracks.clear();
		tracks.add(track);
		linear_addsongmenu.setVisibility(View.VISIBLE);
		linear_newsongmenu.setVisibility(View.GONE);
		pop.showAtLocation(view, Gravity.BOTTOM, 0, 0);
	}
	/**
	 * An empty list does nothing: the popup stays hidden and the previous tracks are kept.
	 */
	public void show(List<DoresoMusicTrack> tracks) {
		if (tracks.size() != 0) {
			this.tracks.clear();
			this.tracks.addAll(tracks);
			linear_addsongmenu.setVisibility(View.VISIBLE);
			linear_newsongmenu.setVisibility(View.GONE);
			pop.showAtLocation(view, Gravity.BOTTOM, 0, 0);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_cancel:
			pop.dismiss();
			break;
		default:
			break;
		}
	}
	
	class ViewHolder {
		TextView tv_name;
	}
	/**
	 * getItem returns null, so rows are read straight from list by position, as the item click
	 * handler does.
	 */
	class SongMenuAdapter extends BaseAdapter {
		private Context mContext;
		private List<OrmSongMenu> list;

		public SongMenuAdapter(Context context, List<OrmSongMenu> list) {
			this.mContext = context;
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_pop_single_songmenu, parent, false);
				holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tv_name.setText(list.get(position).getName());
			return convertView;
		}
	}
	
	/**
	 * Prefills the name with the add-playlist string plus the last playlist's _id and puts the
	 * cursor at the end. Each call sets fresh button listeners that replace the earlier ones.
	 */
	private void showNewPop(){
		Logger.e("showNewPop", "showNewPop");
		final EditText edit = (EditText) view.findViewById(R.id.edit);
		String text = "";
		if(list.size()>0){
			text = context.getResources().getString(R.string.songmenu_add_songmenu)+list.get(list.size()-1).get_id();
		}else{
			text = context.getResources().getString(R.string.songmenu_add_songmenu);
		}
		edit.setText(text);
		edit.setSelection(text.length());
		Button btn_sure = (Button) view.findViewById(R.id.btn_sure);
		Button btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
		btn_sure.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String text = edit.getText().toString();
				if(!TextUtils.isEmpty(text)){
					// A name is accepted only when no playlist already uses it. The creation time
					// in milliseconds is stored as duration and also forms the key, as
					// "singername" followed by that time. The new playlist is appended to the
					// shared list before the tracks are saved into it.
					int count = helper.getSonglistCountForName(text);
					if(count == 0){
						OrmSongMenu songMenu = new OrmSongMenu();
						songMenu.setDuration(System.currentTimeMillis());
						songMenu.setName(edit.getText().toString());
						songMenu.setNum(0);
						songMenu.setKey("singername"+songMenu.getDuration());
						helper.saveSonglist(songMenu);
						list.add(songMenu);
						adapter.notifyDataSetChanged();
						saveToSongMenu(songMenu.getKey());
						pop.dismiss();
					}else{
						MRadarUtil.show(context, R.string.songmenu_had_songmenu);
					}
				}else{
					MRadarUtil.show(context, R.string.songmenu_name_null);
				}
			}
		});
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
				if(listener != null){
					listener.onComplete();
				}
			}
		});
		
		// Focuses the field and toggles the soft keyboard, then swaps the picker panel for the
		// form.
		edit.requestFocus();
		((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		linear_addsongmenu.setVisibility(View.GONE);
		linear_newsongmenu.setVisibility(View.VISIBLE);
	}
}
