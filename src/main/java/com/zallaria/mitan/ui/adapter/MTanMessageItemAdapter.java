/*
 * Shows a list of user messages in a RecyclerView and lets the user answer type "2" requests from
 * each row's status button. Message beans are turned into string maps on construction or through
 * setBeanMapList, and every bind and click reads fields from those maps by key. A status click
 * opens the agreement dialog. Cancel sends agree state "0" and confirm sends "1" through the HTTP
 * executer. On success the clicked status view is relabelled and disabled; otherwise a failure
 * toast shows the error reason derived from the response.
 */
package com.zallaria.mitan.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zallaria.mitan.R;
import com.zallaria.mitan.core.MTanUserAccountHelper;
import com.zallaria.mitan.data.MTanUserMessageBean;
import com.zallaria.mitan.net.http.MTanHttpExecuter;
import com.zallaria.mitan.net.http.PluginHttpListener;
import com.zallaria.mitan.net.http.PluginHttpProtocol;
import com.zallaria.mitan.ui.dialog.MTanAgreementDialog;
import com.zallaria.mitan.ui.dialog.MTanDialog;
import com.zallaria.mitan.util.LogUtils;
import com.zallaria.mitan.util.StringUtils;
import com.zallaria.mitan.util.ToastUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MTanMessageItemAdapter extends BaseRecycleViewAdapter {
    /**
     * Null when no bean converted, in which case getItemCount reports zero. Both binding and the
     * click handler index into it by adapter position, so it must match what the RecyclerView was
     * last told.
     */
    private List<Map<String, String>> mDataMapList = null;

    private final int TYPE_FOOTER_VIEW = 100;

    public MTanMessageItemAdapter(Context ctx, List<MTanUserMessageBean> dataList) {
        this.mCtx = ctx;
        this.mDataMapList = convertToMapList(dataList);
    }

    /**
     * Converts each bean with MTanUserMessageBean.convertToMap and drops beans that map to null.
     * The list is created lazily, so a null, empty or all-null input yields null rather than an
     * empty list. Example: three beans where the second converts to null give a two-entry list in
     * the original order.
     */
    private List<Map<String, String>> convertToMapList(List<MTanUserMessageBean> dataMapList) {
        List<Map<String, String>> result = null;
        if (dataMapList != null && dataMapList.size() > 0) {
            for (MTanUserMessageBean itemBean : dataMapList) {
                Map<String, String> itemMap = MTanUserMessageBean.convertToMap(itemBean);
                if (itemMap != null) {
                    if (result == null) {
                        result = new ArrayList<>();
                    }
                    result.add(itemMap);
                }
            }
        }
        return result;
    }

    /**
     * Stores the caller's list reference as is, with no conversion. The maps must already use the
     * keys read in binding and clicks (title, subtitle, timestemp, type, receipt, frommobile,
     * msgid).
     */
    public void setDataMapList(List<Map<String,String>> dataMapList) {
        this.mDataMapList = dataMapList;
        notifyDataSetChanged();
    }

    public void setBeanMapList(List<MTanUserMessageBean> dataBeanList) {
        this.mDataMapList = convertToMapList(dataBeanList);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same layout; viewType is not consulted.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mitan_ui_item_message,parent,false);
        ItemViewHolder ivh = new ItemViewHolder(itemView);
        // The listener is attached once per holder when it is created, not on each bind, so it
        // must look up the row's position when the click happens instead of capturing one.
        TextView currView = itemView.findViewById(R.id.tv_status);
        viewHolderOnClickListener(currView,ivh);
        return ivh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof  ItemViewHolder) {
            ItemViewHolder viewHolder = (ItemViewHolder) holder;
            // Position is used directly as the list index because this adapter has no header row.
            Map<String, String> currMap = mDataMapList.get(position);
            if (currMap != null) {
                String mytitle = currMap.get("title");
                String content = currMap.get("subtitle");
                String timestamp = currMap.get("timestemp");
                String myBuddy = currMap.get("content");
                String mType = currMap.get("type");
                String receipt = currMap.get("receipt");
                // Title, subtitle and content are stored URL-encoded and are decoded only when
                // they are not blank, so blank values pass through untouched.
                try {
                    if (StringUtils.isNotBlank(mytitle)) {
                        mytitle = URLDecoder.decode(mytitle, "UTF-8");
                    }
                    if (StringUtils.isNotBlank(content)) {
                        content = URLDecoder.decode(content, "UTF-8");
                    }
                    if (StringUtils.isNotBlank(myBuddy)) {
                        myBuddy = URLDecoder.decode(myBuddy, "UTF-8");
                    }
                    if (StringUtils.isNotBlank(timestamp)) {
                        // Values longer than 11 characters are cut to their first 10. For example,
                        // a 13-character value keeps characters 0 to 9, while an 11-character
                        // value is left whole.
                        if (timestamp.length() > 11) {
                            timestamp = timestamp.substring(0,10);
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // Only type "2" messages show the status button. A receipt of "0" leaves it
                // enabled for accepting. Any other receipt, or a blank one, shows the agreed label
                // and disables the button.
                if (StringUtils.isNotBlank(mType) && mType.equals("2")) {
                    viewHolder.tvMsgStatus.setVisibility(View.VISIBLE);
                    if (StringUtils.isNotBlank(receipt)) {
                        if (receipt.equals("0")) {
                            viewHolder.tvMsgStatus.setText("接受");
                            viewHolder.tvMsgStatus.setEnabled(true);
                        } else {
                            viewHolder.tvMsgStatus.setText("已同意");
                            viewHolder.tvMsgStatus.setEnabled(false);
                        }
                    } else {
                        viewHolder.tvMsgStatus.setText("已同意");
                        viewHolder.tvMsgStatus.setEnabled(false);
                    }
                } else {
                    // GONE rather than INVISIBLE, so rows without a status button take no space
                    // for it.
                    viewHolder.tvMsgStatus.setVisibility(View.GONE);
                }
                viewHolder.tvMsgName.setText(mytitle);
                viewHolder.tvMsgContent.setText(content);
                viewHolder.tvMsgTime.setText(timestamp);
            }
        }
    }

    @Override
    public int getItemCount() {
        // No header or footer rows, so the count is just the number of maps.
        return mDataMapList == null ?0:mDataMapList.size();
    }

    private void viewHolderOnClickListener(View view, RecyclerView.ViewHolder viewHolder) {
        if (viewHolder instanceof ItemViewHolder) {
            // 状态按钮回调
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the holder's position at click time, so a row that has moved since its
                    // holder was created still resolves to its own map.
                    int position = viewHolder.getPosition();
                    Map<String, String> currMap = mDataMapList.get(position);
                    String frommobile = currMap.get("frommobile");
                    String msgid = currMap.get("msgid");
                    showAgreementDialog((TextView) v, frommobile, msgid);
                }
            });
        }
    }

    /**
     * The status view is captured so the request callback can relabel it. Cancel and confirm both
     * send a request, differing only in agree state "0" or "1".
     */
    private void showAgreementDialog(final TextView optview, final String frommobile, final String msgid){
        MTanDialog.MTanDialogCB callback = new MTanDialog.MTanDialogCB() {
            @Override
            public void onDialogCancel() {
                dealMonitoringRequest(optview, mCtx, "0", frommobile, msgid);
            }
            @Override
            public void onDialogPositive(View currView, Map<String, String> data) {
                dealMonitoringRequest(optview, mCtx, "1", frommobile, msgid);
            }
        };
        MTanAgreementDialog.createDialog(mCtx,callback).show();
    }

    /**
     * Returns the base class's type unchanged; onCreateViewHolder ignores it.
     */
    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    /**
     * Caches the row's views once per holder so binding does not repeat the findViewById lookups.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView tvMsgStatus;
        private ImageView ivMsgLogo;
        private TextView tvMsgName;
        private TextView tvMsgContent;
        private TextView tvMsgTime;

        public ItemViewHolder(View view) {
            super(view);
            tvMsgStatus = view.findViewById(R.id.tv_status);
            ivMsgLogo = view.findViewById(R.id.iv_logo);
            tvMsgName = view.findViewById(R.id.tv_name);
            tvMsgContent = view.findViewById(R.id.tv_content);
            tvMsgTime = view.findViewById(R.id.tv_time);
        }
    }

    private void dealMonitoringRequest(final TextView optTvView,final Context context,final String agreeState,
                                             String frommobile,
                                             String msgid) {
        // The current user's id comes from the account helper singleton and is sent along with the
        // sender's mobile and the message id.
        String app_userid = MTanUserAccountHelper.getInstance().getApp_userid();
        MTanHttpExecuter.agreeMonitoringRequest(context,app_userid,
                agreeState, frommobile, msgid, new PluginHttpListener() {
            @Override
            public void onCompleted(String recvStr, int eventCode, int mode) {
                LogUtils.log("agreeMonitoringRequest -----recvStr: " + recvStr + " ----eventCode:" + eventCode + "--- mode: " + mode);
                String errorReason = "";
                // Only event code 0x01 with a non-empty body is parsed. Any other outcome,
                // including a body that does not parse to JSON, falls through to the failure toast
                // with an empty reason.
                if (eventCode == 0x01 && recvStr != null && recvStr.length() != 0) {
                    JSONObject object = PluginHttpProtocol.parseResponeToJson(recvStr);
                    if (object != null) {
                        // optInt yields 0 when a key is absent, so a response lacking both status
                        // and result is treated as success.
                        int status = object.optInt("status");//状态
                        int result = object.optInt("result");
                        if (status == 0 && result == 0) {
                            if (optTvView != null) {
                                // State "1" shows the agreed label and "0" the refused label. Both
                                // disable the view so the same message cannot be answered twice.
                                // The early return then skips the failure toast.
                                if ("1".equals(agreeState)) {
                                    optTvView.setText("已同意");
                                    optTvView.setEnabled(false);
                                } else if ("0".equals(agreeState)) {
                                    optTvView.setText("已拒绝");
                                    optTvView.setEnabled(false);
                                }
                            }
                            return;
                        } else {
                            // A non-zero status or result is turned into a readable reason from
                            // the result code alone.
                            errorReason = PluginHttpProtocol.parseResponseResultErrorCode(result);
                        }
                    }
                }
                final StringBuilder errorMesB = new StringBuilder();
                errorMesB.append("操作失败 ").append(errorReason);
                ToastUtils.showToast(context, errorMesB.toString());
            }
        });
    }
}
