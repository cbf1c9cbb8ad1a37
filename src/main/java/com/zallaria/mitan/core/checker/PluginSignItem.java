/*
 * Serializable value record for one downloadable file version, holding its timing, version text,
 * name, checksum, download address, release notes and force flag. The getters and setters do no
 * checks or conversion.
 */
package com.zallaria.mitan.core.checker;

import java.io.Serializable;

public class PluginSignItem implements Serializable{
	
	// 更新时间
	private long updatetime;
	// 版本号
	private String version;
	// 文件名
	private String name;
	// 文件校验码
	private long crc32;
	// 下载地址
	private String url;
	// 版本说明
	private String versioncontent;
	// 是否强制更新
	private String bforce;
	
	public long getUpdatetime() {
		return updatetime;
	}
	public void setUpdatetime(long updatetime) {
		this.updatetime = updatetime;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * Kept as a long, so an unsigned 32-bit checksum such as the value from
	 * java.util.zip.CRC32.getValue fits without turning negative.
	 */
	public long getCrc32() {
		return crc32;
	}
	public void setCrc32(long crc32) {
		this.crc32 = crc32;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getVersioncontent() {
		return versioncontent;
	}
	public void setVersioncontent(String versioncontent) {
		this.versioncontent = versioncontent;
	}
	/**
	 * Stored as text; nothing in this class interprets its values.
	 */
	public String getBforce() {
		return bforce;
	}
	public void setBforce(String bforce) {
		this.bforce = bforce;
	}
}
