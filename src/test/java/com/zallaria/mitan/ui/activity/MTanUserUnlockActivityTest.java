package com.zallaria.mitan.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pro.jum.api.shell.JumPayManager;
import com.zallaria.mitan.MitanTestSupport;
import com.zallaria.mitan.R;
import com.zallaria.mitan.core.MTanUserAccountHelper;
import com.zallaria.mitan.data.MTanUserPayInfoBean;
import com.zallaria.mitan.net.http.MTanHttpExecuter;
import com.zallaria.mitan.ui.adapter.MTanPayItemAdapter;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Covers reaching the unlock screen, choosing an item and paying, and how the screen behaves when
 * signed out or when the server no longer knows the account.
 */
public class MTanUserUnlockActivityTest extends MitanTestSupport {

    @Test
    public void unlockPaysTheSelectedItemOnlyWhenThePaymentGoesThrough() {
        // 13900139000 signs in first so the number addFriend looks up is registered, and the
        // second sign-in leaves 13800138000 as the current account.
        signIn("13900139000");
        signIn("13800138000");
        MTanNavigateAppActivity main = Robolectric.buildActivity(MTanNavigateAppActivity.class).setup().get();
        addFriend("您没有权限，请购买会员");

        // a member-only action (add a friend from the caring tab) offers the unlock screen
        RecyclerView caring = main.findViewById(R.id.id_recyclerview);
        await(() -> caring.getAdapter().getItemCount() == 2);             // me + the add footer
        item(caring, 1).findViewById(R.id.btn_add_caringperson).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_unlock).performClick();
        MTanUserUnlockActivity unlock = unlockScreen(main);
        RecyclerView list = unlock.findViewById(R.id.rv_payinfo);
        assertEquals(4, list.getAdapter().getItemCount());                 // header, 2 items by "order", footer
        assertEquals("198.00", money(list, 1));
        assertEquals("30.00", money(list, 2));
        assertTrue(chosen(list, 1));
        assertFalse(chosen(list, 2));
        item(list, 2).performClick();
        assertFalse(chosen(list, 1));
        assertTrue(chosen(list, 2));
        // unpaid (the stand-in's default): the screen still hands back 200, the account stays a non-member
        MTanUserAccountHelper.getInstance().setVipetime(null);             // marks the refetch below
        pay(unlock, main);
        // The null set above becomes "" only after the main screen has fetched the account again,
        // so this waits for that refetch and not just for the payment.
        await(() -> "".equals(MTanUserAccountHelper.getInstance().getVipetime()));
        assertEquals(0, MTanUserAccountHelper.getInstance().getUserprivilegeLevel());
        addFriend("您没有权限，请购买会员");

