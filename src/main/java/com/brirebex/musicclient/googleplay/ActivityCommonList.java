/*
 * Base screen for track lists that adds a manage mode. The manager button switches the adapter's
 * delete mode, slides a select-all row in or out on a background task, and animates a bottom
 * action bar. adapter_common is never assigned here, so a subclass must set it, and call initView
 * after its layout is set, before any click reaches this class. In manage mode the adapter's
 * selection array feeds two methods. deleteLocalSong removes the chosen songs from the local
 * database, the player playlist and list_common. addToGedan hands the chosen tracks to a song-menu
 * popup. Both clear the selection and leave manage mode if it is on.
 */
package com.brirebex.musicclient.googleplay;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brirebex.musicclient.adapter.AdapterCommonList;
import com.brirebex.musicclient.orm.playlist.OrmLocal;
import com.brirebex.musicclient.orm.playlist.PlaylistHelper;
import com.brirebex.musicclient.player.MusicTrack;
import com.brirebex.musicclient.player.PlayerManager;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.widget.PopupWindowSongMenu;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ActivityCommonList extends ActivityBase implements CompoundButton.OnCheckedChangeListener,View.OnClickListener{

	protected ListView listView;
	protected TextView btn_manager;
	protected RelativeLayout rela_all;
	/**
	 * Tracks shown by the list; getIndex searches it by id and deleteLocalSong removes from it.
	 */
	protected List<DoresoMusicTrack> list_common;
	protected CheckBox checkBox_all;
	protected AdapterCommonList adapter_common;
	protected PlaylistHelper mHelper;
	protected View mBottomView;
	protected Animation mAnimIn;
	protected Animation mAnimOut;
	private LinearLayout.LayoutParams mLayoutParams;
	protected PopupWindowSongMenu mPopupWindowSongMenu;
	protected int status;
	/**
	 * Negative height of the select-all row: the topMargin at which that row sits fully hidden.
	 */
	private int MAX;
	protected final int LOCAL=1;
	protected final int DOWNLOAD=2;
	protected final int FAVOURITE=3;
	protected final int SONGMENU=4;
	protected final int HISTORY=5;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHelper=PlaylistHelper.getHelper(this);
		list_common=new ArrayList<DoresoMusicTrack>();
		MAX = -getResources().getDimensionPixelSize(R.dimen.common_list_del_height);
	}
	
	/**
	 * Uses findViewById, so the subclass's content view must already be set.
	 */
	protected void initView(){
		rela_all=(RelativeLayout) findViewById(R.id.rela_common_list_delall);
		checkBox_all=(CheckBox) findViewById(R.id.common_check_del_all);
		checkBox_all.setOnCheckedChangeListener(this);
		// Tapping anywhere on the row flips the checkbox, and the change reaches onCheckedChanged
		// like a direct tap.
		rela_all.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				checkBox_all.setChecked(!checkBox_all.isChecked());
			}
		});
		
		btn_manager =(TextView) findViewById(R.id.btn_common_list_manager);
		btn_manager.setOnClickListener(this);
		mBottomView=findViewById(R.id.view_bottom_del);
		listView=(ListView) findViewById(R.id.listview);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mHelper!=null){
			// Releases the helper taken in onCreate.
			mHelper.close();
		}
	}
	
	/**
	 * Returns the position in list_common of the track whose id equals the decimal text of
	 * index_local, or -1 when nothing matches (a selected row that a reload dropped).
	 */
	protected int getIndex(int index_local){
		for(int i=0;i<list_common.size();i++){
			if(list_common.get(i).getId().equals(String.valueOf(index_local))){
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * For each selected song this deletes the database row, removes it from the player's playlist
	 * and from list_common, and stops playback first if the song is the one playing. Errors on one
	 * song are logged and the loop goes on with the next.
	 */
	protected void deleteLocalSong(boolean isDeleteFile){
		// Here the array's values are local song ids, used with queryForId and getIndex.
		SparseIntArray array=adapter_common.getDelArray();
		int musicid,list_song_index;
		OrmLocal ormLocal;
		String music_id;
		MusicTrack playingTrack;
		boolean isPlaying=false;
		for(int i=0;i<array.size();i++){
			musicid=array.valueAt(i);
			try {
				ormLocal=mHelper.getDao_local().queryForId(musicid);
				// With false only the database row goes; with true the file on disk and its
				// media-store entry go too.
				if(isDeleteFile){
					File localFile = new File(ormLocal.getMusic_path());
					if (localFile.exists()){
						localFile.delete();
					}
					MRadarUtil.deleteFromContentResolver(this, ormLocal.getMusic_path());
				}
				mHelper.getDao_local().delete(ormLocal);	
				// Positions are looked up by id for every song, so earlier removals from
				// list_common cannot shift a later lookup onto the wrong row.
				list_song_index=getIndex(musicid);
				if(list_song_index>=0&&list_song_index<list_common.size()){
					music_id = list_common.get(list_song_index).getMd5();
					//如果有正在播放的就更新播放状态
					playingTrack = PlayerManager.getInstance().getPlaylist().getSelectedTrack();
					// isPlaying makes stop() run at most once per batch, even if several selected
					// rows match the playing track.
					// A scanned song has no md5: it cannot be the player's track by music ID.
					if(!isPlaying&&playingTrack!=null){
						if(music_id!=null&&music_id.equals(playingTrack.getMusicID())){
							try {
								if(AppMRadar.getInstance().getIPlayerService().isPlaying()){
									AppMRadar.getInstance().getIPlayerService().stop();
									isPlaying=true;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					// 删除播放列表对应的歌曲
					int index = PlayerManager.getInstance().getPlaylist().getTrackIndex(music_id);
					if (index != -1) {
						PlayerManager.getInstance().getPlaylist().remove(index);
						
					}
					list_common.remove(list_song_index);
					}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		// Empties the selection so the next manage session starts with nothing chosen.
		array.clear();
		if(adapter_common.isDel())
		setBottomViewStatus(View.GONE);
	}
	
	/**
	 * Here the array's keys are read as positions in list_common, and the tracks at those
	 * positions go to the song-menu popup.
	 */
	protected void addToGedan() {
		SparseIntArray array=adapter_common.getDelArray();
		List<DoresoMusicTrack> list=new ArrayList<DoresoMusicTrack>();
		DoresoMusicTrack track=null;
		for (int i = 0; i < array.size(); i++) {
			track=list_common.get(array.keyAt(i));
			list.add(track);
		}
		// The popup is built once and reused for later calls.
		if(mPopupWindowSongMenu==null){
			mPopupWindowSongMenu = new PopupWindowSongMenu(this, mHelper);
		}
		mPopupWindowSongMenu.show(list);
		array.clear();
		if(adapter_common.isDel())
		setBottomViewStatus(View.GONE);
		
		
	}

	/**
	 * VISIBLE enters manage mode and GONE leaves it. Any other value skips the mode switch and
	 * only animates the bar by the current mode and sets its visibility.
	 */
	protected void setBottomViewStatus(int status){
		switch (status) {
		case View.VISIBLE:
			adapter_common.setDel(true);
			btn_manager.setText(MRadarUtil.getString(this, R.string.local_cancel));
			new RelativeAllAnimation(true).execute();
			break;

		case View.GONE:
			btn_manager.setText(MRadarUtil.getString(this, R.string.common_list_manager));
			adapter_common.setDel(false);
			new RelativeAllAnimation(false).execute();
			break;
			
		default:
			break;
		}
		
		// The bar is animated only when the list has items; its visibility is set either way.
		if(adapter_common.getCount()>0){
			if(adapter_common.isDel()){
				if(mAnimIn==null)
					mAnimIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move_up_in);
				mBottomView.startAnimation(mAnimIn);
			}else{
				if(mAnimOut==null)
					mAnimOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move_down_out);
				mBottomView.startAnimation(mAnimOut);
			}	
		}
		mBottomView.setVisibility(status);
		
	}
	
	/**
	 * Slides the select-all row by changing its topMargin in steps, published from a background
	 * loop and applied on the UI thread.
	 */
	class RelativeAllAnimation extends AsyncTask<Void, Integer, Integer> {
		private int SCROLL;
		private boolean isShow;
			
		public RelativeAllAnimation(boolean isShow) {
			super();
			this.isShow=isShow;
			// Layout params are cached on the activity, so a new run starts from whatever margin
			// the last run left.
			if(mLayoutParams==null){
				mLayoutParams=(LinearLayout.LayoutParams) rela_all.getLayoutParams();
			}
			if(isShow){
				SCROLL = getResources().getDimensionPixelSize(R.dimen.common_history_item_down);
			}else {
				// Unchecking here fires onCheckedChanged, which clears every item's check when the
				// row hides.
				checkBox_all.setChecked(false);
				SCROLL = -getResources().getDimensionPixelSize(R.dimen.common_history_item_down);
			}
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			// Example with MAX -100 and a step of 30 when showing: the margin goes -70, -40, -10,
			// then 20 is not below 0, so the loop stops and 0 is published.
			int tempMargin=mLayoutParams.topMargin;
			while(true){
				tempMargin+=SCROLL;
				if(isShow){
					if(tempMargin< 0){
						publishProgress(tempMargin);
						try {
							Thread.sleep(5);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}							
					}else {
						break;
					}					
				}else {
					if(tempMargin> MAX){
						publishProgress(tempMargin);
						try {
							Thread.sleep(5);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}							
					}else {
						break;
					}
				}
			}
			// Steps overshoot the target, so the last publish snaps the margin to exactly 0 or
			// MAX.
			if(isShow){
				publishProgress(0);
			}else{
				publishProgress(MAX);
			}
			
			return null;
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			mLayoutParams.topMargin = values[0];
			rela_all.setLayoutParams(mLayoutParams);	
		}
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
		}
	}
	
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// -1 checks every item, -2 unchecks every item
		if(isChecked){
			adapter_common.setCheck(-1);
		}else{
			adapter_common.setCheck(-2);
		}
	}
	
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btn_common_list_manager:
			// With an empty list the button does nothing, so manage mode cannot start.
			if(adapter_common.getCount()>0){
				if(adapter_common.isDel()){
					setBottomViewStatus(View.GONE);
				}else {
					setBottomViewStatus(View.VISIBLE);
				}
			}
			break;

		default:
			break;
		}

	}
	
	
	
	

}
