/*
 * Base screen that ties the app's startup flow together. On first use it shows a privacy dialog
 * and records consent in SharedPreferences. It then tells the AMap SDK about the consent and runs
 * the permission checker, and once permissions are granted it starts the location service. While a
 * screen is resumed, it turns the service's location broadcast into calls to onAccountInfoUpdated,
 * which subclasses override to refresh. It also restores a saved login, fetches account details
 * into the shared helper, uploads device info and opens the login screen, and each instance is
 * tracked by MTanActivityCollector from onCreate to onDestroy.
 */
package com.zallaria.mitan.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.amap.api.location.AMapLocationClient;
import com.zallaria.mitan.core.MTanUserAccountHelper;
import com.zallaria.mitan.locate.MTanLocateService;
import com.zallaria.mitan.net.http.MTanHttpExecuter;
import com.zallaria.mitan.net.http.PluginHttpListener;
import com.zallaria.mitan.net.http.PluginHttpProtocol;
import com.zallaria.mitan.tools.MTanPermissionChecker;
import com.zallaria.mitan.ui.dialog.MTanDialog;
import com.zallaria.mitan.ui.dialog.MTanPayPrivateDialog;
import com.zallaria.mitan.util.LogUtils;
import com.zallaria.mitan.util.StringUtils;

import java.util.Map;

import org.json.JSONObject;

public class BaseMTanActivity extends FragmentActivity implements MTanPermissionChecker.PermissionCheckOptCB {

    /**
     * Private preference file shared by every screen; it holds privacyagreed, usrid and phonenum.
     */
    protected SharedPreferences sharePrefs = null;
    /**
     * Created only after privacy consent, so permission and activity results that arrive before
     * then are ignored.
     */
    private MTanPermissionChecker permissionChecker = null;

    // 定位服务每次定位后广播，界面打开时刷新显示
    private BroadcastReceiver locationUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onAccountInfoUpdated();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharePrefs = getSharedPreferences("SUBLIME_MITAN_SP_FILE", Context.MODE_PRIVATE);
        MTanActivityCollector.addActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so only the foreground screen refreshes and each
        // register has exactly one unregister.
        registerReceiver(locationUpdatedReceiver, new IntentFilter(MTanLocateService.ACTION_LOCATION_UPDATED));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(locationUpdatedReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MTanActivityCollector.removeActivity(this);
    }

    /**
     * 首次启动先征得隐私协议同意，再申请权限
     */
    protected void requestPermissionsIfAboveM() {
        // Consent is remembered, so later launches skip the dialog.
        if (sharePrefs.getBoolean("privacyagreed", false)) {
            // 界面首次布局后再检查权限，页面已就绪
            getWindow().getDecorView().post(this::onPrivacyAgreed);
            return;
        }
        MTanPayPrivateDialog.createAndShowDialog(this, new MTanDialog.MTanDialogCB() {
            @Override
            public void onDialogPositive(View v, Map<String, String> elems) {
                // commit writes synchronously, so the flag is stored before the consent is passed
                // on.
                sharePrefs.edit().putBoolean("privacyagreed", true).commit();
                onPrivacyAgreed();
            }

            @Override
            public void onDialogCancel() {
            }
        });
    }

