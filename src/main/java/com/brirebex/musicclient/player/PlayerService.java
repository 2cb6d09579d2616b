/*
 * Runs as a started Android service that receives the player engine's track events and forwards
 * each one to PlayerManager. Before forwarding, it holds a Wi-Fi lock while a track is playing and
 * shows a status-bar notification with play, next and cancel buttons. onCreate registers the
 * listener on the PlayerEngine singleton and creates a lock that is not reference-counted;
 * onDestroy stops and clears the engine. The nested IPlayerService starts the service when it is
 * constructed and sends commands straight to the engine. Before play, prev, next and
 * playFromPosition it copies PlayerManager's playlist into the engine when the two are different
 * objects.
 */
package com.brirebex.musicclient.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.brirebex.musicclient.audiotrack.SpeexPlayerManager;
import com.brirebex.musicclient.googleplay.ActivityBase;
import com.brirebex.musicclient.googleplay.ActivityLocalPlayEn;
import com.brirebex.musicclient.googleplay.ActivitySingle;
import com.brirebex.musicclient.googleplay.AppMRadar;
import com.brirebex.musicclient.googleplay.FragmentMain;
import com.brirebex.musicclient.googleplay.R;
import com.brirebex.musicclient.services.NotificationService;
import com.brirebex.musicclient.util.Logger;
import com.brirebex.musicclient.util.MRadarUtil;
import com.brirebex.musicclient.util.NetUtil;

public class PlayerService extends Service {
	/**
	 * The same ID is used by notify in showNotification and by cancel in hideNotification, so each
	 * new notification replaces the one already shown.
	 */
	public static final int PLAYING_NOTIFY_ID = 667667;
	public static final String TAG = "PlayerService";
	public static final String TAG_WIFI_LOCK = "MusicRadar";

	private WifiManager.WifiLock mWifiLock;
	private NotificationManager mNotificationManager;

	/**
	 * Installed on PlayerEngine in onCreate. Each callback updates the notification and Wi-Fi lock
	 * first, then passes the event on to PlayerManager.
	 */
	private PlayerEngineListener mLocalEngineListener = new PlayerEngineListener() {

		@Override
		public void onTrackStart(MusicTrack track) {
			// The lock is not reference-counted (see onCreate), so acquiring again on each new
			// track still needs only one release in stop or error.
			mWifiLock.acquire();

			// Tracks of type 3 start without a notification, but a later resume of the same track
			// still shows one.
			if (track.getType() != 3) {
				showNotification(track);
			}
			PlayerManager.getInstance().notifyTrackStart(track);
		}

		@Override
		public void onTrackResume(MusicTrack track) {
			showNotification(track);
			PlayerManager.getInstance().notifyTrackResume(track);
		}

		@Override
		public void onTrackPause(MusicTrack track) {
			hideNotification();
			PlayerManager.getInstance().notifyTrackPause(track);
		}

		@Override
		public void onTrackStop(MusicTrack track) {
			hideNotification();

			mWifiLock.release();
			PlayerManager.getInstance().notifyTrackStop(track);
		}

		@Override
		public boolean onTrackError(int reason, MusicTrack track) {
			hideNotification();

			// The lock is released on error as well as on stop, so a failed track does not keep
			// Wi-Fi held.
			mWifiLock.release();
			// 无网络时统一报告为网络错误
			if (!NetUtil.isNetworkEnable(getApplicationContext())) {
				reason = 2;
			}
			// The boolean from PlayerManager is handed back to the engine unchanged. The reason
			// passed may already have been overwritten above.
			return PlayerManager.getInstance().notifyTrackError(reason, track);
		}

		@Override
		public void onTrackProgress(long position) {
			PlayerManager.getInstance().notifyTrackProgress(position);
		}

		@Override
		public void onTrackPreparing(MusicTrack track) {
			PlayerManager.getInstance().notifyTrackPreparing(track);
		}

		@Override
		public void onTrackBuffering(int percent) {
			PlayerManager.getInstance().notifyTrackBuffering(percent);
		}

		@Override
		public void onTrackPrepared(MusicTrack track) {
			PlayerManager.getInstance().notifyTrackPrepared(track);
		}

		@Override
		public void onTrackCached(MusicTrack track) {
			PlayerManager.getInstance().notifyTrackCached(track);
		}

	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed; the intent and
		// its extras are not read.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is refused. Clients use IPlayerService, which calls the engine singleton
		// directly in the same process.
		return null;
	}

