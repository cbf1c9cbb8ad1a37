/*
 * Lists the signed-in user's messages in a RecyclerView under a SwipeRefreshLayout. onCreate sets
 * up the adapter with no data and loads once. A pull-to-refresh loads again with stoprefresh true,
 * so the spinner is turned off when the call ends, either at the no-user check or when the reply
 * arrives. getUserMessageList takes the user id from MTanUserAccountHelper and requests the list.
 * It turns each element of the reply's "list" array into an MTanUserMessageBean and hands the
 * result to the adapter; otherwise it shows a toast with the server's error text.
 */
package com.zallaria.mitan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zallaria.mitan.R;
import com.zallaria.mitan.core.MTanUserAccountHelper;
import com.zallaria.mitan.data.MTanUserMessageBean;
import com.zallaria.mitan.net.http.MTanHttpExecuter;
import com.zallaria.mitan.net.http.PluginHttpListener;
import com.zallaria.mitan.net.http.PluginHttpProtocol;
import com.zallaria.mitan.ui.adapter.MTanMessageItemAdapter;
import com.zallaria.mitan.ui.view.SpacesItemDecoration;
import com.zallaria.mitan.util.LogUtils;
import com.zallaria.mitan.util.SizeUtil;
import com.zallaria.mitan.util.StringUtils;
import com.zallaria.mitan.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MTanMessageCenterActivity extends BaseMTanActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private TextView                    tvGoback                = null;
    private RecyclerView                rvMessageList           = null;
    private SwipeRefreshLayout          swpRefreshLayout        = null;

    private MTanMessageItemAdapter      msgItemAdapter          = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mitan_ui_act_my_message);

        TextView tvTtile = findViewById(R.id.tv_title);
        tvTtile.setText("消息");

        tvGoback        = findViewById(R.id.tv_left);
        rvMessageList   = findViewById(R.id.rv_message);

        swpRefreshLayout= findViewById(R.id.srl_msg);

        // Starts with no data; the list is only filled once getUserMessageList receives a
        // successful reply.
        msgItemAdapter  = new MTanMessageItemAdapter(this, null);
        rvMessageList.setAdapter(msgItemAdapter);
        rvMessageList.setLayoutManager(new LinearLayoutManager(this));

        SpacesItemDecoration spacesItemDecoration = new SpacesItemDecoration(SizeUtil.pxFormDip(10, this));
        rvMessageList.addItemDecoration(spacesItemDecoration);

        swpRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        swpRefreshLayout.setOnRefreshListener(this);

        tvGoback.setOnClickListener(this);

        // This first load passes false because it was not started by a swipe, so there is no
        // spinner to stop.
        getUserMessageList(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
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
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_left:
                finish();
                break;
        }
    }

    @Override
    public void onRefresh() {
        // Passes true so the spinner started by the swipe is stopped whichever way the request
        // ends.
        getUserMessageList(true);
    }

    /**
     * stoprefresh decides whether the spinner is turned off. It is set only for calls that come
     * from a swipe.
     */
    private void getUserMessageList(final boolean stoprefresh) {
        String userId = MTanUserAccountHelper.getInstance().getApp_userid();
        // Without a stored user id, no request is sent. The spinner still has to be stopped here,
        // or it would keep spinning.
        if(StringUtils.isBlank(userId)) {
            ToastUtils.showToast(MTanMessageCenterActivity.this, "请先登录");
            if(stoprefresh) {
                if(swpRefreshLayout != null) {
                    swpRefreshLayout.setRefreshing(false);
                }
            }
            return ;
        }
        MTanHttpExecuter.getUserMessageList(this, userId, "0", "", "", new PluginHttpListener() {
            @Override
            public void onCompleted(String recvStr, int eventCode, int mode) {
                LogUtils.log("getUserMessageList -----recvStr: " + recvStr + " ----eventCode:" + eventCode +"--- mode: " + mode);
                // Stays empty unless the server answered with a non-zero status or result, so a
                // network failure shows the toast text with nothing after it.
                String resultStr = "";
                // The spinner is stopped before the reply is parsed, so it ends on success and
                // failure alike.
                if(stoprefresh) {
                    if(swpRefreshLayout != null) {
                        swpRefreshLayout.setRefreshing(false);
                    }
                }
                if(eventCode == 1 && recvStr != null && recvStr.length() != 0) {
                    JSONObject jsonObject = PluginHttpProtocol.parseResponeToJson(recvStr);
                    if (jsonObject != null) {
                        int status      = jsonObject.optInt("status");
                        int result      = jsonObject.optInt("result");

                        if (status == 0 && result == 0) {
                            JSONArray msgListArray= jsonObject.optJSONArray("list");

                            // Stays null when "list" is missing or empty, and that null is what
                            // the adapter receives in that case.
                            List<MTanUserMessageBean> messageBeanList = null;

                            if(msgListArray != null && msgListArray.length() > 0) {
                                try {
                                    // A JSONException ends the loop but keeps the beans already
                                    // added. For example, with 3 elements where index 1 is not an
                                    // object, the adapter gets a list of 1 bean.
                                    for(int i = 0; i < msgListArray.length(); i++) {
                                        JSONObject msgObject = msgListArray.getJSONObject(i);

                                        MTanUserMessageBean mTanUserMessageBean = new MTanUserMessageBean();

                                        // optString gives an empty string for a missing key, so
                                        // each bean field is filled even when the server leaves it
                                        // out.
                                        mTanUserMessageBean.setMsgid(msgObject.optString("msgid"));
                                        mTanUserMessageBean.setType(msgObject.optString("type"));
                                        mTanUserMessageBean.setTitle(msgObject.optString("title"));
                                        mTanUserMessageBean.setSubtitle(msgObject.optString("subtitle"));
                                        mTanUserMessageBean.setTimestemp(msgObject.optString("timestemp"));
                                        mTanUserMessageBean.setContent(msgObject.optString("content"));
                                        mTanUserMessageBean.setFrommobile(msgObject.optString("frommobile"));
                                        mTanUserMessageBean.setReceipt(msgObject.optString("receipt"));

                                        if(messageBeanList == null) {
                                            messageBeanList = new ArrayList<>();
                                        }
                                        messageBeanList.add(mTanUserMessageBean);
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            if(msgItemAdapter != null) {
                                msgItemAdapter.setBeanMapList(messageBeanList);
                            }
                            // The return keeps a successful reply, even one with an empty list,
                            // from reaching the failure toast.
                            return ;
                        }else {
                            resultStr = PluginHttpProtocol.parseResponseResultErrorCode(result);
                        }
                    }
                }
                ToastUtils.showToast(MTanMessageCenterActivity.this, "获取列表失败 "+resultStr);
            }
        });
    }

}
