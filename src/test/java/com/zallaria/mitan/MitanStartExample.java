package com.zallaria.mitan;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zallaria.mitan.ui.activity.MTanNavigateAppActivity;

import mitanserver.MitanServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app in its host: the mitan server stand-in on 127.0.0.1, then the launcher activity,
 * and prints what its first screen shows. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
public class MitanStartExample {

    @Test
    public void start() throws Exception {
        // The server's address is read back from getBaseUrl and passed on through the mitan.server
        // property.
        MitanServer server = MitanServer.start(0, null, null);
        // Set before the activity is built, so its first requests already go to this server.
        System.setProperty("mitan.server", server.getBaseUrl());
        try {
            MTanNavigateAppActivity activity = Robolectric.buildActivity(MTanNavigateAppActivity.class).setup().get();
            System.out.println("== " + activity.getClass().getSimpleName() + " (server " + server.getBaseUrl() + ")");
            print(activity.getWindow().getDecorView());
            // A dialog opened during setup has its own window and is not under the activity's
            // decor view, so it is printed separately.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("== dialog");
                print(dialog.getWindow().getDecorView());
            }
        } finally {
            // In finally, so the server stops even when setup throws.
            server.stop();
        }
    }

    private static void print(View view) {
        // Hidden views are skipped along with their whole subtree. Non-empty texts are printed
        // depth first.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
