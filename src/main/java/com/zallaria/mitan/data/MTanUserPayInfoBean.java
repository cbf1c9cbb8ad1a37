/*
 * Serializable record for one purchasable item from the server, with all fields kept as strings.
 * convertToMap flattens it into a string map keyed by field name.
 */
package com.zallaria.mitan.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MTanUserPayInfoBean implements Serializable{
	
	// 支付项编号
	private String id;
	// 名称
	private String name;
	// 描述
	private String info;
	// 价格
	private String price;
	// 优惠说明
	private String remark;
	// 支付方式
	private String paymode;
	// 排序序号，小的在前
	private String order;
	// 支付通道
	private String paypipe;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getInfo() {
		return info;
	}
	public void setInfo(String info) {
		this.info = info;
	}
	public String getPrice() {
		return price;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public String getPaymode() {
		return paymode;
	}
	public void setPaymode(String paymode) {
		this.paymode = paymode;
	}
	/**
	 * order is text, so any ranking by it must parse the number first: compared as strings, "10"
	 * sorts before "9".
	 */
	public String getOrder() {
		return order;
	}
	public void setOrder(String order) {
		this.order = order;
	}
	public String getPaypipe() {
		return paypipe;
	}
	public void setPaypipe(String paypipe) {
		this.paypipe = paypipe;
	}
	
	/**
	 * Returns null for a null bean, otherwise a new HashMap holding all eight fields under keys
	 * equal to their field names. Null fields become null entries.
	 */
	public static Map<String, String> convertToMap(MTanUserPayInfoBean mTanUserPayInfoBean){
		Map<String, String> maps=null;
		if(mTanUserPayInfoBean!=null){
			maps = new HashMap<String, String>();
			maps.put("id", mTanUserPayInfoBean.getId());
			maps.put("name", mTanUserPayInfoBean.getName());
			maps.put("info", mTanUserPayInfoBean.getInfo());
			maps.put("price", mTanUserPayInfoBean.getPrice());
			maps.put("remark", mTanUserPayInfoBean.getRemark());
			maps.put("paymode", mTanUserPayInfoBean.getPaymode());
			maps.put("paypipe", mTanUserPayInfoBean.getPaypipe());
			maps.put("order", mTanUserPayInfoBean.getOrder());
		}
		
		return maps;
	}
}