    private void onPrivacyAgreed() {
        // These privacy calls come before the permission check, because that check is what leads
        // to starting MTanLocateService and creating its location client.
        AMapLocationClient.updatePrivacyShow(getApplicationContext(), true, true);
        AMapLocationClient.updatePrivacyAgree(getApplicationContext(), true);
        permissionChecker = new MTanPermissionChecker(this, this);
        permissionChecker.checkPermissions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forwarded so the checker can finish its request; skipped while consent has not yet
        // created the checker.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionChecker != null) {
            permissionChecker.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (permissionChecker != null) {
            permissionChecker.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onPermissionAllowed() {
        onPermissionRequestGrant();
    }

    @Override
    public void onPermissionRefused() {
    }

    /**
     * 权限已全部获取
     */
    public void onPermissionRequestGrant() {
        // With false, a service that is already running is kept, because startService on it only
        // delivers another start command and does not run onCreate again.
        startLocateService(false);
    }

    /**
     * 账号信息已更新
     */
    public void onAccountInfoUpdated() {
    }

    /**
     * 使用保存的账号自动登录
     */
    protected void doAutoLogin() {
        // Both saved values must be non-blank; otherwise nothing happens and the helper keeps
        // whatever it already holds.
        String usrid = sharePrefs.getString("usrid", "");
        String phonenum = sharePrefs.getString("phonenum", "");
        if (StringUtils.isNotBlank(usrid) && StringUtils.isNotBlank(phonenum)) {
            MTanUserAccountHelper.getInstance().setApp_userid(usrid);
            MTanUserAccountHelper.getInstance().setApp_phonenum(phonenum);
            // false keeps this screen open after the refresh.
            requestLatestUserInfo(false);
        }
    }

    protected void uploadDeviceInfo() {
        MTanHttpExecuter.uploadDeviceInfo(this, new PluginHttpListener() {
            @Override
            public void onCompleted(String recvStr, int eventCode, int mode) {
                LogUtils.log("uploadDeviceInfo -----recvStr: " + recvStr + " ----eventCode:" + eventCode);
                JSONObject jsonObject = PluginHttpProtocol.parseResponeToJson(recvStr);
                // Success needs eventCode 1 plus status 0 and result 0. optInt gives 0 for a
                // missing key, so a reply without either field also counts as success.
                if (eventCode == 1 && jsonObject != null && jsonObject.optInt("status") == 0 && jsonObject.optInt("result") == 0) {
                    MTanUserAccountHelper.getInstance().setDevUploadState(1);
                }
            }
        });
    }

    /**
     * 获取最新的账号信息
     * @param finishWithResult 获取后以结果100关闭当前界面（登录界面）
     */
    public void requestLatestUserInfo(final boolean finishWithResult) {
        final MTanUserAccountHelper helper = MTanUserAccountHelper.getInstance();
        MTanHttpExecuter.getUserInfo(this, helper.getApp_userid(), helper.getApp_phonenum(), new PluginHttpListener() {
            @Override
            public void onCompleted(String recvStr, int eventCode, int mode) {
                LogUtils.log("getUserInfo -----recvStr: " + recvStr + " ----eventCode:" + eventCode);
                JSONObject jsonObject = PluginHttpProtocol.parseResponeToJson(recvStr);
                if (eventCode == 1 && jsonObject != null && jsonObject.optInt("status") == 0 && jsonObject.optInt("result") == 0) {
                    JSONObject data = jsonObject.optJSONObject("data");
                    if (data != null) {
                        // optString gives an empty string and optInt gives 0 for a missing key, so
                        // a partial data object overwrites the old nickname, level or expiry with
                        // empty values.
                        helper.setApp_nickname(data.optString("nickname"));
                        helper.setUserprivilegeLevel(data.optInt("level"));
                        helper.setVipetime(data.optString("vipetime"));
                    }
                }
                // Runs after every reply, successful or not, so subclasses refresh even when the
                // request failed.
                onAccountInfoUpdated();
                if (finishWithResult) {
                    // Result 100 is returned whether or not the request succeeded.
                    setResult(100);
                    finish();
                }
            }
        });
    }

    /**
     * 启动定位服务
     * @param restart 先停止再启动（账号变化后）
     */
    public void startLocateService(boolean restart) {
        if (restart) {
            // Stopping first makes the next start create a fresh service, whose onCreate builds a
            // new location client.
            stopLocateService();
        }
        startService(new Intent(this, MTanLocateService.class));
    }

    public void stopLocateService() {
        stopService(new Intent(this, MTanLocateService.class));
    }

    public static void skipToLoginActivity(Activity activity, boolean finishCurrent) {
        Intent intent = new Intent(activity, MTanLoginActivity.class);
        // Request code 8006 identifies the login screen's result in onActivityResult. When
        // finishCurrent is true, the caller finishes at once and so never receives that result.
        activity.startActivityForResult(intent, 8006);
        if (finishCurrent) {
            activity.finish();
        }
    }
}
