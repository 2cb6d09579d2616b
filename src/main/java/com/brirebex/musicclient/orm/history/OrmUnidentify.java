package com.brirebex.musicclient.orm.history;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A recording made without network (an "outline history"), kept until it is recognised: _id is the
 * recording time in ms, data the PCM.
 */
@DatabaseTable(tableName = "unidentify")
public class OrmUnidentify {

	@DatabaseField(columnName = "_id", id = true)
	private long _id;
	@DatabaseField(columnName = "data", dataType = DataType.BYTE_ARRAY)
	private byte[] data;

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
}
