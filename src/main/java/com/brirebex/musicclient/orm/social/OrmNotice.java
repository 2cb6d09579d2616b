/*
 * Holds one notice as a row of the notice table, mapped by ORMLite through the annotated fields
 * and the column-name constants below them. The string id is the primary key, and besides who sent
 * the notice, when, and what it points to, each notice carries a read flag. compareTo uses that
 * flag and the time to order notices: unread before read, and newest first within each group.
 * Sorting a list of these therefore puts the newest unread notices at the top.
 */
package com.brirebex.musicclient.orm.social;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 朋友通知信息
 */
@DatabaseTable(tableName = OrmNotice.TABLENAME)
public class OrmNotice implements Comparable
{
    public static final String TABLENAME = "notice";

    /**
     * With id = true this string is the primary key and is not generated, so the caller must set
     * it before saving, and two notices with the same id map to the same row.
     */
    @DatabaseField(columnName = ID, id = true)
    private String id;

    @DatabaseField(columnName = TYPE)
    private int type;

    @DatabaseField(columnName = UID)
    private String uid;

    @DatabaseField(columnName = NICKNAME)
    private String nicekname;

    @DatabaseField(columnName = PHOTOURL)
    private String photourl;

    @DatabaseField(columnName = TIME)
    private long time;

    @DatabaseField(columnName = FID)
    private String fid;

    @DatabaseField(columnName = MD5SUM)
    private String md5sum;

    @DatabaseField(columnName = TITLE)
    private String title;

    @DatabaseField(columnName = AID)
    private String aid;

    @DatabaseField(columnName = FFID)
    private String ffid;

    @DatabaseField(columnName = FEED_TYPE)
    private String feed_type;

    @DatabaseField(columnName = ANSWER_ID)
    private String answer_id;

    /**
     * Besides being stored, this flag is the first sort key in compareTo, ahead of time.
     */
    @DatabaseField(columnName = READ)
    private boolean read;

    /* sqlite字段名称 */
    public static final String ID = "id";

    public static final String TYPE = "type";

    public static final String UID = "uid";

    public static final String NICKNAME = "nickname";

    public static final String PHOTOURL = "photourl";

    public static final String TIME = "time";

    public static final String FID = "fid";

    public static final String FEED_TYPE = "feed_type";

    public static final String MD5SUM = "md5sum";

    public static final String TITLE = "title";

    public static final String AID = "aid";

    public static final String ANSWER_ID = "answer_id";

    public static final String FFID = "ffid";

    public static final String READ = "read";

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public String getUid()
    {
        return uid;
    }

    public void setUid(String uid)
    {
        this.uid = uid;
    }

    public String getNicekname()
    {
        return nicekname;
    }

    public void setNicekname(String nicekname)
    {
        this.nicekname = nicekname;
    }

    public String getPhotourl()
    {
        return photourl;
    }

    public void setPhotourl(String photourl)
    {
        this.photourl = photourl;
    }

    public long getTime()
    {
        return time;
    }

    public void setTime(long time)
    {
        this.time = time;
    }

    public String getFid()
    {
        return fid;
    }

    public void setFid(String fid)
    {
        this.fid = fid;
    }

    public String getFeed_type()
    {
        return feed_type;
    }

    public void setFeed_type(String feed_type)
    {
        this.feed_type = feed_type;
    }

    public String getMd5sum()
    {
        return md5sum;
    }

    public void setMd5sum(String md5sum)
    {
        this.md5sum = md5sum;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getAid()
    {
        return aid;
    }

    public void setAid(String aid)
    {
        this.aid = aid;
    }

    public String getAnswer_id()
    {
        return answer_id;
    }

    public void setAnswer_id(String answer_id)
    {
        this.answer_id = answer_id;
    }

    public String getFfid()
    {
        return ffid;
    }

    public void setFfid(String ffid)
    {
        this.ffid = ffid;
    }

    public boolean isRead()
    {
        return read;
    }

    public void setRead(boolean read)
    {
        this.read = read;
    }

    @Override
    public int compareTo(Object another)
    {
        // A null argument makes this notice sort after it, and the fall-through return below does
        // the same for any argument that is not an OrmNotice.
        if (another == null)
            return 1;

        if (another instanceof OrmNotice)
        {
            OrmNotice notice = (OrmNotice) another;

            // An unread notice comes before a read one whatever their times; within the same read
            // state Long.compare gets its arguments swapped so that newer times sort first, e.g.
            // two unread notices at times 200 and 100 give Long.compare(100, 200) = -1 for the 200
            // one, which therefore comes first.
            if (!this.isRead() && notice.isRead())
            {
                return -1;
            }
            else if (!this.isRead() && !notice.isRead())
            {
                return Long.compare(notice.getTime(), this.getTime());

            }
            else if (this.isRead() && !notice.isRead())
            {
                return 1;

            }
            else
            {

                // Both notices are read here, so the same newest-first rule as for two unread
                // notices applies.
                return Long.compare(notice.getTime(), this.getTime());
            }

        }

        return 1;
    }

    @Override
    public String toString()
    {
        // Prints only time and read, the two values that compareTo orders by.
        return "OrmNotice{" + ", time=" + time + ", read=" + read + '}';
    }
}
