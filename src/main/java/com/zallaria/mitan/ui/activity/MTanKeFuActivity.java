/*
 * Shows a customer service page with the title set to 客服 and a back button that closes it.
 */
package com.zallaria.mitan.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zallaria.mitan.R;

/**
 * 客服页面
 */

public class MTanKeFuActivity extends BaseMTanActivity implements View.OnClickListener {
    private TextView tvGoBack;
    private TextView tvTitle = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mitan_ui_act_kefu);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initViews() {
        tvGoBack = findViewById(R.id.tv_left);
        tvTitle = findViewById(R.id.tv_title);

        tvGoBack.setOnClickListener(this);
        tvTitle.setText("客服");
    }

    @Override
    public void onClick(View v) {
        // Only the back button is handled; clicks from any other view are ignored.
        switch (v.getId()) {
            case R.id.tv_left:
                finish();
                break;
        }
    }
}
