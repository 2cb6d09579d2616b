/*
 * Row of "songmenusongs" that PlaylistHelper reads and writes. getAllSongInList selects rows by
 * key in id order. isSongInList and saveSongMenuSong match on key, title and singer, and a null
 * title or singer is matched with IS NULL. deleteSonglist removes every row carrying the list's
 * key.
 */
package com.brirebex.musicclient.orm.playlist;

import com.brirebex.musicclient.orm.main.SyncRow;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A song in a song list (key = the list's key). A list holds a title and singer once; time is when
 * the song was added; music_path is set for local files.
 */
@DatabaseTable(tableName = "songmenusongs")
public class OrmSongMenuSongs implements SyncRow {

	/**
	 * ORMLite generates this id on create, so it is 0 until then. Ids grow with each insert, which
	 * is why ordering by id gives the order in which songs were added.
	 */
	@DatabaseField(columnName = "id", generatedId = true)
	private int id;
	/**
	 * The link to OrmSongMenu is only string equality on key in PlaylistHelper's queries, so this
	 * value must match the list's key exactly.
	 */
	@DatabaseField(columnName = "key")
	private String key;
	@DatabaseField(columnName = "title")
	private String title;
	@DatabaseField(columnName = "singer")
	private String singer;
	@DatabaseField(columnName = "album")
	private String album;
	@DatabaseField(columnName = "md5")
	private String md5;
	@DatabaseField(columnName = "music_path")
	private String music_path;
	@DatabaseField(columnName = "time")
	private long time;
	/**
	 * saveSongMenuSong overwrites this with the logged-in UID. If it stays "", deleteSongMenuSong
	 * removes the row instead of marking it SYN_DELETE.
	 */
	@DatabaseField(columnName = UID)
	private String uid = "";
	@DatabaseField(columnName = SYN)
	private int syn;

	public int getId() {
		return id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSinger() {
		return singer;
	}

	public void setSinger(String singer) {
		this.singer = singer;
	}

	public String getAlbum() {
		return album;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getMusic_path() {
		return music_path;
	}

	public void setMusic_path(String music_path) {
		this.music_path = music_path;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	@Override
	public String getUid() {
		return uid;
	}

	@Override
	public void setUid(String uid) {
		this.uid = uid;
	}

	@Override
	public int getSyn() {
		return syn;
	}

	@Override
	public void setSyn(int syn) {
		this.syn = syn;
	}
}
