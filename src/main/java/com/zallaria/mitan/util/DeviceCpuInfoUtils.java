/*
 * Reports device hardware figures: the core count from the Java runtime, the highest per-core
 * maximum frequency read from sysfs, and total and available RAM from ActivityManager. The
 * frequency scan and the memory lookup catch their failures and return -1 and 0 respectively, so
 * callers must treat those values as unknown.
 */
package com.zallaria.mitan.util;

import android.app.ActivityManager;
import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class DeviceCpuInfoUtils {

    private static final String CPU_DIR = "/sys/devices/system/cpu/";

    public static int getNumberOfCPUCores() {
        // This counts the processors available to the runtime, which may differ from the number of
        // cpuN folders scanned by getCPUMaxFreqKHz.
        return Runtime.getRuntime().availableProcessors();
    }

    // 各核心最高频率中的最大值(KHz)，读取失败返回-1
    public static long getCPUMaxFreqKHz() {
        long maxFreq = -1;
        File[] cpuDirs = new File(CPU_DIR).listFiles();
        // listFiles returns null when the folder is missing or cannot be listed, which gives the
        // same -1 as finding no readable core.
        if (cpuDirs == null) {
            return -1;
        }
        for (File cpuDir : cpuDirs) {
            // Only folders named cpu followed by digits are cores; other entries in the folder,
            // such as online or possible, are skipped.
            if (!cpuDir.getName().matches("cpu\\d+")) {
                continue;
            }
            File freqFile = new File(cpuDir, "cpufreq/cpuinfo_max_freq");
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(freqFile));
                String line = reader.readLine();
                if (line != null) {
                    // Each file holds one KHz number; for example, cores reading 1804800 and
                    // 2841600 give 2841600. A missing, unreadable or non-numeric file lands in the
                    // catch and leaves maxFreq unchanged.
                    long freq = Long.parseLong(line.trim());
                    if (freq > maxFreq) {
                        maxFreq = freq;
                    }
                }
            } catch (Exception e) {
                // 该核心不可读，跳过
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return maxFreq;
    }

    // 总内存(字节)
    public static long getRAMTotalMemory(Context context) {
        ActivityManager.MemoryInfo memoryInfo = getMemoryInfo(context);
        // A failed lookup gives 0 here rather than -1, so a total of 0 means unknown.
        return memoryInfo == null ? 0 : memoryInfo.totalMem;
    }

    // 可用内存(字节)
    public static long getRAMAvailMemory(Context context) {
        ActivityManager.MemoryInfo memoryInfo = getMemoryInfo(context);
        return memoryInfo == null ? 0 : memoryInfo.availMem;
    }

    private static ActivityManager.MemoryInfo getMemoryInfo(Context context) {
        try {
            // A null context throws inside the try and ends in the catch, so it also yields null.
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) {
                return null;
            }
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(memoryInfo);
            return memoryInfo;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
