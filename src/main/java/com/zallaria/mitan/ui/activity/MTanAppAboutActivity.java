package com.zallaria.mitan.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zallaria.mitan.R;
import com.zallaria.mitan.ui.fragment.VersionCheckFragment;
import com.zallaria.mitan.util.ToolsUtils;

/**
 * 关于界面
 */
public class MTanAppAboutActivity extends BaseMTanActivity implements View.OnClickListener {
    private TextView tvGoBack = null;
    private TextView tvTitle = null;
    private TextView tvVersion = null;
    private TextView tvCheckUpdate = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mitan_ui_act_about);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initViews() {
        tvGoBack = findViewById(R.id.tv_left);
        tvTitle = findViewById(R.id.tv_title);
        tvVersion = findViewById(R.id.tv_version);
        tvCheckUpdate = findViewById(R.id.tv_check_update);

        tvTitle.setText("关于");
        // The setContentView in onCreate must run first, otherwise these lookups return null.
        tvVersion.setText("版本 " + ToolsUtils.getVersionStr(this));

        tvGoBack.setOnClickListener(this);
        tvCheckUpdate.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_left:
                finish();
                break;
            case R.id.tv_check_update:
                // Every tap asks the server again. The reply is what MTanDownLoadReceiver later
                // reads as "latestversioninfo".
                VersionCheckFragment.requestLatestVersion(this, false, true);
                break;
        }
    }
}
