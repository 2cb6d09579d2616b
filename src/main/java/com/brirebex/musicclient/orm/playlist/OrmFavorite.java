package com.brirebex.musicclient.orm.playlist;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A favourite song. type: 0 = on the server too, 1 = added here and not yet sent, 2 = removed here
 * and not yet sent (hidden from the list). MRadarUtil.addFav sends 1 and 2.
 */
@DatabaseTable(tableName = "favorite")
public class OrmFavorite {

	@DatabaseField(columnName = "id", generatedId = true)
	private int id;
	@DatabaseField(columnName = "md5")
	private String md5;
	@DatabaseField(columnName = "title")
	private String title;
	@DatabaseField(columnName = "artist")
	private String artist;
	@DatabaseField(columnName = "album")
	private String ablum;
	@DatabaseField(columnName = "type")
	private int type;

	public int getId() {
		return id;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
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

	public String getAblum() {
		return ablum;
	}

	public void setAblum(String ablum) {
		this.ablum = ablum;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
