package com.zallaria.mitan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.pro.jum.core.utils.DeviceUtil;
import com.zallaria.mitan.R;
import com.zallaria.mitan.util.ToastUtils;

/**
 * 寻物定位设置
 */
public class MTanLocationSettingsActivity extends BaseMTanActivity implements View.OnClickListener {
    private TextView tvGoBack = null;
    private TextView tvTitle = null;
    private TextView tvGpsState = null;
    private TextView tvOpenLocationSettings = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mitan_ui_act_location_settings);
        initViews();
    }

    @Override
    protected void onResume() {
        // Refreshing here keeps the text current after the user returns from the system location
        // settings.
        super.onResume();
        updateGpsState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initViews() {
        tvGoBack = findViewById(R.id.tv_left);
        tvTitle = findViewById(R.id.tv_title);
        tvGpsState = findViewById(R.id.tv_gps_state);
        tvOpenLocationSettings = findViewById(R.id.tv_open_location_settings);

        tvTitle.setText("寻物定位设置");

        tvGoBack.setOnClickListener(this);
        tvOpenLocationSettings.setOnClickListener(this);
    }

    private void updateGpsState() {
        // The text follows DeviceUtil.isSupportGPS alone.
        if (DeviceUtil.isSupportGPS(this)) {
            tvGpsState.setText("GPS定位已开启");
        } else {
            tvGpsState.setText("GPS定位未开启");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_left:
                finish();
                break;
            case R.id.tv_open_location_settings: {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // Some devices have no activity for this action. startActivity then throws, and a
                // toast is shown instead of crashing.
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.showToast(this, "无法打开系统定位设置");
                }
                break;
            }
        }
    }
}
