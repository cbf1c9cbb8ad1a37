package com.zallaria.mitan.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.zallaria.mitan.MitanTestSupport;
import com.zallaria.mitan.R;
import com.zallaria.mitan.ui.dialog.MTanAddContactDialog;
import com.zallaria.mitan.ui.dialog.MTanNoContactDialog;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class MTanEmergencyCallActivityTest extends MitanTestSupport {

    /**
     * Adds one contact through the add dialog as a user would. The caller awaits the toast itself,
     * because the add result only arrives later.
     */
    private static void addContact(MTanEmergencyCallActivity sos, String phone) {
        sos.findViewById(R.id.ll_add).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof MTanAddContactDialog && dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.et_phone)).setText(phone);
        dialog.findViewById(R.id.tv_confirm).performClick();
    }

    @Test
    public void sosFromTheCaringTabTextsEveryContact() {
        MTanNavigateAppActivity main = signInAsMember("13800138000");
        main.findViewById(R.id.find_tab_careing).performClick();
        main.findViewById(R.id.guanxin_sos).performClick();
        Intent toSos = shadowOf(main).getNextStartedActivity();
        // The intent from the caring tab is passed on, so the emergency screen starts as the tab
        // launched it.
        MTanEmergencyCallActivity sos = Robolectric.buildActivity(MTanEmergencyCallActivity.class, toSos).setup().get();
        addContact(sos, "13900139000");
        awaitToast("添加成功");
        addContact(sos, "13700137000");
        awaitToast("添加成功");

        sos.findViewById(R.id.btn_now_send).performClick();
        awaitToast("已经发送成功");
        // There is one alarm per contact, in the order the contacts were added. Each record holds
        // the contact's number first, then the sender's number.
        List<String[]> alarms = server.sentAlarms();
        assertEquals(2, alarms.size());
        assertArrayEquals(new String[] {"13900139000", "13800138000"}, new String[] {alarms.get(0)[0], alarms.get(0)[1]});
        assertArrayEquals(new String[] {"13700137000", "13800138000"}, new String[] {alarms.get(1)[0], alarms.get(1)[1]});
    }

    @Test
    public void sosAsksToSignInThenToAddAContactButNotOneself() {
        // Built with no intent and with nobody signed in, so sending has to ask for sign-in first.
        MTanEmergencyCallActivity sos = Robolectric.buildActivity(MTanEmergencyCallActivity.class).setup().get();
        sos.findViewById(R.id.btn_now_send).performClick();
        ShadowActivity.IntentForResult toLogin = shadowOf(sos).getNextStartedActivityForResult();
        assertEquals(MTanLoginActivity.class.getName(), toLogin.intent.getComponent().getClassName());
        assertEquals(8006, toLogin.requestCode);

        signIn("13800138000");
        sos.findViewById(R.id.btn_now_send).performClick();
        // The user is signed in but has no contacts. The no-contact dialog appears only later,
        // hence the wait.
        await(() -> ShadowDialog.getLatestDialog() instanceof MTanNoContactDialog);
        Dialog none = ShadowDialog.getLatestDialog();
        assertTrue(none.isShowing());
        none.findViewById(R.id.btn_add).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        assertTrue(add instanceof MTanAddContactDialog && add.isShowing());
        ((EditText) add.findViewById(R.id.et_phone)).setText("13800138000");
        add.findViewById(R.id.tv_confirm).performClick();
        // The user's own number is refused, and no alarm reaches the server.
        awaitToast("您不能添加自己为联系人！");
        assertTrue(server.sentAlarms().isEmpty());
    }
}
