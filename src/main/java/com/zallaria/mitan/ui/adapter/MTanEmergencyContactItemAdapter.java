/*
 * Lists emergency contacts in one of two modes fixed at construction. Select mode shows only
 * contact rows, and tapping a row's add control reports operation 2. Delete mode adds a trailing
 * footer with an add button, which reports operation 0 with no data, and tapping a row's delete
 * icon reports operation 1. Row results carry the contact's name and mobile, and go through the
 * base class's adpterCallback, which can be replaced later. Binding URL-decodes names and hides
 * empty fields.
 */
package com.zallaria.mitan.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zallaria.mitan.R;
import com.zallaria.mitan.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MTanEmergencyContactItemAdapter extends BaseRecycleViewAdapter
{
    /**
     * Mode values compared in getItemCount, binding and clicks. Any other value gives a count of
     * 0.
     */
    public static final int EMERGENCY_CONTACT_ITEM_MODE_SELECT = 0;
    public static final int EMERGENCY_CONTACT_ITEM_MODE_DELETE = 1;

    private List<Map<String,String>> mDataMapList = null;
    /**
     * This is only set by the constructors, so the mode cannot change for the adapter's lifetime.
     */
    private int mAdpterMode = 0;
    /**
     * The footer type here is 100, unlike the other adapter's 101. Both are local to their own
     * adapters.
     */
    private final int TYPE_FOOTER_VIEW = 100;
    /**
     * Defaults to select mode with no callback, so clicks do nothing until setAdpaterOPeratonCB is
     * called.
     */
    public MTanEmergencyContactItemAdapter(Context ctx, List<Map<String,String>> data)
    {
        mCtx = ctx;
        mDataMapList = data;
        adpterCallback = null;
        mAdpterMode = EMERGENCY_CONTACT_ITEM_MODE_SELECT;
    }
    public MTanEmergencyContactItemAdapter( Context ctx, List<Map<String,String>> data, int mode,MTanBaseRecycleViewAdapterCB cb)
    {
        mCtx = ctx;
        mDataMapList = data;
        adpterCallback = cb;
        mAdpterMode = mode;
    }
    /**
     * Replaces the callback that every click handler reads at click time, so it also covers
     * holders created earlier.
     */
    public void setAdpaterOPeratonCB(MTanBaseRecycleViewAdapterCB cb)
    {
        adpterCallback = cb;
    }

    /**
     * The list is kept by reference, and all rows are redrawn.
     */
    public void setDataMapList(List<Map<String,String>> listdata)
    {
       mDataMapList = listdata;
       notifyDataSetChanged();
    }
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        //判断view类型，切换流布局
        if( viewType == TYPE_FOOTER_VIEW){
            // A footer can only appear in delete mode, because in select mode getItemCount stops
            // before position size().
            LayoutInflater mInflate = LayoutInflater.from(parent.getContext());
            //加载流信息布局
            View itemview = mInflate.inflate(R.layout.mitan_ui_footerview_add_contact,parent, false);
            Button addBtn = itemview.findViewById(R.id.btn_add);
            FooterViewHolder vh = new FooterViewHolder(itemview);
            viewHolderOnClickListener(addBtn,vh);
            return vh;
        }else {
            LayoutInflater mInflate = LayoutInflater.from(parent.getContext());
            //加载流信息布局
            View itemview = mInflate.inflate(R.layout.mitan_ui_item_select_contact,parent, false);
            ItemViewHolder vh = new ItemViewHolder(itemview);
            // Only the text and image controls get listeners, not the whole row. Binding shows
            // only one of them, depending on the mode.
            TextView deletetv = itemview.findViewById(R.id.tv_add);
            ImageView deleteiv = itemview.findViewById(R.id.iv_add);
            viewHolderOnClickListener(deleteiv,vh);
            viewHolderOnClickListener(deletetv,vh);
            return vh;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
    {
        if(holder instanceof ItemViewHolder) {
            ItemViewHolder itemholder = (ItemViewHolder)holder;
            // The footer takes position size(), so a contact row's position is always a valid
            // index here.
            Map<String, String> onemap = mDataMapList.get(position);
            if (null != onemap) {
                String mobile = onemap.get("mobile");
                String name = onemap.get("name");
                try {
                    if(StringUtils.isNotBlank(name)) {
                        name = URLDecoder.decode(name,"UTF-8");
                    }
                }catch (UnsupportedEncodingException e){
                    e.printStackTrace();
                }
                // Visibility is set in both branches, so a recycled view never shows stale text
                // from an earlier contact.
                if (StringUtils.isNotBlank(name)) {
                    itemholder.tvNickname.setText(name);
                    itemholder.tvNickname.setVisibility(View.VISIBLE);
                } else {
                    itemholder.tvNickname.setVisibility(View.GONE);
                }
                if (StringUtils.isNotBlank(mobile)) {
                    itemholder.tvPhone.setText(mobile);
                    itemholder.tvPhone.setVisibility(View.VISIBLE);
                } else {
                    itemholder.tvPhone.setVisibility(View.GONE);
                }
                //显示情况1
                if(mAdpterMode ==EMERGENCY_CONTACT_ITEM_MODE_DELETE) {
                    // Delete mode shows the icon only.
                    itemholder.tvOpt.setVisibility(View.GONE);
                    itemholder.ivOpt.setVisibility(View.VISIBLE);
                }else {
                    // Select mode restyles the text control as an add button and hides the icon.
                    itemholder.tvOpt.setBackgroundResource(R.drawable.selector_r18_stroke);
                    itemholder.tvOpt.setText("添加");
                    itemholder.tvOpt.setVisibility(View.VISIBLE);
                    itemholder.ivOpt.setVisibility(View.GONE);
                }
            }
        }else if(holder instanceof FooterViewHolder){
            //do nothing
        }
    }

    //选择模式只显示数据条目，删除模式另加一个添加脚注
    @Override
    public int getItemCount()
    {
        // For example, 4 contacts give 4 rows in select mode and 5 in delete mode. A null list
        // gives 0 or 1.
        int ret = 0;
        if(mAdpterMode == EMERGENCY_CONTACT_ITEM_MODE_SELECT){
            if(mDataMapList != null){
                ret = mDataMapList.size();
            }
        }else if(mAdpterMode == EMERGENCY_CONTACT_ITEM_MODE_DELETE){
            //只有添加的情况
            if(mDataMapList == null) {
                // A null list in delete mode still shows the add footer alone.
                ret = 1;
            }else {
                ret = mDataMapList.size()+1;
            }
        }
        return ret;
    }
    static class ItemViewHolder extends RecyclerView.ViewHolder{
        private TextView tvNickname,tvPhone,tvOpt;
        private ImageView ivOpt;
        public ItemViewHolder(View itemView)
        {
            super(itemView);
            tvNickname = itemView.findViewById(R.id.tv_nickname);
            tvPhone    = itemView.findViewById(R.id.tv_phone);
            tvOpt      = itemView.findViewById(R.id.tv_add);
            ivOpt      = itemView.findViewById(R.id.iv_add);
        }
    }
    static class FooterViewHolder extends RecyclerView.ViewHolder{
        public FooterViewHolder(View itemView)
        {
            super(itemView);
        }
    }

    private void viewHolderOnClickListener(View itemview,RecyclerView.ViewHolder viewHolder) {
        if (viewHolder instanceof FooterViewHolder) {
            // The footer reports operation 0 with a null map, which the callback must accept.
            itemview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (null != adpterCallback) {
                        adpterCallback.onItemOPeration(view, 0, null);
                    }
                }
            });
        } else if (viewHolder instanceof ItemViewHolder) {
            // Both the text and icon controls of a row lead here, and the operation id depends
            // only on the mode.
            itemview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This is read at click time so that a recycled holder reports its current
                    // row.
                    int position = viewHolder.getPosition();
                    if (mDataMapList != null) {
                        Map<String, String> onemap = mDataMapList.get(position);
                        if (null != adpterCallback) {
                            Map<String, Object> temp = new HashMap<>();
                            temp.put("name", onemap.get("name"));
                            temp.put("mobile", onemap.get("mobile"));
                            // Select mode reports operation 2, and delete mode reports operation
                            // 1. Both send the stored name, which is still URL-encoded.
                            if (mAdpterMode == EMERGENCY_CONTACT_ITEM_MODE_SELECT) {
                                adpterCallback.onItemOPeration(view, 2, temp);
                            } else if (mAdpterMode == EMERGENCY_CONTACT_ITEM_MODE_DELETE) {
                                adpterCallback.onItemOPeration(view, 1, temp);
                            }
                        }
                    }
                }
            });
        }
    }
    @Override
    public int getItemViewType(int position) {
        int dataSize = mDataMapList != null ? mDataMapList.size() : 0;
        // The footer is the slot right after the last contact. It is only reached in delete mode,
        // where getItemCount includes it.
        if (position + 1 == dataSize + 1) {
            return TYPE_FOOTER_VIEW;
        }
        return super.getItemViewType(position);
    }
}
