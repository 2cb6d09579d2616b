package com.brirebex.musicclient.orm.history;

import com.brirebex.musicclient.orm.main.SyncRow;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One recognition result. _id is the time of the result in ms (set by the caller, not generated);
 * data holds the result JSON (see DoresoJSON). type: 0 = several candidates (fuzzy), 1 = one song,
 * 4 = an offline recording recognised later by RecognizerService; 2 and 3 are the same two kinds
 * found in auto mode, which ActivityHistory lists on its second page (the auto history). mark 1
 * flags a new claim (the user was the first to find the song) not yet seen in the discovery list.
 */
@DatabaseTable(tableName = "history")
public class OrmHistory implements SyncRow {

	public static final int TYPE_FUZZY = 0;
	public static final int TYPE_SINGLE = 1;
	public static final int TYPE_AUTO_SINGLE = 2;
	public static final int TYPE_AUTO_FUZZY = 3;
	public static final int TYPE_SERVICE = 4;

	@DatabaseField(columnName = "_id", id = true)
	private long _id;
	@DatabaseField(columnName = "data", dataType = DataType.BYTE_ARRAY)
	private byte[] data;
	@DatabaseField(columnName = "date")
	private String date;
	@DatabaseField(columnName = "desc")
	private String desc;
	@DatabaseField(columnName = "duration")
	private int duration;
	@DatabaseField(columnName = "mark")
	private int mark;
	@DatabaseField(columnName = "md5")
	private String md5;
	@DatabaseField(columnName = "success")
	private int success;
	@DatabaseField(columnName = "type")
	private int type;
	@DatabaseField(columnName = UID)
	private String uid = "";
	@DatabaseField(columnName = SYN)
	private int syn;

	/** True for the rows of the auto history (auto mode). */
	public boolean isAuto() {
		return type == TYPE_AUTO_SINGLE || type == TYPE_AUTO_FUZZY;
	}

	public long get_id() {
		return _id;
	}

	public void set_id(long _id) {
		this._id = _id;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getMark() {
		return mark;
	}

	public void setMark(int mark) {
		this.mark = mark;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public int getSuccess() {
		return success;
	}

	public void setSuccess(int success) {
		this.success = success;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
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
