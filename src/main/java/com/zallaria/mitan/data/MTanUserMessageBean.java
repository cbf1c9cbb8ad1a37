/*
 * Serializable record for one server message, with all fields kept as strings. convertToMap
 * flattens it into a string map keyed by field name.
 */
package com.zallaria.mitan.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MTanUserMessageBean implements Serializable{
	
	// 消息编号
	private String msgid;
	// 消息类型，2为监视请求
	private String type;
	// 标题
	private String title;
	// 副标题
	private String subtitle;
	// 消息时间
	private String timestemp;
	// 消息内容
	private String content;
	// 发送方手机号
	private String frommobile;
	// 回执状态
	private String receipt;
	
	public String getMsgid() {
		return msgid;
	}
	public void setMsgid(String msgid) {
		this.msgid = msgid;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getSubtitle() {
		return subtitle;
	}
	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
	public String getTimestemp() {
		return timestemp;
	}
	public void setTimestemp(String timestemp) {
		this.timestemp = timestemp;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getFrommobile() {
		return frommobile;
	}
	public void setFrommobile(String frommobile) {
		this.frommobile = frommobile;
	}
	public String getReceipt() {
		return receipt;
	}
	public void setReceipt(String receipt) {
		this.receipt = receipt;
	}
	
	/**
	 * Returns null for a null bean, otherwise a new HashMap with eight fixed keys. Null fields
	 * become null entries, since HashMap allows null values.
	 */
	public static Map<String, String> convertToMap(MTanUserMessageBean mTanUserMessageBean){
		Map<String, String> maps=null;
		if(mTanUserMessageBean!=null){
			maps = new HashMap<String, String>();
			// Each key matches its field name, including the spelling timestemp, so renaming a key
			// changes what any reader of the map must look up.
			maps.put("title", mTanUserMessageBean.getTitle());
			maps.put("subtitle", mTanUserMessageBean.getSubtitle());
			maps.put("timestemp", mTanUserMessageBean.getTimestemp());
			maps.put("content", mTanUserMessageBean.getContent());
			maps.put("type", mTanUserMessageBean.getType());
			maps.put("receipt", mTanUserMessageBean.getReceipt());
			maps.put("frommobile", mTanUserMessageBean.getFrommobile());
			maps.put("msgid", mTanUserMessageBean.getMsgid());
		}
		
		return maps;
	}
}
