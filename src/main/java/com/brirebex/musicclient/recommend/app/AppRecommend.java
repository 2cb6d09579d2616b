package com.brirebex.musicclient.recommend.app;

/**
 * A recommended app. id is a local drawable resource (ActivitySetting's built-in apps) or 0
 * (apps from the server, whose icon is the URL in icon); AppDownloadService also uses it as the
 * notification id.
 */
public class AppRecommend {
	private int id;
	private String name;
	private String desc;
	private String size;
	private String icon;
	private String pic1;
	private String pic2;
	private String pic3;
	private String download;
	private String mPackage;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getPic1() {
		return pic1;
	}

	public void setPic1(String pic1) {
		this.pic1 = pic1;
	}

	public String getPic2() {
		return pic2;
	}

	public void setPic2(String pic2) {
		this.pic2 = pic2;
	}

	public String getPic3() {
		return pic3;
	}

	public void setPic3(String pic3) {
		this.pic3 = pic3;
	}

	/** The APK's URL. */
	public String getDownload() {
		return download;
	}

	public void setDownload(String download) {
		this.download = download;
	}

	public String getPackage() {
		return mPackage;
	}

	public void setPackage(String packageName) {
		this.mPackage = packageName;
	}
}
