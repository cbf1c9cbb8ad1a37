/*
 * Converts dp to pixels using the screen density, adding 0.5 to round; for example, 10dp at
 * density 2.75 gives 28.
 */
package com.zallaria.mitan.util;

import android.content.Context;

public class SizeUtil {

    // dp 转 px
    public static int pxFormDip(float dip, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dip * density + 0.5f);
    }
}
