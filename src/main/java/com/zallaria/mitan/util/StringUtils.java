/*
 * trim() strips only characters up to U+0020, so spaces, tabs and newlines count as blank but a
 * full-width space does not.
 */
package com.zallaria.mitan.util;

public class StringUtils {

    // null、空串或只含空白字符都算空
    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }
}
