/*
 * Shows the emergency alarm screen: a back button, a send button that asks the server to send the
 * alarm SMS, and an add area that opens a dialog for entering an emergency contact number. Both
 * send and add first check for a logged-in user id and route to login when it is blank. The add
 * dialog's number field can be filled from onActivityResult: request 8001 looks up a phone number
 * from a returned contact URI, and request 8002 takes the phonenum extra. Server replies arrive in
 * PluginHttpListener callbacks and are turned into toasts or follow-up dialogs.
 */
package com.zallaria.mitan.ui.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zallaria.mitan.R;
import com.zallaria.mitan.core.MTanUserAccountHelper;
import com.zallaria.mitan.net.http.MTanHttpExecuter;
import com.zallaria.mitan.net.http.PluginHttpListener;
import com.zallaria.mitan.net.http.PluginHttpProtocol;
import com.zallaria.mitan.ui.dialog.MTanAddContactDialog;
import com.zallaria.mitan.ui.dialog.MTanDialog;
import com.zallaria.mitan.ui.dialog.MTanNoContactDialog;
import com.zallaria.mitan.util.LogUtils;
import com.zallaria.mitan.util.StringUtils;
import com.zallaria.mitan.util.ToastUtils;

import java.util.Map;

import org.json.JSONObject;

/**
 * 紧急报警
 */
public class MTanEmergencyCallActivity extends BaseMTanActivity implements View.OnClickListener {

