/*
 * Shows the signed-in account's phone number, nickname and unlock status, which it reads from
 * MTanUserAccountHelper, and sends taps on its menu entries to other screens. onCreateView
 * inflates the layout, and setupUI binds the views, registers this fragment as the click and
 * pull-to-refresh listener, and paints the account state through updateAccountInfoView. refresh()
 * and successful server updates repaint the same way. Taps that need an account first check the
 * stored user id and open login when it is blank. A nickname edit goes from a dialog to
 * updateUserAccountInfo, which sends it to the server and stores it locally only after the server
 * accepts it.
 */
package com.zallaria.mitan.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zallaria.mitan.R;
import com.zallaria.mitan.core.MTanShareOperation;
import com.zallaria.mitan.core.MTanUserAccountHelper;
import com.zallaria.mitan.net.http.MTanHttpExecuter;
import com.zallaria.mitan.net.http.PluginHttpListener;
import com.zallaria.mitan.net.http.PluginHttpProtocol;
import com.zallaria.mitan.ui.activity.BaseMTanActivity;
import com.zallaria.mitan.ui.activity.MTanAppSettingsActivity;
import com.zallaria.mitan.ui.activity.MTanEmergencyContactActivity;
import com.zallaria.mitan.ui.activity.MTanKeFuActivity;
import com.zallaria.mitan.ui.activity.MTanLocationSettingsActivity;
import com.zallaria.mitan.ui.activity.MTanMessageCenterActivity;
import com.zallaria.mitan.ui.activity.MTanTrackQueryActivity;
import com.zallaria.mitan.ui.activity.MTanUserUnlockActivity;
import com.zallaria.mitan.ui.dialog.MTanDialog;
import com.zallaria.mitan.ui.dialog.MTanModifyNicknameDialog;
import com.zallaria.mitan.ui.dialog.MTanSharePopupWin;
import com.zallaria.mitan.util.LogUtils;
import com.zallaria.mitan.util.StringUtils;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Acts as the click listener for every tappable view and as the pull-to-refresh listener, so
 * onClick dispatches on the view id.
 */
