/*
 * Keeps an AMap location client running for as long as the service lives, asking for a
 * high-accuracy fix with address every minute. Each good fix becomes an MTanLocationInfo in the
 * shared account helper. When a user id is set, the fix is also posted to the server, and a
 * broadcast then tells open screens to refresh. The client is built in onCreate and released in
 * onDestroy. If building it fails, the service stops itself at once.
 */
package com.zallaria.mitan.locate;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.zallaria.mitan.core.MTanUserAccountHelper;
import com.zallaria.mitan.data.MTanLocationInfo;
import com.zallaria.mitan.net.http.MTanHttpExecuter;
import com.zallaria.mitan.net.http.PluginHttpListener;
import com.zallaria.mitan.util.LogUtils;
import com.zallaria.mitan.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 定位服务：高德定位（每60秒一次），最新位置保存到 MTanUserAccountHelper，
 * 登录后上传到服务器，并广播 ACTION_LOCATION_UPDATED 通知打开的界面。
 * 隐私政策必须已同意（BaseMTanActivity 启动服务前调用 AMapLocationClient.updatePrivacyShow/updatePrivacyAgree）。
 */
public class MTanLocateService extends Service implements AMapLocationListener {

    public static final String ACTION_LOCATION_UPDATED = "com.zallaria.mitan.action.LOCATION_UPDATED";

    // 定位间隔
    private static final long LOCATE_INTERVAL = 60 * 1000L;

    /**
     * Null before onCreate, after a failed creation and after onDestroy, which is why onDestroy
     * checks it.
     */
    private AMapLocationClient mLocationClient = null;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Privacy consent must already have been passed to AMapLocationClient before this
            // line, which BaseMTanActivity does before it starts the service.
            mLocationClient = new AMapLocationClient(getApplicationContext());
            AMapLocationClientOption option = new AMapLocationClientOption();
            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            option.setInterval(LOCATE_INTERVAL);
            option.setNeedAddress(true);
            mLocationClient.setLocationOption(option);
            mLocationClient.setLocationListener(this);
            mLocationClient.startLocation();
            LogUtils.log("MTanLocateService --- onCreate ---- startLocation");
        } catch (Exception e) {
            // The constructor can throw; on any failure the reference is cleared and the service
            // stops instead of running without a client.
            e.printStackTrace();
            LogUtils.log("MTanLocateService --- onCreate ---- can't create AMapLocationClient: " + e);
            mLocationClient = null;
            stopSelf();
        }
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // A null fix or one with a nonzero error code is dropped: nothing is stored, uploaded or
        // broadcast, so screens keep showing the previous location.
        if (null == aMapLocation) {
            return;
        }
        if (aMapLocation.getErrorCode() != 0) {
            LogUtils.log("MTanLocateService --- onLocationChanged ---- error code: " + aMapLocation.getErrorCode() + ", info: " + aMapLocation.getErrorInfo());
            return;
        }

        // Uses the fix's own time when it is positive; a getTime() of 0 falls back to the device's
        // current time.
        long locatetime = aMapLocation.getTime() > 0 ? aMapLocation.getTime() : System.currentTimeMillis();
        MTanLocationInfo locationInfo = new MTanLocationInfo();
        locationInfo.setLocationAddr(aMapLocation.getAddress());
        // A fresh formatter on each fix, using the device's default time zone and a 24-hour clock.
        locationInfo.setLocationtime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(locatetime)));
        locationInfo.setTerminalname(AMapConstants.generateLocalTerminalname(this));
        locationInfo.setTerminalid(AMapConstants.SERVICE_ID);
        // Stored before any upload, so the latest position is kept locally even when logged out or
        // when the upload fails.
        MTanUserAccountHelper.getInstance().setLocationInfo(locationInfo);
        LogUtils.log("MTanLocateService --- onLocationChanged ---- " + locationInfo.getLocationtime() + " : " + locationInfo.getLocationAddr());

        String userid = MTanUserAccountHelper.getInstance().getApp_userid();
        // Uploads only while a user id is set. The reply is only logged, so a failed upload is not
        // retried and the next fix is simply sent a minute later.
        if (StringUtils.isNotBlank(userid)) {
            String phonenum = MTanUserAccountHelper.getInstance().getApp_phonenum();
            MTanHttpExecuter.uploadMyLocation(this, userid, phonenum, "", aMapLocation, new PluginHttpListener() {
                @Override
                public void onCompleted(String recvStr, int eventCode, int mode) {
                    LogUtils.log("MTanLocateService --- uploadMyLocation ---- onCompleted recvStr:" + recvStr + ",eventCode:" + eventCode + ",mode:" + mode);
                }
            });
        }

        // setPackage limits delivery to this app's receivers. It is sent for every good fix,
        // whether or not an upload ran or succeeded.
        sendBroadcast(new Intent(ACTION_LOCATION_UPDATED).setPackage(getPackageName()));
    }

    @Override
    public void onDestroy() {
        if (null != mLocationClient) {
            // Updates are stopped before the client is destroyed, and then the reference is
            // dropped.
            mLocationClient.stopLocation();
            mLocationClient.onDestroy();
            mLocationClient = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
