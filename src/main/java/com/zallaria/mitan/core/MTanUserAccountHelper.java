/*
 * Holds the logged-in account's state in one process-wide instance, read and written through plain
 * getters and setters. Identity, membership, the device-upload flag, the latest location and the
 * latest app version info all live here. In the shown code, saved-login restore sets the user id
 * and phone number, a user-info reply fills nickname, level and expiry, and the location service
 * stores each new fix. accountLogout clears only identity and membership.
 */
package com.zallaria.mitan.core;

import com.pro.jum.core.utils.ConstantPlugin;
import com.zallaria.mitan.core.checker.PluginSignItem;
import com.zallaria.mitan.data.MTanLocationInfo;

/**
 * 当前登录账号信息
 */
public class MTanUserAccountHelper {

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static MTanUserAccountHelper instance = null;

    private String app_userid = null;
    private String app_phonenum = null;
    private String app_nickname = null;
    /**
     * Taken from ConstantPlugin when the instance is created; it has no setter, so it also
     * survives accountLogout.
     */
    private String app_channelid = ConstantPlugin.CODE_CHHANNELID;
    private int userprivilegeLevel = 0;             // 1 为会员
    private String vipetime = null;                 // 会员到期时间
    private int devUploadState = 0;                 // 设备信息是否已上传
    private MTanLocationInfo locationInfo = null;   // 最近一次定位
    private PluginSignItem latestAppVersionSignedInfo = null;

    /**
     * synchronized so that two first calls on different threads still create only one instance.
     */
    public static synchronized MTanUserAccountHelper getInstance() {
        if (instance == null) {
            instance = new MTanUserAccountHelper();
        }
        return instance;
    }

    /**
     * devUploadState, locationInfo, latestAppVersionSignedInfo and the channel id are left
     * untouched, so they carry over to the next login.
     */
    public void accountLogout() {
        app_userid = null;
        app_phonenum = null;
        app_nickname = null;
        userprivilegeLevel = 0;
        vipetime = null;
    }

    public String getApp_userid() {
        return app_userid;
    }

    public void setApp_userid(String app_userid) {
        this.app_userid = app_userid;
    }

    public String getApp_phonenum() {
        return app_phonenum;
    }

    public void setApp_phonenum(String app_phonenum) {
        this.app_phonenum = app_phonenum;
    }

    public String getApp_nickname() {
        return app_nickname;
    }

    public void setApp_nickname(String app_nickname) {
        this.app_nickname = app_nickname;
    }

    public String getApp_channelid() {
        return app_channelid;
    }

    public int getUserprivilegeLevel() {
        return userprivilegeLevel;
    }

    public void setUserprivilegeLevel(int userprivilegeLevel) {
        this.userprivilegeLevel = userprivilegeLevel;
    }

    public String getVipetime() {
        return vipetime;
    }

    public void setVipetime(String vipetime) {
        this.vipetime = vipetime;
    }

    public int getDevUploadState() {
        return devUploadState;
    }

    public void setDevUploadState(int devUploadState) {
        this.devUploadState = devUploadState;
    }

    public MTanLocationInfo getLocationInfo() {
        return locationInfo;
    }

    public void setLocationInfo(MTanLocationInfo locationInfo) {
        this.locationInfo = locationInfo;
    }

    public PluginSignItem getLatestAppVersionSignedInfo() {
        return latestAppVersionSignedInfo;
    }

    public void setLatestAppVersionSignedInfo(PluginSignItem latestAppVersionSignedInfo) {
        this.latestAppVersionSignedInfo = latestAppVersionSignedInfo;
    }
}
