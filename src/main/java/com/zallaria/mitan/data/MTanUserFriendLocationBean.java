/*
 * Serializable record of a friend's location state: user id, phone number, nickname, location text
 * and time, coordinates, and an optional latest MTanLocationInfo. convertToMap flattens it into
 * string keys, taken either from stored values or from fixed placeholder text when the caller
 * reports no data.
 */
package com.zallaria.mitan.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MTanUserFriendLocationBean implements Serializable{
	
	// 手机用户标识
	private String userid;
	// 最近位置上报时间
	private String locatetime;
	// 昵称
	private String nickname;
	// 地理位置信息
	private String locationinfo;
	// 手机号码
	private String phonenum;
	
	
	/**
	 * The coordinates are stored as strings and are not placed in the convertToMap output.
	 */
	private String latitude;
	private String longitude;
	
	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public MTanLocationInfo getLatestLocationInfo() {
		return latestLocationInfo;
	}

	public void setLatestLocationInfo(MTanLocationInfo latestLocationInfo) {
		this.latestLocationInfo = latestLocationInfo;
	}

	/**
	 * May be null, and convertToMap allows for that.
	 */
	private MTanLocationInfo latestLocationInfo;
	
	public String getPhonenum() {
		return phonenum;
	}

	public void setPhonenum(String phonenum) {
		this.phonenum = phonenum;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	
	public String getLocationinfo() {
		return locationinfo;
	}

	public void setLocationinfo(String locationinfo) {
		this.locationinfo = locationinfo;
	}

	public String getLocatetime() {
		return locatetime;
	}

	public void setLocatetime(String locatetime) {
		this.locatetime = locatetime;
	}

	
	/**
	 * Null input gives null. The user id is stored under "usrid", not the field name, so code
	 * reading the map must use that spelling.
	 */
	public static Map<String, String> convertToMap(MTanUserFriendLocationBean mTanUserFriendLocationBean,boolean isNoData){
		Map<String, String> maps = null;
		if(mTanUserFriendLocationBean!=null){
			maps = new HashMap<String, String>();
			maps.put("phonenum", mTanUserFriendLocationBean.getPhonenum());
			maps.put("nickname", mTanUserFriendLocationBean.getNickname());
			maps.put("usrid", mTanUserFriendLocationBean.getUserid());
			// With isNoData, both address keys get a prompt built from the phone number, both time
			// keys get a fixed 1970-01-01 08:00:00 timestamp, and the terminal keys become empty
			// strings.
			if(isNoData){
				maps.put("locationinfo", "已追踪到"+mTanUserFriendLocationBean.getPhonenum()+"的位置，点击查看");
				maps.put("locatetime", "1970-01-01 08:00:00");
				maps.put("latestlocationAddr", "已追踪到"+mTanUserFriendLocationBean.getPhonenum()+"的位置，点击查看");
				maps.put("latestlocationtime", "1970-01-01 08:00:00");
				maps.put("terminalname", "");
				maps.put("terminalid", "");
			}else{
				maps.put("locationinfo", mTanUserFriendLocationBean.getLocationinfo());
				maps.put("locatetime", mTanUserFriendLocationBean.getLocatetime());
				
				MTanLocationInfo mTanLocationInfo = mTanUserFriendLocationBean.getLatestLocationInfo();
				// Without isNoData, the latest-location and terminal keys appear only when
				// latestLocationInfo is set, so map readers must handle their absence.
				if(mTanLocationInfo!=null){
					maps.put("latestlocationAddr", mTanLocationInfo.getLocationAddr());
					maps.put("latestlocationtime", mTanLocationInfo.getLocationtime());
					maps.put("terminalname", mTanLocationInfo.getTerminalname());
					maps.put("terminalid", String.valueOf(mTanLocationInfo.getTerminalid()));
				}
			}
		}
		return maps;
	}
}
