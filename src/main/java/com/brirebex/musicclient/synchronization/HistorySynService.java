/*
 * Runs sync work for history, auto history, downloads, song lists and song list songs on
 * IntentService's single worker thread, one queued intent at a time. Observers call
 * notifyHistorySynService with a command code. onHandleIntent hands that code to the matching
 * synchronizator's pushAdd or pushDelete. On LOGIN it instead calls closeAllOldData on four
 * synchronizators and then pulls each of them. Every handled intent ends with a refresh broadcast.
 */
package com.brirebex.musicclient.synchronization;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.brirebex.musicclient.util.MRadar;

public class HistorySynService extends IntentService {

	private final static String		mName							= "HistorySynService";

	public static final String		COMMAND							= "command";
	public static final int			PUSH_HISTORY					= 1;
	public static final int			PUSH_HISTORY_DELETE				= 2;
	public static final int			PUSH_AUTO_HISTORY				= 3;
	public static final int			PUSH_AUTO_HISTORY_DELETE		= 4;
	public static final int			PUSH_DOWNLOAD					= 5;
	public static final int			PUSH_DOWNLOAD_DELETE			= 6;
	public static final int			PUSH_SONGLIST					= 7;
	public static final int			PUSH_SONGLIST_DELETE			= 8;
	public static final int			PUSH_SONGLIST_SONG				= 9;
	public static final int			PUSH_SONGLIST_SONG_DELETE		= 10;
	public static final int			LOGIN							= 0;
	public static final int			NONE							= -1;

	/**
	 * Each synchronizator gets this service as its context and lives as long as the service
	 * instance; onHandleIntent runs one intent at a time, so they are not driven concurrently.
	 */
	private SongListSynchronizator	mSongListSynchronizator			= new SongListSynchronizator(this);
	private HistoryAutoSynchronizator mHistoryAutoSynchronizator		= new HistoryAutoSynchronizator(this);
	private HistorySynchronizator	mHistorySynchronizator			= new HistorySynchronizator(this);
	private DownloadSynchronizator	mDownloadSynchronizator			= new DownloadSynchronizator(this);
	private SongListSongSynchronizator mSongListSongSynchronizator		= new SongListSongSynchronizator(this);

	/**
	 * The command travels in the COMMAND extra. Repeated calls queue separate intents, so three
	 * quick saves produce three pushAdd runs.
	 */
	public static void notifyHistorySynService(Context context, int command) {
		Intent intent = new Intent(context, HistorySynService.class);
		intent.putExtra(COMMAND, command);
		context.startService(intent);
	}

	public HistorySynService() {
		super(mName);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// Nothing syncs while the UID is null or empty. An intent without the extra reads as NONE,
		// which falls to default and does nothing.
		if (!TextUtils.isEmpty(MRadar.Login.UID)) {
			int command = intent.getIntExtra(COMMAND, NONE);
			switch (command) {

			// Old data is closed before any pull. Song list songs are not pulled on login.
			case LOGIN:
				closeOldData();
				mHistoryAutoSynchronizator.pull();
				mHistorySynchronizator.pull();
				mDownloadSynchronizator.pull();
				mSongListSynchronizator.pull();
				break;
			case PUSH_AUTO_HISTORY:
				mHistoryAutoSynchronizator.pushAdd();
				break;
			case PUSH_AUTO_HISTORY_DELETE:
				mHistoryAutoSynchronizator.pushDelete();
				break;
			case PUSH_HISTORY:
				mHistorySynchronizator.pushAdd();
				break;
			case PUSH_HISTORY_DELETE:
				mHistorySynchronizator.pushDelete();
				break;
			case PUSH_DOWNLOAD:
				mDownloadSynchronizator.pushAdd();
				break;
			case PUSH_DOWNLOAD_DELETE:
				mDownloadSynchronizator.pushDelete();
				break;
			case PUSH_SONGLIST:
				mSongListSynchronizator.pushAdd();
				break;
			case PUSH_SONGLIST_DELETE:
				mSongListSynchronizator.pushDelete();
				break;
			case PUSH_SONGLIST_SONG:
				mSongListSongSynchronizator.pushAdd();
				break;
			case PUSH_SONGLIST_SONG_DELETE:
				mSongListSongSynchronizator.pushDelete();
				break;
			default:
			}
		}
		// Sent after every intent, including skipped or unknown commands, so receivers refresh
		// either way.
		sendBroadcast(new Intent("com.brirebex.musicclient.refresh"));
	}

	/**
	 * 关闭所有离线数据，重新拉取
	 * */
	private void closeOldData() {
		mHistorySynchronizator.closeAllOldData();
		mHistoryAutoSynchronizator.closeAllOldData();
		mDownloadSynchronizator.closeAllOldData();
		mSongListSynchronizator.closeAllOldData();
	}

}
