/*
 * Gives the OrmClaim mapping its own table, claim_all, through the DatabaseTable annotation.
 */
package com.brirebex.musicclient.orm.social;

import com.j256.ormlite.table.DatabaseTable;

/**
 * 总排名的列表数据库表
 */
@DatabaseTable(tableName = OrmClaimAll.TABLENAME)
public class OrmClaimAll extends OrmClaim
{
    public static final String TABLENAME = "claim_all";

}
