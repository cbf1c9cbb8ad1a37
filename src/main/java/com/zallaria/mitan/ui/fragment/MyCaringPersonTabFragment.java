/*
 * Shows the signed-in user's list of cared-for people in a pull-to-refresh list, and lets the user
 * rename or remove an entry, open the emergency-call screen or open the message center. setupUI
 * seeds the adapter with the user's own entry. getUserMonitoringMemberList then fetches the list
 * from the server, parses each JSON item into a bean and hands the converted maps to the adapter.
 * Renaming and removing each send their own request, and on success reload the list through
 * updateCaringPeopleList. Every request reads the user id from MTanUserAccountHelper; when it is
 * blank, the list is cleared or the action is skipped and no request is sent.
 */
package com.zallaria.mitan.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zallaria.mitan.R;
import com.zallaria.mitan.core.MTanUserAccountHelper;
import com.zallaria.mitan.data.MTanUserFriendLocationBean;
import com.zallaria.mitan.net.http.MTanHttpExecuter;
import com.zallaria.mitan.net.http.PluginHttpListener;
import com.zallaria.mitan.net.http.PluginHttpProtocol;
import com.zallaria.mitan.ui.activity.BaseMTanActivity;
import com.zallaria.mitan.ui.activity.MTanEmergencyCallActivity;
import com.zallaria.mitan.ui.activity.MTanMessageCenterActivity;
import com.zallaria.mitan.ui.adapter.BaseRecycleViewAdapter;
import com.zallaria.mitan.ui.adapter.MTanCaringPersonItemAdapter;
import com.zallaria.mitan.ui.dialog.MTanCommonDialog;
import com.zallaria.mitan.ui.dialog.MTanDialog;
import com.zallaria.mitan.ui.view.SpacesItemDecoration;
import com.zallaria.mitan.util.LogUtils;
import com.zallaria.mitan.util.SizeUtil;
import com.zallaria.mitan.util.StringUtils;
import com.zallaria.mitan.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for two things: clicks on the SOS button and the bell icon, and
 * pull-to-refresh gestures from the SwipeRefreshLayout.
 */
