/*
 * Lets a signed-in user add a friend by phone number, either typed in or picked from the contacts.
 * Once the field holds more than ten characters and passes validation, the number is sent to the
 * server for a status check, and the reply decides how the info box and its action button look.
 * The button's meaning is kept in addFriendsType: refreshFriendInfoBox sets it and onClick reads
 * it. A click therefore sends an add-friend request only after a check has answered "registered
 * but not a friend". Other states lead to a WeChat share invitation behind an agreement dialog, or
 * leave the button disabled.
 */
package com.zallaria.mitan.ui.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallaria.mitan.R;
import com.zallaria.mitan.core.MTanShareOperation;
import com.zallaria.mitan.core.MTanUserAccountHelper;
import com.zallaria.mitan.net.http.MTanHttpExecuter;
import com.zallaria.mitan.net.http.PluginHttpListener;
import com.zallaria.mitan.net.http.PluginHttpProtocol;
import com.zallaria.mitan.ui.dialog.MTanAgreementDialog;
import com.zallaria.mitan.ui.dialog.MTanCommonDialog;
import com.zallaria.mitan.ui.dialog.MTanDialog;
import com.zallaria.mitan.util.LogUtils;
import com.zallaria.mitan.util.StringUtils;
import com.zallaria.mitan.util.ToastUtils;
import com.zallaria.mitan.util.ToolsUtils;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

import java.util.Map;

import org.json.JSONObject;

/**
 * 添加好友界面
 */