	@Override
	public void onCreate() {
		// The service is added to ActivityBase.mAllService here and removed in onDestroy, so that
		// set only holds live instances.
		ActivityBase.mAllService.add(this);
		PlayerEngine.getInstance().setPlayerEngineListener(mLocalEngineListener);
		mWifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).createWifiLock(TAG_WIFI_LOCK);
		// Without this, each onTrackStart acquire would need a matching release, and repeated
		// starts would leave the lock held.
		mWifiLock.setReferenceCounted(false);
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The engine is stopped and cleared before the notification is hidden, so playback does
		// not outlive the service.
		PlayerEngine.getInstance().stop();
		PlayerEngine.getInstance().clear();
		ActivityBase.mAllService.remove(this);
		hideNotification();
		Logger.e("ondestory", "ondestory");
	}

	/**
	 * Compares by reference, not with equals. Changes made to the same list object are already
	 * visible to the engine, while a new list object from PlayerManager replaces the engine's
	 * list. It is static so the nested IPlayerService can call it.
	 */
	private static void updatePlaylist() {
		if (PlayerManager.getInstance().getPlaylist() != PlayerEngine.getInstance().getPlaylist()) {
			PlayerEngine.getInstance().setPlaylist(PlayerManager.getInstance().getPlaylist());
		}
	}

	private void showNotification(MusicTrack track) {
		// The PendingIntent to launch our activity if the user selects this
		// notification

		final PendingIntent contentIntent = PendingIntent.getActivity(PlayerService.this, 0, getIntent(track), PendingIntent.FLAG_UPDATE_CURRENT);
		// The artist becomes the ticker text, and it is also shown in the custom view below.
		String message = track.getArtist();

		final Notification noti = new Notification(R.drawable.noti_icon, message, System.currentTimeMillis());
		noti.contentIntent = contentIntent;

		// The ongoing flag keeps the notification from being swiped away; it is removed only
		// through hideNotification.
		noti.flags |= Notification.FLAG_ONGOING_EVENT;// 设置为正在进行的通知
		RemoteViews mRemoteViews = new RemoteViews(getPackageName(), R.layout.notification_player);
		mRemoteViews.setImageViewResource(R.id.iv_player, R.drawable.icon_noti);
		mRemoteViews.setTextViewText(R.id.tv_title, track.getTitle());
		mRemoteViews.setTextViewText(R.id.tv_artist, track.getArtist());

		// Each button uses its view ID as the request code. PendingIntents that differ only in
		// extras would otherwise be treated as one, and FLAG_UPDATE_CURRENT would overwrite them.
		PendingIntent pend = PendingIntent.getService(PlayerService.this, R.id.iv_play, NotificationService.getIntent(PlayerService.this, "play"), PendingIntent.FLAG_UPDATE_CURRENT);
		// The button always shows the pause image, because the notification is only built on start
		// or resume.
		mRemoteViews.setImageViewResource(R.id.iv_play, R.drawable.sel_notification_pause);
		mRemoteViews.setOnClickPendingIntent(R.id.iv_play, pend);

		PendingIntent pend_next = PendingIntent.getService(PlayerService.this, R.id.iv_next, NotificationService.getIntent(PlayerService.this, "next"), PendingIntent.FLAG_UPDATE_CURRENT);
		mRemoteViews.setOnClickPendingIntent(R.id.iv_next, pend_next);

		PendingIntent pend_cansel = PendingIntent.getService(PlayerService.this, R.id.iv_cancel, NotificationService.getIntent(PlayerService.this, "cancel"), PendingIntent.FLAG_UPDATE_CURRENT);
		mRemoteViews.setOnClickPendingIntent(R.id.iv_cancel, pend_cansel);

		noti.contentView = mRemoteViews;
		mNotificationManager.notify(PLAYING_NOTIFY_ID, noti);
	}

	/**
	 * Cancels only when NotificationService.IsHide is true, then sets it back to true. A call made
	 * while the flag is false leaves the notification in place and only resets the flag, so the
	 * next call cancels it.
	 */
	public void hideNotification() {
		if (NotificationService.IsHide) {
			mNotificationManager.cancel(PLAYING_NOTIFY_ID);
		}
		NotificationService.IsHide = true;
	}

	/**
	 * MRadarUtil.isCH chooses both the target activity and the extra key: ActivitySingle with
	 * "tosingle", otherwise ActivityLocalPlayEn with "toactivityenlocalplay".
	 */
	private Intent getIntent(MusicTrack track) {
		Class<?> activity = ActivityLocalPlayEn.class;
		if (MRadarUtil.isCH(getApplicationContext())) {
			activity = ActivitySingle.class;
		}
		Intent result = new Intent(this, activity);
		if (MRadarUtil.isCH(getApplicationContext())) {
			result.putExtra("tosingle", MRadarUtil.getDoresoMusicTrack(track));
		} else {
			result.putExtra("toactivityenlocalplay", MRadarUtil.getDoresoMusicTrack(track));
		}
		// FLAG_ACTIVITY_NEW_TASK is required when an activity is launched from a non-activity
		// context such as this notification.
		result.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return result;
	}

	/**
	 * Constructing it starts the service so the listener gets registered. Every command then goes
	 * to the PlayerEngine singleton directly rather than through a binder.
	 */
	public static class IPlayerService {
		public IPlayerService(Context context) {
			context.startService(new Intent(context, PlayerService.class));
		}

		public void stop() throws Exception {
			PlayerEngine.getInstance().stop();
		}

		/**
		 * Does the same as select: both return the engine's result for the index.
		 */
		public boolean skipTo(int position) throws Exception {
			return PlayerEngine.getInstance().select(position);
		}

		public void setRepeatMode(int mode) throws Exception {
			Logger.e(TAG, "setRepeatMode");
			PlayerEngine.getInstance().setRepeatMode(mode);
		}

		public boolean select(int position) throws Exception {
			return PlayerEngine.getInstance().select(position);
		}

		public void seekTo(long msec) throws Exception {
			PlayerEngine.getInstance().seekTo(msec);
		}

		public void prev() throws Exception {
			Logger.e(TAG, "prev()");
			updatePlaylist();
			PlayerEngine.getInstance().prev(true);
		}

		public void play() throws Exception {
			play(false);
		}

		/**
		 * Stops any Speex playback first. When FragmentMain is in auto state it only shows a tip
		 * and returns false. Otherwise it returns true only if music-stream audio focus is
		 * granted, after syncing the playlist; errors from the second Speex stop are printed and
		 * ignored.
		 */
		private boolean isPlay() {
			boolean canPlay = false;
			if (SpeexPlayerManager.getInstance().isPlaying()) {
				SpeexPlayerManager.getInstance().stop();
			}
			if (FragmentMain.mState == FragmentMain.STATE_AUTO) {
				MRadarUtil.show(AppMRadar.getInstance(), R.string.auto_play_tip);
			} else {
				int isRequestComplete = AppMRadar.getInstance().getAudioManager()
						.requestAudioFocus(AppMRadar.getInstance().getOnAudioFocusChangeListener(), AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
				if (isRequestComplete == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
					updatePlaylist();
					try {
						if (SpeexPlayerManager.getInstance().isPlaying()) {
							SpeexPlayerManager.getInstance().stop();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					canPlay = true;
				}
			}
			return canPlay;
		}

		/**
		 * The engine is never called unless isPlay succeeded, so a refused focus request makes
		 * play a silent no-op.
		 */
		public void play(boolean forceReplay) throws Exception {
			if (isPlay()) {
				PlayerEngine.getInstance().play(forceReplay);
			}
		}

		public void pause() throws Exception {
			Logger.e(TAG, "pause()");
			PlayerEngine.getInstance().pause();

		}

		public boolean isPlaying() throws Exception {
			return PlayerEngine.getInstance().isPlaying();
		}

		public int getRepeatMode() throws Exception {
			Logger.e(TAG, "getRepeatMode");
			return PlayerEngine.getInstance().getRepeatMode();
		}

		public long getPosition() throws Exception {
			return PlayerEngine.getInstance().getPosition();
		}

		public Playlist getPlaylist() throws Exception {
			return PlayerEngine.getInstance().getPlaylist();
		}

		public long getDuration() throws Exception {
			return PlayerEngine.getInstance().getDuration();
		}

		public void playFromPosition(int index) throws Exception {
			Logger.e(TAG, "playFromPosition()");

			if (isPlay()) {
				// isPlay has already synced the playlist, so this second sync finds the same
				// reference and does nothing.
				updatePlaylist();
				PlayerEngine.getInstance().playFromPosition(index);
			}
		}

		public void next() throws Exception {
			Logger.e(TAG, "next()");

			// Unlike play, prev and next do not request audio focus or stop Speex playback.
			updatePlaylist();
			PlayerEngine.getInstance().next(true);

		}

		public MusicTrack getCurTrack() throws Exception {
			// Returns null when the engine has no playlist; otherwise it returns whatever the
			// playlist's getSelectedTrack gives, which may also be null.
			return ((PlayerEngine.getInstance().getPlaylist() == null) ? null : PlayerEngine.getInstance().getPlaylist().getSelectedTrack());
		}

	}

}
