/*
 * Holds the fixed ids for the location service and builds the terminal name this device reports
 * under.
 */
package com.zallaria.mitan.locate;

import android.content.Context;

import com.zallaria.mitan.core.MTanUserAccountHelper;
import com.zallaria.mitan.util.DeviceOaidUtils;
import com.pro.jum.core.utils.DeviceUtil;
import com.zallaria.mitan.util.LogUtils;
import com.zallaria.mitan.util.StringUtils;
import com.umeng.socialize.sina.helper.MD5;

public class AMapConstants {
	public static final long SERVICE_ID=142418L;
	public static final String TERMINAL_NAME="mitan_app_default_terminalname";
	// 未登录时用设备标识的MD5作为终端名
	public static String generateLocalTerminalname(Context content){
		String terminalname = MTanUserAccountHelper.getInstance().getApp_userid();
		if(!StringUtils.isNotBlank(terminalname)){
			String terminalorgname="imei1="+DeviceUtil.getIMEI(content)+"&&imei2="+DeviceUtil.getIMEI2(content)+"&&meid="+DeviceUtil.getMEID(content)+"&&oaid="+DeviceOaidUtils.getIdfa(content);
			LogUtils.log("AMapConstants --- generateLocalTerminalname ----before: "+terminalorgname);
			terminalname = MD5.hexdigest(terminalorgname);
			LogUtils.log("AMapConstants --- generateLocalTerminalname ----after "+terminalname);
		}
		
		LogUtils.log("AMapConstants --- generateLocalTerminalname ----exit: "+terminalname);
		return terminalname;
	}
	
}
