/*
 * Gives the OrmClaim mapping its own table, claim_day, through the DatabaseTable annotation.
 */
package com.brirebex.musicclient.orm.social;

import com.j256.ormlite.table.DatabaseTable;

/**
 * 日排行的数据库表
 */

@DatabaseTable(tableName = OrmClaimDay.TABLENAME)
public class OrmClaimDay extends OrmClaim
{

    public static final String TABLENAME = "claim_day";

}
