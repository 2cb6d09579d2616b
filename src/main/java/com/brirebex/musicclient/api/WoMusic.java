/*
 * Plain holder for one ring-back tone. WoMusicSongAdapter shows its name, singer and price,
 * previews listenUrl after MRadarRestClient.mapUrl, and orders it by ringId.
 */
package com.brirebex.musicclient.api;

/** One ring-back tone of the carrier's catalogue (a row of the 10155 search answer). */
public class WoMusic {

	/**
	 * Sent as the ringId parameter when the tone is ordered.
	 */
	private String ringId;
	private String songName;
	private String singerName;
	/**
	 * A string shown as given; nothing parses it as a number.
	 */
	private String price;
	private String listenUrl;

	public String getRingId() {
		return ringId;
	}

	public void setRingId(String ringId) {
		this.ringId = ringId;
	}

	public String getSongName() {
		return songName;
	}

	public void setSongName(String songName) {
		this.songName = songName;
	}

	public String getSingerName() {
		return singerName;
	}

	public void setSingerName(String singerName) {
		this.singerName = singerName;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	/** The tone's preview stream. */
	public String getListenUrl() {
		return listenUrl;
	}

	public void setListenUrl(String listenUrl) {
		this.listenUrl = listenUrl;
	}
}
