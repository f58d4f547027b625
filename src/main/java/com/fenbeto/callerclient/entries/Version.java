/*
 * Carries update information: an installer version with its download address, and a web resource
 * version with the address of its offline file list.
 */
package com.fenbeto.callerclient.entries;

/**
 * 版本信息：安装包版本与离线web资源版本
 */
public class Version {

	private int apkVersion;
	private String apkUrl;
	private int webVersion;
	private String webOfflineList;

	public int getApkVersion() {
		return apkVersion;
	}

	/**
	 * Trims the text before parsing, so " 2\r" gives 2; null or non-numeric text throws and leaves
	 * the old value in place.
	 */
	public void setApkVersion(String apkVersion) {
		this.apkVersion = Integer.parseInt(apkVersion.trim());
	}

	public String getApkUrl() {
		return apkUrl;
	}

	public void setApkUrl(String apkUrl) {
		this.apkUrl = apkUrl;
	}

	public int getWebVersion() {
		return webVersion;
	}

	public void setWebVersion(String webVersion) {
		this.webVersion = Integer.parseInt(webVersion.trim());
	}

	public String getWebOfflineList() {
		return webOfflineList;
	}

	public void setWebOfflineList(String webOfflineList) {
		this.webOfflineList = webOfflineList;
	}
}
