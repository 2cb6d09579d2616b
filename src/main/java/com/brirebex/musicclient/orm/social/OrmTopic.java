/*
 * Holds one feed post, both as an ORMLite row of the topic table and as a Parcelable: the sharer,
 * the song, the counters, the forwarded original and the first comment. Each field is bound to a
 * column constant and reached through plain getters and setters. writeToParcel and
 * CREATOR.createFromParcel flatten and rebuild every field and must keep one shared order, because
 * a parcel carries values without names. The fid string is the primary key and comes from the
 * caller, and OrmTopicFav inherits these annotated fields, so a column added here appears in both
 * tables.
 */
package com.brirebex.musicclient.orm.social;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 动态（帖子）：一首歌的分享，带分享者、原帖（转发时）和第一条评论。
 * Passed between screens as the "ormtopic" extra; OrmTopicFav keeps the same columns in its own
 * table.
 */
@DatabaseTable(tableName = OrmTopic.TABLENAME)
public class OrmTopic implements Parcelable {
	public static final String TABLENAME = "topic";

	/**
	 * Each constant names one column and feeds one annotation below, so editing a constant renames
	 * that column in the schema of this table and of OrmTopicFav.
	 */
	public static final String FID = "fid";
	public static final String POST_TIME = "post_time";
	public static final String OWNER_COMMENT = "owner_comment";
	public static final String TOTAL_LISTENED = "total_listened";
	public static final String TOTAL_COLLECTED = "total_collected";
	public static final String TOTAL_REPOST = "total_repost";
	public static final String TOTAL_COMMENT = "total_comment";
	public static final String IS_COLLECTED = "is_collected";
	public static final String USER_ID = "user_id";
	public static final String USER_NAME = "user_name";
	public static final String ICON_URL = "icon_url";
	public static final String IS_FOLLOWED = "is_followed";
	public static final String FFID = "ffid";
	public static final String FUID = "fuid";
	public static final String FUSER_NAME = "fuser_name";
	public static final String FICON_URL = "ficon_url";
	public static final String MUSIC_ID = "music_id";
	public static final String TITLE = "title";
	public static final String ARTIST = "artist";
	public static final String COVER_URL = "cover_url";
	public static final String C1_ID = "c1_id";
	public static final String C1_CONTENT = "c1_content";
	public static final String C1_UID = "c1_uid";
	public static final String C1_USER_NAME = "c1_user_name";
	public static final String C1_ICON_URL = "c1_icon_url";
	public static final String C1_TIME = "c1_time";
	public static final String C1_SCORE = "c1_score";
	public static final String FAV_TIME = "fav_time";

	/** 动态 id (fid), also the max_id of the next page */
	@DatabaseField(columnName = FID, id = true)
	private String topicID;
	/** milliseconds */
	@DatabaseField(columnName = POST_TIME)
	private long postTime;
	/** 分享者的话 */
	@DatabaseField(columnName = OWNER_COMMENT)
	private String content;
	/**
	 * The four counters are primitive ints, so a row built without them stores 0, and none is
	 * checked for negative values.
	 */
	@DatabaseField(columnName = TOTAL_LISTENED)
	private int totalListened;
	/**
	 * Field and column names differ here: total_collected maps to totalLoved, and the loved flag
	 * maps to is_collected, so queries have to use the constants.
	 */
	@DatabaseField(columnName = TOTAL_COLLECTED)
	private int totalLoved;
	/**
	 * The total_repost column maps to totalShared.
	 */
	@DatabaseField(columnName = TOTAL_REPOST)
	private int totalShared;
	@DatabaseField(columnName = TOTAL_COMMENT)
	private int totalComments;
	/** collected by me */
	@DatabaseField(columnName = IS_COLLECTED)
	private boolean loved;
	@DatabaseField(columnName = USER_ID)
	private String userID;
	@DatabaseField(columnName = USER_NAME)
	private String userName;
	@DatabaseField(columnName = ICON_URL)
	private String iconUrl;
	/** the poster is followed by me */
	@DatabaseField(columnName = IS_FOLLOWED)
	private boolean followed;
	/** the forwarded feed; "0" when the feed is not a forward (the share screens test equals("0")) */
	@DatabaseField(columnName = FFID)
	private String originalTopicID = "0";
	/**
	 * The original-user fields only matter when originalTopicID is not "0"; otherwise they stay
	 * null unless set.
	 */
	@DatabaseField(columnName = FUID)
	private String originalUserID;
	@DatabaseField(columnName = FUSER_NAME)
	private String originalUserName;
	@DatabaseField(columnName = FICON_URL)
	private String originalIconUrl;
	/** the song's md5 */
	@DatabaseField(columnName = MUSIC_ID)
	private String musicID;
	@DatabaseField(columnName = TITLE)
	private String title;
	@DatabaseField(columnName = ARTIST)
	private String artist;
	/**
	 * The cover_url column maps to artworkUrl.
	 */
	@DatabaseField(columnName = COVER_URL)
	private String artworkUrl;
	/** first comment */
	@DatabaseField(columnName = C1_ID)
	private String c1ID;
	/**
	 * The c1 fields store the first comment flat in this row, alongside the post. They mirror the
	 * fields of OrmComment, but nothing here keeps the two in step.
	 */
	@DatabaseField(columnName = C1_CONTENT)
	private String c1Content;
	@DatabaseField(columnName = C1_UID)
	private String c1UserID;
	@DatabaseField(columnName = C1_USER_NAME)
	private String c1UserName;
	@DatabaseField(columnName = C1_ICON_URL)
	private String c1IconUrl;
	/** milliseconds */
	@DatabaseField(columnName = C1_TIME)
	private long c1PostTime;
	@DatabaseField(columnName = C1_SCORE)
	private int c1Score;
	/** collect time, sent back as the timeline of the next page of favourites */
	@DatabaseField(columnName = FAV_TIME)
	private long fav_time;

