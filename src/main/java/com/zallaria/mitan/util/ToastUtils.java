/*
 * Shows a Toast and does nothing when the context is null; one form uses the short duration, and
 * the other takes a duration and gravity and places the toast with zero offsets.
 */
package com.zallaria.mitan.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    public static void showToast(Context ctx, String msg) {
        if (ctx == null) {
            return;
        }
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
    }

    // 指定显示时长与位置
    public static void showToast(Context ctx, String msg, int duration, int gravity) {
        if (ctx == null) {
            return;
        }
        Toast toast = Toast.makeText(ctx, msg, duration);
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }
}
