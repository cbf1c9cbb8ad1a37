package com.zallaria.mitan.ui.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.zallaria.mitan.MitanTestSupport;
import com.zallaria.mitan.R;
import com.zallaria.mitan.core.MTanUserAccountHelper;
import com.zallaria.mitan.locate.MTanLocateService;
import com.zallaria.mitan.util.DeviceOaidUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MTanAppStartTest extends MitanTestSupport {

    @Test
    public void firstStartAsksConsentOnceThenPermissionsAndLaterStartsSignInFromThePrefs() {
        Application app = RuntimeEnvironment.getApplication();
        // Read before consent so it can be compared with the devid the device upload sends.
        String oaid = DeviceOaidUtils.getIdfa(app);                // MTanApplication started MiitHelper
        assertFalse(oaid.isEmpty());
        MTanNavigateAppActivity first = Robolectric.buildActivity(MTanNavigateAppActivity.class).setup().get();
        Dialog privacy = ShadowDialog.getLatestDialog();
        // Disagreeing only shows a toast. The dialog stays and no permission is requested.
        privacy.findViewById(R.id.tv_disagree).performClick();
        awaitToast("您继续同意提示内容，方可使用本软件");
        assertTrue(privacy.isShowing());
        assertNull(shadowOf(first).getLastRequestedPermission());
        privacy.findViewById(R.id.tv_agree).performClick();
        // Agreeing records the AMap privacy consent in AMap's own prefs file.
        assertTrue(app.getSharedPreferences("AMap.privacy.data", 0).contains("AMap.privacy.data"));  // AMap was told

        ShadowActivity.PermissionsRequest asked, answered = null;
        int count = 0;
        // Granting one request leads to the next. The loop ends when no new request appears. Each
        // answer carries one grant, so each request is expected to ask for a single permission.
        while ((asked = shadowOf(first).getLastRequestedPermission()) != answered) {   // the user allows each
            answered = asked;
            count++;
            shadowOf(app).grantPermissions(asked.requestedPermissions);
            first.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        }
        assertEquals(5, count);
        // Upload state 1 means the device info has reached the server.
        await(() -> MTanUserAccountHelper.getInstance().getDevUploadState() == 1);
        assertEquals(oaid, server.deviceUploads().get(0).get("devid"));
        // The locate service starts once all permissions are granted.
        assertEquals(MTanLocateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        signIn("13800138000");
        MTanUserAccountHelper.getInstance().accountLogout();       // the app starts again: only the prefs remain
        ActivityController<MTanNavigateAppActivity> start = Robolectric.buildActivity(MTanNavigateAppActivity.class);
        // Brought up to resume without being made visible. The wait below lets replies land before
        // the window is shown.
        start.create().start().postCreate(null).resume();
        long shown = System.currentTimeMillis() + 1000;           // any answer arrives before the window is shown
        await(() -> System.currentTimeMillis() > shown);
        MTanNavigateAppActivity later = start.visible().get();
        // The latest dialog is still the first one, so no new consent dialog opened.
        assertSame(privacy, ShadowDialog.getLatestDialog());
        // Permissions are already granted, so nothing is asked.
        assertNull(shadowOf(later).getLastRequestedPermission());
        TextView phone = later.findViewById(R.id.tv_nickname);
        await(() -> "13800138000".equals(phone.getText().toString()));
        // The device info was uploaded only on the first start.
        assertEquals(1, server.deviceUploads().size());
    }

    @Test
    public void aRefusedPermissionIsExplainedThenLeadsToTheAppSettingsAndTheAppClosesWithoutIt() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        MTanNavigateAppActivity main = Robolectric.buildActivity(MTanNavigateAppActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_agree).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // The first permission asked is the one the phone-state explanation below refers to.
        String phoneState = asked.requestedPermissions[0];
        int[] refused = {PackageManager.PERMISSION_DENIED};

        // With the rationale flag set, a refusal shows an explanation. Its positive button asks
        // again.
        shadowOf(pm).setShouldShowRequestPermissionRationale(phoneState, true);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, refused);
        AlertDialog explain = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("我们需要读取手机信息的权限来标识您的身份", shadowOf(explain).getMessage().toString());
        explain.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idled so the posted request runs.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest again = shadowOf(main).getLastRequestedPermission();
        assertNotSame(asked, again);

        shadowOf(pm).setShouldShowRequestPermissionRationale(phoneState, false);   // refused for good
        // Cleared so the next started activity is the one for app settings.
        shadowOf(main).clearNextStartedActivities();
        main.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, refused);
        assertEquals("部分权限被拒绝获取，将会会影响后续功能的使用，建议重新打开", ShadowToast.getTextOfLatestToast());
        ShadowActivity.IntentForResult toSettings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, toSettings.intent.getAction());
        // Coming back from app settings without the permission closes the app.
        shadowOf(main).receiveResult(toSettings.intent, Activity.RESULT_CANCELED, null);
        assertEquals("部分权限被拒绝获取，退出", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
    }
}
