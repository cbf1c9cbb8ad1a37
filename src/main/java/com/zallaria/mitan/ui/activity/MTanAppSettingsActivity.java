/*
 * Settings screen that links to the about page, three agreement web pages, account deletion and
 * logout. The logout and delete entries are shown only when a user id is stored as the screen is
 * created. Logout and a completed deletion both close the screen with result code 100, so the
 * screen that opened it can react to the signed-out state.
 */
package com.zallaria.mitan.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zallaria.mitan.R;
import com.zallaria.mitan.core.MTanUserAccountHelper;
import com.zallaria.mitan.ui.dialog.MTanCommonDialog;
import com.zallaria.mitan.ui.dialog.MTanDialog;
import com.zallaria.mitan.util.StringUtils;

import java.util.Map;

/**
 * 设置界面
 */
public class MTanAppSettingsActivity extends BaseMTanActivity implements
		View.OnClickListener {

	private TextView tv_about = null;
	private TextView tvLogout = null;
	private TextView tv = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mitan_ui_act_app_setting);
		initView();
	}

	private void initView() {
		TextView tvTitle = this.findViewById(R.id.tv_title);
		tvTitle.setText(R.string.setting);
		
		TextView tvLeft = this.findViewById(R.id.tv_left);
		tvLogout = this.findViewById(R.id.tv_logout);
		TextView tvAboutTanshu = this.findViewById(R.id.tv_about_tanshu);
		TextView tvPrivacyAgreement = this.findViewById(R.id.tv_privacy_agreement);
		TextView tvPrivateProtocal = this.findViewById(R.id.tv_private_protocal);
		TextView tvMembershipProtocal = this.findViewById(R.id.tv_membership_protocal);
		TextView tvDeleleAccount = this.findViewById(R.id.tv_delele_account);
		
		// Visibility is decided once here and onResume does not check again, so a login change
		// while this screen is open shows only after it is recreated.
		if (StringUtils.isBlank(MTanUserAccountHelper.getInstance().getApp_userid())){
			tvLogout.setVisibility(View.GONE);
			tvDeleleAccount.setVisibility(View.GONE);
		}else{
			tvLogout.setVisibility(View.VISIBLE);
			tvDeleleAccount.setVisibility(View.VISIBLE);
		}
		tvAboutTanshu.setOnClickListener(this);
		tvDeleleAccount.setOnClickListener(this);
		tvPrivacyAgreement.setOnClickListener(this);
		tvPrivateProtocal.setOnClickListener(this);
		tvMembershipProtocal.setOnClickListener(this);
		tvLogout.setOnClickListener(this);
		tvLeft.setOnClickListener(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 8004 is the request code used to open the account-deletion screen. When that screen
		// returns 100, the same code is passed on and this screen closes, so the caller sees the
		// same result as after a logout.
		if (requestCode == 8004 && 
				resultCode == 100){
			this.setResult(100);
			this.finish();
		}
	}

	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		// One Intent is built before the switch and filled in only by the branches that start
		// another screen.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.tv_about_tanshu: {
			intent.setClass(this, MTanAppAboutActivity.class);
			this.startActivity(intent);
			break;
		}
		case R.id.tv_delele_account:{
			intent.setClass(this, MTanAccountDeletectivity.class);
			this.startActivityForResult(intent, 8004);
			break;
		}
		case R.id.tv_logout:{
			String tipStr = "确认要退出登录吗？";
			MTanCommonDialog.createAndShowDialog(MTanAppSettingsActivity.this, tipStr, "退出登录", "取消",
					new MTanDialog.MTanDialogCB() {
						
						@Override
						public void onDialogPositive(View view,
								Map<String, String> params) {
							// Clears the in-memory account first, then blanks the stored user id
							// and phone number in the shared preferences file, committing each
							// value separately, before returning 100 to the caller.
							MTanUserAccountHelper.getInstance().accountLogout();
							SharedPreferences sp = getSharedPreferences("SUBLIME_MITAN_SP_FILE", Context.MODE_PRIVATE);
							sp.edit().putString("usrid", "").commit();
							sp.edit().putString("phonenum", "").commit();
							MTanAppSettingsActivity.this.setResult(100);
							MTanAppSettingsActivity.this.finish();
						}
						
						@Override
						public void onDialogCancel() {
							
						}
					});
			break;
		}
		case R.id.tv_left:
			this.finish();
			break;
		case R.id.tv_privacy_agreement:{
			// Each agreement entry opens the shared web view screen, passing the page address and
			// the title as the "url" and "title" extras.
			intent.setClass(this, MTanWebViewActivity.class);
			intent.putExtra("url", "https://www.sample-host.example/MTan/static/zprivateagreement.html");
			intent.putExtra("title", this.getResources().getString(R.string.privacy_agreement));
			startActivity(intent);
			break;
		}
		case R.id.tv_private_protocal:{
			intent.setClass(this, MTanWebViewActivity.class);
			intent.putExtra("url", "https://www.sample-host.example/MTan/static/zusragreement.html");
			intent.putExtra("title", this.getResources().getString(R.string.private_protocal));
			startActivity(intent);
			break;
		}
		case R.id.tv_membership_protocal:{
			intent.setClass(this, MTanWebViewActivity.class);
			intent.putExtra("url", "https://www.sample-host.example/MTan/static/zpayusragreement.html");
			intent.putExtra("title", "密探付费会员服务协议" );
			startActivity(intent);
			break;
		}
		default:
			break;
		}
	}
}
