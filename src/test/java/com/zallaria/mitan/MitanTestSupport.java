package com.zallaria.mitan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.pro.jum.api.shell.JumPayManager;
import com.zallaria.mitan.core.MTanUserAccountHelper;
import com.zallaria.mitan.ui.activity.MTanLoginActivity;
import com.zallaria.mitan.ui.activity.MTanNavigateAppActivity;
import com.zallaria.mitan.ui.activity.MTanUserUnlockActivity;

import java.util.function.BooleanSupplier;

import mitanserver.MitanServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Runs each test against a fresh mitan server stand-in on 127.0.0.1, with the app's account signed out. */
@RunWith(RobolectricTestRunner.class)
public abstract class MitanTestSupport {

    protected MitanServer server;

    @Before
    public void startServer() throws Exception {
        // A new server per test, so users, SMS codes and uploads never carry over.
        server = MitanServer.start(0, null, null);
        System.setProperty("mitan.server", server.getBaseUrl());
        // The helper is one instance for the whole process. Sign-in, location, signed version info
        // and upload state left by an earlier test are cleared here.
        MTanUserAccountHelper helper = MTanUserAccountHelper.getInstance();
        helper.accountLogout();
        helper.setLocationInfo(null);
        helper.setLatestAppVersionSignedInfo(null);
        helper.setDevUploadState(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (answers arrive from the HTTP threads). */
    public static void await(BooleanSupplier condition) {
        // A ten second deadline, checked only after the condition. A condition that holds on the
        // last round still passes.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs work posted to the main thread, including callbacks posted from the HTTP
            // threads.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out; latest toast: " + ShadowToast.getTextOfLatestToast(), System.currentTimeMillis() < end);
            try {
                // A short sleep gives the HTTP threads time to answer between idles.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for a toast with this text, then forgets the toasts shown so far. */
    public static void awaitToast(String text) {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        // Cleared so a later awaitToast with the same text can't match this toast again.
        ShadowToast.reset();
    }

    /** Signs in through the login screen with the code the server issued; returns the usrid. */
    protected String signIn(String phone) {
        MTanLoginActivity login = Robolectric.buildActivity(MTanLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_phone_et)).setText(phone);
        login.findViewById(R.id.sms_send_tv).performClick();
        // Waits for the send to succeed so that lastSmsCode already holds the issued code.
        awaitToast("验证码发送成功");
        ((EditText) login.findViewById(R.id.login_pass_et)).setText(server.lastSmsCode(phone));
        ((CheckBox) login.findViewById(R.id.login_user_about)).setChecked(true);
        login.findViewById(R.id.login_btn).performClick();
        // The login screen finishes once sign-in succeeds.
        await(login::isFinishing);
        login.onTimerFinish();  // the code's 60 s countdown would otherwise tick on in the looper
        return MTanUserAccountHelper.getInstance().getApp_userid();
    }

    /** Signs in, then buys the first pay item from the Me tab's 解锁 with the pay stand-in set to pay. */
    protected MTanNavigateAppActivity signInAsMember(String phone) {
        signIn(phone);
        MTanNavigateAppActivity main = Robolectric.buildActivity(MTanNavigateAppActivity.class).setup().get();
        main.findViewById(R.id.btn_renewal).performClick();
        Intent toUnlock = shadowOf(main).getNextStartedActivityForResult().intent;
        MTanUserUnlockActivity unlock = Robolectric.buildActivity(MTanUserUnlockActivity.class, toUnlock).setup().get();
        RecyclerView list = unlock.findViewById(R.id.rv_payinfo);
        // More than one item, because the last item is the footer with the checkbox and pay
        // button.
        await(() -> list.getAdapter().getItemCount() > 1);
        // The list is measured and laid out by hand so that findViewByPosition returns the footer.
        // 1000 by 5000 is tall enough to hold every item.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        View footer = list.getLayoutManager().findViewByPosition(list.getAdapter().getItemCount() - 1);
        ((CheckBox) footer.findViewById(R.id.tv_check)).setChecked(true);
        // Reset in finally so other tests keep getting refused payments.
        JumPayManager.setPayResultForTest(true);
        try {
            footer.findViewById(R.id.btn_pay).performClick();
            await(() -> shadowOf(unlock).getResultCode() == 200);
        } finally {
            JumPayManager.setPayResultForTest(false);
        }
        // Hands the unlock screen's 200 back to the main screen, as the system would.
        shadowOf(main).receiveResult(toUnlock, 200, null);
        await(() -> MTanUserAccountHelper.getInstance().getUserprivilegeLevel() == 1);
        return main;
    }
}
