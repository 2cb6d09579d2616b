package com.brirebex.musicclient.api;

/** A banner from banner/get: its picture, and the page it opens. */
public class RankTop {
	private String id;
	private String title;
	private String pic;
	private String url;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/** The banner picture's URL. */
	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	/** The page the banner opens. */
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
