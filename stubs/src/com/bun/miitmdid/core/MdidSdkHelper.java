// Stand-in for the MSA OAID SDK (com.bun.miitmdid): not served by any registry here; a plain device stand-in deriving stable ids from ANDROID_ID.
package com.bun.miitmdid.core;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.bun.miitmdid.supplier.IdSupplier;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class MdidSdkHelper {
    private static final String TAG = "MdidSdkHelper";

    /** Derives the ids from ANDROID_ID, hands them to the listener synchronously and returns 0. */
    public static int InitSdk(Context context, boolean isLogOn, IIdentifierListener listener) {
        Context ctx = context != null ? context : JLibrary.getContext();
        String androidId = null;
        if (ctx != null) {
            androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        if (androidId == null) {
            androidId = "";
        }
        final String oaid = id("oaid:", androidId);
        final String vaid = id("vaid:", androidId);
        final String aaid = id("aaid:", androidId);
        if (isLogOn) {
            Log.d(TAG, "oaid=" + oaid + " vaid=" + vaid + " aaid=" + aaid);
        }
        IdSupplier supplier = new IdSupplier() {
            // Always true here, unlike the MSA SDK, which gives false on devices without an OAID
            // service.
            @Override public boolean isSupported() { return true; }
            @Override public String getOAID() { return oaid; }
            @Override public String getVAID() { return vaid; }
            @Override public String getAAID() { return aaid; }
            @Override public void shutDown() { }
        };
        if (listener != null) {
            listener.OnSupport(true, supplier);
        }
        return 0;
    }

    private static String id(String prefix, String androidId) {
        return UUID.nameUUIDFromBytes((prefix + androidId).getBytes(StandardCharsets.UTF_8)).toString();
    }
}
