package com.zallaria.mitan.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.TextView;

import com.zallaria.mitan.MitanTestSupport;
import com.zallaria.mitan.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class MTanLocationSettingsActivityTest extends MitanTestSupport {

    @Test
    public void meTabOpensLocationSettingsWhichShowTheGpsStateAndOpenTheSystemSettings() {
        // GPS is set on the shadow location manager before the screen is built, since the screen
        // reads the state when shown.
        gps(true);
        MTanNavigateAppActivity main = Robolectric.buildActivity(MTanNavigateAppActivity.class).setup().get();
        main.findViewById(R.id.find_tab_me).performClick();
        main.findViewById(R.id.tv_location_setting).performClick();
        MTanLocationSettingsActivity settings = Robolectric.buildActivity(MTanLocationSettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("寻物定位设置", ((TextView) settings.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("GPS定位已开启", ((TextView) settings.findViewById(R.id.tv_gps_state)).getText().toString());
        settings.findViewById(R.id.tv_open_location_settings).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
    }

    @Test
    public void gpsStateIsReadAgainOnReturnAndMissingSystemSettingsAreToldOf() {
        gps(true);
        // setup() runs the activity through resume, so the first reading happens here.
        ActivityController<MTanLocationSettingsActivity> controller = Robolectric.buildActivity(MTanLocationSettingsActivity.class).setup();
        TextView state = controller.get().findViewById(R.id.tv_gps_state);
        assertEquals("GPS定位已开启", state.getText().toString());
        // Pausing, switching GPS off, then resuming shows that the state is read again on resume,
        // not only on create.
        controller.pause();
        gps(false);                                                     // switched off in the system settings
        controller.resume();
        assertEquals("GPS定位未开启", state.getText().toString());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);   // no screen answers the action
        controller.get().findViewById(R.id.tv_open_location_settings).performClick();
        // With no screen for the settings action, the user gets a toast instead of a crash.
        awaitToast("无法打开系统定位设置");
    }

    /**
     * Switches the GPS provider on the shadow LocationManager the app reads.
     */
    private static void gps(boolean on) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }
}
