package com.zallaria.mitan;

import android.app.Application;

import com.zallaria.mitan.tools.MiitHelper;

public class MTanApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // 获取OAID等设备标识
        MiitHelper.init(this);
        MiitHelper.getDeviceIds(this);
    }
}
