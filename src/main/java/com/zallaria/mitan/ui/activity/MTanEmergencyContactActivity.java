/*
 * Lists the user's emergency contacts from the server and lets the user add, delete or pick one.
 * The list is fetched in onCreate and fetched again after every successful add or delete, and the
 * view toggles between the RecyclerView and an empty-state layout. Row actions come back through
 * onItemOPeration, where the position value chooses between opening the add dialog, confirming a
 * delete, or returning the chosen contact to the caller via setResult. Its onActivityResult fills
 * the add dialog's number field the same way MTanEmergencyCallActivity does, for requests 8001 and
 * 8002.
 */
package com.zallaria.mitan.ui.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zallaria.mitan.R;
import com.zallaria.mitan.core.MTanUserAccountHelper;
import com.zallaria.mitan.net.http.MTanHttpExecuter;
import com.zallaria.mitan.net.http.PluginHttpListener;
import com.zallaria.mitan.net.http.PluginHttpProtocol;
import com.zallaria.mitan.ui.adapter.BaseRecycleViewAdapter;
import com.zallaria.mitan.ui.adapter.MTanEmergencyContactItemAdapter;
import com.zallaria.mitan.ui.dialog.MTanAddContactDialog;
import com.zallaria.mitan.ui.dialog.MTanCommonDialog;
import com.zallaria.mitan.ui.dialog.MTanDialog;
import com.zallaria.mitan.ui.view.SpacesItemDecoration;
import com.zallaria.mitan.util.LogUtils;
import com.zallaria.mitan.util.SizeUtil;
import com.zallaria.mitan.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置紧急联系人
 */
public class MTanEmergencyContactActivity extends BaseMTanActivity implements View.OnClickListener, BaseRecycleViewAdapter.MTanBaseRecycleViewAdapterCB {

