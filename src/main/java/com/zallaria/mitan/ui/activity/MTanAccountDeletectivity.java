package com.zallaria.mitan.ui.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zallaria.mitan.R;
import com.zallaria.mitan.core.MTanUserAccountHelper;
import com.zallaria.mitan.net.http.MTanHttpExecuter;
import com.zallaria.mitan.net.http.PluginHttpListener;
import com.zallaria.mitan.net.http.PluginHttpProtocol;
import com.zallaria.mitan.ui.dialog.MTanCommonDialog;
import com.zallaria.mitan.ui.dialog.MTanDialog;
import com.zallaria.mitan.util.LogUtils;
import com.zallaria.mitan.util.StringUtils;
import com.zallaria.mitan.util.ToastUtils;

import java.util.Map;

import org.json.JSONObject;

/**
 * 注销账号界面
 */
public class MTanAccountDeletectivity extends BaseMTanActivity implements View.OnClickListener {
    private TextView tvGoBack = null;
    private TextView tvTitle = null;
    private Button btnDeleteAccount = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mitan_ui_act_account_delete);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initViews() {
        tvGoBack = findViewById(R.id.tv_left);
        tvTitle = findViewById(R.id.tv_title);
        btnDeleteAccount = findViewById(R.id.btn_delete_account);

        tvTitle.setText("注销账号");

        tvGoBack.setOnClickListener(this);
        btnDeleteAccount.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_left:
                finish();
                break;
            case R.id.btn_delete_account: {
                String tipStr = "注销后账号数据将被删除且无法恢复，确认注销吗？";
                // The account is deleted only after the positive button; cancel does nothing.
                MTanCommonDialog.createAndShowDialog(MTanAccountDeletectivity.this, tipStr, "确认注销", "取消",
                        new MTanDialog.MTanDialogCB() {

                            @Override
                            public void onDialogPositive(View view, Map<String, String> params) {
                                deleteAccount();
                            }

                            @Override
                            public void onDialogCancel() {

                            }
                        });
                break;
            }
        }
    }

    private void deleteAccount() {
        String userid = MTanUserAccountHelper.getInstance().getApp_userid();
        String phonenum = MTanUserAccountHelper.getInstance().getApp_phonenum();

        // Only userid is required; phonenum is sent even when blank.
        if (StringUtils.isBlank(userid)) {
            ToastUtils.showToast(this, "请先登录");
            return;
        }

        MTanHttpExecuter.deleteAccount(this, userid, phonenum, new PluginHttpListener() {
            @Override
            public void onCompleted(String recvStr, int eventCode, int mode) {
                LogUtils.log("deleteAccount -----recvStr: " + recvStr + " ----eventCode:" + eventCode + "--- mode: " + mode);

                String error = "";
                // eventCode 1 means the server answered. optInt gives 0 for a missing key, so a
                // reply without status and result counts as success.
                if (eventCode == 1 && recvStr != null && recvStr.length() != 0) {
                    JSONObject jsonObject = PluginHttpProtocol.parseResponeToJson(recvStr);
                    if (jsonObject != null) {
                        int status = jsonObject.optInt("status");
                        int result = jsonObject.optInt("result");

                        if (status == 0 && result == 0) {
                            ToastUtils.showToast(MTanAccountDeletectivity.this, "账号已注销");

                            // The local session is cleared and the stored "usrid" and "phonenum"
                            // are blanked, each in its own commit.
                            MTanUserAccountHelper.getInstance().accountLogout();
                            SharedPreferences sp = getSharedPreferences("SUBLIME_MITAN_SP_FILE", Context.MODE_PRIVATE);
                            sp.edit().putString("usrid", "").commit();
                            sp.edit().putString("phonenum", "").commit();

                            // The caller receives result code 100 only on successful deletion.
                            MTanAccountDeletectivity.this.setResult(100);
                            MTanAccountDeletectivity.this.finish();
                            return;
                        }

                        error = PluginHttpProtocol.parseResponseResultErrorCode(result);
                    }
                }

                // Network failures and unparsable replies leave error as "", so only the generic
                // text is shown.
                ToastUtils.showToast(MTanAccountDeletectivity.this, "注销失败 " + error);
            }
        });
    }
}
