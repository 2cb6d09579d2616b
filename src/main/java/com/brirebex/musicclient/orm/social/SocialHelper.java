package com.brirebex.musicclient.orm.social;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.brirebex.musicclient.orm.main.DoresoDbHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 社交数据库：每个用户一个 (social_<uid>.db), holding that user's messages, notices, favourite feeds,
 * rank and help caches. Obtain it through SocialHelperAware, which opens one per uid.
 * None of these tables has a DbObserverManager type, so no write here is reported to observers.
 */
public class SocialHelper extends DoresoDbHelper<Object> {
	private static final String DATABASE_PREFIX = "social_";
	private static final int DATABASE_VERSION = 1;

	private static final Class<?>[] TABLES = { OrmMsg.class, OrmNotice.class, OrmUser.class,
			OrmComment.class, OrmTopic.class, OrmTopicFav.class, OrmClaim.class, OrmClaimAll.class,
			OrmClaimDay.class, OrmHelpComment.class, OrmTextHelp.class, OrmAgr.class, OrmUserHelp.class };

	private final Context mContext;

	SocialHelper(Context context, String uid) {
		super(context, getDatabaseName(uid), null, DATABASE_VERSION);
		mContext = context;
	}

	static String getDatabaseName(String uid) {
		return DATABASE_PREFIX + uid + ".db";
	}

	Context getContext() {
		return mContext;
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			for (Class<?> table : TABLES) {
				TableUtils.createTableIfNotExists(connectionSource, table);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/** The tables only cache what the server holds, so an upgrade starts them afresh. */
	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion,
			int newVersion) {
		try {
			for (Class<?> table : TABLES) {
				TableUtils.dropTable(connectionSource, table, true);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		onCreate(database, connectionSource);
	}

	public Dao<OrmMsg, String> getDaoMsg() throws SQLException {
		return getDao(OrmMsg.class);
	}

	public Dao<OrmNotice, String> getDaoNotice() throws SQLException {
		return getDao(OrmNotice.class);
	}

	public Dao<OrmTopicFav, String> getDaoTopicFav() throws SQLException {
		return getDao(OrmTopicFav.class);
	}

	public Dao<OrmClaimAll, Integer> getDaoClaimAll() throws SQLException {
		return getDao(OrmClaimAll.class);
	}

	public Dao<OrmClaimDay, Integer> getDaoClaimDay() throws SQLException {
		return getDao(OrmClaimDay.class);
	}

	public Dao<OrmTextHelp, String> getDaoTextHelp() throws SQLException {
		return getDao(OrmTextHelp.class);
	}

	/** Deletes every row of the table of cls (one of this helper's entities). */
	public void clearTable(Class<?> cls) throws SQLException {
		TableUtils.clearTable(getConnectionSource(), cls);
	}

	/**
	 * Creates new messages and writes back changed ones (the chat screen saves rows it marked
	 * read). A stored message that is already read or deleted stays so when the pull brings it
	 * again.
	 */
	public void saveMsgsInBatchTasks(final List<OrmMsg> list) throws Exception {
		final Dao<OrmMsg, String> dao = getDaoMsg();
		dao.callBatchTasks(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				for (OrmMsg msg : list) {
					OrmMsg stored = dao.queryForId(msg.getMsgID());
					if (stored != null) {
						if (stored.isRead()) {
							msg.setRead(true);
						}
						if (stored.getDel() == 1) {
							msg.setDel(1);
						}
					}
					dao.createOrUpdate(msg);
				}
				return null;
			}
		});
	}

	/**
	 * Adds the notices not stored yet; a notice pulled again keeps its stored row, read flag
	 * included.
	 */
	public void saveNoticesInBatchTasks(final List<OrmNotice> list) throws Exception {
		final Dao<OrmNotice, String> dao = getDaoNotice();
		dao.callBatchTasks(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				for (OrmNotice notice : list) {
					dao.createIfNotExists(notice);
				}
				return null;
			}
		});
	}

	public void saveFavTopicsInBatchTasks(final List<OrmTopicFav> list) throws Exception {
		final Dao<OrmTopicFav, String> dao = getDaoTopicFav();
		dao.callBatchTasks(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				for (OrmTopicFav topic : list) {
					dao.createOrUpdate(topic);
				}
				return null;
			}
		});
	}

	/** Appends the rows in list order (the rank order). */
	public void saveClaimAllInBatchTasks(final List<OrmClaimAll> list) throws Exception {
		final Dao<OrmClaimAll, Integer> dao = getDaoClaimAll();
		dao.callBatchTasks(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				for (OrmClaimAll claim : list) {
					dao.create(claim);
				}
				return null;
			}
		});
	}

	/** Appends the rows in list order (the rank order). */
	public void saveClaimDayInBatchTasks(final List<OrmClaimDay> list) throws Exception {
		final Dao<OrmClaimDay, Integer> dao = getDaoClaimDay();
		dao.callBatchTasks(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				for (OrmClaimDay claim : list) {
					dao.create(claim);
				}
				return null;
			}
		});
	}

	public void saveTextHelpInBatchTasks(final List<OrmTextHelp> list) throws Exception {
		final Dao<OrmTextHelp, String> dao = getDaoTextHelp();
		dao.callBatchTasks(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				for (OrmTextHelp help : list) {
					dao.createOrUpdate(help);
				}
				return null;
			}
		});
	}
}
