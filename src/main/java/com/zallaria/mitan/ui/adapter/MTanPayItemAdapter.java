/*
 * Lists pay options in a RecyclerView framed by a header row at position 0 and a footer row after
 * the last option. The footer holds the agreement checkbox, the agreement link and the pay button.
 * Option beans are turned into string maps, and the adapter tracks one selected option by its
 * adapter position, redrawing all rows when an option is tapped. Pressing pay with the checkbox
 * ticked gathers the selected option's fields, converts its price to hundredths and passes them to
 * the callback given at construction. Without the tick, a toast asks the user to agree first. The
 * agreement link opens a web page inside the app.
 */
package com.zallaria.mitan.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.zallaria.mitan.R;
import com.zallaria.mitan.core.MTanUserAccountHelper;
import com.zallaria.mitan.data.MTanUserPayInfoBean;
import com.zallaria.mitan.net.http.MTanHttpExecuter;
import com.zallaria.mitan.net.http.PluginHttpListener;
import com.zallaria.mitan.net.http.PluginHttpProtocol;
import com.zallaria.mitan.ui.activity.MTanWebViewActivity;
import com.zallaria.mitan.ui.dialog.MTanAgreementDialog;
import com.zallaria.mitan.ui.dialog.MTanDialog;
import com.zallaria.mitan.util.LogUtils;
import com.zallaria.mitan.util.StringUtils;
import com.zallaria.mitan.util.ToastUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MTanPayItemAdapter extends BaseRecycleViewAdapter {
    private List<Map<String, String>> mDataMapList = null;

    private final int TYPE_HEADER_VIEW = 100;
    private final int TYPE_FOOTER_VIEW = 101;

    /**
     * Holds the checkbox of the footer most recently created; the pay handler reads its checked
     * state.
     */
    private CheckBox cbAgreement = null;
    /**
     * Holds an adapter position, not a list index. It starts at 1, the first option below the
     * header, and the pay handler subtracts 1 to read the data list.
     */
    private int currentSelectIndex = 1;

    /**
     * May be null, in which case a pay press collects the fields but delivers nothing.
     */
    private MTanBaseRecycleViewAdapterCB callback = null;

    public MTanPayItemAdapter(Context mCtx,List<MTanUserPayInfoBean> dataList,
                              MTanBaseRecycleViewAdapterCB callback) {
        this.mCtx = mCtx;
        this.mDataMapList = convertToMapList(dataList);
        this.callback = callback;
    }

    /**
     * Converts each bean with MTanUserPayInfoBean.convertToMap, skipping beans that map to null.
     * It returns null, not an empty list, when nothing converts, which getItemCount and
     * getItemViewType rely on.
     */
    private List<Map<String, String>> convertToMapList(List<MTanUserPayInfoBean> dataMapList) {
        List<Map<String, String>> result = null;
        if (dataMapList != null && dataMapList.size() > 0) {
            for (MTanUserPayInfoBean itemBean : dataMapList) {
                Map<String, String> itemMap = MTanUserPayInfoBean.convertToMap(itemBean);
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

    public void setDataMapList(List<Map<String,String>> dataMapList) {
        this.mDataMapList = dataMapList;
        notifyDataSetChanged();
    }

    public void setBeanMapList(List<MTanUserPayInfoBean> dataBeanList) {
        this.mDataMapList = convertToMapList(dataBeanList);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The two constants come from getItemViewType. Every other type value builds an option
        // row.
        if (viewType == TYPE_HEADER_VIEW) {
            View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mitan_ui_item_mony_header,parent,false);
            return new HeaderViewHolder(headerView);
        }else if (viewType == TYPE_FOOTER_VIEW) {
            View footerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mitan_ui_item_mony_footer,parent,false);
            FooterViewHolder footerViewHolder = new FooterViewHolder(footerView);

            Button btPay = footerView.findViewById(R.id.btn_pay);
            // Kept in a field because the footer listener, not this method, reads whether the box
            // is ticked.
            cbAgreement = footerView.findViewById(R.id.tv_check);
            TextView tvAgreement = footerView.findViewById(R.id.tv_vip_agreement);
            SpannableString spannableString = new SpannableString(mCtx.getResources().getString(R.string.privacy_text));
            // Underlines characters 1 through 11 of the privacy text, since the end index 12 is
            // exclusive. The string must be at least 12 characters long, or setSpan throws
            // IndexOutOfBoundsException.
            spannableString.setSpan(new UnderlineSpan(), 1, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvAgreement.setText(spannableString);

            // The same footer listener is attached to the link, the pay button and the footer
            // root. It branches on the clicked view's id, so a click whose id matches neither the
            // pay button nor the link does nothing.
            viewHolderOnClickListener(tvAgreement,footerViewHolder);
            viewHolderOnClickListener(btPay,footerViewHolder);
            viewHolderOnClickListener(footerView,footerViewHolder);

            return footerViewHolder;

        } else {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mitan_ui_item_mony,parent,false);
            ItemViewHolder ivh = new ItemViewHolder(itemView);
            // The whole option row is the click target for selecting it.
            viewHolderOnClickListener(itemView,ivh);
            return ivh;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof  ItemViewHolder) {
            ItemViewHolder viewHolder = (ItemViewHolder) holder;
            // 第 0 项是头部，数据从下标 1 开始
            Map<String, String> currMap = mDataMapList.get(position-1);
            if (currMap != null) {
                // Description, name and promotion are URL-decoded when not blank. Price is shown
                // as stored.
                String desp = currMap.get("info");
                String title = currMap.get("name");
                String price = currMap.get("price");
                String promotion = currMap.get("remark");
                try {
                    if (StringUtils.isNotBlank(desp)) {
                        desp = URLDecoder.decode(desp, "UTF-8");
                    }
                    if (StringUtils.isNotBlank(title)) {
                        title = URLDecoder.decode(title, "UTF-8");
                    }
                    // The promotion line is hidden for options with a blank remark, so a recycled
                    // row does not keep an earlier option's promotion.
                    if (StringUtils.isNotBlank(promotion)) {
                        promotion = URLDecoder.decode(promotion, "UTF-8");
                        viewHolder.tvPromotion.setVisibility(View.VISIBLE);
                        viewHolder.tvPromotion.setText(promotion);
                    } else {
                        viewHolder.tvPromotion.setVisibility(View.GONE);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // Appends ".00" to the stored price, so a price of "30" shows as "30.00".
                viewHolder.tvMoney.setText(price + ".00");
                viewHolder.tvDesp.setText(desp);
                // Compared with the adapter position, not the data index. The row container,
                // description, price and checkbox are all selected or cleared together, and the
                // checkbox is also checked so the row's look follows the single selection.
                if (currentSelectIndex == position) {
                    viewHolder.clItem.setSelected(true);
                    viewHolder.tvDesp.setSelected(true);
                    viewHolder.tvMoney.setSelected(true);
                    viewHolder.cbChoose.setSelected(true);
                    viewHolder.cbChoose.setChecked(true);
                } else {
                    viewHolder.clItem.setSelected(false);
                    viewHolder.tvDesp.setSelected(false);
                    viewHolder.tvMoney.setSelected(false);
                    viewHolder.cbChoose.setSelected(false);
                    viewHolder.cbChoose.setChecked(false);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // Counts the header and footer around the options. A null list gives 1 (header only), an
        // empty list gives 2, and three options give 5, with the footer at position 4.
        return mDataMapList == null ?1:mDataMapList.size()+2;
    }

    private void viewHolderOnClickListener(View view, RecyclerView.ViewHolder viewHolder) {

        if (viewHolder instanceof ItemViewHolder) {
            // item按钮回调
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Records the tapped row's adapter position. Redrawing every row then clears
                    // the previously selected one, since selection is only drawn from
                    // currentSelectIndex.
                    int position = viewHolder.getPosition();
                    currentSelectIndex = position;
                    notifyDataSetChanged();
                }
            });
        } else if (viewHolder instanceof  FooterViewHolder) {
            // footer按钮回调
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int viewId = v.getId();
                    if (viewId == R.id.btn_pay) {
                        if (cbAgreement.isChecked()) {
                            // currentSelectIndex - 1 turns the adapter position into a data index;
                            // with the default of 1 this is the first option.
                            Map<String, String> currMap = mDataMapList.get(currentSelectIndex-1);

                            String desp = currMap.get("info");
                            String payName = currMap.get("name");
                            String price = currMap.get("price");
                            String id = currMap.get("id");
                            String paymode = currMap.get("paymode");
                            String paypipe = currMap.get("paypipe");
                            StringBuilder descrption = new StringBuilder();
                            descrption.append("").append("id=").append(id).append("&name=").append(payName)
                                    .append("&info=").append(desp).append("&price=").append(price);
                            Map<String, Object> respPara = new HashMap<>();
                            respPara.put("payname", payName);
                            respPara.put("paydesp", desp);
                            respPara.put("payid", id);
                            respPara.put("paymode", paymode);
                            respPara.put("paypipe", paypipe);
                            // Converts the price to hundredths with rounding, so "9.99" becomes
                            // 999 and "30" becomes 3000. A null or non-numeric price makes
                            // parseFloat throw NumberFormatException.
                            int unitPrice = Math.round(Float.parseFloat(price) * 100);
                            respPara.put("payprice", String.valueOf(unitPrice));
                            if (callback != null) {
                                // Operation code 100 tells the callback that respPara carries the
                                // chosen option's pay name, description, id, mode, pipe and price
                                // in hundredths.
                                callback.onItemOPeration(v,100,respPara);
                            }

                        } else {
                            // Without the tick nothing is sent; the toast repeats the agreement
                            // text so the user knows which box to tick.
                            String privacy_text = mCtx.getResources().getString(R.string.privacy_text);
                            ToastUtils.showToast(mCtx, "请勾选同意"+(privacy_text));
                        }
                    } else if (viewId == R.id.tv_vip_agreement) {
                        // Opens the in-app web view, passing the page title and address as the
                        // "title" and "url" extras.
                        Intent intent = new Intent();
                        intent.putExtra("title", "密探付费会员服务协议");
                        intent.putExtra("url", "https://www.agreement-host.example/MTan/static/zpayusragreement.html");
                        intent.setClass(mCtx, MTanWebViewActivity.class);
                        mCtx.startActivity(intent);
                    }
                }
            });
        }
    }

    private void showAgreementDialog(final String frommobile, final String msgid){
        MTanDialog.MTanDialogCB callback = new MTanDialog.MTanDialogCB() {
            @Override
            public void onDialogCancel() {
            }
            @Override
            public void onDialogPositive(View currView, Map<String, String> data) {
                dealMonitoringRequest(mCtx, "1", frommobile, msgid);
            }
        };
        MTanAgreementDialog.createDialog(mCtx,callback).show();
    }


    @Override
    public int getItemViewType(int position) {
        // Position 0 is the header and position size + 1 is the footer. When the list is null,
        // getItemCount returns 1, so only position 0 is requested and the list is never read here.
        if (position == 0) {
            return TYPE_HEADER_VIEW;
        } else if (position == mDataMapList.size()+1) {
            return TYPE_FOOTER_VIEW;
        }
        // Option rows pass their data index, position - 1, to the base class; onCreateViewHolder
        // treats any returned value other than the two constants as an option row.
        return super.getItemViewType(position-1);
    }

    /**
     * Has no views of its own to cache; the header layout is static.
     */
    static class HeaderViewHolder extends RecyclerView.ViewHolder {

        public HeaderViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Keeps no view references; the footer's checkbox, link and button are looked up and wired up
     * in onCreateViewHolder.
     */
    static class FooterViewHolder extends RecyclerView.ViewHolder {

        public FooterViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Caches an option row's container, price, description, choice checkbox and promotion views
     * for binding.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {
        private ConstraintLayout clItem;
        private TextView tvMoney;
        private TextView tvDesp;
        private CheckBox cbChoose;
        private TextView tvPromotion;

        public ItemViewHolder(View view) {
            super(view);
            clItem = view.findViewById(R.id.cl_item);
            tvMoney = view.findViewById(R.id.tv_money);
            tvDesp = view.findViewById(R.id.tv_des);
            cbChoose = view.findViewById(R.id.cb_choose);
            tvPromotion = view.findViewById(R.id.tv_promotion);
        }
    }

    // 处理同意监护关系请求
    private void dealMonitoringRequest(final Context context, final String agreeState, String frommobile,
                                             String msgid) {
        String app_userid = MTanUserAccountHelper.getInstance().getApp_userid();

        MTanHttpExecuter.agreeMonitoringRequest(context,app_userid,
                agreeState, frommobile, msgid, new PluginHttpListener() {
            @Override
            public void onCompleted(String recvStr, int eventCode, int mode) {
                LogUtils.log("agreeMonitoringRequest -----recvStr: " + recvStr + " ----eventCode:" + eventCode + "--- mode: " + mode);
                String errorReason = "";
                if (eventCode == 0x01 && recvStr != null && recvStr.length() != 0) {
                    JSONObject object = PluginHttpProtocol.parseResponeToJson(recvStr);
                    if (object != null) {
                        int status = object.optInt("status");//状态
                        int result = object.optInt("result");
                        if (status == 0 && result == 0) {
                            final StringBuilder messageB = new StringBuilder();
                            messageB.append("已经同意").append("");
                            ToastUtils.showToast(context, messageB.toString());
                            return;
                        } else {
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
