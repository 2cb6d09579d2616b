package com.brirebex.musicclient.orm.history;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.brirebex.musicclient.orm.main.DbObserverManager;
import com.brirebex.musicclient.orm.main.DoresoDbHelper;
import com.brirebex.musicclient.orm.main.SyncRow;
import com.brirebex.musicclient.util.MRadar;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * "history.db": recognition history (page 0 of ActivityHistory) and auto history (page 1), both
 * OrmHistory; the recordings waiting for recognition (OrmUnidentify, "outline history"); the news
 * of the news screen (OrmNews, table "news"). Saves and deletes of history rows are reported to
 * DbObserverManager as TYPE_HISTORY, or TYPE_AUTO_HISTORY for auto-history rows. One shared
 * instance: each getHelper is paired with a close, and the database closes with the last holder.
 */
public class HistoryHelper extends DoresoDbHelper<OrmHistory> {

	private static final String DATABASE_NAME = "history.db";
	private static final int DATABASE_VERSION = 1;

	private Dao<OrmHistory, Long> mDaoHistory;
	private Dao<OrmUnidentify, Long> mDaoUnidentify;
	private Dao<OrmNews, Integer> mDaoNews;

	private HistoryHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public static HistoryHelper getHelper(Context context) {
		return shared(HistoryHelper.class, context, HistoryHelper::new);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, OrmHistory.class);
			TableUtils.createTable(connectionSource, OrmUnidentify.class);
			TableUtils.createTable(connectionSource, OrmNews.class);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion,
			int newVersion) {
	}

	public Dao<OrmHistory, Long> getDaoHistory() {
		if (mDaoHistory == null) {
			mDaoHistory = dao(OrmHistory.class);
		}
		return mDaoHistory;
	}

	public Dao<OrmUnidentify, Long> getDaoUnidentify() {
		if (mDaoUnidentify == null) {
			mDaoUnidentify = dao(OrmUnidentify.class);
		}
		return mDaoUnidentify;
	}

	public Dao<OrmNews, Integer> getDaoNews() {
		if (mDaoNews == null) {
			mDaoNews = dao(OrmNews.class);
		}
		return mDaoNews;
	}

	/** Page 0: the history rows that are not auto history, newest first. */
	public List<OrmHistory> getHistory() {
		return query(false);
	}

	/** Page 1: the auto history, newest first. */
	public List<OrmHistory> getAutoHistory() {
		return query(true);
	}

	private List<OrmHistory> query(boolean auto) {
		List<OrmHistory> list = new ArrayList<OrmHistory>();
		try {
			QueryBuilder<OrmHistory, Long> qb = getDaoHistory().queryBuilder();
			qb.orderBy("_id", false).where().ne(SyncRow.SYN, SyncRow.SYN_DELETE);
			for (OrmHistory h : qb.query()) {
				if (h.isAuto() == auto) {
					list.add(h);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Saves (or replaces) a result. Rows saved while an account is logged in belong to it and are
	 * sent on the next push.
	 */
	public void save(OrmHistory history) {
		history.setUid(MRadar.Login.UID);
		history.setSyn(TextUtils.isEmpty(MRadar.Login.UID) ? SyncRow.SYN_DONE : SyncRow.SYN_ADD);
		try {
			getDaoHistory().createOrUpdate(history);
		} catch (SQLException e) {
			e.printStackTrace();
			return;
		}
		onSave(typeOf(history), history);
	}

	/**
	 * Deletes the history row with this _id. A row of an account stays hidden until its deletion
	 * has been sent.
	 */
	public void delete(long id) {
		try {
			OrmHistory history = getDaoHistory().queryForId(id);
			if (history == null) {
				return;
			}
			if (TextUtils.isEmpty(history.getUid())) {
				getDaoHistory().delete(history);
			} else {
				history.setSyn(SyncRow.SYN_DELETE);
				getDaoHistory().update(history);
			}
			onDelete(typeOf(history), history, false);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private static int typeOf(OrmHistory history) {
		return history.isAuto() ? DbObserverManager.TYPE_AUTO_HISTORY : DbObserverManager.TYPE_HISTORY;
	}

	/** The recordings waiting for recognition, newest first. */
	public List<OrmUnidentify> getOutlineHistory() {
		try {
			return getDaoUnidentify().queryBuilder().orderBy("_id", false).query();
		} catch (SQLException e) {
			e.printStackTrace();
			return new ArrayList<OrmUnidentify>();
		}
	}

	public long getOutlineHistoryCount() {
		try {
			return getDaoUnidentify().countOf();
		} catch (SQLException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/** Keeps a recording made without network until it can be recognised. */
	public void saveOutlineHistory(OrmUnidentify unidentify) {
		try {
			getDaoUnidentify().createOrUpdate(unidentify);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void deleteOutlineHistory(long id) {
		try {
			getDaoUnidentify().deleteById(id);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/** Stores one news item from the news feed. */
	public void saveNew(OrmNews news) {
		try {
			getDaoNews().createOrUpdate(news);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/** News neither read nor deleted. */
	public long getUnreadNewCount() {
		try {
			return getDaoNews().queryBuilder().where().eq(OrmNews.DELTYPE, 0).and()
					.eq(OrmNews.READTYPE, 0).countOf();
		} catch (SQLException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/** History rows flagged as a new claim (mark 1) that the discovery list has not shown yet. */
	public long getNewClaimCount() {
		try {
			return getDaoHistory().queryBuilder().where().eq("mark", 1).and()
					.ne(SyncRow.SYN, SyncRow.SYN_DELETE).countOf();
		} catch (SQLException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/** The discovery list is open: every new claim counts as seen. */
	public void clealAllNewClaimHistoryFlag() {
		try {
			UpdateBuilder<OrmHistory, Long> ub = getDaoHistory().updateBuilder();
			ub.updateColumnValue("mark", 0).where().eq("mark", 1);
			ub.update();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
