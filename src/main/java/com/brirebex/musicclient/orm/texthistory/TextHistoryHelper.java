/*
 * Keeps the text-search keyword history in texthistory.db. getHelper returns the one shared
 * helper, built by DoresoDbHelper's shared with this class's constructor as the factory, and
 * getDaoTextHistory hands out a DAO made on first use.
 */
package com.brirebex.musicclient.orm.texthistory;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.brirebex.musicclient.orm.main.DoresoDbHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The text-search keywords ("texthistory.db"). One shared instance: each getHelper is paired with
 * a close, and the database closes when the last holder closes it.
 */
public class TextHistoryHelper extends DoresoDbHelper<OrmTextHistory> {

	private static final String DATABASE_NAME = "texthistory.db";
	private static final int DATABASE_VERSION = 1;

	private Dao<OrmTextHistory, Long> mDaoTextHistory;

	/**
	 * Private, so instances only come through getHelper.
	 */
	private TextHistoryHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public static TextHistoryHelper getHelper(Context context) {
		return shared(TextHistoryHelper.class, context, TextHistoryHelper::new);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			// Plain createTable is enough here, because onCreate runs only when the database file
			// is new.
			TableUtils.createTable(connectionSource, OrmTextHistory.class);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Empty at version 1: raising DATABASE_VERSION without filling this in leaves the existing
	 * table as it is.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion,
			int newVersion) {
	}

	public Dao<OrmTextHistory, Long> getDaoTextHistory() {
		// Built on the first call and reused afterwards.
		if (mDaoTextHistory == null) {
			mDaoTextHistory = dao(OrmTextHistory.class);
		}
		return mDaoTextHistory;
	}
}
