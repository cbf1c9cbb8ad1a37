/*
 * Logs at debug level under one tag; String.valueOf prints a null message as the text null instead
 * of failing.
 */
package com.zallaria.mitan.util;

import android.util.Log;

public class LogUtils {

    private static final String TAG = "MITAN";

    public static void log(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }
}