    private LinearLayout llNoContact = null;
    private TextView tvGoBack = null;
    private TextView tvAddContact = null;
    private RecyclerView rlEmergencyContactList = null;
    /**
     * Read from the adaptermode extra, default 0, and handed unchanged to the adapter's
     * constructor.
     */
    private int mEmergencyContactAdapterMode = 0;
    private MTanEmergencyContactItemAdapter emergencyContactItemAdapter  = null;
    /**
     * Replaced whenever a new add dialog is opened; onActivityResult only fills it while it is
     * showing.
     */
    private MTanAddContactDialog addContactDialog = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mitan_ui_act_add_contact);

        if(getIntent() != null){
            mEmergencyContactAdapterMode = getIntent().getIntExtra("adaptermode", 0);
        }

        initView();

        // Must follow initView, because the reply callback uses the adapter, the list view and the
        // empty-state layout that initView sets up.
        getAllEmergencyContactList();
    }

    private void initView(){
        TextView tv_title = findViewById(R.id.tv_title);
        tv_title.setText("选择紧急联系人");
        tvGoBack = findViewById(R.id.tv_left);
        tvGoBack.setOnClickListener(this);

        llNoContact = findViewById(R.id.ll_nocontact);

        rlEmergencyContactList = findViewById(R.id.rv_contact);
        // Stays hidden until a reply brings at least one contact.
        rlEmergencyContactList.setVisibility(View.GONE);
        emergencyContactItemAdapter = new MTanEmergencyContactItemAdapter(this, null, mEmergencyContactAdapterMode, this);
        rlEmergencyContactList.setAdapter(emergencyContactItemAdapter);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        rlEmergencyContactList.setLayoutManager(mLayoutManager);

        // 15 dp converted to pixels for the gap between rows.
        SpacesItemDecoration decoration=new SpacesItemDecoration(SizeUtil.pxFormDip(15,this));
        rlEmergencyContactList.addItemDecoration(decoration);

        tvAddContact = findViewById(R.id.tv_add);
        tvAddContact.setOnClickListener(this);
    }

    /**
     * Only a RESULT_OK result with a showing dialog fills its number field; other RESULT_OK
     * results give the empty-number toast, and cancelled results do nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String telePhonenum = "";
        if (requestCode == 8001 && resultCode == RESULT_OK) {
            if (data != null && addContactDialog != null && addContactDialog.isShowing()) {
                ContentResolver contentResolver = getContentResolver();
                // Reads the contact row at the returned URI for its _ID, which is then used to
                // select that contact's phone rows.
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
                    // Overwrites on each row, so the last number found is the one shown; none
                    // found leaves the empty string.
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

                addContactDialog.updateInputPhonenum(telePhonenum);
            } else {
                ToastUtils.showToast(this, "手机号码为空");
            }
        } else if(requestCode == 8002 && resultCode == RESULT_OK){
            if(data != null && addContactDialog != null && addContactDialog.isShowing()){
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
        // Dismissing here keeps the dialog from outliving the activity window.
        if(addContactDialog != null){
            addContactDialog.dismiss();
        }
        addContactDialog = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_left:
                finish();
                break;
            case R.id.tv_add:
                // Dismisses any open add dialog before opening a new one, so only one is tracked
                // at a time.
                if(addContactDialog != null){
                    addContactDialog.dismiss();
                    addContactDialog = null;
                }
                addContactDialog = MTanAddContactDialog.createAndShowDialog(this, new MTanDialog.MTanDialogCB() {
                    @Override
                    public void onDialogPositive(View llDialog, Map<String, String> relData) {
                        if(relData != null && relData.containsKey("emergencycall")){
                            String emergencycall= relData.get("emergencycall");
                            addEmergencyContactRequest(MTanEmergencyContactActivity.this, emergencycall);
                        }
                    }

                    @Override
                    public void onDialogCancel() {

                    }
                });
                break;
        }
    }

    /**
     * Here position is an action code, not a row index: 0 opens the add dialog, 1 asks to delete
     * the contact in data, 2 returns that contact to the caller; any other value does nothing.
     */
    @Override
    public void onItemOPeration(View view, int position, Map<String, Object> data) {
        if(position == 0){//添加一个联系人
            addContactDialog = MTanAddContactDialog.createAndShowDialog(this, new MTanDialog.MTanDialogCB() {
                @Override
                public void onDialogPositive(View llDialog, Map<String, String> relData) {
                    if(relData != null && relData.containsKey("emergencycall")){
                        String emergencycall= relData.get("emergencycall");
                        addEmergencyContactRequest(MTanEmergencyContactActivity.this, emergencycall);
                    }
                }

                @Override
                public void onDialogCancel() {

                }
            });
        } else if(position == 1){//删除联系人
            if(data != null){
                // Missing keys give null, and a null mobile is still sent in the delete request
                // once the user confirms.
                final String delmobile = data.containsKey("mobile") ? (String)data.get("mobile") : null;
                final String delname = data.containsKey("name") ? (String)data.get("name") : null;

                MTanCommonDialog.createAndShowDialog(this, "确认要删除该联系人吗？", "确认", "取消", new MTanDialog.MTanDialogCB() {
                            @Override
                            public void onDialogPositive(View llDialog, Map<String, String> relData) {
                                // Runs only after the user confirms; cancelling leaves the list
                                // unchanged.
                                delEmergencyContactRequest(MTanEmergencyContactActivity.this, delmobile, delname);
                            }

                            @Override
                            public void onDialogCancel() {

                            }
                        });
            }
        } else if(position == 2){//选中联系人，返回到前一页
            if(data != null){
                String savemobile = null;
                if(data.containsKey("mobile")){
                    savemobile = (String)data.get("mobile");
                }
                String savename = null;
                if(data.containsKey("name")){
                    savename = (String)data.get("name");
                }

                // With data {name: A, mobile: 123}, this finishes with RESULT_OK and extras
                // phonenum=123 and name=A, the phonenum key the 8002 branch reads.
                Intent intent = new Intent();
                intent.putExtra("phonenum", savemobile);
                intent.putExtra("name", savename);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    /**
     * Fetches the list with the current user id and phone number; called on create and after each
     * successful add or delete to refresh the screen.
     */
    private void getAllEmergencyContactList(){
        final String userid = MTanUserAccountHelper.getInstance().getApp_userid();
        final String phonenum = MTanUserAccountHelper.getInstance().getApp_phonenum();

        MTanHttpExecuter.getEmergencyContactList(this, userid, phonenum, new PluginHttpListener() {
            @Override
            public void onCompleted(String recvStr, int eventCode, int mode) {
                LogUtils.log("getEmergencyContactList -----recvStr: "+recvStr+" ----eventCode:"+eventCode+"--- mode: "+mode);
                String error_msg = "";
                // Only a non-empty reply with eventCode 1 is parsed; anything else reaches the
                // failure toast with an empty error text.
                if(eventCode == 1 && recvStr != null && recvStr.length() != 0){
                    JSONObject jsonObject = PluginHttpProtocol.parseResponeToJson(recvStr);
                    if(jsonObject != null){
                        int status = jsonObject.optInt("status");
                        int errorCode = jsonObject.optInt("result");

                        if(status==0 && errorCode==0){
                            JSONArray jsonArray = jsonObject.optJSONArray("list");
                            // A missing list and an empty list both count as no contacts.
                            if(jsonArray != null && jsonArray.length() > 0){
                                List<Map<String, String>> dataList = null;
                                try {
                                    for(int i=0; i<jsonArray.length(); i++){
                                        JSONObject jsonData = jsonArray.getJSONObject(i);
                                        Map<String, String> dataMap = new HashMap<String, String>();
                                        // optString gives an empty string for a missing field, so
                                        // every row has both keys.
                                        dataMap.put("name", jsonData.optString("name"));
                                        dataMap.put("mobile", jsonData.optString("mobile"));
                                        // Created on the first parsed element, so it stays null if
                                        // the very first element throws.
                                        if(dataList == null){
                                            dataList = new ArrayList<Map<String, String>>();
                                        }

                                        dataList.add(dataMap);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // If nothing was parsed, both views keep their current visibility.
                                if(dataList != null && emergencyContactItemAdapter != null){
                                    llNoContact.setVisibility(View.GONE);
                                    rlEmergencyContactList.setVisibility(View.VISIBLE);
                                    emergencyContactItemAdapter.setDataMapList(dataList);
                                }
                            } else {
                                // Shows the empty-state layout and hides the list; the adapter
                                // keeps its old rows but they are not visible.
                                llNoContact.setVisibility(View.VISIBLE);
                                rlEmergencyContactList.setVisibility(View.GONE);
                            }
                            // Success ends here, whether or not any contacts were found.
                            return;
                        } else if(errorCode == -9){
                            ToastUtils.showToast(MTanEmergencyContactActivity.this, "您没有权限，请购买会员");
                            return;
                        }

                        error_msg = PluginHttpProtocol.parseResponseResultErrorCode(errorCode);
                    }
                }

                // error_msg holds the server code's text only when the reply was parsed; otherwise
                // only the prefix is shown.
                ToastUtils.showToast(MTanEmergencyContactActivity.this, "获取紧急联系人失败 "+error_msg);
            }
        });
    }

    private void delEmergencyContactRequest(final Context ctx, String mobile, String name){
        final String userid = MTanUserAccountHelper.getInstance().getApp_userid();
        // Deletes by user id and mobile; the name argument is not passed to the request.
        MTanHttpExecuter.delEmergencyContract(ctx, userid, mobile, new PluginHttpListener() {
            @Override
            public void onCompleted(String recvStr, int eventCode, int mode) {
                LogUtils.log("delEmergencyContract -----recvStr: "+recvStr+" ----eventCode:"+eventCode+"--- mode: "+mode);
                String error_msg = "";
                if(eventCode == 1 && recvStr != null && recvStr.length() != 0){
                    JSONObject jsonObject = PluginHttpProtocol.parseResponeToJson(recvStr);
                    if(jsonObject != null){
                        int status = jsonObject.optInt("status");
                        int errorCode = jsonObject.optInt("result");
                        if(status==0 && errorCode==0){
                            ToastUtils.showToast(ctx, "删除成功");
                            // Fetches the list again so the deleted row disappears, or the empty
                            // state shows if it was the last one.
                            getAllEmergencyContactList();
                            return;
                        }

                        error_msg = PluginHttpProtocol.parseResponseResultErrorCode(errorCode);
                    }
                }

                // Shown for network failure, unparsable JSON, or any status/result other than 0/0,
                // with the server code's text when parsed.
                ToastUtils.showToast(ctx, "删除失败 "+error_msg);
            }
        });
    }

    private void addEmergencyContactRequest(final Context ctx, String mobile){
        final String userid = MTanUserAccountHelper.getInstance().getApp_userid();

        // Unlike the alarm screen, no check here stops the account's own number before the request
        // is sent.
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
                            // Fetches the list again so the new contact appears.
                            getAllEmergencyContactList();
                            return;
                        } else if(errorCode == -9){
                            ToastUtils.showToast(ctx, "您没有权限，请购买会员");
                            return;
                        }

                        error_msg = PluginHttpProtocol.parseResponseResultErrorCode(errorCode);
                    }
                }

                // error_msg stays empty when the call failed or the body did not parse.
                ToastUtils.showToast(ctx, "添加失败 "+error_msg);
            }
        });
    }
}
