/*
 * Reads stored device identifiers from a private SharedPreferences file, returning an empty string
 * when the context is null or a key has never been written. Nothing here writes these values.
 */
package com.zallaria.mitan.util;

import android.content.Context;
import android.content.SharedPreferences;

public class DeviceOaidUtils {

    // 与 MiitHelper 写入的文件和键一致
    private static final String SP_FILE = "SUBLIME_MITAN_SP_FILE";
    private static final String SP_OAID = "MITAN_SP_OAID_NAME_DEVICEID";
    private static final String SP_VAID = "MITAN_SP_VAID_NAME_DEVICEID";
    private static final String SP_AAID = "MITAN_SP_AAID_NAME_DEVICEID";

    public static String getIdfa(Context context) {
        // Returns the value stored under SP_OAID.
        return readValue(context, SP_OAID);
    }

    public static String getVaid(Context context) {
        return readValue(context, SP_VAID);
    }

    public static String getAaid(Context context) {
        return readValue(context, SP_AAID);
    }

    private static String readValue(Context context, String key) {
        if (context == null) {
            return "";
        }
        SharedPreferences sharedPref = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
        String value = sharedPref.getString(key, "");
        // getString returns null only if null was stored; mapping it to "" keeps every getter's
        // result non-null.
        return value == null ? "" : value;
    }
}
