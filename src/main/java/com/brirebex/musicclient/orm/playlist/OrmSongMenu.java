package com.brirebex.musicclient.orm.playlist;

import com.brirebex.musicclient.orm.main.SyncRow;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A song list. key ("singername" + creation ms) links its songs (OrmSongMenuSongs); duration holds
 * the creation time and num the song count. uid is the owner: the account it is synced with ("" =
 * nobody's yet).
 */
@DatabaseTable(tableName = "songmenu")
public class OrmSongMenu implements SyncRow {

	@DatabaseField(columnName = "_id", generatedId = true)
	private int _id;
	@DatabaseField(columnName = "key")
	private String key;
	@DatabaseField(columnName = "name")
	private String name;
	@DatabaseField(columnName = "duration")
	private long duration;
	@DatabaseField(columnName = "num")
	private int num;
	@DatabaseField(columnName = UID)
	private String uid = "";
	@DatabaseField(columnName = SYN)
	private int syn;

	public int get_id() {
		return _id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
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