public class MTanAddFriendsActivity extends BaseMTanActivity implements
		View.OnClickListener {

	private ImageView ivGoBack = null;
	private EditText etPhonenum = null;
	private Button btnContactlist = null;
	private TextView tvAddWechat = null; 
	private LinearLayout llFriendInfoBox = null;
	private TextView tvFriendPhonenum = null;
	private TextView tvSharewechat = null;
	/**
	 * Action chosen for the result button: -1 means no check or an unknown result, 0 already
	 * friends, 1 invite by share, 2 send an add request, 3 request already sent; onClick acts only
	 * on -1, 1 and 2.
	 */
	private int addFriendsType = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mitan_ui_act_add_friend);
		
		ivGoBack = this.findViewById(R.id.iv_back);
		etPhonenum = this.findViewById(R.id.et_phone_number);
		
		etPhonenum.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Checks start only when the text is longer than ten characters, so an 11-digit
				// number such as 13800138000 is validated on its eleventh digit. Each later edit
				// that keeps it longer than ten fires another server check, and shorter text hides
				// the info box.
				if (s!=null&&s.length()>10){
					String phonenum = s.toString();
					if (!ToolsUtils.phonenumValidate(phonenum)){
						ToastUtils.showToast(MTanAddFriendsActivity.this, "手机号码有误，请输入正确的手机号");
						llFriendInfoBox.setVisibility(View.GONE);
					}else{
						examinPhonenum(phonenum);
					}
				}else{
					llFriendInfoBox.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		btnContactlist = this.findViewById(R.id.btn_contact_list); 
		tvAddWechat = this.findViewById(R.id.tv_wechat_item);
		llFriendInfoBox = this.findViewById(R.id.ll_friend_info_box);
		tvFriendPhonenum = this.findViewById(R.id.tv_friend_phone_num);
		tvSharewechat = this.findViewById(R.id.tv_add_friend_type);
		
		tvSharewechat.setOnClickListener(this);
		tvAddWechat.setOnClickListener(this);
		btnContactlist.setOnClickListener(this);
		ivGoBack.setOnClickListener(this);
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 8001 matches the request code used by startContact. The picked contact's id is read
		// first, and then each of that contact's phone rows is written into the field in turn. The
		// last row read is the one that stays, and its text change runs the same check as typing.
		if (requestCode == 8001 && 
				resultCode == Activity.RESULT_OK) {
        	ContentResolver contentResolver = getContentResolver();
            Uri contactData = data.getData();
            Cursor cursor = managedQuery(contactData, null, null, null, null);
            cursor.moveToFirst();
            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            String contactId = cursor.getString(cursor
                    .getColumnIndex(ContactsContract.Contacts._ID));
            Cursor phone = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);
            while (phone.moveToNext()) {
                String strPhoneNumber = phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                etPhonenum.setText(strPhoneNumber);
            }
            phone.close();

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
		switch(v.getId()){
		case R.id.btn_contact_list:
			startContact();
			break;
		case R.id.iv_back:
			finish();
			break;
		case R.id.tv_wechat_item:
			showAgreementDialog();
			break;
		case R.id.tv_add_friend_type:{
			
			//分享或加为好友
			if(this.addFriendsType == 1||this.addFriendsType == -1){
				showAgreementDialog();
			}else if(this.addFriendsType == 2){
				String tipStr = this.getResources().getString(R.string.invite_tip_text);
				MTanCommonDialog.createAndShowDialog(this, tipStr, "同意", "取消", 
						new MTanDialog.MTanDialogCB() {
							
							@Override
							public void onDialogPositive(View view, Map<String, String> params) {
								String frienPhonenum = etPhonenum.getText().toString();
								addFriendsRequest(frienPhonenum);
							}
							
							@Override
							public void onDialogCancel() {
								
							}
						});
			}
			break;
		}
			
		default:
			break;
		}
	}
	
	/**
	 * Maps a status code from examinPhonenum onto the info box and the button, and records the
	 * matching addFriendsType. Any other code hides the box and resets the type to -1.
	 */
	private void refreshFriendInfoBox(String phoneNum, int type){
		
		/*
		 *
         *  -2： 非好友未注册
		 -3： 非好友已注册
		 -5： 已经发送过添加好友请求
		 0： 已经是好友
		 */
		if(type == 0){
			//显示信息框
			llFriendInfoBox.setVisibility(View.VISIBLE);
			tvFriendPhonenum.setText(phoneNum);
			
			//是已经添加按钮生效状态
			tvSharewechat.setEnabled(false);
			tvSharewechat.setText("已经添加");
			tvSharewechat.setTextColor(Color.LTGRAY);
			addFriendsType = 0;
			
		}else if(type == -3){
			//显示信息框
			llFriendInfoBox.setVisibility(View.VISIBLE);
			tvFriendPhonenum.setText(phoneNum);
			
			//是加为好友按钮生效状态
			tvSharewechat.setEnabled(true);
			tvSharewechat.setText("加为好友");
			tvSharewechat.setTextColor(getResources().getColor(R.color.colorPrimary));
			addFriendsType = 2;
			
		}else if(type == -5){
			//显示信息框
			llFriendInfoBox.setVisibility(View.VISIBLE);
			tvFriendPhonenum.setText(phoneNum);
			
			//是已发送按钮状态
			tvSharewechat.setEnabled(false);
			tvSharewechat.setText("已发送");
			addFriendsType = 3;
			
		}else if(type == -2){
			//显示信息框
			llFriendInfoBox.setVisibility(View.VISIBLE);
			tvFriendPhonenum.setText(phoneNum);
			
			//是分享微信按钮生效状态
			tvSharewechat.setEnabled(true);
			tvSharewechat.setText("微信邀请");
			tvSharewechat.setTextColor(getResources().getColor(R.color.colorPrimary));
			addFriendsType = 1;
			
		}else{
			//隐藏信息框
			llFriendInfoBox.setVisibility(View.GONE);
			addFriendsType = -1;
		} 
		
	}
	
	/**
	 * Opens the system contact picker; the chosen contact comes back to onActivityResult under
	 * request code 8001.
	 */
	private void startContact() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PICK);
        intent.setData(ContactsContract.Contacts.CONTENT_URI);
        this.startActivityForResult(intent, 8001);
    }

	/**
	 * Shows the agreement dialog; the default web content is shared to WeChat only after the user
	 * agrees. The share callback shows the success toast for every result code it receives.
	 */
	private void showAgreementDialog(){
		MTanAgreementDialog dialog = MTanAgreementDialog.createDialog(this, 
				new MTanDialog.MTanDialogCB() {
					
					@Override
					public void onDialogPositive(View view, Map<String, String> params) {
						goShare(MTanAddFriendsActivity.this, 
								new MTanShareOperation.MTanShareOperationCB() {
									
									@Override
									public void onShareResult(int result, SHARE_MEDIA media) { 
										ToastUtils.showToast(MTanAddFriendsActivity.this, "分享成功");
									}
								}); 
					} 
					
					@Override
					public void onDialogCancel() {
					}
				});
		dialog.show();
	}
	/**
     * 执行分享
     * @param activity
     */
    private void goShare(Activity activity, MTanShareOperation.MTanShareOperationCB cb){ 
   	 
		 // A null activity means nothing is shared and the callback is never called.
		 if (activity== null){
			 return;
		 } 
		 UMWeb web = MTanShareOperation.genDefaultShareContent(this);
		 MTanShareOperation  shareop = new MTanShareOperation(activity);
		 shareop.doShareAction(activity, web, SHARE_MEDIA.WEIXIN, cb);
    }
    
    /**
     * Asks the server about this number for the current user. The reply is ignored unless
     * eventCode is 1, the body is non-empty and it parses to JSON. With status 0, the four known
     * results go to refreshFriendInfoBox and any other result is shown as an error toast. A
     * non-zero status leaves the screen unchanged.
     */
    private void examinPhonenum(final String phoneNum){ 
    	String userid = MTanUserAccountHelper.getInstance().getApp_userid();
    	// Without a stored user id no request is made and the user is asked to log in.
    	if (StringUtils.isBlank(userid)){
    		ToastUtils.showToast(this, "请先登录");
    		return;
    	}
    	//获取好友状态
    	MTanHttpExecuter.examinRegisterUser(this, userid, phoneNum, new PluginHttpListener() {
			
			@Override
			public void onCompleted(String recvStr, int eventCode, int mode) {
				
				LogUtils.log("examinRegisterUser -----recvStr: " + recvStr + " ----eventCode:" + eventCode + "--- mode: " + mode);
				if (eventCode != 1 || recvStr == null || recvStr.length() == 0) {
                    return;
                }
				JSONObject jobj = PluginHttpProtocol.parseResponeToJson(recvStr);
				if (jobj == null){
					return;
				}
				int status = jobj.optInt("status");
                int result = jobj.optInt("result");
                
                if (status == 0){
                	if (result == 0 || result == -2 || result == -3 || result == -5){
                		refreshFriendInfoBox(phoneNum, result);
                	}else{
                		String errorReason = PluginHttpProtocol.parseResponseResultErrorCode(result);
                		ToastUtils.showToast(MTanAddFriendsActivity.this, "请求错误：" + errorReason);
                	}
                	
                }
			}
		});
    }
    
    /**
     * Sends the add request. Status 0 with result 0 shows a success toast and closes the screen,
     * and result -9 reports a missing membership. Every other outcome ends in one failure toast,
     * and on a network failure failreason stays empty.
     */
    private void addFriendsRequest(final String phoneNum){
    	String userid = MTanUserAccountHelper.getInstance().getApp_userid();
    	if (StringUtils.isBlank(userid)){
    		ToastUtils.showToast(this, "请先登录");
    		return;
    	}
    	//发送添加好友请求
    	MTanHttpExecuter.addMonitoringMember(this, userid, phoneNum, new PluginHttpListener() {
			
			@Override
			public void onCompleted(String recvStr, int eventCode, int mode) {
				LogUtils.log("addMonitoringMember -----recvStr: " + recvStr + " ----eventCode:" + eventCode + "--- mode: " + mode);
                String failreason = "";
				// failreason is filled only when a parsed reply carries a result that is not
				// handled above.
				if (eventCode == 1 && recvStr != null && recvStr.length() != 0) {
                    JSONObject jobj = PluginHttpProtocol.parseResponeToJson(recvStr);
                    if (jobj != null) {
                        int status = jobj.optInt("status");
                        int result = jobj.optInt("result");
                        if (status == 0 && result == 0) {
                            ToastUtils.showToast(MTanAddFriendsActivity.this, "好友添加成功！");
                            MTanAddFriendsActivity.this.finish();
                            return;
                        }
                        if (status == 0 && result == -9) {
                        	ToastUtils.showToast(MTanAddFriendsActivity.this, "您没有权限，请购买会员");
                            return;
                        }
                        failreason = PluginHttpProtocol.parseResponseResultErrorCode(result);
                    }
                }
                ToastUtils.showToast(MTanAddFriendsActivity.this, "添加好友失败 " + failreason);
			}
		}); 
    }

	
}