public class MyCaringPersonTabFragment extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Its spinner is stopped only by a load started with stopfresh true, or directly by onRefresh
     * when no user is signed in.
     */
    private SwipeRefreshLayout swipeRefreshLayout = null;
    private RecyclerView rl_caringPeople = null;
    private Button btn_sos = null;
    private ImageView ivMessageCenter = null;

    /**
     * Stays null until setupUI runs, which is why the network callbacks check it before handing
     * over data.
     */
    private MTanCaringPersonItemAdapter caringItemAdapter = null;

    /**
     * The Android framework needs a public no-argument constructor to recreate a fragment;
     * newInstance only wraps it.
     */
    public MyCaringPersonTabFragment(){

    }

    public static MyCaringPersonTabFragment newInstance(){
        return new MyCaringPersonTabFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // currentView and isFragmentViewCreated come from BaseFragment; the flag is set only after
        // setupUI has bound every view and listener.
        currentView = inflater.inflate(R.layout.mitan_ui_fragment_caringperson, container, false);
        setupUI(currentView);


        isFragmentViewCreated = true;
        // Passes false because no swipe gesture started this load, so there is no spinner to stop.
        getUserMonitoringMemberList(false);

        return currentView;
    }

    private void setupUI(View rootview){

        swipeRefreshLayout = rootview.findViewById(R.id.pull_refresh);
        rl_caringPeople = rootview.findViewById(R.id.id_recyclerview);
        btn_sos = rootview.findViewById(R.id.guanxin_sos);
        ivMessageCenter = rootview.findViewById(R.id.lingdang_iv);

        // The adapter starts with a single entry from genUserSelfData so the list shows something
        // before any reply. Later replies go through convertToMapList and setDataMapList.
        Map<String, String> userSelfMap = MTanCaringPersonItemAdapter.genUserSelfData();
        List<Map<String, String>> dataMapList = new ArrayList<>();
        dataMapList.add(userSelfMap);
        caringItemAdapter = new MTanCaringPersonItemAdapter(getActivity(), dataMapList, new BaseRecycleViewAdapter.MTanBaseRecycleViewAdapterCB(){
            @Override
            public void onItemOPeration(View itemV, int tag, Map<String, Object> itemData){
                // Tag 1 edits a nickname and needs both keys present. A null value becomes an
                // empty string before it is sent to the server.
                if (tag == 1) { //edit nickname
                    if (itemData!= null && itemData.containsKey("mobile") && itemData.containsKey("nickname")){
                        String userPhoneNum = itemData.get("mobile") == null ? "" : (String)itemData.get("mobile");
                        String userNickName = itemData.get("nickname") == null ? "" : (String)itemData.get("nickname");
                        updateMonitoringMemNickname(userNickName, userPhoneNum);
                    }

                }
                else if (tag == 2){
                    // Tag 2 removes a friend after the user confirms in a dialog. The number is
                    // final so the dialog callback can capture it. Cancelling does nothing, and
                    // any other tag is ignored.
                    if (itemData!= null && itemData.containsKey("mobile")){
                        final String userPhoneNum = itemData.get("mobile") == null ? "" : (String)itemData.get("mobile");
                        MTanCommonDialog.createAndShowDialog(getActivity(), "确定要移除该好友", "确认", "取消", new MTanDialog.MTanDialogCB() {
                            @Override
                            public void onDialogPositive(View dialogV, Map<String, String> dialogData) {
                                delelteMonitoringRelative(userPhoneNum);
                            }

                            @Override
                            public void onDialogCancel() {

                            }
                        });
                    }
                }
            }
        });
        rl_caringPeople.setAdapter(caringItemAdapter);


        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        rl_caringPeople.setLayoutManager(mLayoutManager);
        // Converts 15 dp into pixels for the spacing between rows.
        SpacesItemDecoration decoration = new SpacesItemDecoration(SizeUtil.pxFormDip(15,getContext()));
        rl_caringPeople.addItemDecoration(decoration);

        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        swipeRefreshLayout.setOnRefreshListener(this);

        btn_sos.setOnClickListener(this);
        ivMessageCenter.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // The uid is only checked for the bell icon; the SOS button opens the emergency-call
        // screen even when no user is signed in.
        String uid = MTanUserAccountHelper.getInstance().getApp_userid();

        switch (v.getId()) {
            case R.id.guanxin_sos:{
                Intent i = new Intent();
                i.setClass(getContext(), MTanEmergencyCallActivity.class);
                startActivity(i);
            }
            break;

            case R.id.lingdang_iv:{
                if (StringUtils.isNotBlank(uid)) {
                    Intent i = new Intent();
                    i.setClass(getContext(), MTanMessageCenterActivity.class);
                    startActivity(i);
                }
                else{
                    // Without a user id, the message center is not opened and the user is sent to
                    // login.
                    BaseMTanActivity.skipToLoginActivity(MyCaringPersonTabFragment.this.getActivity(), false);
                }
            }
            break;
        }
    }

    @Override
    public void onRefresh() {

        // Asks the host activity to reload the user info only when it is a BaseMTanActivity; any
        // other host skips this step.
        if (getActivity() instanceof BaseMTanActivity){
            ((BaseMTanActivity)getActivity()).requestLatestUserInfo(false);
        }

        if (StringUtils.isNotBlank(MTanUserAccountHelper.getInstance().getApp_userid())){
            getUserMonitoringMemberList(true);
        }
        else {
            // When no user is signed in, no request will run to stop the spinner, so it is stopped
            // here.
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void refresh() {
        // Reloads without touching the spinner, because this path is not started by a swipe.
        super.refresh();
        getUserMonitoringMemberList(false);
    }


    /**
     * Called after a successful rename or delete so the list shows the server's current state.
     */
    private void updateCaringPeopleList(){
        getUserMonitoringMemberList(false);
    }

    /**
     * stopfresh is true only when called from onRefresh, and it decides whether the reply stops
     * the spinner. With a blank uid, the adapter gets an empty converted list and no request is
     * sent.
     */
    private void getUserMonitoringMemberList(final boolean stopfresh){
        String uid = MTanUserAccountHelper.getInstance().getApp_userid();
        String phoneNum = MTanUserAccountHelper.getInstance().getApp_phonenum();
        if (StringUtils.isBlank(uid)){
            if (stopfresh){
                swipeRefreshLayout.setRefreshing(false);
            }
            if (caringItemAdapter != null){
                caringItemAdapter.setDataMapList(MTanCaringPersonItemAdapter.convertToMapList(new ArrayList<MTanUserFriendLocationBean>()));
            }
            return;
        }

        MTanHttpExecuter.getMonitoringMemberList(getContext(), uid, phoneNum, new PluginHttpListener() {
            @Override
            public void onCompleted(String recvStr, int eventCode, int mode) {
                LogUtils.log("getMonitoringMemberList -----recvStr: " + recvStr + " ----eventCode:" + eventCode + "--- mode: " + mode);
                // The spinner is stopped before the reply is checked, so a reply with a bad event
                // code, an unparsable body or an error result still stops it.
                if (stopfresh){
                    MyCaringPersonTabFragment.this.swipeRefreshLayout.setRefreshing(false);
                }

                // Only eventCode 1 with a non-empty body is processed; any other reply is dropped
                // without a message.
                if (eventCode == 1 && recvStr != null && recvStr.length() != 0) {
                    JSONObject rspObj = PluginHttpProtocol.parseResponeToJson(recvStr);
                    if (rspObj != null) {
                        int status = rspObj.optInt("status");
                        int result = rspObj.optInt("result");
                        // Result -9 is accepted like 0: the privilege level is reset to 0, and the
                        // returned list is still shown.
                        if (status == 0 && (result == 0 || result == -9)) {

                            if (result == -9){
                                MTanUserAccountHelper.getInstance().setUserprivilegeLevel(0);
                            }

                            // optJSONArray gives null when "list" is missing or is not an array.
                            // The else branch then treats that, like an empty array, as an empty
                            // list and clears the adapter.
                            JSONArray userInfoArray = rspObj.optJSONArray("list");
                            List<MTanUserFriendLocationBean> friendLocateInfoList = null;
                            // The list is created when the first item is parsed. If getJSONObject
                            // throws on the first element, the list stays null and the adapter
                            // keeps its old data. If it throws later, only the items parsed before
                            // the failure are shown.
                            if (userInfoArray != null && userInfoArray.length() > 0){
                                try{
                                    for (int i = 0; i < userInfoArray.length(); i++){
                                        JSONObject userfriendInfoObj = userInfoArray.getJSONObject(i);
                                        MTanUserFriendLocationBean userfriendLocation = new MTanUserFriendLocationBean();
                                        // Maps server keys onto bean fields, for example "usrid"
                                        // to userid, "name" to nickname and "date" to locatetime.
                                        // optString gives an empty string for any key that is
                                        // absent.
                                        userfriendLocation.setUserid(userfriendInfoObj.optString("usrid"));
                                        userfriendLocation.setPhonenum(userfriendInfoObj.optString("mobile"));
                                        userfriendLocation.setNickname(userfriendInfoObj.optString("name"));
                                        userfriendLocation.setLocationinfo(userfriendInfoObj.optString("location"));
                                        userfriendLocation.setLocatetime(userfriendInfoObj.optString("date"));
                                        userfriendLocation.setLongitude(userfriendInfoObj.optString("longitude"));
                                        userfriendLocation.setLatitude(userfriendInfoObj.optString("latitude"));

                                        if (friendLocateInfoList == null){
                                            friendLocateInfoList = new ArrayList<>();
                                        }

                                        friendLocateInfoList.add(userfriendLocation);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            else{
                                //获取到friendLocateInfoList为空,清空关心人list
                                friendLocateInfoList = new ArrayList<>();
                            }


                            if (caringItemAdapter != null && friendLocateInfoList != null){
                                caringItemAdapter.setDataMapList(MTanCaringPersonItemAdapter.convertToMapList(friendLocateInfoList));
                            }
                        }
                        else {
                            // Any other status or result is handed to
                            // parseResponseResultErrorCode, and the list keeps its previous
                            // contents.
                            PluginHttpProtocol.parseResponseResultErrorCode(result);
                        }
                    }
                }
            }
        });
    }

    /**
     * With no signed-in user, returns at once without a request or a message.
     */
    private void delelteMonitoringRelative(String mobileNum){
        String uid = MTanUserAccountHelper.getInstance().getApp_userid();
        if (StringUtils.isBlank(uid)){
            return;
        }

        MTanHttpExecuter.delteMonitoringMember(getContext(), uid, mobileNum, new PluginHttpListener() {
            @Override
            public void onCompleted(String recvStr, int eventCode, int mode) {
                LogUtils.log("delteMonitoringMember -----recvStr: " + recvStr + " ----eventCode:" + eventCode + "--- mode: " + mode);

                if (eventCode == 1 && recvStr != null && recvStr.length() != 0) {
                    JSONObject rspObj = PluginHttpProtocol.parseResponeToJson(recvStr);
                    if (rspObj != null) {
                        int status = rspObj.optInt("status");
                        int result = rspObj.optInt("result");
                        // Only status 0 with result 0 counts as removed: a toast is shown, then
                        // the list is reloaded.
                        if (status == 0 && result == 0) {
                            ToastUtils.showToast(getActivity(), "解除监视关系成功");
                        }
                        else {
                            // Result -9 shows the membership toast; any other failure is silent.
                            // In both cases the return skips the reload.
                            if (status == 0 && result == -9){
                                ToastUtils.showToast(getActivity(), "您没有权限，请购买会员");
                            }
                            return;
                        }

                        updateCaringPeopleList();
                    }
                }
            }
        });
    }

    /**
     * Follows the same flow as delelteMonitoringRelative. The request takes uid, mobile number and
     * nickname in that order, and the list is reloaded only after a 0/0 reply.
     */
    private void updateMonitoringMemNickname(String nickname, String mobileNum){
        String uid = MTanUserAccountHelper.getInstance().getApp_userid();
        if (StringUtils.isBlank(uid)){
            return;
        }

        MTanHttpExecuter.updateMonitoringPeopleNickname(getContext(), uid, mobileNum, nickname, new PluginHttpListener() {
            @Override
            public void onCompleted(String recvStr, int eventCode, int mode) {
                LogUtils.log("updateMonitoringPeopleNickname -----recvStr: " + recvStr + " ----eventCode:" + eventCode + "--- mode: " + mode);

                if (eventCode == 1 && recvStr != null && recvStr.length() != 0) {
                    JSONObject rspObj = PluginHttpProtocol.parseResponeToJson(recvStr);
                    if (rspObj != null) {
                        int status = rspObj.optInt("status");
                        int result = rspObj.optInt("result");
                        // A successful rename shows a toast and then falls through to the reload
                        // below.
                        if (status == 0 && result == 0) {
                            ToastUtils.showToast(getActivity(), "昵称修改成功");
                        }
                        else {
                            if (status == 0 && result == -9){
                                ToastUtils.showToast(getActivity(), "您没有权限，请购买会员");
                            }
                            // The return skips the reload, so after a failed rename the list keeps
                            // its previous contents.
                            return;
                        }

                        updateCaringPeopleList();
                    }
                }
            }
        });
    }



}