public class MeTabFragment extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Bound in setupUI. Its spinner is stopped either at the end of updateAccountInfoView or
     * directly in onRefresh when no user is logged in.
     */
    private SwipeRefreshLayout swipeRefreshLayout = null;
    private ImageView iv_settings = null;               // 打开App设置
    private ImageView iv_messagecenter = null;               // 打开消息中心

    private TextView tv_nickname = null;                // 用户名称
    private TextView tv_updateusername = null;          // 修改用户昵称
    private TextView tv_locklabel = null;               // 用户权限信息
    private ImageView iv_lockvipimg = null;
    private TextView tv_locktime = null;                // 权限使用时间信息

    /**
     * Its label switches between renew and unlock depending on the privilege level. Either way a
     * tap opens the unlock screen.
     */
    private Button btn_renewal = null;

    private TextView tv_menu_trace = null;              // 菜单：我的轨迹
    private TextView tv_menu_emergency = null;          // 菜单：紧急联系人
    private TextView tv_menu_newuser_course = null;     // 菜单：新用户教学
    private TextView tv_menu_share = null;              // 菜单：分享
    private TextView tv_menu_locatesetting = null;      // 菜单：寻物定位设置


    public static MeTabFragment newInstance() {
        return new MeTabFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        currentView = inflater.inflate(R.layout.mitan_ui_fragment_me, container, false);

        // setupUI runs before isFragmentViewCreated is set, so the views are bound and painted by
        // the time the flag reads true.
        setupUI(currentView);

        isFragmentViewCreated = true;
        return currentView;
    }

    private void setupUI(View rootview) {

        swipeRefreshLayout = rootview.findViewById(R.id.pull_refresh);
        iv_settings = rootview.findViewById(R.id.iv_setting);
        iv_messagecenter = rootview.findViewById(R.id.iv_msg);

        tv_nickname = rootview.findViewById(R.id.tv_nickname);
        tv_updateusername = rootview.findViewById(R.id.tv_update_username);
        tv_locklabel = rootview.findViewById(R.id.tv_lock);
        iv_lockvipimg = rootview.findViewById(R.id.login_lock_vip_iv);
        tv_locktime = rootview.findViewById(R.id.tv_lock_time);
        btn_renewal = rootview.findViewById(R.id.btn_renewal);

        tv_menu_trace = rootview.findViewById(R.id.mine_guiji_tv);
        tv_menu_emergency = rootview.findViewById(R.id.jingji_contact_tv);
        tv_menu_newuser_course = rootview.findViewById(R.id.use_help_tv);
        tv_menu_share = rootview.findViewById(R.id.mine_share_tv);
        tv_menu_locatesetting = rootview.findViewById(R.id.tv_location_setting);

        // Kept as a local because only its click listener is needed after binding.
        LinearLayoutCompat ll_menu_kefu = rootview.findViewById(R.id.ll_kefu);
        ll_menu_kefu.setOnClickListener(this);

        // Shares the nickname-editing branch of onClick with tv_nickname and tv_update_username.
        ImageView iv_profile_picture = rootview.findViewById(R.id.iv_profile_picture);

        iv_settings.setOnClickListener(this);
        tv_updateusername.setOnClickListener(this);
        btn_renewal.setOnClickListener(this);

        tv_menu_trace.setOnClickListener(this);
        tv_menu_emergency.setOnClickListener(this);
        tv_menu_newuser_course.setOnClickListener(this);
        tv_menu_share.setOnClickListener(this);
        tv_menu_locatesetting.setOnClickListener(this);

        iv_messagecenter.setOnClickListener(this);
        iv_profile_picture.setOnClickListener(this);
        tv_nickname.setOnClickListener(this);

        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        swipeRefreshLayout.setOnRefreshListener(this);

        // Paints the first account state right after binding, so the views never show the layout's
        // placeholder text once created.
        updateAccountInfoView();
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
    public void refresh() {

        // Re-reads the account helper and repaints. This also ends any running pull-to-refresh
        // spinner.
        updateAccountInfoView();

    }

    @Override
    public void onRefresh() {
        // A blank user id means nobody is logged in, so there is nothing to fetch and the spinner
        // is stopped at once.
        if (StringUtils.isNotBlank(MTanUserAccountHelper.getInstance().getApp_userid())) {

            // The fetch goes through the hosting activity, so it only happens when that activity
            // is a BaseMTanActivity.
            if (getActivity() instanceof BaseMTanActivity) {
                ((BaseMTanActivity)getActivity()).requestLatestUserInfo(false);
            }
        } else {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onClick(View v) {
        // Shared by the branches that only need a target class. The message-center branch builds
        // its own intent instead.
        Intent intent = new Intent();

        // Read once per tap. Several branches use it as a login check.
        String app_userid = MTanUserAccountHelper.getInstance().getApp_userid();
        switch (v.getId()) {
            case R.id.iv_msg : {
                if (StringUtils.isNotBlank(app_userid)) {
                    Intent intentMsgCenter = new Intent();
                    intentMsgCenter.setClass(getContext(), MTanMessageCenterActivity.class);
                    startActivity(intentMsgCenter);
                } else {
                    BaseMTanActivity.skipToLoginActivity(getActivity(), false);
                }
                break;
            }

            case R.id.iv_profile_picture:
            case R.id.tv_nickname:
            case R.id.tv_update_username : {

                // Opens the nickname dialog prefilled with the nickname text. tv_nickname itself
                // holds the phone number.
                if (StringUtils.isNotBlank(app_userid)) {
                    String currentNickname = tv_updateusername.getText().toString();
                    MTanModifyNicknameDialog.createAndShowDialog(getActivity(), currentNickname, new MTanDialog.MTanDialogCB() {
                        @Override
                        public void onDialogPositive(View v, Map<String, String> param) {
                            // The dialog may hand back a null map, and then nothing is sent. The
                            // entry is read under the key "nickname" and re-sent under the same
                            // key with type "1", which is the only type updateUserAccountInfo
                            // mirrors into local storage.
                            if (param != null) {
                                String nickname = param.get("nickname");

                                // update data in APP and Server
                                Map<String, String> paramMap = new HashMap<>();
                                paramMap.put("nickname", nickname);
                                updateUserAccountInfo("1", paramMap);
                            }
                        }

                        @Override
                        public void onDialogCancel() {

                        }
                    });
                } else {
                    BaseMTanActivity.skipToLoginActivity(getActivity(), false);
                }

                break;
            }

            case R.id.btn_renewal : {
                if (StringUtils.isNotBlank(app_userid)) {
                    intent.setClass(getContext(), MTanUserUnlockActivity.class);
                    // Started from the activity rather than the fragment, so the result with
                    // request code 8003 is delivered to the activity's onActivityResult.
                    getActivity().startActivityForResult(intent, 8003);
                } else {
                    BaseMTanActivity.skipToLoginActivity(getActivity(), false);
                }

                break;
            }

            // No login check here, so settings open for anonymous users too. Request code 8005 is
            // likewise delivered to the activity.
            case R.id.iv_setting: {
                intent.setClass(getContext(), MTanAppSettingsActivity.class);
                getActivity().startActivityForResult(intent, 8005);
                break;
            }

            // Opens track query without a login check, unlike the emergency-contact entry below.
            case R.id.mine_guiji_tv : {
                intent.setClass(getContext(), MTanTrackQueryActivity.class);
                startActivity(intent);
                break;
            }

            case R.id.jingji_contact_tv : {
                if (StringUtils.isNotBlank(app_userid)) {
                    // Passes adaptermode 1 as an extra for MTanEmergencyContactActivity to read.
                    intent.putExtra("adaptermode", 1);
                    intent.setClass(getContext(), MTanEmergencyContactActivity.class);
                    startActivity(intent);
                } else {
                    BaseMTanActivity.skipToLoginActivity(getActivity(), false);
                }

                break;
            }

            case R.id.ll_kefu : {
                intent.setClass(getContext(), MTanKeFuActivity.class);
                startActivity(intent);

                break;
            }

            case R.id.mine_share_tv : {

                // The share-result callback is left empty, so the outcome of a share is ignored
                // here.
                MTanSharePopupWin sharePopupWin = MTanSharePopupWin.openMTanSharePopupWin(getActivity(), new MTanShareOperation.MTanShareOperationCB() {
                    @Override
                    public void onShareResult(int code, SHARE_MEDIA share_media) {

                    }
                });

                // The share content must be set before showAtLocation so the popup has something
                // to share once it is visible.
                sharePopupWin.setShareUMMedia(MTanShareOperation.genDefaultShareContent(getActivity()));

                // Anchors the popup to the tapped view's window, aligned to the bottom centre with
                // no offset.
                sharePopupWin.showAtLocation(v,
                        Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0,
                        0);

                break;
            }

            case R.id.tv_location_setting : {
                intent.setClass(getContext(), MTanLocationSettingsActivity.class);
                startActivity(intent);

                break;
            }

            default: {
            }
        }

    }

    /**
     * Repaints from MTanUserAccountHelper alone, so any change must be written to the helper
     * before calling this.
     */
    private void updateAccountInfoView() {
        String app_userid = MTanUserAccountHelper.getInstance().getApp_userid();
        String app_phonenum = MTanUserAccountHelper.getInstance().getApp_phonenum();
        String app_nickname = MTanUserAccountHelper.getInstance().getApp_nickname();
        int userprivilegeLevel = MTanUserAccountHelper.getInstance().getUserprivilegeLevel();

        // When logged in, tv_nickname shows the phone number and tv_updateusername shows the
        // nickname.
        if (StringUtils.isNotBlank(app_userid)) {
            tv_nickname.setText(app_phonenum);  // 手机号码

            tv_updateusername.setText(app_nickname); // 昵称
            // Only level 1 counts as unlocked. Any other value, for example 0 or 2, shows the
            // locked texts.
            if (userprivilegeLevel == 1) {
                tv_locklabel.setText("功能已解锁");

                String vipetime = MTanUserAccountHelper.getInstance().getVipetime();
                // When the expiry time is blank, tv_locktime keeps whatever text it already had.
                if (StringUtils.isNotBlank(vipetime)) {
                    tv_locktime.setText("到期时间 " + vipetime);
                }

                btn_renewal.setText("续费");

            } else {
                tv_locklabel.setText("功能未解锁");
                tv_locktime.setText("解锁使用更多功能");
                btn_renewal.setText("解锁");
            }
        } else {
            // Logged-out state. Tapping either of these texts leads to the login screen through
            // onClick.
            tv_nickname.setText("点击登录");    // 手机号码
            tv_updateusername.setText("登录后获取更多服务"); // 昵称

            tv_locklabel.setText("功能未解锁");
            tv_locktime.setText("解锁使用更多功能");
            btn_renewal.setText("解锁");
        }

        // Stops the pull-to-refresh spinner on every repaint, whether or not a pull started it.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }

    }

    /**
     * accountinfotype says which kind of change is sent. Only "1" with a "nickname" entry is
     * copied into local storage on success, and any other accepted type only triggers a repaint.
     */
    public void updateUserAccountInfo(final String accountinfotype, final Map<String, String> accountinfoparam) {
        String app_userid = MTanUserAccountHelper.getInstance().getApp_userid();
        String app_phonenum = MTanUserAccountHelper.getInstance().getApp_phonenum();

        // Without a user id there is no account to update, so nothing is sent and the listener
        // never runs.
        if (StringUtils.isBlank(app_userid)) return;

        MTanHttpExecuter.updateUserAccountInfo(getActivity(), app_userid, app_phonenum, accountinfotype, accountinfoparam, new PluginHttpListener() {
            @Override
            public void onCompleted(String recvStr, int eventCode, int mode) {
                LogUtils.log("updateUserAccountInfo -----recvStr: " + recvStr + " ----eventCode:" + eventCode + "--- mode: " + mode);

                String error = ""; // 输出错误
                // Success requires eventCode 1 and a non-empty body. Anything else skips parsing
                // and logs with an empty error text.
                if (eventCode == 1 && recvStr != null && recvStr.length() != 0) {
                    JSONObject jsonObject = PluginHttpProtocol.parseResponeToJson(recvStr);
                    if (jsonObject != null) {
                        int status = jsonObject.optInt("status");
                        int result = jsonObject.optInt("result");

                        // optInt returns 0 for a missing key, so a reply that has neither status
                        // nor result also passes this check as a success.
                        if (status == 0 && result == 0) {

                            // 服务器返回成功，然后需要修改APP本地数据
                            if (accountinfotype != null
                                    && accountinfotype.equals("1") && accountinfoparam != null) {

                                // The local nickname changes only after the server accepts it. A
                                // failed request leaves the helper and the view as they were.
                                if (accountinfoparam.containsKey("nickname")) {
                                    String nickname = accountinfoparam.get("nickname");
                                    MTanUserAccountHelper.getInstance().setApp_nickname(nickname);
                                }
                            }

                            // 直接刷新
                            if (null != getActivity()) getActivity().runOnUiThread(new Runnable() {
                                // Posted through runOnUiThread so the view changes run on the main
                                // thread, whichever thread delivers onCompleted. The post is
                                // skipped when the fragment is no longer attached to an activity.
                                @Override
                                public void run() {
                                    updateAccountInfoView();
                                }
                            });

                            // Returns early so a successful update never reaches the failure log
                            // below.
                            return;
                        }

                        // Turns a nonzero result into error text. For example, status 0 with
                        // result 3 gives parseResponseResultErrorCode(3). A nonzero status with
                        // result 0 gives the text for 0.
                        error = PluginHttpProtocol.parseResponseResultErrorCode(result);
                    }
                }

                // The only failure handling is this log line. The user sees no message, and the
                // nickname keeps its old value.
                LogUtils.log("updateUserAccountInfo --- 更新昵称失败：" + error);

            }
        });

    }

}
