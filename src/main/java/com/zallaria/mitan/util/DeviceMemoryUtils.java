package com.zallaria.mitan.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Every method returns bytes, or 0 when StatFs throws, so 0 means either no space or unreadable.
 */
public class DeviceMemoryUtils {

    // SD卡可用空间(字节)
    public static long getSDFreeSize() {
        try {
            // Available bytes are what an app may use, which can be less than the free blocks on
            // the volume.
            return new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    // SD卡总空间(字节)
    public static long getSDTotalSize() {
        try {
            return new StatFs(Environment.getExternalStorageDirectory().getPath()).getTotalBytes();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    // 机身存储总空间(字节)
    public static long getRomTotalSize(Context context) {
        try {
            File path = Environment.getDataDirectory();
            // This is the internal data partition, not external storage.
            return new StatFs(path.getPath()).getTotalBytes();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    // 机身存储可用空间(字节)
    public static long getRomAvailableSize(Context context) {
        try {
            File path = Environment.getDataDirectory();
            return new StatFs(path.getPath()).getAvailableBytes();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
}
