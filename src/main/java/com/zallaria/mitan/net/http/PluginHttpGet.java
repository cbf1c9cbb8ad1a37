/*
 * Probes a URL with a HEAD request and reports the status code or -1 on failure.
 */
package com.zallaria.mitan.net.http;

import com.zallaria.mitan.util.LogUtils;

import java.net.HttpURLConnection;
import java.net.URL;

public class PluginHttpGet {

    /**
     * 检查URL是否可以访问
     * @return HTTP状态码，连接失败返回-1
     */
    public static int checkInputURLIsConnected(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("HEAD");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // Returns whatever status the server sends, so 404 or 500 come back as they are; only
            // an exception gives -1. This call blocks, so it must not run on the main thread.
            return conn.getResponseCode();
        } catch (Exception e) {
            LogUtils.log("checkInputURLIsConnected ---- " + url + " ---- " + e);
            return -1;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
