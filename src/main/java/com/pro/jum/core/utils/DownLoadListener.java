package com.pro.jum.core.utils;

/**
 * Transfer callbacks. Event codes are CANCEL 3, ERROR 4 and FINISH 5.
 */
public interface DownLoadListener
{
    public static final int CANCEL = 3;

    public static final int ERROR = 4;

    public static final int FINISH = 5;

    void HttpTransfersBodyReceived(String actionID, final String requestIdentifier, byte[] data, final int length);

    void HttpTransfersEvent(String actionID, final int event, final String msg);
}
