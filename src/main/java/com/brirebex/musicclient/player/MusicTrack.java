/*
 * Holds one playlist entry and carries it through a Parcel. writeToParcel writes the six fields in
 * a fixed order, and CREATOR reads them back in that same order.
 */
package com.brirebex.musicclient.player;

import android.os.Parcel;
import android.os.Parcelable;

/** A track of the player's playlist: an online song by its md5 (musicID) or a local file. */
public class MusicTrack implements Parcelable {

	/**
	 * musicID and topicID start as "", and their setters turn null into "", so their getters never
	 * return null. title, artist and musicPath may be null.
	 */
	private String musicID = "";
	private String topicID = "";
	private String title;
	private String artist;
	private int type;
	/**
	 * PlayerEngine plays this local path when it is non-empty; otherwise it asks the server for a
	 * stream link by musicID.
	 */
	private String musicPath;

	public MusicTrack() {
	}

	public String getMusicID() {
		return musicID;
	}

	public void setMusicID(String musicID) {
		this.musicID = musicID == null ? "" : musicID;
	}

	public String getTopicID() {
		return topicID;
	}

	public void setTopicID(String topicID) {
		this.topicID = topicID == null ? "" : topicID;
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

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getMusicPath() {
		return musicPath;
	}

	public void setMusicPath(String musicPath) {
		this.musicPath = musicPath;
	}

	@Override
	public int describeContents() {
		// Returns 0 because no file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order must match createFromParcel exactly; a new field has to go in the same
		// position in both.
		dest.writeString(musicID);
		dest.writeString(topicID);
		dest.writeString(title);
		dest.writeString(artist);
		dest.writeInt(type);
		dest.writeString(musicPath);
	}

	public static final Creator<MusicTrack> CREATOR = new Creator<MusicTrack>() {
		@Override
		public MusicTrack createFromParcel(Parcel in) {
			MusicTrack t = new MusicTrack();
			// The IDs go through their setters, so a null read from the parcel becomes "" again.
			// The other fields are assigned directly and keep any null.
			t.setMusicID(in.readString());
			t.setTopicID(in.readString());
			t.title = in.readString();
			t.artist = in.readString();
			t.type = in.readInt();
			t.musicPath = in.readString();
			return t;
		}

		@Override
		public MusicTrack[] newArray(int size) {
			return new MusicTrack[size];
		}
	};
}
