package com.brirebex.musicclient.orm.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.brirebex.musicclient.orm.main.DbObserverManager;
import com.brirebex.musicclient.orm.main.DoresoDbHelper;
import com.brirebex.musicclient.orm.main.SyncRow;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;

/**
 * "download.db": the song downloads (OrmDownloadEntry). The account keeps the complete ones: a
 * download is reported to DbObserverManager (TYPE_DOWNLOAD) when it is queued and when it
 * completes, and a complete one when it is deleted; unfinished downloads are this device's own,
 * so their deletion (delete(entry, isRel, notify) with notify false) is not reported. One shared
 * instance: each getHelper is paired with a close, and the database closes with the last holder.
 */
public class DownloadEntryHelper extends DoresoDbHelper<OrmDownloadEntry> {

	private static final String DATABASE_NAME = "download.db";
	private static final int DATABASE_VERSION = 1;

	private Dao<OrmDownloadEntry, String> mDaoDownload;

	private DownloadEntryHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public static DownloadEntryHelper getHelper(Context context) {
		return shared(DownloadEntryHelper.class, context, DownloadEntryHelper::new);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, OrmDownloadEntry.class);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion,
			int newVersion) {
	}

	public Dao<OrmDownloadEntry, String> getDaoDownload() {
		if (mDaoDownload == null) {
			try {
				mDaoDownload = getDao(OrmDownloadEntry.class);
			} catch (SQLException e) {
				throw new IllegalStateException(e);
			}
		}
		return mDaoDownload;
	}

	/** The downloads not complete yet, oldest first. */
	public List<OrmDownloadEntry> getNoCompleteDownload() throws SQLException {
		return getDaoDownload().queryBuilder().orderByRaw("rowid").where().ne("downloadstate", 1)
				.and().ne(SyncRow.SYN, SyncRow.SYN_DELETE).query();
	}

	/** The complete downloads, oldest first. */
	public List<OrmDownloadEntry> getCompleteDownload() throws SQLException {
		return getDaoDownload().queryBuilder().orderByRaw("rowid").where().eq("downloadstate", 1)
				.and().ne(SyncRow.SYN, SyncRow.SYN_DELETE).query();
	}

	/** Queues a download (uid set by the caller) or saves its changes. */
	public void save(OrmDownloadEntry entry) {
		entry.setSyn(TextUtils.isEmpty(entry.getUid()) ? SyncRow.SYN_DONE : SyncRow.SYN_ADD);
		try {
			getDaoDownload().createOrUpdate(entry);
		} catch (SQLException e) {
			e.printStackTrace();
			return;
		}
		onSave(DbObserverManager.TYPE_DOWNLOAD, entry);
	}

	/** Stores state and progress; a download that has just completed is reported. */
	public void updateDownloadEntryState(OrmDownloadEntry entry) {
		boolean complete = entry.getDownloadState() == 1;
		if (complete && !TextUtils.isEmpty(entry.getUid())) {
			entry.setSyn(SyncRow.SYN_ADD);
		}
		try {
			getDaoDownload().createOrUpdate(entry);
		} catch (SQLException e) {
			e.printStackTrace();
			return;
		}
		if (complete) {
			onSave(DbObserverManager.TYPE_DOWNLOAD, entry);
		}
	}

	/** Deletes a complete download, on the account too. */
	public void delete(OrmDownloadEntry entry) {
		delete(entry, false, true);
	}

	/**
	 * Deletes a download; isRel is passed on to the observers, notify false deletes the row only
	 * here (an unfinished download, which the account does not keep).
	 */
	public void delete(OrmDownloadEntry entry, boolean isRel, boolean notify) {
		try {
			if (!notify || TextUtils.isEmpty(entry.getUid())) {
				getDaoDownload().delete(entry);
			} else {
				entry.setSyn(SyncRow.SYN_DELETE);
				getDaoDownload().createOrUpdate(entry);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return;
		}
		if (notify) {
			onDelete(DbObserverManager.TYPE_DOWNLOAD, entry, isRel);
		}
	}
}
