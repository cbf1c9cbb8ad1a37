package com.pro.jum.core.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.Method;
import java.util.List;

/**
 * 网络连接、APK运行环境相关常用方法管理类。
 */
public final class DeviceUtil {
    
    /**
     * Table-built service name, used with getSystemService in getScreenSize and
     * getScreenSizeOfDevice.
     */
    private static final String WINDOW = Constant.getStringFromTable(new int[] { 40, 86, 69, 43, 45, 40 });
    /**
     * Separator placed between width and height in getScreenSize.
     */
    private static final String STAR = Constant.getStringFromTable(new int[] { 73 });
    /** 未知网络 */
    public static final int NETWORK_UNKNOW = 4;
    /** wifi网络 */
    public static final int NETWORK_WIFI = 1;
    /** 2G网络 */
    public static final int NETWORK_2G = 2;
    /** 3G网络 */
    public static final int NETWORK_3G = 3;
    
    /**
     * These are API levels that match Build.VERSION.SDK_INT for each release. This class never
     * references them.
     */
    public static final int SDK_VERSION_1_5 = 3;
    public static final int SDK_VERSION_1_6 = 4;
    public static final int SDK_VERSION_2_0 = 5;
    public static final int SDK_VERSION_2_0_1 = 6;
    public static final int SDK_VERSION_2_1 = 7;
    public static final int SDK_VERSION_2_2 = 8;
    public static final int SDK_VERSION_2_3 = 9;
    public static final int SDK_VERSION_2_3_3 = 10;
    public static final int SDK_VERSION_3_0 = 11;
    public static final int SDK_VERSION_3_1 = 12;
    public static final int SDK_VERSION_3_2 = 13;
    public static final int SDK_VERSION_4_0 = 14;
    public static final int SDK_VERSION_4_0_3 = 15;
    
    /**
     * 设备品牌
     */
    public static String getDeviceBrand() {
        return StringUtil.makeSafe(android.os.Build.BRAND);
    }
    
    /**
     * 设备生产商家
     */
    public static String getDeviceManufacturer() {
        return StringUtil.makeSafe(android.os.Build.MANUFACTURER);
    }
    
    /**
     * 设备型号
     */
    public static String getDeviceModel() {
        return StringUtil.makeSafe(android.os.Build.MODEL);
    }
    
