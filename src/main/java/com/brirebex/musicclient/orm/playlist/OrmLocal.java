package com.brirebex.musicclient.orm.playlist;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A song file on the device ("localdir"): from the media scan or a finished download. id is this
 * table's key; _id and albumid are the MediaStore audio and album ids (0 for downloads); first and
 * singerfirst are the sort keys of title and singer.
 */
@DatabaseTable(tableName = "localdir")
public class OrmLocal {

	@DatabaseField(columnName = "id", generatedId = true)
	private int id;
	@DatabaseField(columnName = "_id")
	private long _id;
	@DatabaseField(columnName = "albumid")
	private long albumid;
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
	@DatabaseField(columnName = "first")
	private String first;
	@DatabaseField(columnName = "singerfirst")
	private String singerfirst;

	public int getId() {
		return id;
	}

	public long get_id() {
		return _id;
	}

	public void set_id(long _id) {
		this._id = _id;
	}

	public long getAlbumid() {
		return albumid;
	}

	public void setAlbumid(long albumid) {
		this.albumid = albumid;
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

	public String getFirst() {
		return first;
	}

	public void setFirst(String first) {
		this.first = first;
	}

	public String getSingerfirst() {
		return singerfirst;
	}

	public void setSingerfirst(String singerfirst) {
		this.singerfirst = singerfirst;
	}
}
