/*
 * Runs app-wide setup when the process starts: device identifier lookup through MiitHelper, then
 * setting up the download directory.
 */
package com.zallaria.mitan;

import android.app.Application;

import com.zallaria.mitan.net.http.download.MTanDownLoadService;
import com.zallaria.mitan.tools.MiitHelper;

public class MTanApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // 获取OAID等设备标识
        MiitHelper.init(this);
        MiitHelper.getDeviceIds(this);
        // 启动时的版本检查要能找到上次已下载的apk
        MTanDownLoadService.initDownloadDir(this);
    }
}
