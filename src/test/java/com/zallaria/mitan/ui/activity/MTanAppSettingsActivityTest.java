package com.zallaria.mitan.ui.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.zallaria.mitan.MitanTestSupport;
import com.zallaria.mitan.R;
import com.zallaria.mitan.core.MTanUserAccountHelper;
import com.zallaria.mitan.net.http.MTanHttpExecuter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class MTanAppSettingsActivityTest extends MitanTestSupport {

    /**
     * Kept in fields so assertSignedOutOnMain can pass the settings result back to the main
     * screen.
     */
    private MTanNavigateAppActivity main;
    private ShadowActivity.IntentForResult toSettings;

    @Test
    public void logoutAsksThenSignsOutAndTheMeTabShowsSignedOut() {
        MTanAppSettingsActivity settings = signInAndOpenSettings();
        settings.findViewById(R.id.tv_logout).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("确认要退出登录吗？", ((TextView) ask.findViewById(R.id.message)).getText().toString());
        // The negative button only closes the question; settings stays open.
        ask.findViewById(R.id.negtive).performClick();
        assertFalse(settings.isFinishing());

        settings.findViewById(R.id.tv_logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        assertEquals("", settings.getSharedPreferences("SUBLIME_MITAN_SP_FILE", 0).getString("phonenum", null));
        assertSignedOutOnMain(settings);
    }

    @Test
    public void deleteAccountDeletesItOnTheServerAndSignsOutThroughSettings() {
        MTanAppSettingsActivity settings = signInAndOpenSettings();
        settings.findViewById(R.id.tv_delele_account).performClick();
        ShadowActivity.IntentForResult toDelete = shadowOf(settings).getNextStartedActivityForResult();
        MTanAccountDeletectivity delete = confirmDelete(toDelete.intent);
        awaitToast("账号已注销");
        // The server no longer knows the phone.
        assertNull(server.userIdOf("13800138000"));
        assertEquals("", delete.getSharedPreferences("SUBLIME_MITAN_SP_FILE", 0).getString("usrid", null));
        // The delete screen closes with 100. Settings is given that result and closes with 100
        // too.
        assertEquals(100, shadowOf(delete).getResultCode());
        shadowOf(settings).receiveResult(toDelete.intent, 100, null);
        assertSignedOutOnMain(settings);
    }

    @Test
    public void deletingAnAccountAlreadyGoneFailsAndKeepsTheScreen() {
        String usrid = signIn("13800138000");
        // The account is deleted straight over HTTP first. The wait makes sure the server is done
        // before the screen tries.
        boolean[] gone = {false};                                  // deleted from another device first
        MTanHttpExecuter.deleteAccount(RuntimeEnvironment.getApplication(), usrid, "13800138000", (r, e, m) -> gone[0] = true);
        await(() -> gone[0]);
        // An empty intent, since no settings screen started this one.
        MTanAccountDeletectivity delete = confirmDelete(new Intent());
        // The server rejects the second delete, and the screen stays open.
        awaitToast("注销失败 参数错误");
        assertFalse(delete.isFinishing());
    }

    @Test
    public void aboutAndAgreementsOpenTheirPagesAndTheBackArrowCloses() {
        // No sign-in is needed for the about and agreement pages.
        MTanAppSettingsActivity settings = Robolectric.buildActivity(MTanAppSettingsActivity.class).setup().get();
        settings.findViewById(R.id.tv_about_tanshu).performClick();
        Intent toAbout = shadowOf(settings).getNextStartedActivity();
        MTanAppAboutActivity about = Robolectric.buildActivity(MTanAppAboutActivity.class, toAbout).setup().get();
        assertEquals("版本 1.0.0", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());

        // Parallel arrays: entry, page title and page name in the same order.
        int[] entries = {R.id.tv_privacy_agreement, R.id.tv_private_protocal, R.id.tv_membership_protocal};
        String[] titles = {"隐私协议", "用户协议", "密探付费会员服务协议"};
        String[] pages = {"zprivateagreement", "zusragreement", "zpayusragreement"};
        for (int i = 0; i < entries.length; i++) {
            settings.findViewById(entries[i]).performClick();
            // Each click starts one activity; getNextStartedActivity takes it off the queue.
            Intent toPage = shadowOf(settings).getNextStartedActivity();
            MTanWebViewActivity page = Robolectric.buildActivity(MTanWebViewActivity.class, toPage).setup().get();
            assertEquals(titles[i], ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
            assertEquals("https://www.sample-host.example/MTan/static/" + pages[i] + ".html",
                    shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        }
        settings.findViewById(R.id.tv_left).performClick();
        assertTrue(settings.isFinishing());
    }

    private MTanAppSettingsActivity signInAndOpenSettings() {
        signIn("13800138000");
        main = Robolectric.buildActivity(MTanNavigateAppActivity.class).setup().get();
        // Opens the Me tab, where the settings icon is.
        main.findViewById(R.id.find_tab_me).performClick();
        main.findViewById(R.id.iv_setting).performClick();
        toSettings = shadowOf(main).getNextStartedActivityForResult();
        return Robolectric.buildActivity(MTanAppSettingsActivity.class, toSettings.intent).setup().get();
    }

    private static MTanAccountDeletectivity confirmDelete(Intent intent) {
        MTanAccountDeletectivity delete = Robolectric.buildActivity(MTanAccountDeletectivity.class, intent).setup().get();
        delete.findViewById(R.id.btn_delete_account).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        return delete;
    }

    /** Settings closes with 100 and the main screen's Me tab shows signed out. */
    private void assertSignedOutOnMain(MTanAppSettingsActivity settings) {
        assertTrue(settings.isFinishing());
        assertEquals(100, shadowOf(settings).getResultCode());
        assertNull(MTanUserAccountHelper.getInstance().getApp_userid());
        // Returns 100 to the main screen, which then shows the Me tab signed out.
        shadowOf(main).receiveResult(toSettings.intent, 100, null);
        assertEquals("点击登录", ((TextView) main.findViewById(R.id.tv_nickname)).getText().toString());
    }
}
