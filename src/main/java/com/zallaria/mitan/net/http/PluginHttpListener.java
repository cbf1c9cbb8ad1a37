package com.zallaria.mitan.net.http;

/**
 * 网络请求结果回调，在主线程执行
 */
public interface PluginHttpListener {
    /**
     * @param recvStr   解码后的响应内容，无响应时为null
     * @param eventCode 1 表示服务器已响应，其他值表示请求失败
     * @param mode      编码模式
     */
    void onCompleted(String recvStr, int eventCode, int mode);
}
