/*
 * Row of the "download" table that DownloadEntryHelper reads and writes. Its list queries split
 * rows on downloadState equal to 1. Its save, updateDownloadEntryState and delete methods set syn
 * from uid before they call createOrUpdate or delete. Because md5 is the table id, a
 * createOrUpdate with an md5 already stored overwrites that row instead of adding a second one.
 */
package com.brirebex.musicclient.orm.download;

import com.brirebex.musicclient.orm.main.SyncRow;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A song download, one per md5 (equals and hashCode go by md5). downloadState: 0 paused or
 * stopped, 1 complete, 2 downloading, 3 waiting; progress is 0..100. Only complete downloads are
 * synced with the account.
 */
@DatabaseTable(tableName = "download")
public class OrmDownloadEntry implements SyncRow {

	/**
	 * Primary key, which must be set before any save. equals and hashCode also use it, so a
	 * HashSet holds one entry per md5 even when the other fields differ.
	 */
	@DatabaseField(columnName = "md5", id = true)
	private String md5;
	@DatabaseField(columnName = "trackname")
	private String trackName;
	@DatabaseField(columnName = "artistname")
	private String artistName;
	@DatabaseField(columnName = "albumname")
	private String albumName;
	@DatabaseField(columnName = "albumtracknum")
	private int albumTrackNum;
	@DatabaseField(columnName = "trackid")
	private long trackID;
	/**
	 * DownloadEntryHelper tests only for 1. That value puts the row in the complete list, and in
	 * updateDownloadEntryState it sets SYN_ADD (when uid is non-empty) and reports the save.
	 */
	@DatabaseField(columnName = "downloadstate")
	private int downloadState;
	@DatabaseField(columnName = "progress")
	private int progress;
	@DatabaseField(columnName = "music_path")
	private String music_path;
	/**
	 * A new entry starts with "", so save stores it as SYN_DONE and delete removes the row
	 * outright. Once a uid is set, save marks it SYN_ADD and delete marks it SYN_DELETE.
	 */
	@DatabaseField(columnName = UID)
	private String uid = "";
	@DatabaseField(columnName = SYN)
	private int syn;

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getTrackName() {
		return trackName;
	}

	public void setTrackName(String trackName) {
		this.trackName = trackName;
	}

	public String getArtistName() {
		return artistName;
	}

	public void setArtistName(String artistName) {
		this.artistName = artistName;
	}

	public String getAlbumName() {
		return albumName;
	}

	public void setAlbumName(String albumName) {
		this.albumName = albumName;
	}

	public int getAlbumTrackNum() {
		return albumTrackNum;
	}

	public void setAlbumTrackNum(int albumTrackNum) {
		this.albumTrackNum = albumTrackNum;
	}

	public long getTrackID() {
		return trackID;
	}

	public void setTrackID(long trackID) {
		this.trackID = trackID;
	}

	public int getDownloadState() {
		return downloadState;
	}

	public void setDownloadState(int downloadState) {
		this.downloadState = downloadState;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	/** The text beside the progress bar, e.g. "42%". */
	public String getProgressString() {
		return progress + "%";
	}

	public String getMusic_path() {
		return music_path;
	}

	public void setMusic_path(String music_path) {
		this.music_path = music_path;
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

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof OrmDownloadEntry)) {
			return false;
		}
		String other = ((OrmDownloadEntry) o).md5;
		// Two entries whose md5 is null count as equal, and hashCode returns 0 for both, which
		// keeps it consistent with equals.
		return md5 == null ? other == null : md5.equals(other);
	}

	@Override
	public int hashCode() {
		return md5 == null ? 0 : md5.hashCode();
	}
}
