/*
 * Maps one row of the ormagr table to an object through ORMLite: the annotated fields hold the
 * row's columns, named by the string constants, and plain getters and setters expose them.
 */
package com.brirebex.musicclient.orm.social;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 朋友圈title的数据库表
 */

@DatabaseTable(tableName = OrmAgr.TABLENAME)
public class OrmAgr
{
    public static final String TABLENAME = "ormagr";

    /**
     * With generatedId the database assigns this key on insert, so a new object leaves it at 0 and
     * ORMLite fills it in once the row is created.
     */
    @DatabaseField(columnName = ID, generatedId = true)
    private int id;

    @DatabaseField(columnName = AGR_NUM)
    private int agr_num;

    @DatabaseField(columnName = AGR_NAME)
    private String agr_name;

    public static final String ID = "id";

    public static final String AGR_NUM = "agr_num";

    public static final String AGR_NAME = "agr_name";

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public int getAgr_num()
    {
        return agr_num;
    }

    public void setAgr_num(int agr_num)
    {
        this.agr_num = agr_num;
    }

    public String getAgr_name()
    {
        return agr_name;
    }

    public void setAgr_name(String agr_name)
    {
        this.agr_name = agr_name;
    }

}
