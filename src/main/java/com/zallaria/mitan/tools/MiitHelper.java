/*
 * Starts a device identifier SDK and saves the OAID, VAID and AAID it reports into private
 * SharedPreferences. A shared static flag records whether identifiers can be read.
 */
package com.zallaria.mitan.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.bun.miitmdid.core.IIdentifierListener;
import com.bun.miitmdid.core.JLibrary;
import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.supplier.IdSupplier;
import com.zallaria.mitan.util.LogUtils;

public class MiitHelper {
    // 设备是否支持OAID
    public static boolean IsSupportOaid = true;

    // 开启OAID信息获取的过程
    public static void init(Context context) {
        // Any exception from initialization is printed and swallowed, so callers get no failure
        // signal.
        try {
            // 初始化SDK
            JLibrary.InitEntry(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does not call init itself. Any of the five listed codes sets IsSupportOaid to false, while
     * other codes leave it as it was. Nothing here sets it back to true.
     */
    public static void getDeviceIds(Context cxt) {
        // 调用厂商接口
        int errCode = CallFromReflect(cxt);

        // 以下返回码均表示无法获取OAID
        if (errCode == 1008612) {
            IsSupportOaid = false;
        }
        else if (errCode == 1008613) {
            IsSupportOaid = false;
        }
        else if (errCode == 1008611) {
            IsSupportOaid = false;
        }
        else if (errCode == 1008614) {
            IsSupportOaid = false;
        }
        else if (errCode == 1008615) {
            IsSupportOaid = false;
        }
        LogUtils.log("return value: " + String.valueOf(errCode));
    }

    private static int CallFromReflect(Context context) {
        return MdidSdkHelper.InitSdk(context, false, new IIdentifierListener() {
            @Override
            public void OnSupport(boolean isSupport, IdSupplier _supplier) {
                // Without a supplier nothing is stored, so earlier saved values remain.
                if (_supplier == null) {
                    return;
                }
                String oaid = _supplier.getOAID();
                String vaid = _supplier.getVAID();
                String aaid = _supplier.getAAID();
                Log.d(getClass().getSimpleName(), "===============================return value: " + oaid);
                // Each id is written and committed separately under its own key, and the supplier
                // is shut down once all three are saved.
                SharedPreferences sharedPref = context.getSharedPreferences("SUBLIME_MITAN_SP_FILE", Context.MODE_PRIVATE);
                sharedPref.edit().putString("MITAN_SP_OAID_NAME_DEVICEID", oaid).commit();
                sharedPref.edit().putString("MITAN_SP_VAID_NAME_DEVICEID", vaid).commit();
                sharedPref.edit().putString("MITAN_SP_AAID_NAME_DEVICEID", aaid).commit();
                _supplier.shutDown();
            }
        });
    }
}
