package com.brirebex.musicclient.orm.playlist;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.brirebex.musicclient.orm.main.DbObserverManager;
import com.brirebex.musicclient.orm.main.DoresoDbHelper;
import com.brirebex.musicclient.orm.main.SyncRow;
import com.brirebex.musicclient.util.AudioInfo;
import com.brirebex.musicclient.util.MRadar;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * "playlist.db": favourites (OrmFavorite), local songs ("localdir", OrmLocal), song lists
 * (OrmSongMenu) and their songs (OrmSongMenuSongs). Song-list writes are reported to
 * DbObserverManager as TYPE_SONGLIST and TYPE_SONGLIST_SONG; favourites are synced through
 * MRadarUtil.addFav instead. A song list's name is unique and a list holds a title and singer once:
 * the screens check both through getSonglistCountForName and isSongInList. One shared instance:
 * each getHelper is paired with a close, and the database closes with the last holder.
 */
public class PlaylistHelper extends DoresoDbHelper<Object> {

	private static final String DATABASE_NAME = "playlist.db";
	private static final int DATABASE_VERSION = 1;

	private Dao<OrmLocal, Integer> mDaoLocal;
	private Dao<OrmFavorite, Integer> mDaoFavourite;
	private Dao<OrmSongMenu, Integer> mDaoSongMenu;
	private Dao<OrmSongMenuSongs, Integer> mDaoSongMenuSongs;

