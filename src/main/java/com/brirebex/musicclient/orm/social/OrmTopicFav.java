package com.brirebex.musicclient.orm.social;

import com.j256.ormlite.table.DatabaseTable;

/**
 * 收藏的动态：一个用户收藏列表的缓存。
 * Columns and the fid id come from OrmTopic; only the table differs.
 */
@DatabaseTable(tableName = OrmTopicFav.TABLENAME)
public class OrmTopicFav extends OrmTopic {
	public static final String TABLENAME = "topic_fav";

	public OrmTopicFav() {
	}
}