	/**
	 * ORMLite needs this no-argument constructor to build rows on read, and createFromParcel uses
	 * it before filling the fields; originalTopicID starts as "0".
	 */
	public OrmTopic() {
	}

	public String getTopicID() {
		return topicID;
	}

	public void setTopicID(String topicID) {
		this.topicID = topicID;
	}

	public long getPostTime() {
		return postTime;
	}

	public void setPostTime(long postTime) {
		this.postTime = postTime;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getTotalListened() {
		return totalListened;
	}

	public void setTotalListened(int totalListened) {
		this.totalListened = totalListened;
	}

	public int getTotalLoved() {
		return totalLoved;
	}

	public void setTotalLoved(int totalLoved) {
		this.totalLoved = totalLoved;
	}

	public int getTotalShared() {
		return totalShared;
	}

	public void setTotalShared(int totalShared) {
		this.totalShared = totalShared;
	}

	public int getTotalComments() {
		return totalComments;
	}

	public void setTotalComments(int totalComments) {
		this.totalComments = totalComments;
	}

	public boolean isLoved() {
		return loved;
	}

	public void setLoved(boolean loved) {
		this.loved = loved;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public boolean isFollowed() {
		return followed;
	}

	public void setFollowed(boolean followed) {
		this.followed = followed;
	}

	/**
	 * The value may be the "0" default, a forwarded feed id, or null if null was set, either
	 * directly or through a parcel.
	 */
	public String getOriginalTopicID() {
		return originalTopicID;
	}

	public void setOriginalTopicID(String originalTopicID) {
		this.originalTopicID = originalTopicID;
	}

	public String getOriginalUserID() {
		return originalUserID;
	}

	public void setOriginalUserID(String originalUserID) {
		this.originalUserID = originalUserID;
	}

	public String getOriginalUserName() {
		return originalUserName;
	}

	public void setOriginalUserName(String originalUserName) {
		this.originalUserName = originalUserName;
	}

	public String getOriginalIconUrl() {
		return originalIconUrl;
	}

	public void setOriginalIconUrl(String originalIconUrl) {
		this.originalIconUrl = originalIconUrl;
	}

	public String getMusicID() {
		return musicID;
	}

	public void setMusicID(String musicID) {
		this.musicID = musicID;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getArtworkUrl() {
		return artworkUrl;
	}

	public void setArtworkUrl(String artworkUrl) {
		this.artworkUrl = artworkUrl;
	}

	public String getC1ID() {
		return c1ID;
	}

	public void setC1ID(String c1ID) {
		this.c1ID = c1ID;
	}

	public String getC1Content() {
		return c1Content;
	}

	public void setC1Content(String c1Content) {
		this.c1Content = c1Content;
	}

	public String getC1UserID() {
		return c1UserID;
	}

	public void setC1UserID(String c1UserID) {
		this.c1UserID = c1UserID;
	}

	public String getC1UserName() {
		return c1UserName;
	}

	public void setC1UserName(String c1UserName) {
		this.c1UserName = c1UserName;
	}

	public String getC1IconUrl() {
		return c1IconUrl;
	}

	public void setC1IconUrl(String c1IconUrl) {
		this.c1IconUrl = c1IconUrl;
	}

	public long getC1PostTime() {
		return c1PostTime;
	}

	public void setC1PostTime(long c1PostTime) {
		this.c1PostTime = c1PostTime;
	}

	public int getC1Score() {
		return c1Score;
	}

	public void setC1Score(int c1Score) {
		this.c1Score = c1Score;
	}

	public long getFav_time() {
		return fav_time;
	}

	public void setFav_time(long fav_time) {
		this.fav_time = fav_time;
	}

	/**
	 * Every field, in declaration order; createFromParcel reads them back in the same order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// writeString accepts null, so any string field left unset comes back null after the round
		// trip.
		dest.writeString(topicID);
		dest.writeLong(postTime);
		dest.writeString(content);
		dest.writeInt(totalListened);
		dest.writeInt(totalLoved);
		dest.writeInt(totalShared);
		dest.writeInt(totalComments);
		// Booleans are written as the ints 1 or 0 and read back by comparing with 1, so both sides
		// have to keep this encoding.
		dest.writeInt(loved ? 1 : 0);
		dest.writeString(userID);
		dest.writeString(userName);
		dest.writeString(iconUrl);
		dest.writeInt(followed ? 1 : 0);
		// A null here comes back null, not "0", because createFromParcel assigns the read value
		// over the field initializer.
		dest.writeString(originalTopicID);
		dest.writeString(originalUserID);
		dest.writeString(originalUserName);
		dest.writeString(originalIconUrl);
		dest.writeString(musicID);
		dest.writeString(title);
		dest.writeString(artist);
		dest.writeString(artworkUrl);
		dest.writeString(c1ID);
		dest.writeString(c1Content);
		dest.writeString(c1UserID);
		dest.writeString(c1UserName);
		dest.writeString(c1IconUrl);
		// Each value must be read with the matching readLong or readInt at the same position;
		// writing a long where an int is read shifts every later field.
		dest.writeLong(c1PostTime);
		dest.writeInt(c1Score);
		// This is the last value written; a new field belongs after it here and at the same place
		// in createFromParcel.
		dest.writeLong(fav_time);
	}

	@Override
	public int describeContents() {
		// Returning 0 says the parcel carries no file descriptors.
		return 0;
	}

	/**
	 * Android looks this creator up by the exact name CREATOR when reading the object back, so it
	 * has to stay public, static and final.
	 */
	public static final Parcelable.Creator<OrmTopic> CREATOR = new Parcelable.Creator<OrmTopic>() {
		@Override
		public OrmTopic createFromParcel(Parcel source) {
			// This starts from the no-argument constructor and then sets every field directly,
			// bypassing the setters.
			OrmTopic topic = new OrmTopic();
			topic.topicID = source.readString();
			topic.postTime = source.readLong();
			topic.content = source.readString();
			topic.totalListened = source.readInt();
			topic.totalLoved = source.readInt();
			topic.totalShared = source.readInt();
			topic.totalComments = source.readInt();
			// Any value other than 1 reads as false.
			topic.loved = source.readInt() == 1;
			topic.userID = source.readString();
			topic.userName = source.readString();
			topic.iconUrl = source.readString();
			topic.followed = source.readInt() == 1;
			// This replaces the "0" initializer with whatever was written, including null.
			topic.originalTopicID = source.readString();
			topic.originalUserID = source.readString();
			topic.originalUserName = source.readString();
			topic.originalIconUrl = source.readString();
			topic.musicID = source.readString();
			topic.title = source.readString();
			topic.artist = source.readString();
			topic.artworkUrl = source.readString();
			topic.c1ID = source.readString();
			topic.c1Content = source.readString();
			topic.c1UserID = source.readString();
			topic.c1UserName = source.readString();
			topic.c1IconUrl = source.readString();
			topic.c1PostTime = source.readLong();
			topic.c1Score = source.readInt();
			// This is the last read and matches the last write; any other count of reads would
			// misalign the fields.
			topic.fav_time = source.readLong();
			return topic;
		}

		@Override
		public OrmTopic[] newArray(int size) {
			// The framework calls this to build a typed array of topics, and every slot starts as
			// null.
			return new OrmTopic[size];
		}
	};
}
