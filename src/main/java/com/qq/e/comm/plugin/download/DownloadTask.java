/*
 * Mutable description of one download. It carries the package name and URL that DownloadManager
 * reads, plus ad, product, click, icon, name, time, network and extra fields that callers set.
 * Only packageName, downloadUrl and name have getters here.
 */
package com.qq.e.comm.plugin.download;

public class DownloadTask {

	/**
	 * DownloadManager uses this as the key both for the .apk file name and for its in-progress
	 * set.
	 */
	private String packageName;
	private String adId;
	private String productId;
	private String clickId;
	private String downloadUrl;
	private String iconUrl;
	private String name;
	private long createTime;
	private int networkType;
	private String extraInfo;

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setAdId(String adId) {
		this.adId = adId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public void setClickId(String clickId) {
		this.clickId = clickId;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public void setNetworkType(int networkType) {
		this.networkType = networkType;
	}

	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}
}
