/*
 * Lets the user pick a payment type from a two-row list and confirm it. The adapter tracks the
 * checked row by position. On each row tap it passes that row's "typeid" to the dialog's callback
 * with operation code 1, and the dialog maps the id to paySelectIndex. Confirm sends that index as
 * a string under "payid", cancel reports cancel, and both dismiss. A static field holds the latest
 * instance; createAndShowDialog replaces it and onStop clears it.
 */
package com.zallaria.mitan.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zallaria.mitan.R;
import com.zallaria.mitan.ui.adapter.BaseRecycleViewAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 支持付款的選屏
 */
public class MTanPaySelectDialog extends MTanDialog implements View.OnClickListener {

    private MTanDialogCB  dialogCB    = null;
    private Context mContext = null;
    private static MTanPaySelectDialog mDialog = null;
    private RecyclerView rvPaySelectList = null;
    private TextView tvConfirm = null;
    private TextView tvCancel = null;
    /**
     * Starts at 100, which matches row 0, the row the adapter checks first. Confirming without a
     * tap therefore sends "100".
     */
    private int   paySelectIndex = 100;


    public MTanPaySelectDialog(@NonNull Context context) {
        super(context, R.style.MyDialogStyleMiddle);
        mContext = context;
    }

    public MTanPaySelectDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        mContext = context;
    }

    protected MTanPaySelectDialog(@NonNull Context context, boolean cancelable, @Nullable OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        mContext = context;
    }

    public static MTanPaySelectDialog createAndShowDialog(Activity activity, MTanDialogCB mCB) {
        if (mDialog != null){
            mDialog.dismiss();
            mDialog = null;
        }
        mDialog = new MTanPaySelectDialog(activity);
        mDialog.setMTanDialogCB(mCB);
        mDialog.show();
        return mDialog;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mitan_ui_dialog_pay_selector_layout);
        initView();
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // 关闭后不再由静态字段持有（连同它的Activity）
        if (mDialog == this) {
            mDialog = null;
        }
    }

    @Override
    public void setOnDismissListener(@Nullable OnDismissListener listener) {
        super.setOnDismissListener(listener);
    }

    public void setMTanDialogCB(MTanDialogCB cb){
        dialogCB = cb;
    }


    private void initView() {
        rvPaySelectList = findViewById(R.id.rv_pay_type);
        tvConfirm = findViewById(R.id.tv_confirm);
        tvCancel = findViewById(R.id.tv_cancel);

        tvConfirm.setOnClickListener(this);
        tvCancel.setOnClickListener(this);

        // Each call to initView builds a fresh default list. The callback writes the tapped row's
        // id back into paySelectIndex, which links the adapter's position-based check to the
        // id-based result sent on confirm.
        PaySelectItemAdapter adapter = new PaySelectItemAdapter(mContext, getDefaultPaySelectItemList(), new BaseRecycleViewAdapter.MTanBaseRecycleViewAdapterCB() {
            @Override
            public void onItemOPeration(View view, int oType, Map<String, Object> data) {
                switch (oType) {
                    case 1:
                        if (data == null){
                            return;
                        }
                        // An id other than "100" or "200", or a map without "typeid", leaves
                        // paySelectIndex unchanged.
                        if (data.containsKey("typeid")) {
                            String payId = (String) data.get("typeid");
                            if ("200".equals(payId)) {
                                paySelectIndex = 200;
                            } else if ("100".equals(payId)){
                                paySelectIndex = 100;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        rvPaySelectList.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        rvPaySelectList.setLayoutManager(layoutManager);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.tv_confirm:
                Map<String, String> oMap = new HashMap<>();
                // String.valueOf turns the index into "100" or "200", the same strings used as
                // type ids in the list.
                oMap.put("payid",String.valueOf(paySelectIndex));
                if (dialogCB != null){
                    dialogCB.onDialogPositive(v, oMap);
                }
                dismiss();
                break;
            case R.id.tv_cancel:
                if (dialogCB != null){
                    dialogCB.onDialogCancel();
                }
                dismiss();
                break;
        }

    }

    /**
     * Adapter over a list of maps keyed by "typename" and "typeid". mCtx and adpterCallback are
     * assigned here but declared in BaseRecycleViewAdapter.
     */
    class PaySelectItemAdapter extends BaseRecycleViewAdapter {

        private List<Map<String,String>> mDataMapList = null;
        /**
         * Position of the checked row. It starts at 0, so the first row shows as checked before
         * any tap.
         */
        private int paytypeSelectIndex = 0;

        public PaySelectItemAdapter(Context context, List<Map<String, String>> dataList) {
            mCtx = context;
            mDataMapList = dataList;
            adpterCallback = null;
        }

        public PaySelectItemAdapter(Context context, List<Map<String, String>> dataList, MTanBaseRecycleViewAdapterCB aCallBack) {
            mCtx = context;
            mDataMapList = dataList;
            adpterCallback = aCallBack;
        }

        public void setAdpaterOPeratonCB(MTanBaseRecycleViewAdapterCB aCallBack) {
            adpterCallback = aCallBack;
        }

        /**
         * Keeps paytypeSelectIndex. If the new list is shorter than that position, no row shows as
         * checked.
         */
        public void setDataMapList(List<Map<String,String>> mapList) {
            mDataMapList = mapList;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pay_type, parent, false);
            RecyclerView.ViewHolder viewHolder = new ItemViewHolder(view);
            // The listener is attached once per created holder. It reads the position when tapped,
            // so a recycled holder reports the row it currently shows.
            viewHolderOnClickListener(view, viewHolder);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ItemViewHolder) {
                ItemViewHolder vh = (ItemViewHolder) holder;
                // A null entry skips the rest of the bind, leaving whatever a recycled view showed
                // before.
                Map<String, String> itemData = mDataMapList.get(position);
                if (itemData != null) {
                    String payName = itemData.get("typename");
                    String payTypeId = itemData.get("typeid");
                    vh.tvPaytype.setText(payName);
                    // The icon is chosen from the type id: "100" and "200" each have their own
                    // icon, and any other id gets a fallback image.
                    if ("100".equals(payTypeId)){
                        vh.ivPaytype.setImageResource(R.mipmap.wechat_pay_logo);
                    } else if ("200".equals(payTypeId)) {
                        vh.ivPaytype.setImageResource(R.mipmap.alipay_logo);
                    }else {
                        vh.ivPaytype.setImageResource(R.mipmap.about_logo);
                    }
                    // The checked state is set on every bind, so a recycled view cannot keep a
                    // check from another row.
                    if (paytypeSelectIndex == position){
                        vh.cbSelected.setChecked(true);
                    } else {
                        vh.cbSelected.setChecked(false);
                    }
                }
            }

        }

        @Override
        public int getItemCount() {
            return (mDataMapList == null ? 0 : mDataMapList.size());
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            private ImageView ivPaytype;
            private TextView tvPaytype;
            private CheckBox cbSelected;
            public ItemViewHolder(@NonNull View itemView) {
                super(itemView);
                ivPaytype = itemView.findViewById(R.id.iv_pay_type);
                tvPaytype = itemView.findViewById(R.id.tv_pay_type);
                cbSelected = itemView.findViewById(R.id.cb_default);
            }
        }

        private void viewHolderOnClickListener(View itemView, final RecyclerView.ViewHolder viewHolder) {
            if (viewHolder instanceof ItemViewHolder)
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int index = viewHolder.getPosition();
                        paytypeSelectIndex = index;
                        Map<String, Object> typeMap = new HashMap<>();
                        // A null row sends an empty map, which the dialog's callback ignores
                        // because "typeid" is missing.
                        Map<String, String> selMap =mDataMapList.get(index);
                        if (selMap != null){
                            String cName = selMap.get("typename");
                            String cIds = selMap.get("typeid");
                            typeMap.put("typename",cName);
                            typeMap.put("typeid",cIds);
                        }
                        if (adpterCallback != null){
                            adpterCallback.onItemOPeration(v, 1, typeMap);
                        }
                        // Rebinds every row, which clears the old check and checks the tapped row.
                        // For example, tapping row 1 sets paytypeSelectIndex to 1, the callback
                        // sets paySelectIndex to 200, and after the rebind only row 1 is checked.
                        notifyDataSetChanged();
                    }
                });
        }

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }
    }

    /**
     * Builds a new list on each call: row 0 has id "100" and row 1 has id "200". These strings
     * must match the literal comparisons in onBindViewHolder and in the dialog's item callback.
     */
    private static List<Map<String, String> > getDefaultPaySelectItemList() {
        List<Map<String, String> > testList = new ArrayList<>();
        Map<String, String> tMap = new HashMap<>();
        tMap.put("typename","微信");
        tMap.put("typeid","100");
        testList.add(tMap);
        Map<String, String> tMap2 = new HashMap<>();
        tMap2.put("typename","支付宝");
        tMap2.put("typeid","200");
        testList.add(tMap2);

        return testList;
    }

}
