/*
 * Turns a null string into an empty one and returns any other string as it is.
 */
package com.pro.jum.core.utils;

public class StringUtil
{
    public static String makeSafe(String str) {
        return str == null ? "" : str;
    }
}
