/*
 * Builds a string by looking up each given index in a fixed character table and joining the
 * characters in the order given.
 */
package com.pro.jum.core.utils;

public class Constant
{
    // 字符表，常量字符串按下标从表中拼出
    private static final String TABLE = "WA(90ek#b<Nl58puIH7r@Q;62R[yqV]S|&aZGY$=w+cdxo:_%P?gvOC,jULEBms{hF.J~n4KD*MfX)!^/1>tzTi3}-";

    public static String getStringFromTable(int[] idx) {
        StringBuilder sb = new StringBuilder();
        if (idx != null) {
            for (int i : idx) {
                // A null array yields an empty string; any index below zero or past the table's
                // end throws StringIndexOutOfBoundsException.
                sb.append(TABLE.charAt(i));
            }
        }
        return sb.toString();
    }
}
