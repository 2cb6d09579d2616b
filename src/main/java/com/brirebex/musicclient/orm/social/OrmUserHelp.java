/*
 * Holds one help request as a row of the userhelp table, mapped by ORMLite through the annotated
 * fields and the column-name constants, and lets it be passed between Android components as a
 * Parcelable. Plain getters and setters expose the fields, except that three getters turn a stored
 * null into an empty string. writeToParcel and CREATOR must handle the fields in the same order,
 * since a Parcel keeps values by position and not by name.
 */
package com.brirebex.musicclient.orm.social;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 求助表
 * 
 */
@DatabaseTable(tableName = "userhelp")
public class OrmUserHelp implements Parcelable
{
    /**
     * With id = true, aid is the primary key and is not generated, so the caller must set it
     * before the object is saved.
     */
    @DatabaseField(columnName = AID, id = true)
    private String aid;

    @DatabaseField(columnName = TEXT)
    private String text; // 问题题目

    @DatabaseField(columnName = TYPE)
    private int type; // 问题标签

    @DatabaseField(columnName = TIME)
    private long time; // long型的时间

    @DatabaseField(columnName = COMMENTS_COUNT)
    private int comments_count;

    @DatabaseField(columnName = DURATION)
    private long duration;

    @DatabaseField(columnName = PLAY_URL)
    private String play_url; // 求助音频地址

    @DatabaseField(columnName = UID)
    private String uid; // 提问者ID

    @DatabaseField(columnName = ISFOLLOWED)
    private boolean isFollowed; // 是否关注

    @DatabaseField(columnName = NICKNAME)
    private String nickname; // 提问者昵称

    @DatabaseField(columnName = ICON_URL)
    private String icon_url; // 用户头像

    @DatabaseField(columnName = ADOPT_ID)
    private String adopt_id; // 采纳的回复ID

    @DatabaseField(columnName = STATUS)
    private String status; // 状态

    @DatabaseField(columnName = RECORD_ID)
    private String record_id; // 录音ID

    public static final String AID = "aid";

    public static final String TEXT = "text";

    public static final String TYPE = "type";

    public static final String TIME = "time";

    public static final String COMMENTS_COUNT = "comments_count";

    public static final String DURATION = "duration";

    public static final String PLAY_URL = "play_url";

    public static final String UID = "uid";

    public static final String ISFOLLOWED = "isFollowed";

    public static final String NICKNAME = "nickname";

    public static final String ICON_URL = "icon_url";

    public static final String ADOPT_ID = "adopt_id";

    public static final String RECORD_ID = "record_id";

    public static final String STATUS = "status";

    public String getAid()
    {
        return aid;
    }

    public void setAid(String aid)
    {
        this.aid = aid;
    }

    public String getText()
    {
        return text;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public long getTime()
    {
        return time;
    }

    public void setTime(long time)
    {
        this.time = time;
    }

    public int getComments_count()
    {
        return comments_count;
    }

    public void setComments_count(int comments_count)
    {
        this.comments_count = comments_count;
    }

    public long getDuration()
    {
        return duration;
    }

    public void setDuration(long duration)
    {
        this.duration = duration;
    }

    public String getPlay_url()
    {
        return play_url;
    }

    public void setPlay_url(String play_url)
    {
        this.play_url = play_url;
    }

    public String getUid()
    {
        // Replaces a null uid with an empty string and stores that, so callers can use the result
        // without a null check; note that the field itself changes on the first read.
        if (uid == null)
        {
            uid = "";
        }
        return uid;
    }

    public void setUid(String uid)
    {
        this.uid = uid;
    }

    public boolean isFollowed()
    {
        return isFollowed;
    }

    public void setFollowed(boolean isFollowed)
    {
        this.isFollowed = isFollowed;
    }

    public String getNickname()
    {
        return nickname;
    }

    public void setNickname(String nickname)
    {
        this.nickname = nickname;
    }

    public String getIcon_url()
    {
        return icon_url;
    }

    public void setIcon_url(String icon_url)
    {
        this.icon_url = icon_url;
    }

    public String getAdopt_id()
    {
        // Same lazy null-to-empty rule as getUid.
        if (adopt_id == null)
        {
            adopt_id = "";
        }
        return adopt_id;
    }

    public void setAdopt_id(String adopt_id)
    {
        this.adopt_id = adopt_id;
    }

    public String getStatus()
    {
        // Same rule as getUid: a status that was never set reads back as an empty string rather
        // than null.
        if (status == null)
        {
            status = "";
        }
        return status;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public String getRecord_id()
    {
        return record_id;
    }

    public void setRecord_id(String record_id)
    {
        this.record_id = record_id;
    }

    /**
     * Rebuilds an OrmUserHelp from a Parcel that writeToParcel filled.
     */
    public static final Parcelable.Creator<OrmUserHelp> CREATOR = new Parcelable.Creator<OrmUserHelp>()
    {
        @Override
        public OrmUserHelp[] newArray(int size)
        {
            return new OrmUserHelp[size];
        }

        @Override
        public OrmUserHelp createFromParcel(Parcel source)
        {
            // Each read must match writeToParcel step for step, fourteen values in the order aid,
            // text, type, time, comments_count, duration, play_url, uid, isFollowed, nickname,
            // icon_url, adopt_id, status, record_id; swapping two reads of the same kind would
            // silently mix values, and swapping kinds would misread everything after that point.
            OrmUserHelp userhelp = new OrmUserHelp();
            userhelp.setAid(source.readString());
            userhelp.setText(source.readString());
            userhelp.setType(source.readInt());
            userhelp.setTime(source.readLong());
            userhelp.setComments_count(source.readInt());
            userhelp.setDuration(source.readLong());
            userhelp.setPlay_url(source.readString());
            // setUid stores whatever was read, including null; only getUid later turns null into
            // an empty string.
            userhelp.setUid(source.readString());
            // The boolean travels as an int: writeToParcel writes 1 for true and 0 for false, and
            // any value other than 1 reads back as false.
            userhelp.setFollowed(source.readInt() == 1);
            userhelp.setNickname(source.readString());
            userhelp.setIcon_url(source.readString());
            userhelp.setAdopt_id(source.readString());
            userhelp.setStatus(source.readString());
            userhelp.setRecord_id(source.readString());
            return userhelp;
        }
    };

    public static Parcelable.Creator<OrmUserHelp> getCreator()
    {
        return CREATOR;
    }

    @Override
    public int describeContents()
    {

        // Returns 0 because no field is a file descriptor or other special object that needs
        // marking.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The fields are written directly rather than through the getters, so a null uid, adopt_id
        // or status is sent as null and read back as null, since writeString and readString carry
        // null through.
        dest.writeString(aid);
        dest.writeString(text);
        dest.writeInt(type);
        dest.writeLong(time);
        dest.writeInt(comments_count);
        dest.writeLong(duration);
        dest.writeString(play_url);
        dest.writeString(uid);
        dest.writeInt(isFollowed ? 1 : 0);
        dest.writeString(nickname);
        dest.writeString(icon_url);
        dest.writeString(adopt_id);
        dest.writeString(status);
        dest.writeString(record_id);
    }

}
