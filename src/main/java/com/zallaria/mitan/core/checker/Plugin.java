/*
 * Finds the signed APK copy kept in the app data directory for the current channel id and checks
 * it against the sign.sblim record. PluginChecker.readPluginSign reads and decrypts the record,
 * and the APK's CRC32 is compared with the stored value. If either file is missing, the record
 * fails to load, or the checksums differ, both files are deleted so the pair starts again from
 * nothing. Small helpers build the APK path and derive names from URLs.
 */
package com.zallaria.mitan.core.checker;

import android.content.Context;

import com.zallaria.mitan.core.MTanUserAccountHelper;
import com.zallaria.mitan.util.FileUtils;
import com.zallaria.mitan.util.LogUtils;
import com.zallaria.mitan.util.MyyCrc32;

import java.io.File;

public class  Plugin {
	
	//----- 下载的sign签名与apk是否匹配
	// apk副本名称格式为渠道号+__signed.apk
	public static PluginSignItem getDownloadedAppVersion(Context app) {
		PluginSignItem ret = null;
		boolean wrongfile = false;
		try {
			// 初始化文件名
			String channelid	= MTanUserAccountHelper.getInstance().getApp_channelid();
			String datadir	 	= FileUtils.getDataPath(app);
			String signfn		= datadir+File.separatorChar+"sign.sblim";
			String apkfn		= datadir+File.separatorChar+channelid+"__signed.apk";
			File signfile 		= new File(signfn);
			File apkfile		= new File(apkfn);
			if (signfile.exists() && apkfile.exists()) {
				PluginSignItem item = PluginChecker.readPluginSign(datadir, "sign.sblim");
				if (item != null) {
					long crc32 = MyyCrc32.sysCrcCalcFile(apkfn);
					if (item.getCrc32() == crc32) {
						ret = item;
					} else {
						// 校验码不符，说明apk文件不匹配
						if (signfile.exists()) {
							signfile.delete();
						}
						if (apkfile.exists()) {
							apkfile.delete();
						}
					}
				} else {
					wrongfile = true;
				}
			} else {
				wrongfile = true;
			}
			
			// 删除不匹配的文件
			if (wrongfile) {
				LogUtils.log("Plugin ---- getDownloadedAppVersion --- delete unmatch file ");
				if (signfile.exists()) {
					signfile.delete();
				}
				if (apkfile.exists()) {
					apkfile.delete();
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Builds the same path as getDownloadedAppVersion; keep the two in step if the naming changes.
	 */
	public static String getDownloadedAppPath(Context app) {
		String channelid	= MTanUserAccountHelper.getInstance().getApp_channelid();
		String datadir	 	= FileUtils.getDataPath(app);
		return datadir+File.separatorChar+channelid+"__signed.apk";
	}
	
	/**
	 * Keeps the text after the last '/', e.g. "a/b/c.apk" gives "c.apk"; with no '/' lastIndexOf
	 * is -1 and the whole string comes back.
	 */
	public static String parseFilenameFromURL(String url) {
		return url.substring(url.lastIndexOf("/")+1);
	}
	
	/**
	 * The same URL always gives the same name, the decimal CRC32 of its default-charset bytes; a
	 * null URL gives "".
	 */
	public static String getCrc32FileNameFormUrl(String url)
	{
		String zipname="";
		if (url==null)
			return zipname;
		
		long crc32 = MyyCrc32.sysCrcCalc(url.getBytes());
		zipname=String.valueOf(crc32);
		
		return zipname;
	}
}
