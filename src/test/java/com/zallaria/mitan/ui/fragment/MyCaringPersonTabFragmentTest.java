package com.zallaria.mitan.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.location.AMapLocation;
import com.zallaria.mitan.MitanTestSupport;
import com.zallaria.mitan.R;
import com.zallaria.mitan.core.MTanUserAccountHelper;
import com.zallaria.mitan.locate.MTanLocateService;
import com.zallaria.mitan.ui.activity.MTanAddFriendsActivity;
import com.zallaria.mitan.ui.activity.MTanMessageCenterActivity;
import com.zallaria.mitan.ui.activity.MTanNavigateAppActivity;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

public class MyCaringPersonTabFragmentTest extends MitanTestSupport {
    /**
     * Throughout, A is the watcher and B is the watched account.
     */
    private static final String A = "13800138000", B = "13900139000";
    /**
     * The helper is a singleton, so signIn and switchTo change whose account every screen reads.
     */
    private final MTanUserAccountHelper helper = MTanUserAccountHelper.getInstance();

    private static View row(MTanNavigateAppActivity main, int pos) {
        RecyclerView rv = main.findViewById(R.id.id_recyclerview);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 5000);
        return rv.getLayoutManager().findViewByPosition(pos);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static int rows(MTanNavigateAppActivity main) {
        return ((RecyclerView) main.findViewById(R.id.id_recyclerview)).getAdapter().getItemCount();
    }

    private static String started(MTanNavigateAppActivity main) {
        return shadowOf(main).getNextStartedActivity().getComponent().getShortClassName();
    }

    private static int toUnlock(MTanNavigateAppActivity main) {
        IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(".ui.activity.MTanUserUnlockActivity", next.intent.getComponent().getShortClassName());
        return next.requestCode;
    }

    // the locate service's report for the signed-in account
    private static void locate(String address) {
        AMapLocation l = new AMapLocation("gps");
        l.setAddress(address);
        // The service is built without create() and reports for whichever account is signed in
        // when it is called.
        Robolectric.buildService(MTanLocateService.class).get().onLocationChanged(l);
    }

    private void switchTo(String phone) {
        // Logging out first leaves the helper holding only the new account.
        helper.accountLogout();
        signIn(phone);
    }