    private TextView tvGoBack = null;
    private ViewGroup ll_addFriends = null;
    /**
     * Latest add-contact dialog; onActivityResult writes a number into it only while it is
     * showing, and onDestroy dismisses it.
     */
    private MTanAddContactDialog addContactDialog = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mitan_ui_act_emergency_call_layout);

        TextView tv_title = findViewById(R.id.tv_title);
        tv_title.setText("紧急报警");
        tvGoBack = findViewById(R.id.tv_left);
        tvGoBack.setOnClickListener(this);

        Button btnSend = findViewById(R.id.btn_now_send);
        btnSend.setOnClickListener(this);

        ll_addFriends = findViewById(R.id.ll_add);
        ll_addFriends.setOnClickListener(this);
    }

    /**
     * Fills the add dialog's number only when the result code is RESULT_OK and the dialog is
     * showing; in other cases with RESULT_OK it shows an empty-number toast, and a cancelled
     * result is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Starts empty, so if the lookup finds no number or throws, the dialog receives an empty
        // string.
        String telePhonenum = "";
        if (requestCode == 8001 && resultCode == RESULT_OK) {
            if (data != null && addContactDialog != null && addContactDialog.isShowing()) {
                ContentResolver contentResolver = getContentResolver();
                // Reads the row at the returned URI to get its _ID, then uses that id to query the
                // contact's phone rows.
                Cursor cursor = managedQuery(data.getData(), null, null, null, null);
                cursor.moveToFirst();
                Cursor phoneCursor = null;
                try {
                    String username = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                    String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));

                    //获取联系人电话号码
                    phoneCursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);
                    // Each pass overwrites the value, so for a contact with two numbers, say A
                    // then B, the dialog receives B.
                    while(phoneCursor.moveToNext()){
                        telePhonenum = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (null != phoneCursor) {
                        phoneCursor.close();
                    }
                }

                // Runs after the finally block, so the dialog is updated even when the lookup
                // threw part way.
                addContactDialog.updateInputPhonenum(telePhonenum);
            } else {
                ToastUtils.showToast(this, "手机号码为空");
            }
        } else if(requestCode == 8002 && resultCode == RESULT_OK){
            if(data != null && addContactDialog != null && addContactDialog.isShowing()){
                // Same extra key that MTanEmergencyContactActivity puts on its result when a
                // contact is picked.
                if(data.hasExtra("phonenum")){
                    telePhonenum = data.getStringExtra("phonenum");
                }

                addContactDialog.updateInputPhonenum(telePhonenum);
            } else {
                ToastUtils.showToast(this, "手机号码为空");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed here so the dialog is not left attached to the window of a destroyed activity.
        if(addContactDialog != null){
            addContactDialog.dismiss();
        }
        addContactDialog = null;
    }

    @Override
    public void onClick(View v) {
        // Read on every click, so a login finished elsewhere takes effect without recreating the
        // screen; the back button works without a user id.
        String userid = MTanUserAccountHelper.getInstance().getApp_userid();

        switch (v.getId()){
            case R.id.tv_left:
                finish();
                break;
            case R.id.ll_add:
                if(StringUtils.isNotBlank(userid)){
                    popupAddContactDialog();
                } else {
                    skipToLoginActivity(this, false);
                }
                break;
            case R.id.btn_now_send:
                if(StringUtils.isNotBlank(userid)){
                    sendEmergencyMessage();
                } else {
                    skipToLoginActivity(this, false);
                }
                break;
        }
    }

    /**
     * The positive callback only acts when the dialog returns a map with the emergencycall key,
     * and passes that number to addEmergencyContactRequest.
     */
    private void popupAddContactDialog(){
        addContactDialog = MTanAddContactDialog.createAndShowDialog(this, new MTanDialog.MTanDialogCB() {
            @Override
            public void onDialogPositive(View llDialog, Map<String, String> relData) {
                if(relData != null && relData.containsKey("emergencycall")){
                    String emergencycall= relData.get("emergencycall");
                    addEmergencyContactRequest(MTanEmergencyCallActivity.this, emergencycall);
                }
            }

            @Override
            public void onDialogCancel() {

            }
        });
    }

    private void sendEmergencyMessage(){
        final String userid = MTanUserAccountHelper.getInstance().getApp_userid();
        final String phonenum = MTanUserAccountHelper.getInstance().getApp_phonenum();
        // Without the account's own phone number no request is made, and the user gets no toast,
        // only a log line.
        if(StringUtils.isBlank(phonenum)){
            LogUtils.log("MTanEmergenyCallActivity ---- phonenum is null ---" );
            return;
        }

        final String type ="2";
        MTanHttpExecuter.sendSmsRequest(this, phonenum, type, userid,  new PluginHttpListener() {
            @Override
            public void onCompleted(String recvStr, int eventCode, int mode) {
                LogUtils.log("sendSmsRequest -----recvStr: "+recvStr+" ----eventCode:"+eventCode+"--- mode: "+mode);
                // A reply is parsed only when eventCode is 1 and the body is non-empty; anything
                // else goes to the failure toast below.
                if(eventCode == 1 && recvStr != null && recvStr.length() != 0){
                    JSONObject jsonObject = PluginHttpProtocol.parseResponeToJson(recvStr);
                    if(jsonObject != null){
                        int status = jsonObject.optInt("status");
                        int result = jsonObject.optInt("result");
                        if(status==0 && result==0){
                            ToastUtils.showToast(MTanEmergencyCallActivity.this, "已经发送成功");
                            return;
                        } else if(status==0 && result==-2){//无紧急联系人信息，返回该code
                            // Its positive button opens the same add-contact dialog as the add
                            // area, so the user can add a contact and then send again.
                            MTanNoContactDialog.createDialog(MTanEmergencyCallActivity.this, new MTanDialog.MTanDialogCB() {
                                @Override
                                public void onDialogPositive(View llDialog, Map<String, String> relData) {
                                    popupAddContactDialog();
                                }

                                @Override
                                public void onDialogCancel() {

                                }
                            }).show();
                            return;
                        }
                    }
                }

                // Reached for network failure, unparsable JSON, and any status/result pair other
                // than 0/0 and 0/-2.
                ToastUtils.showToast(MTanEmergencyCallActivity.this, "发送失败，请重新发送");
            }
        });
    }

    private void addEmergencyContactRequest(final Context ctx, String mobile){
        final String userid = MTanUserAccountHelper.getInstance().getApp_userid();
        final String phonenum = MTanUserAccountHelper.getInstance().getApp_phonenum();

        // Rejects the account's own number; a blank mobile is not stopped here and still goes to
        // the server.
        if(StringUtils.isNotBlank(mobile) && mobile.equals(phonenum)){
            ToastUtils.showToast(this, "您不能添加自己为联系人！");
            return;
        }

        MTanHttpExecuter.addEmergencyContract(ctx, userid, mobile, new PluginHttpListener() {
            @Override
            public void onCompleted(String recvStr, int eventCode, int mode) {
                LogUtils.log("addEmergencyContract -----recvStr: "+recvStr+" ----eventCode:"+eventCode+"--- mode: "+mode);
                String error_msg = "";
                if(eventCode == 1 && recvStr != null && recvStr.length() != 0){
                    JSONObject jsonObject = PluginHttpProtocol.parseResponeToJson(recvStr);
                    if(jsonObject != null){
                        int status = jsonObject.optInt("status");
                        int errorCode = jsonObject.optInt("result");
                        if(status==0 && errorCode==0){
                            ToastUtils.showToast(ctx, "添加成功");
                            return;
                        } else if(errorCode == -9){
                            ToastUtils.showToast(ctx, "您没有权限，请购买会员");
                            return;
                        }

                        // Only set when the body parsed; for a failed call error_msg stays empty
                        // and the toast shows just the prefix.
                        error_msg = PluginHttpProtocol.parseResponseResultErrorCode(errorCode);
                    }
                }

                ToastUtils.showToast(ctx, "添加失败 "+error_msg);
            }
        });
    }
}
