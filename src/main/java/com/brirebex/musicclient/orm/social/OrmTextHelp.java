/*
 * Maps one hint of the text help page onto the text_help table through ORMLite, keyed by a string
 * id the caller supplies, with content and time kept as strings exactly as set.
 */
package com.brirebex.musicclient.orm.social;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 文字求助页的提示：content 是已解码的 HTML。
 */
@DatabaseTable(tableName = OrmTextHelp.TABLENAME)
public class OrmTextHelp {
	public static final String TABLENAME = "text_help";

	public static final String ID = "id";
	public static final String CONTENT = "content";
	public static final String TIME = "time";

	@DatabaseField(columnName = ID, id = true)
	private String id;
	/**
	 * The content is stored as given; this class does no decoding or escaping.
	 */
	@DatabaseField(columnName = CONTENT)
	private String content;
	/** As the server sends it. */
	@DatabaseField(columnName = TIME)
	private String time;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
