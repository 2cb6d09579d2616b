/*
 * Keeps a playing screen's controls and song lists in step with the player: onCreate builds one
 * PlayerEngineListener whose callbacks set the play/pause button icon, the title, the elapsed and
 * total time labels and the playing row in whichever of the three list adapters a subclass has
 * set. Most callbacks post their work with runOnUiThread because they change views. The start and
 * resume callbacks also store the current track, converted with MRadarUtil.getDoresoMusicTrack, in
 * mBaseTrack.
 */
package com.brirebex.musicclient.googleplay;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.brirebex.musicclient.adapter.AdapterFavourite;
import com.brirebex.musicclient.adapter.AdapterSongMenuSongs;
import com.brirebex.musicclient.adapter.LocalSongListAdapter;
import com.brirebex.musicclient.orm.playlist.OrmFavorite;
import com.brirebex.musicclient.orm.playlist.OrmLocal;
import com.brirebex.musicclient.orm.playlist.OrmSongMenuSongs;
import com.brirebex.musicclient.player.MusicTrack;
import com.brirebex.musicclient.player.PlayerEngineListener;
import com.brirebex.musicclient.record.DoresoMusicTrack;
import com.brirebex.musicclient.util.MRadarUtil;

import java.util.List;

/**
 * Base activity that updates the play controls and song lists from player events.
 */
public class ActivityPlayBase extends ActivityBase{

	/**
	 * The local, favourite and song-menu lists each pair a data list with an adapter; any of them
	 * may stay null, and every callback checks an adapter before using it.
	 */
	protected List<OrmLocal> mLocalSongList;
	protected LocalSongListAdapter mLocalSongAdapter;
	
    protected AdapterFavourite mFavAdapter;
    protected List<OrmFavorite> mFavSongList;
    
    protected List<OrmSongMenuSongs> mSongMenuSongs;
    protected AdapterSongMenuSongs mSongMenuSongsAdapter;
    
    protected Button mBtnPlay;
    protected TextView mTitle;
    protected TextView mCurrent;
    protected TextView mDuration;
    /**
     * Last started or resumed track, kept in its DoresoMusicTrack form.
     */
    protected DoresoMusicTrack mBaseTrack;
    /**
     * Null until onCreate has run.
     */
    protected PlayerEngineListener mPlayerListener;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	
        mPlayerListener = new PlayerEngineListener() {
            @Override
            public void onTrackStop(MusicTrack track) {
            	// Stop resets the button to the play icon and passes an empty key to every adapter
            	// that is set.
            	runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mBtnPlay.setBackgroundResource(R.drawable.locallist_btn_play);
		                if(mLocalSongAdapter != null)
		                	mLocalSongAdapter.setPlaying("");
		                if(mFavAdapter != null)
		                	mFavAdapter.setPlaying("");
		                if(mSongMenuSongsAdapter != null)
		                	mSongMenuSongsAdapter.setPlaying("");
					}
				});
            }

            @Override
            public void onTrackStart(final MusicTrack track) {
            	// A null track is ignored, and the views keep their current state.
            	if(track != null){
            		runOnUiThread(new Runnable() {
    					@Override
    					public void run() {
    						mBaseTrack = MRadarUtil.getDoresoMusicTrack(track);
    		            	mTitle.setText(track.getTitle());
    		            	mCurrent.setText("00:00");
    		                mBtnPlay.setBackgroundResource(R.drawable.locallist_btn_pause);
    		            	
    	                    // Each adapter matches the playing row by a different key: the local
    	                    // list by the music path of the player service's selected playlist
    	                    // track, favourites by music ID and the song menu by title. One try
    	                    // covers all three, so an exception in the service lookup also skips
    	                    // the favourite and song-menu updates.
    	                    try {
    							if(mLocalSongAdapter != null)
    								mLocalSongAdapter.setPlaying(AppMRadar.getInstance().getIPlayerService()
        	    							.getPlaylist().getSelectedTrack().getMusicPath());
    	                    	if(mFavAdapter != null)
    	                    		mFavAdapter.setPlaying(track.getMusicID());
    	                    	if(mSongMenuSongsAdapter != null)
    	                    		mSongMenuSongsAdapter.setPlaying(track.getTitle());
    						} catch (Exception e) {
    							e.printStackTrace();
    						}
    	                    
    					}
                	});
                }
            }

            @Override
            public void onTrackProgress(final long miliSeconds) {
            	runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mCurrent.setText(MRadarUtil.Time.secondsToString(miliSeconds));
	                	// When MRadarUtil.isCH is true, the total comes from the player service on
	                	// every tick. Otherwise a total is shown only on the favourites screen,
	                	// which is detected by mFavSongList being set.
	                	if(MRadarUtil.isCH(getApplicationContext())){
	                        try {
	                            long duration = AppMRadar.getInstance().getIPlayerService().getDuration();
	                            mDuration.setText("/" + MRadarUtil.Time.secondsToString(duration));
	                        } catch (Exception e) {
	                            e.printStackTrace();
	                        }
	                	} else {
	                		if(mFavSongList != null){//if it is favouriteplay activity
		                    	// Favourites show a fixed total of 29000 and stop the player once
		                    	// progress reaches it: a tick of 28999 keeps playing, while 29000
		                    	// or more calls stop.
		                    	mDuration.setText("/" + MRadarUtil.Time.secondsToString(29000));
		                    	if(miliSeconds >= 29000){
		                    		try {
										AppMRadar.getInstance().getIPlayerService().stop();
									} catch (Exception e) {
										e.printStackTrace();
									}
		                    	}
	                		}
	                	}
					}
            	});
            }

            @Override
            public void onTrackPreparing(MusicTrack track) {
            }

            @Override
            public void onTrackPrepared(MusicTrack track) {
            }

            @Override
            public void onTrackPause(MusicTrack track) {
            	// Pause only swaps the button icon; the playing row and the time labels keep their
            	// values.
            	mBtnPlay.setBackgroundResource(R.drawable.locallist_btn_play);
            }

            @Override
            public boolean onTrackError(int errorCode, MusicTrack track) {
            	// Error handling matches onTrackStop: every adapter that is set gets an empty key,
            	// and the button returns to the play icon.
            	runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(mLocalSongAdapter != null)
							mLocalSongAdapter.setPlaying("");
						if(mFavAdapter != null)
							mFavAdapter.setPlaying("");
						if(mSongMenuSongsAdapter != null)
							mSongMenuSongsAdapter.setPlaying("");
						mBtnPlay.setBackgroundResource(R.drawable.locallist_btn_play);
					}
            	});
                // The same false is returned for every error code.
                return false;
            }



            @Override
            public void onTrackBuffering(int percent) {
            }

            @Override
            public void onTrackCached(MusicTrack track) {
            }

            
            @Override
            public void onTrackResume(MusicTrack track) {
            	// Resume refreshes the stored track, the title and the pause icon, but leaves the
            	// elapsed time and the list rows unchanged.
            	mBaseTrack = MRadarUtil.getDoresoMusicTrack(track);
            	mTitle.setText(track.getTitle());
            	mBtnPlay.setBackgroundResource(R.drawable.locallist_btn_pause);
            }

        };
    }
}
