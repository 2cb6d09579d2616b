package com.brirebex.musicclient.util;

/**
 * One song that the media scan (AudioScanner) found in MediaStore: the audio id, the album id, the
 * tags and the file path. PlaylistHelper.insertLocalSongs stores it in "localdir".
 */
public class AudioInfo {

	private long id;
	private long albumId;
	private String title;
	private String artist;
	private String album;
	private String path;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getAlbumId() {
		return albumId;
	}

	public void setAlbumId(long albumId) {
		this.albumId = albumId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getAlbum() {
		return album;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
