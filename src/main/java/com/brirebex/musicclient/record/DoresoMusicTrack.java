package com.brirebex.musicclient.record;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A song as the screens pass it around: a recognition result, a catalogue song or a local file.
 * type 1 and 3 are local songs; rating is the match score (0..1) and offset the matched position
 * in ms of a recognition; id is the row id of the local table it came from.
 */
public class DoresoMusicTrack implements Parcelable {

	private String md5;
	private String name;
	private String artist;
	private String album;
	private int type;
	private double rating;
	private long offset;
	private String musicpath;
	private String id;

	public DoresoMusicTrack() {
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getAlbum() {
		return album;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public double getRating() {
		return rating;
	}

	public void setRating(double rating) {
		this.rating = rating;
	}

	public long getOffset() {
		return offset;
	}

	public void setOffset(long offset) {
		this.offset = offset;
	}

	public String getMusicpath() {
		return musicpath;
	}

	public void setMusicpath(String musicpath) {
		this.musicpath = musicpath;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(md5);
		dest.writeString(name);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeInt(type);
		dest.writeDouble(rating);
		dest.writeLong(offset);
		dest.writeString(musicpath);
		dest.writeString(id);
	}

	public static final Creator<DoresoMusicTrack> CREATOR = new Creator<DoresoMusicTrack>() {
		@Override
		public DoresoMusicTrack createFromParcel(Parcel in) {
			DoresoMusicTrack t = new DoresoMusicTrack();
			t.md5 = in.readString();
			t.name = in.readString();
			t.artist = in.readString();
			t.album = in.readString();
			t.type = in.readInt();
			t.rating = in.readDouble();
			t.offset = in.readLong();
			t.musicpath = in.readString();
			t.id = in.readString();
			return t;
		}

		@Override
		public DoresoMusicTrack[] newArray(int size) {
			return new DoresoMusicTrack[size];
		}
	};
}
