package com.zallaria.mitan.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.PopupWindow;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.zallaria.mitan.MitanTestSupport;
import com.zallaria.mitan.R;
import com.zallaria.mitan.core.MTanShareOperation;
import com.zallaria.mitan.ui.activity.MTanNavigateAppActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Opens the share popup from the Me tab and checks that only choosing a platform records a share.
 */
public class MTanSharePopupWinTest extends MitanTestSupport {

    private static PopupWindow openShare(MTanNavigateAppActivity main) {
        main.findViewById(R.id.find_tab_me).performClick();
        main.findViewById(R.id.mine_share_tv).performClick();
        // The popup is not a dialog, so it is found through the application's shadow.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup instanceof MTanSharePopupWin && popup.isShowing());
        return popup;
    }

    @Test
    public void meTabSharesTheDefaultContentToTheChosenPlatform() {
        // Share history is static, so it is cleared first; otherwise shares from other tests would
        // count in the size checks.
        ShareAction.clearShareHistory();
        MTanNavigateAppActivity main = Robolectric.buildActivity(MTanNavigateAppActivity.class).setup().get();
        PopupWindow popup = openShare(main);
        popup.getContentView().findViewById(R.id.tv_share_circle).performClick();
        // Choosing a platform closes the popup and records exactly one share with the default
        // content's URL.
        assertFalse(popup.isShowing());
        assertEquals(1, ShareAction.getShareHistory().size());
        ShareAction shared = ShareAction.getShareHistory().get(0);
        assertEquals(SHARE_MEDIA.WEIXIN_CIRCLE, shared.getPlatform());
        assertEquals(MTanShareOperation.genDefaultShareContent(main).getUrl(), shared.getMedia().getUrl());

        popup = openShare(main);
        popup.getContentView().findViewById(R.id.tv_share_cancel).performClick();
        assertFalse(popup.isShowing());
        // Cancel closes the popup without sharing, so the history stays at one.
        assertEquals(1, ShareAction.getShareHistory().size());
    }
}
