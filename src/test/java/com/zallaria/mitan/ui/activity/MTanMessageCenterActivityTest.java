package com.zallaria.mitan.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zallaria.mitan.MitanTestSupport;
import com.zallaria.mitan.R;
import com.zallaria.mitan.core.MTanUserAccountHelper;
import com.zallaria.mitan.ui.adapter.MTanMessageItemAdapter;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MTanMessageCenterActivityTest extends MitanTestSupport {
    /**
     * A asks to care for B, and the tests switch the signed-in user between the two.
     */
    private static final String A = "13800138000", B = "13900139000";

    private static RecyclerView laidOut(RecyclerView rv) {
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 5000);
        return rv;
    }

    /**
     * Signs the current user out first, so signIn starts from a signed-out state.
     */
    private void switchTo(String phone) {
        MTanUserAccountHelper.getInstance().accountLogout();
        signIn(phone);
    }

    // as A: B is registered and not asked yet; confirming sends the request
    private void aAsksB() {
        MTanAddFriendsActivity add = Robolectric.buildActivity(MTanAddFriendsActivity.class).setup().get();
        ((EditText) add.findViewById(R.id.et_phone_number)).setText(B);
        // The friend box appears only after the typed number has been looked up, hence the wait.
        await(() -> add.findViewById(R.id.ll_friend_info_box).isShown());
        assertEquals("加为好友", ((TextView) add.findViewById(R.id.tv_add_friend_type)).getText().toString());
        add.findViewById(R.id.tv_add_friend_type).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        awaitToast("好友添加成功！");
    }

    // B opens the message center from the caring tab's bell; returns the newest message's status view
    private TextView bsNewestMessage(int messages) {
        switchTo(B);
        MTanNavigateAppActivity main = Robolectric.buildActivity(MTanNavigateAppActivity.class).setup().get();
        main.findViewById(R.id.lingdang_iv).performClick();
        MTanMessageCenterActivity center = Robolectric.buildActivity(MTanMessageCenterActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView rv = center.findViewById(R.id.rv_message);
        await(() -> rv.getAdapter().getItemCount() == messages);
        // Row 0 is the newest message. The list is laid out first so its child views exist.
        assertEquals(A + "请求关心您的位置", ((TextView) laidOut(rv).getChildAt(0).findViewById(R.id.tv_content)).getText().toString());
        return rv.getChildAt(0).findViewById(R.id.tv_status);
    }

    private TextView bsNewestRequest(int messages) {
        TextView status = bsNewestMessage(messages);
        assertEquals("接受", status.getText().toString());
        status.performClick();
        return status;
    }

    // B is asked by A, a member, and refuses; returns the refused request's status
    private TextView bRefusesMemberAsRequest() {
        // B must be registered before A can find and ask B. A then signs in as a member.
        signIn(B);
        MTanUserAccountHelper.getInstance().accountLogout();
        signInAsMember(A);
        aAsksB();
        TextView status = bsNewestRequest(1);
        ShadowDialog.getLatestDialog().findViewById(R.id.handle_request_cancel_bt).performClick();
        await(() -> "已拒绝".equals(status.getText().toString()));
        return status;
    }

    @Test
    public void bRefusesThenAcceptsAndOnlyAcceptingPutsBOnAsList() {
        // With nobody signed in, the message center only shows a toast.
        Robolectric.buildActivity(MTanMessageCenterActivity.class).setup();
        awaitToast("请先登录");

        TextView status = bRefusesMemberAsRequest();
        assertFalse(status.isEnabled());

        switchTo(A);
        aAsksB();                       // refusing left A where A was: B not asked
        TextView again = bsNewestRequest(1);   // the refused request is no longer listed
        ShadowDialog.getLatestDialog().findViewById(R.id.handle_request_ok_bt).performClick();
        await(() -> "已同意".equals(again.getText().toString()));
        assertFalse(again.isEnabled());
        assertEquals("已同意", bsNewestMessage(1).getText().toString());   // reopened

        switchTo(A);
        RecyclerView caring = Robolectric.buildActivity(MTanNavigateAppActivity.class).setup().get()
                .findViewById(R.id.id_recyclerview);
        // A's caring list has three items once B has accepted, with B at position 1.
        await(() -> caring.getAdapter().getItemCount() == 3);
        assertEquals(B, ((TextView) laidOut(caring).getChildAt(1).findViewById(R.id.guanxin_item_name)).getText().toString());
    }

    @Test
    public void emptiedListShowsNoRowAndPullToRefreshOffersTheNextRequest() {
        TextView status = bRefusesMemberAsRequest();
        // The status view's context is the message center activity that built it.
        MTanMessageCenterActivity center = (MTanMessageCenterActivity) status.getContext();
        RecyclerView rv = laidOut(center.findViewById(R.id.rv_message));
        ((MTanMessageItemAdapter) rv.getAdapter()).setBeanMapList(new ArrayList<>());
        assertEquals(0, laidOut(rv).getChildCount());

        switchTo(A);
        aAsksB();
        switchTo(B);
        // Called directly in place of a pull gesture. It must reload the list for B, who is now
        // signed in.
        center.onRefresh();
        await(() -> rv.getAdapter().getItemCount() == 1);
        TextView again = laidOut(rv).getChildAt(0).findViewById(R.id.tv_status);
        assertEquals("接受", again.getText().toString());
        assertTrue(again.isEnabled());
    }
}
