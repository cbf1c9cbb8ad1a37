package com.zallaria.mitan.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.zallaria.mitan.MitanTestSupport;
import com.zallaria.mitan.R;
import com.zallaria.mitan.ui.adapter.TabViewPagerAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MTanNavigateAppActivityTest extends MitanTestSupport {

    @Test
    public void launcherTabsSelectAndShowTheirFragment() {
        // the launcher as the manifest declares it
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.zallaria.mitan");
        assertNotNull(launch);
        assertEquals(MTanNavigateAppActivity.class.getName(), launch.getComponent().getClassName());

        MTanNavigateAppActivity activity = Robolectric.buildActivity(MTanNavigateAppActivity.class, launch).setup().get();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        TabViewPagerAdapter adapter = (TabViewPagerAdapter) pager.getAdapter();
        int[] tabs = {R.id.find_tab_careing, R.id.find_tab_locate, R.id.find_tab_me};
        int[] marks = {R.id.id_recyclerview, R.id.tv_locate_addr, R.id.tv_nickname};

        // Going from the last tab to the first, each click moves away from the page the previous
        // click showed.
        for (int i = tabs.length - 1; i >= 0; i--) {
            activity.findViewById(tabs[i]).performClick();
            assertEquals(i, pager.getCurrentItem());
            for (int j = 0; j < tabs.length; j++) {
                // Exactly one tab is selected: the one just clicked.
                assertEquals(i == j, activity.findViewById(tabs[j]).isSelected());
            }
            // Each fragment is recognised by a view only its layout contains.
            View fragmentView = adapter.getItem(i).getView();
            assertNotNull(fragmentView);
            assertTrue(fragmentView.isShown());
            assertNotNull(fragmentView.findViewById(marks[i]));
        }
        TextView nickname = adapter.getItem(2).getView().findViewById(R.id.tv_nickname);
        // When signed out, the me tab's nickname shows the sign-in prompt.
        assertEquals("点击登录", nickname.getText().toString());
        assertFalse(activity.isFinishing());
    }
}
