package com.zallaria.mitan.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.zallaria.mitan.MitanTestSupport;
import com.zallaria.mitan.R;
import com.zallaria.mitan.core.MTanUserAccountHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

public class MTanLoginActivityTest extends MitanTestSupport {

    @Test
    public void newUserSignsInWithTheSmsCodeAndTheMainScreenRefreshes() {
        // When signed out, the me tab's message icon starts sign-in for a result.
        MTanNavigateAppActivity main = Robolectric.buildActivity(MTanNavigateAppActivity.class).setup().get();
        main.findViewById(R.id.find_tab_me).performClick();
        main.findViewById(R.id.iv_msg).performClick();              // signed out: leads to sign-in
        ShadowActivity.IntentForResult toLogin = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MTanLoginActivity.class.getName(), toLogin.intent.getComponent().getClassName());
        assertEquals(8006, toLogin.requestCode);

        MTanLoginActivity login = Robolectric.buildActivity(MTanLoginActivity.class, toLogin.intent).setup().get();
        EditText phone = login.findViewById(R.id.login_phone_et);
        EditText code = login.findViewById(R.id.login_pass_et);
        TextView sendSms = login.findViewById(R.id.sms_send_tv);
        CheckBox agree = login.findViewById(R.id.login_user_about);

        // Eleven digits yet rejected, so the phone check is more than a length test. Sign-in stops
        // before any code is sent.
        phone.setText("12345678901");
        login.findViewById(R.id.login_btn).performClick();
        awaitToast("请输入正确的手机号码");

        phone.setText("13800138000");
        sendSms.performClick();
        awaitToast("验证码发送成功");
        // Sending starts a countdown at 60s and disables the button.
        assertEquals("60s", sendSms.getText().toString());
        assertFalse(sendSms.isEnabled());
        // The fake server records the code it issued for this phone.
        String issued = server.lastSmsCode("13800138000");
        assertNotNull(issued);

        // The checks run in order: code entered, agreement ticked, then the server verifies the
        // code.
        login.findViewById(R.id.login_btn).performClick();
        awaitToast("请输入验证码");
        code.setText(issued);
        login.findViewById(R.id.login_btn).performClick();
        awaitToast("请勾选同意协议");
        agree.setChecked(true);
        // The value is whichever of the two differs from the issued code, so the wrong code can
        // never match by chance.
        code.setText(issued.equals("000000") ? "111111" : "000000");
        login.findViewById(R.id.login_btn).performClick();
        awaitToast("登录失败：验证码错误");
        assertFalse(login.isFinishing());

        code.setText(issued);
        login.findViewById(R.id.login_btn).performClick();
        // Awaited because sign-in completes only after the server replies.
        await(login::isFinishing);
        assertEquals(100, shadowOf(login).getResultCode());
        String usrid = server.userIdOf("13800138000");
        assertEquals(usrid, MTanUserAccountHelper.getInstance().getApp_userid());
        // The account is kept in this preferences file under usrid and phonenum.
        SharedPreferences sp = login.getSharedPreferences("SUBLIME_MITAN_SP_FILE", Context.MODE_PRIVATE);
        assertEquals(usrid, sp.getString("usrid", null));
        assertEquals("13800138000", sp.getString("phonenum", null));

        // The main screen gets result 100 by hand. It must then show the phone as the nickname and
        // the locked-feature label.
        shadowOf(main).receiveResult(toLogin.intent, 100, new Intent());
        TextView meNickname = main.findViewById(R.id.tv_nickname);
        assertEquals("13800138000", meNickname.getText().toString());
        assertEquals("功能未解锁", ((TextView) main.findViewById(R.id.tv_lock)).getText().toString());
    }

    @Test
    public void knownPhoneKeepsItsAccountAndANewPhoneGetsANewOne() {
        // The same phone keeps its user id across a sign-out, and a different phone gets a
        // different id.
        String first = signIn("13900139000");
        MTanUserAccountHelper.getInstance().accountLogout();
        assertEquals(first, signIn("13900139000"));
        assertNotEquals(first, signIn("13700137000"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)     // real text layout, so a touch finds its character
    public void secondUserAgreementLinkOpensTheAgreementPage() {
        MTanLoginActivity login = Robolectric.buildActivity(MTanLoginActivity.class).setup().get();
        TextView info = login.findViewById(R.id.login_user_xieyi_tv);
        String text = info.getText().toString();
        tap(info, text.indexOf("《用户协议》") + 2);               // the first one is not a link
        assertNull(shadowOf(login).getNextStartedActivity());
        tap(info, text.lastIndexOf("《用户协议》") + 2);
        // Tapping the link leaves exactly one background-colour span on the text.
        assertEquals(1, ((Spanned) info.getText()).getSpans(0, text.length(), BackgroundColorSpan.class).length);

        Intent toPage = shadowOf(login).getNextStartedActivity();
        assertEquals(MTanWebViewActivity.class.getName(), toPage.getComponent().getClassName());
        MTanWebViewActivity page = Robolectric.buildActivity(MTanWebViewActivity.class, toPage).setup().get();
        assertEquals("用户协议", ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("https://www.agreement-host.example/MTan/static/zusragreement.html",
                shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    /** Touches the text view at the character with this offset, as a finger would (it moves a little). */
    private static void tap(TextView view, int offset) {
        // Runs pending main-thread work so the text view has a layout; getLayout() is null before
        // that.
        shadowOf(Looper.getMainLooper()).idle();
        Layout layout = view.getLayout();
        int line = layout.getLineForOffset(offset);
        // The point is midway between this character and the next, in the middle of its line.
        // Callers add 2 to land inside the title rather than on the bracket.
        float x = view.getTotalPaddingLeft() + (layout.getPrimaryHorizontal(offset) + layout.getPrimaryHorizontal(offset + 1)) / 2;
        float y = view.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        // Sends down, two moves and up, all at one point, through the view's own touch handling.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }
}
