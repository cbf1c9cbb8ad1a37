/*
 * Hosts the main screen, where three tab views switch a NonSwipeableViewPager whose pages are
 * BaseFragment instances from TabViewPagerAdapter. onCreate asks for permissions through the base
 * class and counts launches in sharePrefs. When onPermissionRequestGrant runs, every fragment is
 * told first; then auto-login, the version check and, if not yet done, the device upload run, and
 * finally every fragment is refreshed. Results from other screens and the first tab's version
 * check also lead to account refreshes, the locate service and the update dialog.
 */
package com.zallaria.mitan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.zallaria.mitan.R;
import com.zallaria.mitan.core.MTanUserAccountHelper;
import com.zallaria.mitan.core.checker.PluginSignItem;
import com.zallaria.mitan.ui.adapter.TabViewPagerAdapter;
import com.zallaria.mitan.ui.fragment.BaseFragment;
import com.zallaria.mitan.ui.fragment.VersionCheckFragment;
import com.zallaria.mitan.ui.view.NonSwipeableViewPager;
import com.zallaria.mitan.util.ToolsUtils;

import java.util.List;

public class MTanNavigateAppActivity extends BaseMTanActivity implements View.OnClickListener {

    private NonSwipeableViewPager   mViewPager                      = null;
    private LinearLayout            ll_tab_caring                   = null;
    private LinearLayout            ll_tab_locate                   = null;
    private LinearLayout            ll_tab_me                       = null;

    private List<BaseFragment>      mFragmentList                   = null;
    private BaseFragment            currentFragment = null;
    private TabViewPagerAdapter     viewPagerAdapter    = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mitan_ui_act_navigate_layout);
        requestPermissionsIfAboveM();
        initView();
    }

    private void initView() {
        mViewPager          = findViewById(R.id.view_pager);
        // A limit of 4 is above the three tab indexes used in onClick, so switching tabs keeps
        // every page's fragment in place instead of tearing it down.
        mViewPager.setOffscreenPageLimit(4);

        this.viewPagerAdapter = new TabViewPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(this.viewPagerAdapter);
        this.currentFragment    = this.viewPagerAdapter.getCurrentFragment();

        ll_tab_caring       = findViewById(R.id.find_tab_careing);
        ll_tab_locate       = findViewById(R.id.find_tab_locate);
        ll_tab_me           = findViewById(R.id.find_tab_me);

        // Marks the first tab as selected to match page 0, which the pager shows first.
        ll_tab_caring.setSelected(true);

        ll_tab_caring.setOnClickListener(this);
        ll_tab_locate.setOnClickListener(this);
        ll_tab_me.setOnClickListener(this);

        int entercounts = sharePrefs.getInt("entercounts", 0);
        // The pre-increment stores the old count plus one; a first launch reads 0 and stores 1.
        sharePrefs.edit().putInt("entercounts", ++entercounts).commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only these exact request and result code pairs are acted on; any other pair is ignored.
        // 8006 also starts the locate service after the refresh, while 8003 with 200 fetches the
        // user info again.
        if(requestCode == 8005 && resultCode == 100) {
            onAccountInfoUpdated();
        }else if(requestCode == 8006 && resultCode == 100) {
            onAccountInfoUpdated();

            this.startLocateService(true);
        }else if(requestCode == 8003 && resultCode == 200) {
            requestLatestUserInfo(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the locate service that the 8006 result may have started.
        this.stopLocateService();
    }

    @Override
    public void onPermissionRequestGrant() {
        super.onPermissionRequestGrant();

        if(this.viewPagerAdapter != null) {
            int size = this.viewPagerAdapter.getCount();
            for(int i = 0;i < size;i++) {
                BaseFragment fragment = this.viewPagerAdapter.getItem(i);
                // Every page is told about the grant before the login and upload steps below run.
                fragment.permissionGranted();
            }
        }

        //登录条件
        doAutoLogin();

        requestLatestVersion();

        //上传设备信息
        int uploadDeviceFlag = MTanUserAccountHelper.getInstance().getDevUploadState();
        // Uploads the device info only while the stored state is 0 or below.
        if(uploadDeviceFlag <= 0) {
            this.uploadDeviceInfo();
        }

        // Ends with a refresh of every fragment, so the pages show whatever account state the
        // steps above left.
        onAccountInfoUpdated();

    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.find_tab_careing:
                // Passing false switches the page at once, without the scroll animation.
                mViewPager.setCurrentItem(0, false);
                currentFragment = this.viewPagerAdapter.getCurrentFragment();

                ll_tab_caring.setSelected(true);
                ll_tab_locate.setSelected(false);
                ll_tab_me.setSelected(false);

                // A version check is done only on this tab and only when version info is stored. A
                // newer, readable version (not -1) opens the update dialog; otherwise the stored
                // info is cleared. For example, if the latest version converts to 5 and the
                // current one to 4, the dialog opens; if both convert to 5, the info is dropped,
                // so later taps skip the check.
                PluginSignItem signedItem = MTanUserAccountHelper.getInstance().getLatestAppVersionSignedInfo();
                if(signedItem != null) {
                    String latestVersion        = signedItem.getVersion();
                    String currentAppVersionStr = ToolsUtils.getVersionStr(this);

                    int latest_version_code     = ToolsUtils.convertVersionStr2Int(latestVersion);
                    int current_version_code    = ToolsUtils.convertVersionStr2Int(currentAppVersionStr);

                    if(latest_version_code != -1 && latest_version_code > current_version_code) {
                        Bundle bundle = new Bundle();
                        bundle.putString("latestversion", latestVersion);
                        bundle.putString("dlurl", signedItem.getUrl());
                        bundle.putString("versioncontent", signedItem.getVersioncontent());
                        bundle.putString("forceupdate", signedItem.getBforce());
                        // The crc32 value is passed to the dialog as a string, alongside the
                        // version, the download url, the version text and the force flag.
                        bundle.putString("crc32", String.valueOf(signedItem.getCrc32()));
                        VersionCheckFragment versionCheckFragment = VersionCheckFragment.createVersionCheckDialog(bundle);

                        versionCheckFragment.checkLatestVersion(this);
                    }else {
                        MTanUserAccountHelper.getInstance().setLatestAppVersionSignedInfo(null);
                    }
                }
                break;

            case R.id.find_tab_locate:
                mViewPager.setCurrentItem(1, false);
                currentFragment = this.viewPagerAdapter.getCurrentFragment();

                ll_tab_caring.setSelected(false);
                ll_tab_locate.setSelected(true);
                ll_tab_me.setSelected(false);
                break;
            case R.id.find_tab_me:
                mViewPager.setCurrentItem(2, false);
                currentFragment = this.viewPagerAdapter.getCurrentFragment();

                ll_tab_caring.setSelected(false);
                ll_tab_locate.setSelected(false);
                ll_tab_me.setSelected(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onAccountInfoUpdated() {
        super.onAccountInfoUpdated();

        if(this.viewPagerAdapter != null) {
            int size = this.viewPagerAdapter.getCount();
            for(int i = 0;i < size;i++) {
                BaseFragment fragment = this.viewPagerAdapter.getItem(i);
                fragment.refresh();
            }
        }
    }

    private void requestLatestVersion() {
        // Both flags are passed as false here, when asking VersionCheckFragment for the latest
        // version after permissions are granted.
        VersionCheckFragment.requestLatestVersion(this, false, false);
    }
}
