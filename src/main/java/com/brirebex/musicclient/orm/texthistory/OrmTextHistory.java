package com.brirebex.musicclient.orm.texthistory;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/** A keyword of the text search: _id is the search time in ms, desc the keyword. */
@DatabaseTable(tableName = "texthistory")
public class OrmTextHistory {

	@DatabaseField(columnName = "_id", id = true)
	private long id;
	@DatabaseField(columnName = "desc")
	private String content;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
