package com.deezer.sdk.model;

/** Stand-in for the Deezer SDK's user model (see com.deezer.sdk.network.connect.DeezerConnect). */
public class User {

	private final long id;
	private final String name;
	private final String pictureUrl;
	private final String gender;

	public User(long id, String name, String pictureUrl, String gender) {
		this.id = id;
		this.name = name;
		this.pictureUrl = pictureUrl;
		this.gender = gender;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPictureUrl() {
		return pictureUrl;
	}

	/** "M" or "F". */
	public String getGender() {
		return gender;
	}
}
