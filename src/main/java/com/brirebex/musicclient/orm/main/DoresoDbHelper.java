package com.brirebex.musicclient.orm.main;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import java.util.List;

/**
 * ORMLite open helper whose subclasses report their writes to the observers registered under a
 * DbObserverManager type.
 */
public abstract class DoresoDbHelper<T> extends OrmLiteSqliteOpenHelper{
	/**
	 * Fetched once per helper; every helper shares the same singleton.
	 */
	private DbObserverManager mObserverManager = DbObserverManager.getInstance();
	protected DoresoDbHelper(Context context, String databaseName,
			SQLiteDatabase.CursorFactory factory, int databaseVersion) {
		super(context, databaseName, factory, databaseVersion);
	}
	protected void onSave(int type, T object) {
		mObserverManager.onSave(type, object);
	}
	protected void onSaveList(int type, List<T> list) {
		mObserverManager.onSaveList(type, list);
	}
	protected void onDelete(int type, T object, boolean isRel) {
		mObserverManager.onDelete(type, object, isRel);
	}
	protected void onDeleteList(int type, List<T> list, boolean isRel) {
		mObserverManager.onDeleteList(type, list, isRel);
	}
}
