package com.zallaria.mitan.ui.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.zallaria.mitan.MitanTestSupport;
import com.zallaria.mitan.R;
import com.zallaria.mitan.core.MTanUserAccountHelper;
import com.zallaria.mitan.net.http.MTanHttpExecuter;
import com.zallaria.mitan.ui.activity.MTanKeFuActivity;
import com.zallaria.mitan.ui.activity.MTanLoginActivity;
import com.zallaria.mitan.ui.activity.MTanNavigateAppActivity;
import com.zallaria.mitan.ui.adapter.TabViewPagerAdapter;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class MeTabFragmentTest extends MitanTestSupport {

    @Test
    public void signedOutMeTabSendsEveryMemberEntryToSignInAndOpensKefu() {
        MTanNavigateAppActivity main = openMeTab();
        assertEquals("点击登录", text(main, R.id.tv_nickname));
        assertEquals("登录后获取更多服务", text(main, R.id.tv_update_username));
        assertEquals("功能未解锁", text(main, R.id.tv_lock));
        // Signed out, each of these entries starts the login screen for result with 8006 instead
        // of its own screen.
        for (int id : new int[] {R.id.iv_msg, R.id.iv_profile_picture, R.id.tv_nickname, R.id.tv_update_username,
                R.id.btn_renewal, R.id.jingji_contact_tv}) {
            main.findViewById(id).performClick();
            ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(MTanLoginActivity.class.getName(), next.intent.getComponent().getClassName());
            assertEquals(8006, next.requestCode);
        }
        // Signed out, the refresh ends at once without leaving the spinner running.
        assertFalse(pullDown(main).isRefreshing());

        main.findViewById(R.id.ll_kefu).performClick();            // 客服 is open to all
        Intent toKefu = shadowOf(main).getNextStartedActivity();
        MTanKeFuActivity kefu = Robolectric.buildActivity(MTanKeFuActivity.class, toKefu).setup().get();
        assertEquals("客服", ((TextView) kefu.findViewById(R.id.tv_title)).getText().toString());
        kefu.findViewById(R.id.tv_left).performClick();
        assertTrue(kefu.isFinishing());
    }

    @Test
    public void memberMeTabShowsTheAccountAndPullToRefreshFetchesItAgain() {
        MTanNavigateAppActivity main = signInAsMember("13900139000");
        main.findViewById(R.id.find_tab_me).performClick();
        assertEquals("13900139000", text(main, R.id.tv_nickname));
        assertEquals("功能已解锁", text(main, R.id.tv_lock));
        assertTrue(text(main, R.id.tv_lock_time).matches("到期时间 \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        // The rename changes only the server's copy and not the cached account, so only a refetch
        // can show 老王.
        boolean[] renamed = {false};                               // renamed from another device
        MTanHttpExecuter.updateUserAccountInfo(main, server.userIdOf("13900139000"), "13900139000", "1",
                Collections.singletonMap("nickname", "老王"), (recvStr, eventCode, mode) -> renamed[0] = true);
        await(() -> renamed[0]);
        SwipeRefreshLayout pull = pullDown(main);
        await(() -> "老王".equals(text(main, R.id.tv_update_username)));
        assertFalse(pull.isRefreshing());
    }

    @Test
    public void nicknameDialogRefusesAnEmptyNameAndSavesAName() {
        signIn("13800138000");
        MTanNavigateAppActivity main = openMeTab();
        main.findViewById(R.id.tv_update_username).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tv_confirm).performClick();
        awaitToast("昵称不能为空");
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.et_nickname)).setText("小明");
        dialog.findViewById(R.id.tv_confirm).performClick();
        assertFalse(dialog.isShowing());
        await(() -> "小明".equals(text(main, R.id.tv_update_username)));
        // Clearing the cached nickname shows that the value awaited below came back from the
        // server, not from the dialog.
        MTanUserAccountHelper.getInstance().setApp_nickname(null);  // the server kept it
        pullDown(main);
        await(() -> "小明".equals(MTanUserAccountHelper.getInstance().getApp_nickname()));

        ActivityController<MTanNavigateAppActivity> left = Robolectric.buildActivity(MTanNavigateAppActivity.class).setup();
        left.get().findViewById(R.id.find_tab_me).performClick();
        left.get().findViewById(R.id.tv_update_username).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.et_nickname)).setText("小红");
        rename.findViewById(R.id.tv_confirm).performClick();
        // The nickname must still reach the account helper when its screen is destroyed before the
        // answer.
        left.pause().stop().destroy();                              // the screen is gone before the answer
        await(() -> "小红".equals(MTanUserAccountHelper.getInstance().getApp_nickname()));
    }

    private static MTanNavigateAppActivity openMeTab() {
        MTanNavigateAppActivity main = Robolectric.buildActivity(MTanNavigateAppActivity.class).setup().get();
        main.findViewById(R.id.find_tab_me).performClick();
        return main;
    }

    private static String text(MTanNavigateAppActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Pulls the Me tab down by a finger; once its spinner settles the layout calls its listener, the tab. */
    private static SwipeRefreshLayout pullDown(MTanNavigateAppActivity main) {
        // Index 2 is the Me tab in the pager's adapter.
        BaseFragment me = ((TabViewPagerAdapter) ((ViewPager) main.findViewById(R.id.view_pager)).getAdapter()).getItem(2);
        SwipeRefreshLayout pull = me.getView().findViewById(R.id.pull_refresh);
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // Four events 20 ms apart with y at 10, 140, 270, 400, a 390 px drag, which is enough
            // for the layout to start refreshing, as asserted below.
            MotionEvent event = MotionEvent.obtain(t, t + i * 20, actions[i], 100, 10 + i * 130, 0);
            pull.dispatchTouchEvent(event);
            event.recycle();
        }
        assertTrue(pull.isRefreshing());
        ((SwipeRefreshLayout.OnRefreshListener) me).onRefresh();   // its animation's end, which needs drawn frames
        return pull;
    }
}
