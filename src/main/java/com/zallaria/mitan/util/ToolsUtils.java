/*
 * Holds a phone-number check, the app's versionName from PackageManager, and conversion of an
 * "a.b.c" version string to an int through PluginChecker. The conversion returns -1 for blank,
 * malformed or out-of-range input.
 */
package com.zallaria.mitan.util;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.zallaria.mitan.core.checker.PluginChecker;

import java.util.regex.Pattern;

public class ToolsUtils {

    // 大陆手机号：11位，1开头，第二位3-9
    private static final Pattern PHONE_PATTERN = Pattern.compile("^1[3-9]\\d{9}$");
    // 版本号格式：a.b.c
    private static final Pattern VERSION_PATTERN = Pattern.compile("^\\d+\\.\\d+\\.\\d+$");

    public static boolean phonenumValidate(String phonenum) {
        if (phonenum == null) {
            return false;
        }
        // The whole string must match, so surrounding spaces or a +86 prefix fail; 13812345678
        // passes, while 12812345678 fails on its second digit.
        return PHONE_PATTERN.matcher(phonenum).matches();
    }

    // 当前应用的versionName，失败返回""
    public static String getVersionStr(Context ctx) {
        try {
            // A null ctx throws inside the try and ends up returning "", just like a missing
            // package.
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            if (info != null && info.versionName != null) {
                return info.versionName;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    // "a.b.c" 转成整数，无效时返回-1
    public static int convertVersionStr2Int(String versionStr) {
        if (StringUtils.isBlank(versionStr)) {
            return -1;
        }
        String version = versionStr.trim();
        // Trimming happens first, so " 1.2.3 " is accepted, while "1.2" and "v1.2.3" give -1.
        if (!VERSION_PATTERN.matcher(version).matches()) {
            return -1;
        }
        try {
            long value = PluginChecker.getlongByVersion(version);
            // A result of 0 or one above Integer.MAX_VALUE counts as invalid, so the cast below
            // cannot wrap into a negative int.
            if (value == 0 || value > Integer.MAX_VALUE) {
                return -1;
            }
            return (int) value;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }
}
