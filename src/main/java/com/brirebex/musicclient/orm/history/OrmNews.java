/*
 * Maps one row of the news table through ORMLite annotations and also carries that row between
 * Android components as a Parcelable. Each column name is a public constant that the field
 * annotations reuse, so queries can refer to columns through the same constants. writeToParcel and
 * createFromParcel must handle the fields in the same order: id, five strings, three ints, then
 * three longs. Changing one order without the other shifts every later value.
 */
package com.brirebex.musicclient.orm.history;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = OrmNews.TABLENAME)
public class OrmNews implements Parcelable{
	public static final String TABLENAME = "news";
	public static final String ID = "_id";
	public static final String TITLE = "title";
	public static final String CONTENT = "content";//疑问内容
	public static final String REPLY = "reply";//回答内容
	public static final String USER_CONTENT = "user_content";
	public static final String CONTENTURL = "contenturl";//疑问链接
    public static final String ASKTIME = "asktime";
    public static final String REPLYTIME = "replytime";
	public static final String TYPE = "type";
	/**
	 * Values 0 and 1 for the type column; the setter stores any int without checking it against
	 * these.
	 */
	public static final int TYPE_F = 0;
	public static final int TYPE_T = 1;
	public static final String READTYPE = "readtype";
	public static final String DELTYPE = "deltype";
	public static final String SORTKEY = "sort_key";
	public static final int NEWSTYPE_ACTIVITY = 1;
	public static final int NEWSTYPE_REPLY = 2;
		
	
    /**
     * With generatedId, ORMLite assigns the id when the row is inserted, so a new object holds 0
     * until it has been created in the table.
     */
    @DatabaseField(columnName = ID, generatedId = true)
	private int id;
    @DatabaseField(columnName = TITLE)	
	private String title;
    @DatabaseField(columnName = CONTENT)	
	private String content;
    @DatabaseField(columnName = REPLY)	
	private String reply;
    @DatabaseField(columnName = USER_CONTENT)	
	private String usercontent;
    @DatabaseField(columnName = CONTENTURL)	
	private String contenturl;
    @DatabaseField(columnName = TYPE)	
	private int type;
    @DatabaseField(columnName = ASKTIME)	
	private long asktime;
    @DatabaseField(columnName = REPLYTIME)	
	private long replytime;
    @DatabaseField(columnName = READTYPE)	
	private int readtype; // tell if the news is read
    @DatabaseField(columnName = DELTYPE)	
	private int deltype; // tell if the news is deleted
    @DatabaseField(columnName = SORTKEY)	
	private long sort_key;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this. title= title;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getReply() {
		return reply;
	}
	public void setReply(String reply) {
		this.reply= reply;
	}
	public String getUsercontent() {
		return usercontent;
	}
	public void setUsercontent(String usercontent) {
		this.usercontent = usercontent;
	}
	public String getContenturl() {
		return contenturl;
	}
	public void setContenturl(String contenturl) {
		this.contenturl= contenturl;
	}
	public long getAsktime() {
		return asktime;
	}
	public void setAsktime(long asktime) {
		this.asktime= asktime;
	}
	public long getReplytime() {
		return replytime;
	}
	public void setReplytime(long replytime) {
		this.replytime= replytime;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type= type;
	}
	public int getReadtype() {
		return readtype;
	}
	public void setReadtype(int readtype) {
		this.readtype= readtype;
	}
	public int getDeltype() {
		return deltype;
	}
	public void setDeltype(int deltype) {
		this.deltype= deltype;
	}
	public long getSort_key() {
		return sort_key;
	}
	public void setSort_key(long sort_key) {
		this.sort_key= sort_key;
	}
	
	
	
	
	   /**
	    * Builds the object with the implicit no-argument constructor, which ORMLite also uses when
	    * it loads rows.
	    */
	   public static final Parcelable.Creator<OrmNews> CREATOR = new Parcelable.Creator<OrmNews>()
	    {
	        public OrmNews createFromParcel(Parcel source)
	        {
	        	OrmNews it = new OrmNews();
	        	// Reads in exactly the order writeToParcel writes: the int id, the five strings,
	        	// the three int fields, then the three long fields.
	        	it.setId(source.readInt());
	        	it.setTitle(source.readString());
	        	it.setContent(source.readString());
	        	it.setReply(source.readString());
	        	it.setUsercontent(source.readString());
	        	it.setContenturl(source.readString());
	        	it.setType(source.readInt());
	        	it.setReadtype(source.readInt());
	        	it.setDeltype(source.readInt());	        	
	        	it.setAsktime(source.readLong());
	        	it.setReplytime(source.readLong());
	        	it.setSort_key(source.readLong());
	        	return it;
	        }
	
	        // Only allocates the array; its slots stay null until Android fills them from the
	        // parcel.
	        public OrmNews[] newArray(int size)
	        {
	            return new OrmNews[size];
	        }
	    };
		
	    public static Parcelable.Creator<OrmNews> getCreator()
	    {
	        return CREATOR;
	    }
	
	    /**
	     * Returns 0 because writeToParcel writes only plain ints, longs and strings and no file
	     * descriptors.
	     */
	    public int describeContents()
	    {
	        return 0;
	    }
	
	    /**
	     * Ignores flags, so every field is written the same way whatever the context. writeString
	     * accepts null, so an unset string column comes back as null after createFromParcel.
	     */
	    public void writeToParcel(Parcel dest, int flags)
	    {
	        dest.writeInt(id);
	        dest.writeString(title);
	        dest.writeString(content);
	        dest.writeString(reply);
	        dest.writeString(usercontent);
	        dest.writeString(contenturl);
	        dest.writeInt(type);
	        dest.writeInt(readtype);
	        dest.writeInt(deltype);
	        // The three long fields come last, after the int fields; createFromParcel reads them
	        // in this same position.
	        dest.writeLong(asktime);
	        dest.writeLong(replytime);
	        dest.writeLong(sort_key);    	
	    }
	
}