	private PlaylistHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public static PlaylistHelper getHelper(Context context) {
		return shared(PlaylistHelper.class, context, PlaylistHelper::new);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, OrmFavorite.class);
			TableUtils.createTable(connectionSource, OrmLocal.class);
			TableUtils.createTable(connectionSource, OrmSongMenu.class);
			TableUtils.createTable(connectionSource, OrmSongMenuSongs.class);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion,
			int newVersion) {
	}

	public Dao<OrmLocal, Integer> getDao_local() {
		if (mDaoLocal == null) {
			mDaoLocal = dao(OrmLocal.class);
		}
		return mDaoLocal;
	}

	public Dao<OrmFavorite, Integer> getFavouriteDao() {
		if (mDaoFavourite == null) {
			mDaoFavourite = dao(OrmFavorite.class);
		}
		return mDaoFavourite;
	}

	public Dao<OrmSongMenu, Integer> getSongMenuDao() {
		if (mDaoSongMenu == null) {
			mDaoSongMenu = dao(OrmSongMenu.class);
		}
		return mDaoSongMenu;
	}

	public Dao<OrmSongMenuSongs, Integer> getSongMenuSongsDao() {
		if (mDaoSongMenuSongs == null) {
			mDaoSongMenuSongs = dao(OrmSongMenuSongs.class);
		}
		return mDaoSongMenuSongs;
	}

	// ---- song lists

	/** The song lists in the order they were made. */
	public List<OrmSongMenu> getAllSonglist() {
		try {
			return getSongMenuDao().queryBuilder().orderBy("_id", true).where()
					.ne(SyncRow.SYN, SyncRow.SYN_DELETE).query();
		} catch (SQLException e) {
			e.printStackTrace();
			return new ArrayList<OrmSongMenu>();
		}
	}

	public int getSonglistCount() {
		try {
			return (int) getSongMenuDao().queryBuilder().where().ne(SyncRow.SYN, SyncRow.SYN_DELETE)
					.countOf();
		} catch (SQLException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/** How many song lists have this name (0 or 1). */
	public int getSonglistCountForName(String name) {
		try {
			return (int) getSongMenuDao().queryBuilder().where().eq("name", name).and()
					.ne(SyncRow.SYN, SyncRow.SYN_DELETE).countOf();
		} catch (SQLException e) {
			e.printStackTrace();
			return 0;
		}
	}

	private OrmSongMenu getSonglist(String column, Object value) throws SQLException {
		return getSongMenuDao().queryBuilder().where().eq(column, value).and()
				.ne(SyncRow.SYN, SyncRow.SYN_DELETE).queryForFirst();
	}

	/**
	 * Creates the list (filling its _id) or saves its changes. A new list made while an account
	 * is logged in belongs to it.
	 */
	public void saveSonglist(OrmSongMenu menu) {
		if (menu.get_id() == 0) {
			menu.setUid(MRadar.Login.UID);
		}
		menu.setSyn(TextUtils.isEmpty(menu.getUid()) ? SyncRow.SYN_DONE : SyncRow.SYN_ADD);
		try {
			getSongMenuDao().createOrUpdate(menu);
		} catch (SQLException e) {
			e.printStackTrace();
			return;
		}
		onSave(DbObserverManager.TYPE_SONGLIST, menu);
	}

	/** Deletes the list with this _id and its songs. */
	public void deleteSonglist(int id) {
		try {
			OrmSongMenu menu = getSongMenuDao().queryForId(id);
			if (menu == null) {
				return;
			}
			deleteRows(getSongMenuSongsDao().queryForEq("key", menu.getKey()));
			if (TextUtils.isEmpty(menu.getUid())) {
				getSongMenuDao().delete(menu);
			} else {
				menu.setSyn(SyncRow.SYN_DELETE);
				getSongMenuDao().update(menu);
			}
			onDelete(DbObserverManager.TYPE_SONGLIST, menu, true);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/** Renames the list called oldName; false when there is none. */
	public boolean renameSonglist(String oldName, String newName) {
		try {
			OrmSongMenu menu = getSonglist("name", oldName);
			if (menu == null) {
				return false;
			}
			menu.setName(newName);
			saveSonglist(menu);
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	/** Whether the list belongs to an account. */
	public boolean isSonglistHaveOwner(String key) {
		try {
			OrmSongMenu menu = getSonglist("key", key);
			return menu != null && !TextUtils.isEmpty(menu.getUid());
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	/** Gives the list to the logged-in account (nobody's when logged out). */
	public void setSonglistOwnerMine(String key) {
		try {
			OrmSongMenu menu = getSonglist("key", key);
			if (menu != null) {
				menu.setUid(MRadar.Login.UID);
				saveSonglist(menu);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	// ---- songs of the lists

	/** The songs of the list with this key, in the order they were added. */
	public List<OrmSongMenuSongs> getAllSongInList(String key) {
		try {
			return getSongMenuSongsDao().queryBuilder().orderBy("id", true).where().eq("key", key)
					.and().ne(SyncRow.SYN, SyncRow.SYN_DELETE).query();
		} catch (SQLException e) {
			e.printStackTrace();
			return new ArrayList<OrmSongMenuSongs>();
		}
	}

	/** Whether the list already holds a song with this title and singer. */
	public boolean isSongInList(String key, String title, String artist) {
		try {
			Where<OrmSongMenuSongs, Integer> where = getSongMenuSongsDao().queryBuilder().where();
			where.eq("key", key).and();
			eqOrNull(where, "title", title).and();
			eqOrNull(where, "singer", artist).and().ne(SyncRow.SYN, SyncRow.SYN_DELETE);
			return where.countOf() > 0;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	private static <T> Where<T, Integer> eqOrNull(Where<T, Integer> where, String column, String value)
			throws SQLException {
		return value == null ? where.isNull(column) : where.eq(column, value);
	}

	public void saveSongMenuSong(OrmSongMenuSongs song) {
		if (song == null) {
			return;
		}
		song.setUid(MRadar.Login.UID);
		song.setSyn(TextUtils.isEmpty(song.getUid()) ? SyncRow.SYN_DONE : SyncRow.SYN_ADD);
		try {
			// A deletion of the same song still waiting to be sent would undo this save.
			Where<OrmSongMenuSongs, Integer> where = getSongMenuSongsDao().queryBuilder().where();
			where.eq("key", song.getKey()).and();
			eqOrNull(where, "title", song.getTitle()).and();
			eqOrNull(where, "singer", song.getSinger()).and().eq(SyncRow.SYN, SyncRow.SYN_DELETE);
			deleteRows(where.query());
			getSongMenuSongsDao().createOrUpdate(song);
		} catch (SQLException e) {
			e.printStackTrace();
			return;
		}
		onSave(DbObserverManager.TYPE_SONGLIST_SONG, song);
	}

	public void deleteSongMenuSong(OrmSongMenuSongs song) {
		if (song == null) {
			return;
		}
		try {
			if (TextUtils.isEmpty(song.getUid())) {
				getSongMenuSongsDao().delete(song);
			} else {
				song.setSyn(SyncRow.SYN_DELETE);
				getSongMenuSongsDao().update(song);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return;
		}
		onDelete(DbObserverManager.TYPE_SONGLIST_SONG, song, false);
	}

	private void deleteRows(List<OrmSongMenuSongs> songs) throws SQLException {
		if (!songs.isEmpty()) {
			getSongMenuSongsDao().delete(songs);
		}
	}

	// ---- local songs

	/** Stores the songs of a media scan; files already listed are left as they are. */
	public void insertLocalSongs(final List<AudioInfo> songs) {
		try {
			getDao_local().callBatchTasks(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					for (AudioInfo info : songs) {
						if (info.getPath() != null
								&& getDao_local().queryForEq("music_path", info.getPath()).size() > 0) {
							continue;
						}
						OrmLocal local = new OrmLocal();
						local.set_id(info.getId());
						local.setAlbumid(info.getAlbumId());
						local.setTitle(info.getTitle());
						local.setSinger(info.getArtist());
						local.setAlbum(info.getAlbum());
						local.setMusic_path(info.getPath());
						local.setFirst(sortKey(info.getTitle()));
						local.setSingerfirst(sortKey(info.getArtist()));
						getDao_local().create(local);
					}
					return null;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String sortKey(String s) {
		return s == null ? "" : s.trim().toUpperCase(Locale.ROOT);
	}
}
