/*
 * Gives the absolute path of Context.getFilesDir(); a null context throws NullPointerException.
 */
package com.zallaria.mitan.util;

import android.content.Context;

public class FileUtils {

    // 应用私有文件目录
    public static String getDataPath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }
}