        // paid, from the Me tab's 解锁: the server learns of the order, the main screen refetches the account
        main.findViewById(R.id.find_tab_me).performClick();
        TextView label = main.findViewById(R.id.tv_lock);
        assertEquals("功能未解锁", label.getText().toString());
        main.findViewById(R.id.btn_renewal).performClick();
        unlock = unlockScreen(main);
        list = unlock.findViewById(R.id.rv_payinfo);
        item(list, 2).performClick();                                       // 月度会员: 30 days
        // The pay result is static, so the finally block resets it even if pay() fails; otherwise
        // later payments in other tests would succeed.
        JumPayManager.setPayResultForTest(true);
        try {
            pay(unlock, main);
        } finally {
            JumPayManager.setPayResultForTest(false);
        }
        await(() -> MTanUserAccountHelper.getInstance().getUserprivilegeLevel() == 1);
        assertEquals("功能已解锁", label.getText().toString());
        assertTrue(((TextView) main.findViewById(R.id.tv_lock_time)).getText().toString()
                .startsWith("到期时间 " + LocalDate.now().plusDays(30)));
        assertEquals("续费", ((TextView) main.findViewById(R.id.btn_renewal)).getText().toString());
        addFriend("好友添加成功！");
    }

    @Test
    public void unlockScreenAsksForSignInAgreementAndAnAccountTheServerKnows() {
        MTanUserUnlockActivity unlock = Robolectric.buildActivity(MTanUserUnlockActivity.class).setup().get();
        awaitToast("请先登录");
        // Signed out, no items are fetched and the adapter holds only the header.
        assertEquals(1, ((RecyclerView) unlock.findViewById(R.id.rv_payinfo)).getAdapter().getItemCount());

        String me = signIn("13800138000");
        MTanNavigateAppActivity main = Robolectric.buildActivity(MTanNavigateAppActivity.class).setup().get();
        main.findViewById(R.id.btn_renewal).performClick();
        unlock = unlockScreen(main);
        // Position 3 is the footer: header, two items, then footer, as in the first test.
        View footer = item(unlock.findViewById(R.id.rv_payinfo), 3);
        footer.findViewById(R.id.btn_pay).performClick();
        // Paying without ticking the agreement is refused with this toast.
        awaitToast("请勾选同意" + unlock.getString(R.string.privacy_text));
        footer.findViewById(R.id.tv_vip_agreement).performClick();
        Intent web = shadowOf(unlock).getNextStartedActivity();
        assertEquals(MTanWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("密探付费会员服务协议", web.getStringExtra("title"));

        // the server no longer knows the account: no order, no list
        boolean[] deleted = {false};
        // The account is deleted through the app's own client, so the unlock screen's next
        // requests refer to an account the server rejects.
        MTanHttpExecuter.deleteAccount(unlock, me, "13800138000", (recv, code, mode) -> deleted[0] = true);
        await(() -> deleted[0]);
        ((CheckBox) footer.findViewById(R.id.tv_check)).setChecked(true);
        footer.findViewById(R.id.btn_pay).performClick();
        awaitToast("支付失败，请联系客服！ 参数错误");
        // A refused order leaves the result cancelled, unlike the 200 that pay() waits for after a
        // payment attempt.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unlock).getResultCode());
        // A fresh screen for the same account now fails to fetch its list.
        Robolectric.buildActivity(MTanUserUnlockActivity.class).setup();
        awaitToast("获取列表失败 参数错误");
    }

    @Test
    public void payListChargesTheCentsOfAFractionalPriceAndEmptiesForAnEmptyList() {
        MTanUserUnlockActivity unlock = Robolectric.buildActivity(MTanUserUnlockActivity.class).setup().get();
        MTanUserPayInfoBean week = new MTanUserPayInfoBean();
        week.setId("3");
        week.setName("周卡");
        week.setInfo("解锁全部功能 7天");
        week.setPrice("19.9");
        // A generic array has to be created raw, and the one-element array lets the lambda record
        // the map it received.
        Map<String, Object>[] paid = new Map[1];
        MTanPayItemAdapter adapter = new MTanPayItemAdapter(unlock, Collections.singletonList(week), (view, opid, info) -> paid[0] = info);
        RecyclerView list = unlock.findViewById(R.id.rv_payinfo);
        list.setAdapter(adapter);
        // With one item the footer sits at position 2.
        View footer = item(list, 2);
        ((CheckBox) footer.findViewById(R.id.tv_check)).setChecked(true);
        footer.findViewById(R.id.btn_pay).performClick();
        // The price is sent in cents as a string: "19.9" × 100 = "1990".
        assertEquals("1990", paid[0].get("payprice"));

        adapter.setBeanMapList(new ArrayList<>());
        // Called only for its layout pass, so the list rebinds after the change.
        item(list, 0);
        assertEquals(1, list.getChildCount());                             // the header alone
    }

    private MTanUserUnlockActivity unlockScreen(MTanNavigateAppActivity main) {
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MTanUserUnlockActivity.class.getName(), started.intent.getComponent().getClassName());
        // pay() later hands 200 back against this started intent.
        assertEquals(8003, started.requestCode);
        MTanUserUnlockActivity unlock = Robolectric.buildActivity(MTanUserUnlockActivity.class, started.intent).setup().get();
        RecyclerView list = unlock.findViewById(R.id.rv_payinfo);
        // More than one item means the list has arrived, because the header alone counts as 1.
        await(() -> list.getAdapter().getItemCount() > 1);
        return unlock;
    }

    private void pay(MTanUserUnlockActivity unlock, MTanNavigateAppActivity main) {
        RecyclerView list = unlock.findViewById(R.id.rv_payinfo);
        // The footer is always the last position, whatever number of items the server sent.
        View footer = item(list, list.getAdapter().getItemCount() - 1);
        ((CheckBox) footer.findViewById(R.id.tv_check)).setChecked(true);
        footer.findViewById(R.id.btn_pay).performClick();
        await(() -> shadowOf(unlock).getResultCode() == 200);
        // Robolectric does not pass results between separately built activities, so the main
        // screen receives the 200 by hand.
        shadowOf(main).receiveResult(unlock.getIntent(), 200, null);
    }

    /** Asks to watch 13900139000 from the add-friend screen; the server's addmonitor is member-only. */
    private static void addFriend(String toast) {
        MTanAddFriendsActivity add = Robolectric.buildActivity(MTanAddFriendsActivity.class).setup().get();
        ((EditText) add.findViewById(R.id.et_phone_number)).setText("13900139000");
        await(() -> add.findViewById(R.id.ll_friend_info_box).getVisibility() == View.VISIBLE);  // registered, not asked yet
        add.findViewById(R.id.tv_add_friend_type).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        awaitToast(toast);
    }

    private static View item(RecyclerView list, int position) {
        // Without a measure and layout pass no row views exist and findViewByPosition returns
        // null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private static String money(RecyclerView list, int position) {
        return ((TextView) item(list, position).findViewById(R.id.tv_money)).getText().toString();
    }

    private static boolean chosen(RecyclerView list, int position) {
        return ((CheckBox) item(list, position).findViewById(R.id.cb_choose)).isChecked();
    }
}