    // B reports a location; member A adds B from the footer; B accepts in the message center; A pulls to refresh
    private MTanNavigateAppActivity aWatchesB() {
        signIn(B);
        locate("B的家");
        helper.accountLogout();
        MTanNavigateAppActivity main = signInAsMember(A);
        // While A watches nobody, row 1 is the add footer.
        row(main, 1).findViewById(R.id.btn_add_caringperson).performClick();
        assertEquals(".ui.activity.MTanAddFriendsActivity", started(main));
        MTanAddFriendsActivity add = Robolectric.buildActivity(MTanAddFriendsActivity.class).setup().get();
        ((EditText) add.findViewById(R.id.et_phone_number)).setText(B);
        await(() -> add.findViewById(R.id.ll_friend_info_box).isShown());
        add.findViewById(R.id.tv_add_friend_type).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        awaitToast("好友添加成功！");
        switchTo(B);
        MTanMessageCenterActivity center = Robolectric.buildActivity(MTanMessageCenterActivity.class).setup().get();
        RecyclerView rv = center.findViewById(R.id.rv_message);
        await(() -> rv.getAdapter().getItemCount() == 1);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 5000);
        // The single message is A's request to watch B.
        TextView status = rv.getChildAt(0).findViewById(R.id.tv_status);
        status.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.handle_request_ok_bt).performClick();
        await(() -> "已同意".equals(status.getText().toString()));
        switchTo(A);
        // A reports after switching back, so A's own row also has a location.
        locate("A的家");
        ((MyCaringPersonTabFragment) main.getSupportFragmentManager().getFragments().get(0)).onRefresh();
        // Three rows: A, B, then the footer.
        await(() -> rows(main) == 3);
        return main;
    }

    @Test
    public void caringTabListsMeAndTheWatchedWithTheirLatestLocation() {
        MTanNavigateAppActivity out = Robolectric.buildActivity(MTanNavigateAppActivity.class).setup().get();
        // Signed out, the list shows only the own row and the add footer.
        assertEquals(2, rows(out));
        assertEquals("暂时未上报", text(row(out, 0), R.id.guanxin_item_content));
        out.findViewById(R.id.lingdang_iv).performClick();
        assertEquals(8006, shadowOf(out).getNextStartedActivityForResult().requestCode);
        row(out, 1).findViewById(R.id.btn_add_caringperson).performClick();
        assertEquals(8006, shadowOf(out).getNextStartedActivityForResult().requestCode);

        MTanNavigateAppActivity main = aWatchesB();
        assertEquals("我自己", text(row(main, 0), R.id.guanxin_item_name));
        assertEquals("A的家", text(row(main, 0), R.id.guanxin_item_content));
        assertEquals(B, text(row(main, 1), R.id.guanxin_item_name));
        assertEquals("B的家", text(row(main, 1), R.id.guanxin_item_content));
        main.findViewById(R.id.guanxin_sos).performClick();
        assertEquals(".ui.activity.MTanEmergencyCallActivity", started(main));
        main.findViewById(R.id.lingdang_iv).performClick();
        assertEquals(".ui.activity.MTanMessageCenterActivity", started(main));
    }

    @Test
    public void aRowLeadsToItsTrackAndNonMembersToUnlock() throws Exception {
        MTanNavigateAppActivity main = aWatchesB();
        row(main, 1).performClick();
        Intent track = shadowOf(main).getNextStartedActivity();
        assertEquals(".ui.activity.MTanTrackQueryActivity", track.getComponent().getShortClassName());
        assertEquals("TA的轨迹", track.getStringExtra("title"));
        // The track is opened by the watched account's user id, not by its phone number.
        assertEquals(server.userIdOf(B), track.getStringExtra("terminalname"));
        row(main, 0).performClick();
        track = shadowOf(main).getNextStartedActivity();
        assertEquals("我的轨迹", track.getStringExtra("title"));
        assertEquals(server.userIdOf(A), track.getStringExtra("terminalname"));

        // Ends A's membership on the server so that the next screen fetches privilege level 0.
        lapseMembership(A);
        MTanNavigateAppActivity lapsed = Robolectric.buildActivity(MTanNavigateAppActivity.class).setup().get();
        await(() -> helper.getUserprivilegeLevel() == 0 && rows(lapsed) == 3);
        // For a non-member, B's row hides the address, and clicking it leads to unlock with 8003.
        // A's own track stays open.
        assertEquals("已追踪到" + B + "的位置，点击查看", text(row(lapsed, 1), R.id.guanxin_item_content));
        row(lapsed, 1).performClick();
        assertEquals(8003, toUnlock(lapsed));
        row(lapsed, 0).performClick();
        assertEquals("我的轨迹", shadowOf(lapsed).getNextStartedActivity().getStringExtra("title"));
        // With B listed, the footer moves to row 2.
        row(lapsed, 2).findViewById(R.id.btn_add_caringperson).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_unlock).performClick();
        assertEquals(8003, toUnlock(lapsed));
    }

    @Test
    public void friendSettingsRenameAndRemove() {
        MTanNavigateAppActivity main = aWatchesB();
        row(main, 1).findViewById(R.id.guanxin_set).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        // An empty name is refused, and the dialog stays open for the retry below.
        settings.findViewById(R.id.tv_confirm).performClick();
        awaitToast("昵称不能为空");
        ((EditText) settings.findViewById(R.id.et_nickname)).setText("老妈");
        settings.findViewById(R.id.tv_confirm).performClick();
        awaitToast("昵称修改成功");
        await(() -> "老妈".equals(text(row(main, 1), R.id.guanxin_item_name)));

        row(main, 1).findViewById(R.id.guanxin_set).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_remove).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("确定要移除该好友", text(confirm.getWindow().getDecorView(), R.id.message));
        confirm.findViewById(R.id.positive).performClick();
        awaitToast("解除监视关系成功");
        // Removing B leaves only the own row and the footer.
        await(() -> rows(main) == 2);
    }

    // the stand-in has no clock to run a membership out: end it in place
    private void lapseMembership(String phone) throws Exception {
        // Reflection reaches the server's private users map, which is keyed by user id.
        Field users = server.getClass().getDeclaredField("users");
        users.setAccessible(true);
        Object user = ((Map<?, ?>) users.get(server)).get(server.userIdOf(phone));
        Field vipEnd = user.getClass().getDeclaredField("vipEnd");
        vipEnd.setAccessible(true);
        // With vipEnd at 0, the next account fetch reports privilege level 0, which the test then
        // awaits.
        vipEnd.setLong(user, 0);
    }
}
