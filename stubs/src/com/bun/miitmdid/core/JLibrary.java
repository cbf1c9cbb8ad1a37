// Stand-in for the MSA OAID SDK (com.bun.miitmdid): not served by any registry here; a plain device stand-in deriving stable ids from ANDROID_ID.
package com.bun.miitmdid.core;

import android.content.Context;

public class JLibrary {
    private static volatile Context appContext;

    public static void InitEntry(Context context) {
        if (context != null) {
            Context app = context.getApplicationContext();
            appContext = app != null ? app : context;
        }
    }

    static Context getContext() {
        return appContext;
    }
}