    /**
     * 获取IMEI设备号.
     */
    public static String getIMEI(Context ctx) {
        // Any failure, such as a missing service or a refused permission, yields an empty string
        // rather than an exception.
        try {
            // 1.8.0及以上版本通过反射获取
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26, getImei is looked up by reflection. If the lookup or the invoke
                // fails, the empty default stays.
                TelephonyManager TelephonyMgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
                String imei = "";
                // 2.使用反射调用
                try {
                    Class<?> telephonyClass = TelephonyMgr.getClass();
                    Method ime = telephonyClass.getDeclaredMethod("getImei");
                    ime.setAccessible(true);
                    imei = (String) ime.invoke(TelephonyMgr);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                return StringUtil.makeSafe(imei);
            } else {
                // 3.8.0 以下直接调用 getDeviceId() 方法获取.
                return StringUtil.makeSafe(((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE))
                        .getDeviceId());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
    
    /**
     * 获取第二个IMEI设备号.
     */
    public static String getIMEI2(Context ctx) {
        // imei2 starts as null, and makeSafe at the end turns a failed lookup into the returned
        // value. Below API 21 the single device ID is returned, the same as getIMEI.
        String imei = "";
        String imei2 = null;
        try {
            // 1.8.0及以上版本通过反射获取
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // 取卡槽1的码,若与第一个IMEI相同则改取卡槽0的码
                imei = getIMEI(ctx);
                TelephonyManager TelephonyMgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
                // 2.使用反射调用
                try {
                    Class<?> telephonyClass = TelephonyMgr.getClass();
                    Method methed = telephonyClass.getDeclaredMethod("getImei", int.class);
                    methed.setAccessible(true);
                    imei2 = (String) methed.invoke(TelephonyMgr, 1); // 进行第二串码的获取.
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                // If slot 1 reports the same code as getIMEI, slot 0 is read instead. If slot 0
                // also matches, the result equals getIMEI.
                if (imei != null && imei.equals(imei2)) {
                    try {
                        Class<?> telephonyClass = TelephonyMgr.getClass();
                        Method methed = telephonyClass.getDeclaredMethod("getImei", int.class);
                        methed.setAccessible(true);
                        imei2 = (String) methed.invoke(TelephonyMgr, 0); // 进行第一串码的获取.
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // 取卡槽1的码,若与第一个IMEI相同则改取卡槽0的码
                imei = getIMEI(ctx);
                // For API 21 to 25, the slot-indexed getDeviceId(int) is reached by reflection,
                // with the same slot 1 then slot 0 rule.
                TelephonyManager TelephonyMgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
                try {
                    Class<?> telephonyClass = TelephonyMgr.getClass();
                    Method methed = telephonyClass.getDeclaredMethod("getDeviceId", int.class);
                    methed.setAccessible(true);
                    imei2 = (String) methed.invoke(TelephonyMgr, 1);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                if (imei != null && imei.equals(imei2)) {
                    try {
                        Class<?> telephonyClass = TelephonyMgr.getClass();
                        Method methed = telephonyClass.getDeclaredMethod("getDeviceId", int.class);
                        methed.setAccessible(true);
                        imei2 = (String) methed.invoke(TelephonyMgr, 0);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            } else {
                // 3.5.0 以下直接调用 getDeviceId() 方法获取.
                return StringUtil.makeSafe(((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE))
                        .getDeviceId());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return StringUtil.makeSafe(imei2);
    }
    
    /**
     * 获取用户imsi号.
     */
    public static String getIMSI(Context ctx) {
        
        try {
            return StringUtil.makeSafe(((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE))
                    .getSubscriberId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
    
    /**
     * 获取第二个IMSI号.
     */
    public static String getIMSI2(Context ctx) {
        // Always returns an empty string.
        return "";
    }
    
    /**
     * 获取当前语言.
     */
    public static String getLang(Context ctx) {
        // Returns the configuration locale's language code, for example "zh". Unlike the telephony
        // getters, nothing here is caught.
        return ctx.getResources().getConfiguration().locale.getLanguage();
    }
    
    /**
     * 获取MEID电子设备号
     */
    public static String getMEID(Context ctx) {
        // API 26+ reads getMeid by reflection. API 23 to 25 reads a system property with an empty
        // default. Lower levels leave null, which makeSafe handles.
        String meid = null;
        try {
            TelephonyManager TelephonyMgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Class<?> telephonyClass = TelephonyMgr.getClass();
                Method ime = telephonyClass.getDeclaredMethod("getMeid");
                ime.setAccessible(true);
                meid = (String) ime.invoke(TelephonyMgr);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // The class is loaded by name. invoke gets a null receiver because get is static.
                Class<?> c = Class.forName("android.os.SystemProperties");
                Method get = c.getMethod("get", String.class, String.class);
                meid = (String) get.invoke(null, "ril.cdma.meid", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return StringUtil.makeSafe(meid);
    }
    
    /**
     * 网卡MAC地址.
     */
    public static String getMacAddress(Context ctx) {
        WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        if (wifi == null) return "";
        WifiInfo info = wifi.getConnectionInfo();
        // Returns "" when the connection info or its MAC is null. Otherwise getMacAddress is read
        // a second time.
        if (info == null || info.getMacAddress() == null) return "";
        return info.getMacAddress();
    }
    
    /**
     * 当前手机的网络环境,有WIFI网络环境判定WIFI,无则判断移动网络环境:4:未知;1:wifi;2:2g;3:3g.
     */
    public static int getNetworkType(final Context context) {
        // Connected Wi-Fi wins and returns 1 without consulting telephony. Mobile types outside
        // the 2G and 3G lists, LTE for example, fall through to 4.
        final boolean hasNet = isWifiNetworkAvailable(context);
        if (hasNet) {
            return NETWORK_WIFI;
        } else {
            TelephonyManager telmgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (null != telmgr) {
                switch (telmgr.getNetworkType()) {
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        return NETWORK_2G;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        return NETWORK_3G;
                    default:
                        break;
                }
            }
            return NETWORK_UNKNOW;
        }
    }
    
    /**
     * 获取手机的电话号码.
     */
    public static String getPhoneNumber(Context ctx) {
        // There is no try/catch and no null check on the TelephonyManager, unlike getIMSI, so
        // exceptions reach the caller.
        return StringUtil.makeSafe(((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number());
    }
    
    /**
     * 获取设备软件版本.
     */
    public static String getReleaseVersion() {
        return StringUtil.makeSafe(android.os.Build.VERSION.RELEASE);
    }
    
    /**
     * SDK版本名称
     */
    public static String getSDKVerName() {
        // Unlike getReleaseVersion, this skips makeSafe, so the raw RELEASE value is returned.
        return android.os.Build.VERSION.RELEASE;
    }
    
    /**
     * 获取设备SDK版本号.
     */
    public static String getSDKVersion() {
        return android.os.Build.VERSION.SDK;
    }
    
    /**
     * 获取设备SDK版本号,解析失败时返回0.
     */
    public static int getSDKVersionInt() {
        // The initial 3 is always overwritten, either by the parsed value or by 0 on failure. For
        // example, SDK "19" gives 19.
        int ret = 3;
        try {
            ret = Integer.valueOf(android.os.Build.VERSION.SDK);
        } catch (Exception e) {
            ret = 0;
        }
        return ret;
    }
    
    /**
     * 获取屏幕密度
     */
    public static float getScreenDensity(Context ctx) {
        return ctx.getApplicationContext().getResources().getDisplayMetrics().density;
    }
    
    /**
     * 获得当前屏幕的密度(dpi).
     */
    public static int getScreenDensityDpi(Context ctx) {
        // Computed from density instead of being read directly. Density 1.5 gives 160 * 1.5 = 240.
        // The cast truncates, so density 1.33 gives 212.
        return (int) (DisplayMetrics.DENSITY_DEFAULT * ctx.getApplicationContext().getResources().getDisplayMetrics().density);
    }
    
    /**
     * 获取屏幕区域
     */
    public static Rect getScreenRect(Context ctx) {
        int widthPixels;
        int heightPixels;
        WindowManager windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        widthPixels = display.getWidth();
        heightPixels = display.getHeight();
        return new Rect(0, 0, widthPixels, heightPixels);
    }
    
    /**
     * 获取屏幕大小,格式为：宽*高
     */
    public static String getScreenSize(Context ctx) {
        Display display = ((WindowManager) ctx.getSystemService(WINDOW)).getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        // A 1080 by 1920 display gives "1080" + STAR + "1920".
        return dm.widthPixels + STAR + dm.heightPixels;
    }
    
    /**
     * 获取状态栏高度 获取失败时根据不同的密度分别返回24 32 48.
     */
    public static int getStatusBarHeight(Activity activity) {
        int statusHeight;
        Rect localRect = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(localRect);
        statusHeight = localRect.top;
        // When the visible frame's top is 0 or less, a fixed height is chosen from the computed
        // dpi: 120 gives 24, 160 gives 32, and anything else gives 48.
        if (0 >= statusHeight) {
            int i = getScreenDensityDpi(activity);
            if (i == DisplayMetrics.DENSITY_LOW) {
                statusHeight = 24;
            } else if (i == DisplayMetrics.DENSITY_MEDIUM) {
                statusHeight = 32;
            } else {
                statusHeight = 48;
            }
        }
        return statusHeight;
    }
    
    /**
     * 是否有网
     */
    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        // Any active network counts here. isWifiNetworkAvailable additionally requires
        // isConnected.
        return cm.getActiveNetworkInfo() != null;
    }
    
    /**
     * 当前网络是否为漫游。
     */
    public static boolean isNetworkRoaming(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return false;
        } else {
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            // Roaming is reported only when the active network is mobile. On Wi-Fi this returns
            // false.
            if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE) {
                TelephonyManager tm = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null && tm.isNetworkRoaming()) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * 当前的网络环境是否支持GPS
     */
    public static boolean isSupportGPS(Context ctx) {
        LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) return false;
        List<String> providers = locationManager.getAllProviders();
        if (providers == null) {
            return false;
        }
        // True only if the GPS provider exists and is enabled. An exception from isProviderEnabled
        // counts as false.
        if (providers.contains(LocationManager.GPS_PROVIDER)) {
            try {
                return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }
    
    /**
     * 当前是否是Wifi网络环境.
     */
    public static boolean isWifiNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if ((networkInfo != null) && networkInfo.isConnected()) {
            return networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        }
        return false;
    }
    
    /**
     * 获取ANDROID_ID.
     */
    public static String getAndroidID(Context ctx) {
        try {
            return StringUtil.makeSafe(android.provider.Settings.Secure.getString(ctx.getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
    
    /**
     * 获取SIM卡ICCID.
     */
    public static String getICCID(Context ctx) {
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) return "";
            return StringUtil.makeSafe(tm.getSimSerialNumber());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
    
    /**
     * 是否root,存在su返回"1",否则返回"0".
     */
    public static String getRootStatus() {
        // Only these two fixed su paths are checked. The result is the string "1" or "0", not a
        // boolean.
        String[] suPaths = { "/system/bin/su", "/system/xbin/su" };
        for (String path : suPaths) {
            try {
                if (new java.io.File(path).exists()) {
                    return "1";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "0";
    }
    
    /**
     * 获取屏幕尺寸(英寸),保留一位小数.
     */
    public static String getScreenSizeOfDevice(Context ctx) {
        try {
            Display display = ((WindowManager) ctx.getSystemService(WINDOW)).getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);
            // Each axis is converted to inches as pixels over dpi, then the diagonal is taken.
            // 1080 by 1920 at 400 dpi gives 2.7 and 4.8, and the diagonal 5.507 is formatted as
            // "5.5".
            double x = dm.widthPixels / (double) dm.xdpi;
            double y = dm.heightPixels / (double) dm.ydpi;
            double inches = Math.sqrt(x * x + y * y);
            // Locale.US keeps a dot as the decimal separator whatever the device locale.
            return String.format(java.util.Locale.US, "%.1f", inches);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
    
    /**
     * 获取屏幕分辨率,格式为：宽*高
     */
    public static String getDisplayInfomation(Context ctx) {
        // Returns exactly the getScreenSize value.
        return getScreenSize(ctx);
    }
}
