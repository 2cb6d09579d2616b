package com.brirebex.musicclient.orm.main;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

	/** The shared helper of each kind, its application context and how many holders it has. */
	private static final Map<Class<?>, DoresoDbHelper<?>> mShared = new HashMap<Class<?>, DoresoDbHelper<?>>();
	private Context mAppContext;
	private int mUsers;

	protected interface Maker<H> {
		H make(Context app);
	}

	/**
	 * One shared helper of a kind for the application (a new one when the application changed):
	 * each call is paired with a close, and the database closes with the last holder.
	 */
	protected static synchronized <H extends DoresoDbHelper<?>> H shared(Class<H> kind, Context context, Maker<H> maker) {
		Context app = context.getApplicationContext();
		DoresoDbHelper<?> helper = mShared.get(kind);
		if (helper == null || helper.mAppContext != app) {
			helper = maker.make(app);
			helper.mAppContext = app;
			mShared.put(kind, helper);
		}
		helper.mUsers++;
		return kind.cast(helper);
	}

	@Override
	public void close() {
		synchronized (DoresoDbHelper.class) {
			if (mShared.get(getClass()) == this) {
				if (--mUsers > 0) {
					return;
				}
				mShared.remove(getClass());
			}
		}
		super.close();
	}

	protected <D extends Dao<E, ?>, E> D dao(Class<E> clazz) {
		try {
			return getDao(clazz);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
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
