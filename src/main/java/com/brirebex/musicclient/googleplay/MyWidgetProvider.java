/*
 * Home-screen widget provider. On its first update it binds the 4x1 layout's record, skin-change
 * and favourite buttons to MyWidgetService intents whose actions name each command, sets the
 * background, and pushes the views to every widget id. It then sets an RTC alarm at time 0 that
 * starts the service with the "flush" action. Disabling the last widget clears
 * MyWidgetService.enable.
 */
package com.brirebex.musicclient.googleplay;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.text.format.Time;
import android.widget.RemoteViews;

import com.brirebex.musicclient.services.MyWidgetService;
import com.brirebex.musicclient.util.Logger;

public class MyWidgetProvider extends AppWidgetProvider {

	/**
	 * Instance field set by updateWidget; it only skips rebinding for later onUpdate calls on this
	 * same provider object.
	 */
	private boolean isUpdate;

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.e("WIDGET", "onReceive");
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		Logger.e("WIDGET", "onUpdate");
		if (!isUpdate) {
			updateWidget(context, appWidgetManager, appWidgetIds);
			Time time = new Time();
			time.setToNow();
			Intent intent = new Intent(context, MyWidgetService.class);
			intent.setAction("flush");
			// RTC time 0 lies in the past, so the alarm fires as soon as it is set, and plain RTC
			// does not wake the device.
			PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
			AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarm.set(AlarmManager.RTC, 0, pendingIntent);
			alarm.set(AlarmManager.RTC, 0, pendingIntent);
		}
	}

	private void updateWidget(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		isUpdate = true;
		// The record intent uses appWidgetIds[0] as its request code, so an empty id array throws;
		// the other two intents use their view ids, which keeps their PendingIntents distinct.
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_4x1);
		// 录音
		PendingIntent recordintent = PendingIntent.getService(context, appWidgetIds[0],
		        getIntent(context, "record"), PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.iv_record, recordintent);
		// 切换皮肤
		PendingIntent skinIntent = PendingIntent.getService(context, R.id.iv_change_skin,
		        getIntent(context, "change_skin"), PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.iv_change_skin, skinIntent);
		PendingIntent favIntent = PendingIntent.getService(context, R.id.iv_fav,
		        getIntent(context, "fav"), PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.iv_fav, favIntent);
		views.setImageViewResource(R.id.iv_all, R.drawable.widget_bg_1);
		// The same RemoteViews object is applied to every id, so all placed widgets get identical
		// bindings.
		for (int appWidgetId : appWidgetIds) {
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}

	/**
	 * Builds an explicit intent to MyWidgetService; the action string is the only thing that tells
	 * the commands apart.
	 */
	private Intent getIntent(Context context, String action) {
		Intent intent = new Intent(context, MyWidgetService.class);
		intent.setAction(action);
		return intent;
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		Logger.e("WIDGET", "onDeleted");
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		Logger.e("WIDGET", "onEnabled");
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		// Runs when the last widget instance is removed, and resets the service's static flag.
		MyWidgetService.enable = false;
		Logger.e("WIDGET", "onDisabled");
	}
}
