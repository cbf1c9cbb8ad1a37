/*
 * Serializable holder for one location report: report time, terminal name, numeric terminal id and
 * address text. A static helper flattens it into a string map keyed by field name.
 */
package com.zallaria.mitan.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MTanLocationInfo implements Serializable{
	
	// 位置上报时间
	private String locationtime;
	// 终端名称
	private String terminalname;
	// 终端编号
	private long terminalid;
	// 位置信息
	private String locationAddr;
	
	public String getLocationAddr() {
		return locationAddr;
	}
	public void setLocationAddr(String locationAddr) {
		this.locationAddr = locationAddr;
	}
	public String getLocationtime() {
		return locationtime;
	}
	public void setLocationtime(String locationtime) {
		this.locationtime = locationtime;
	}
	public String getTerminalname() {
		return terminalname;
	}
	public void setTerminalname(String terminalname) {
		this.terminalname = terminalname;
	}
	public long getTerminalid() {
		return terminalid;
	}
	public void setTerminalid(long terminalid) {
		this.terminalid = terminalid;
	}
	
	/**
	 * Null input gives null; otherwise the map holds all four keys, with terminalid as a decimal
	 * string and the other values null if they were never set.
	 */
	public static Map<String, String> convertToMap(MTanLocationInfo mTanLocationInfo){
		Map<String, String> maps=null;
		if(mTanLocationInfo!=null){
			maps = new HashMap<String, String>();
			maps.put("locationAddr", mTanLocationInfo.getLocationAddr());
			maps.put("locationtime", mTanLocationInfo.getLocationtime());
			maps.put("terminalname", mTanLocationInfo.getTerminalname());
			maps.put("terminalid", String.valueOf(mTanLocationInfo.getTerminalid()));
		}
		
		return maps;
	}
}
