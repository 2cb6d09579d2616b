/*
 * Handles one widget action per start command and then asks to stop. The skin index lives in the
 * "widget" preferences under "skin" and indexes SKINS; change_skin advances it, and flush repaints
 * every placed widget's background from it. fav reads the current track from the player service
 * and stores it through MRadarUtil's favourite helpers. An unknown or missing action does nothing
 * except stop.
 */
package com.brirebex.musicclient.services;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.brirebex.musicclient.googleplay.ActivityMain;
import com.brirebex.musicclient.googleplay.AppMRadar;
import com.brirebex.musicclient.googleplay.MyWidgetProvider;
import com.brirebex.musicclient.googleplay.R;
import com.brirebex.musicclient.orm.playlist.PlaylistHelper;
import com.brirebex.musicclient.player.MusicTrack;
import com.brirebex.musicclient.util.MRadarUtil;

/**
 * The home-screen widget's actions: "record" opens the radar and recognises, "fav" keeps the
 * playing song as a favourite, "change_skin" switches the widget's background, "flush" redraws it.
 */
public class MyWidgetService extends Service {

	/** ActivityMain's extra: start a recognition as soon as the radar shows. */
	public static final String EXTRA_RECORD = "isRecord";
	private static final int[] SKINS = { R.drawable.widget_bg_1, R.drawable.widget_bg_2 };

	/** False once the last widget is removed. */
	public static boolean enable = true;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent == null ? null : intent.getAction();
		if ("record".equals(action)) {
			Intent main = new Intent(this, ActivityMain.class);
			// SINGLE_TOP hands the extra to a radar already on top instead of stacking a second
			// copy.
			main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			main.putExtra(EXTRA_RECORD, true);
			startActivity(main);
		} else if ("fav".equals(action)) {
			fav();
		} else if ("change_skin".equals(action)) {
			getSharedPreferences("widget", MODE_PRIVATE).edit()
					.putInt("skin", (skin(this) + 1) % SKINS.length).commit();
			flush();
		} else if ("flush".equals(action)) {
			flush();
		}
		// Stops only if no later start has arrived, so a quick second tap is not cut off.
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	private static int skin(Context context) {
		return context.getSharedPreferences("widget", MODE_PRIVATE).getInt("skin", 0);
	}

	private void fav() {
		try {
			MusicTrack track = AppMRadar.getInstance().getIPlayerService().getCurTrack();
			// No favourite is stored when nothing is playing or the track's type is 1 or 3.
			if (track == null || track.getType() == 1 || track.getType() == 3) {
				return;
			}
			PlaylistHelper helper = PlaylistHelper.getHelper(this);
			MRadarUtil.addFav(this, helper, MRadarUtil.getOrmFavourite(MRadarUtil.getDoresoMusicTrack(track)));
			helper.close();
			MRadarUtil.show(this, R.string.single_native_fav);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void flush() {
		AppWidgetManager manager = AppWidgetManager.getInstance(this);
		int[] ids = manager.getAppWidgetIds(new ComponentName(this, MyWidgetProvider.class));
		for (int id : ids) {
			RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_4x1);
			views.setImageViewResource(R.id.iv_all, SKINS[skin(this)]);
			// A partial update changes only the background and leaves the widget's other views as
			// they were.
			manager.partiallyUpdateAppWidget(id, views);
		}
	}
}
