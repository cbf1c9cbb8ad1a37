/*
 * Shows the people the current user cares about, followed by one footer row with an add button.
 * Row 0 is always the user's own entry from genUserSelfData, and friend entries come from
 * convertToMapList; each adapter position indexes straight into mDataMapList, so the footer sits
 * at position size(). Binding URL-decodes names and addresses and fills placeholders for missing
 * location data. Clicks are routed by holder type and view id. The footer checks login and
 * privilege before opening the add-friend screen. Rows open the track query or unlock screens, or
 * the settings dialog, whose positive result is passed to adapterCB with operation 1 or 2.
 */
package com.zallaria.mitan.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zallaria.mitan.R;
import com.zallaria.mitan.core.MTanUserAccountHelper;
import com.zallaria.mitan.data.MTanLocationInfo;
import com.zallaria.mitan.data.MTanUserFriendLocationBean;
import com.zallaria.mitan.ui.activity.BaseMTanActivity;
import com.zallaria.mitan.ui.activity.MTanAddFriendsActivity;
import com.zallaria.mitan.ui.activity.MTanLoginActivity;
import com.zallaria.mitan.ui.activity.MTanTrackQueryActivity;
import com.zallaria.mitan.ui.activity.MTanUserUnlockActivity;
import com.zallaria.mitan.ui.dialog.MTanDialog;
import com.zallaria.mitan.ui.dialog.MTanModifyFriendSettingsDialog;
import com.zallaria.mitan.ui.dialog.MTanUnlockDialog;
import com.zallaria.mitan.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MTanCaringPersonItemAdapter extends BaseRecycleViewAdapter
{
    /**
     * Row data keyed by strings. Index 0 is the self entry, and onBindViewHolder and the click
     * handlers read it with the raw adapter position.
     */
    private List<Map<String,String>> mDataMapList = null;
    /**
     * Receives edit (1) and delete (2) results from the friend settings dialog. This is a separate
     * field from the base class's adpterCallback, which this adapter never sets.
     */
    private BaseRecycleViewAdapter.MTanBaseRecycleViewAdapterCB adapterCB= null;
    private final int TYPE_HEADER_VIEW = 100;
    /**
     * Only the footer gets a custom type. Data rows keep the superclass default of 0, so the two
     * never collide.
     */
    private final int TYPE_FOOTER_VIEW = 101;

    public MTanCaringPersonItemAdapter(Context ctx, List<Map<String,String>> datalist,BaseRecycleViewAdapter.MTanBaseRecycleViewAdapterCB cb)
    {
        mCtx = ctx;
        mDataMapList = datalist;
        adapterCB = cb;
    }
    /**
     * Builds the self row. It always sets a fixed nickname label and the setting label. When a
     * user id is present it also adds phonenum and usrid. Without one, the map has neither, so
     * later lookups of those keys return null.
     */
    public static Map<String,String> genUserSelfData()
    {
        Map<String,String> map = new HashMap<>();
        //加入管心人普通用户数据
        String user_id = MTanUserAccountHelper.getInstance().getApp_userid();
        if(StringUtils.isNotBlank(user_id)) {
            map.put("phonenum",MTanUserAccountHelper.getInstance().getApp_phonenum());
            map.put("nickname", "我自己");
            map.put("usrid",user_id);
            // The same address and time are stored under two key pairs. onBindViewHolder reads
            // locationinfo and locatetime, and the latest* pair is kept alongside them.
            if(MTanUserAccountHelper.getInstance().getLocationInfo() != null){
                MTanLocationInfo locationInfo = MTanUserAccountHelper.getInstance().getLocationInfo();
                map.put("latestlocationAddr", locationInfo.getLocationAddr());
                map.put("latestlocationtime", locationInfo.getLocationtime());
                map.put("locationinfo", locationInfo.getLocationAddr());
                map.put("locatetime",locationInfo.getLocationtime());
                map.put("terminalname",locationInfo.getTerminalname());
                map.put("terminalid",String.valueOf(locationInfo.getTerminalid()));
            }
            map.put("setting", "轨迹");
        }else { //未登录
            // Without login, only the cached location is copied. A row built here has no usrid, so
            // the track intent later carries a null terminalname extra.
            if(MTanUserAccountHelper.getInstance().getLocationInfo() != null){
                MTanLocationInfo locationInfo = MTanUserAccountHelper.getInstance().getLocationInfo();
                map.put("latestlocationAddr", locationInfo.getLocationAddr());
                map.put("latestlocationtime", locationInfo.getLocationtime());
                map.put("locationinfo", locationInfo.getLocationAddr());
                map.put("locatetime",locationInfo.getLocationtime());
                map.put("terminalname",locationInfo.getTerminalname());
                map.put("terminalid",String.valueOf(locationInfo.getTerminalid()));
            }
            map.put("nickname", "我自己");
            map.put("setting", "轨迹");
        }
        return map;
    }

    /**
     * Returns null for a null source. An empty source gives a one-element list holding only the
     * self row. Otherwise the result has self at index 0 and one entry per friend bean that
     * converts to a non-null map. For example, three beans where one converts to null give [self,
     * friendA, friendB].
     */
    public static List<Map<String,String>> convertToMapList(List<MTanUserFriendLocationBean> srclist){
        List<Map<String,String>> desmapList = null;
        int userPrivilegeLevel = MTanUserAccountHelper.getInstance().getUserprivilegeLevel();
        if(srclist != null && srclist.size() > 0){
            for(MTanUserFriendLocationBean friendLocationBean:srclist) {
                // Privilege level 1 passes false to convertToMap; every other level, including 0,
                // passes true.
                Map<String,String> temp = MTanUserFriendLocationBean.convertToMap(friendLocationBean,userPrivilegeLevel==1?false:true);
                if(temp != null){
                    // Only friend rows get this setting label; the self row gets its own label in
                    // genUserSelfData.
                    temp.put("setting","设置");
                    if(desmapList == null){
                      desmapList = new ArrayList<>();
                    }
                    desmapList.add(temp);
                }
            }
            //加入管心人普通用户数据
            Map<String,String> map = genUserSelfData();
            // This is needed when every bean converted to null, so the self row still has a list
            // to go into.
            if(desmapList == null){
                desmapList = new ArrayList<>();
            }
            // Inserting at index 0 after the loop is what puts self first, which the position == 0
            // checks in binding and clicks rely on.
            desmapList.add(0,map);
        }else if((srclist != null) && (srclist.size() == 0)){
           //加入管心人普通用户数据
            Map<String,String> map = genUserSelfData();
            // An empty source still yields a visible self row instead of a null list.
            desmapList = new ArrayList<>();
            desmapList.add(0,map);
        }
        // Callers pass this straight to setDataMapList. A null result leaves only the footer on
        // screen, because getItemCount returns 1.
        return desmapList;
    }

    /**
     * The list is held by reference, and the whole view is redrawn, with no per-item change
     * events.
     */
    public void setDataMapList(List<Map<String,String>> datalist)
    {
        mDataMapList= datalist;
        notifyDataSetChanged();
    }
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        //判断view类型，切换流布局
        if( viewType == TYPE_FOOTER_VIEW){
            // Only the add button gets a listener; taps elsewhere on the footer do nothing.
            LayoutInflater mInflate = LayoutInflater.from(parent.getContext());
            //加载流信息布局
            View itemview = mInflate.inflate(R.layout.mitan_ui_footerview_caringperson,parent, false);
            Button addBtn= itemview.findViewById(R.id.btn_add_caringperson);
            FooterViewHolder vh = new FooterViewHolder(itemview);
            viewHolderOnClickListener(addBtn,vh);
            return vh;
        }else {
            LayoutInflater mInflate = LayoutInflater.from(parent.getContext());
            //加载流信息布局
            View itemview = mInflate.inflate(R.layout.mitan_ui_tem_caringperson, parent, false);
            // The whole row and its setting label share the same holder. The click handler tells
            // them apart by view id, so the row opens the track screen and the label opens the
            // settings path.
            ItemViewHolder vh = new ItemViewHolder(itemview);
            TextView locationsetting = itemview.findViewById(R.id.guanxin_set);
            viewHolderOnClickListener(itemview, vh);
            viewHolderOnClickListener(locationsetting, vh);
            return vh;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
    {
        if(holder instanceof  ItemViewHolder) {
            ItemViewHolder itemholder = (ItemViewHolder)holder ;

            // Safe only because getItemViewType makes position == size() a footer. Every
            // ItemViewHolder position is therefore below size().
            Map<String,String> map = mDataMapList.get(position);
            if(null != map){
                String phoneNum = map.get("phonenum");
                String nickname = map.get("nickname");
                String locationinfo = map.get("locationinfo");
                String locationTime = map.get("locatetime");
                String setting = map.get("setting");
                try {
                    // Names and addresses are stored URL-encoded. A plus sign in the stored text
                    // becomes a space after decoding.
                    if(StringUtils.isNotBlank(nickname)) {
                        nickname = URLDecoder.decode(nickname,"UTF-8");
                    }
                    if(StringUtils.isNotBlank(locationinfo)) {
                        locationinfo = URLDecoder.decode(locationinfo,"UTF-8");
                    }else {
                       // A missing address shows a fixed placeholder instead of an empty line.
                       locationinfo = "暂时未上报";
                    }
                    if(StringUtils.isBlank(locationTime)) {
                        locationTime = "--:--";
                    }
                }catch (UnsupportedEncodingException e){
                    // UTF-8 is a charset every Java platform must support, so this catch is not
                    // reached in practice.
                    e.printStackTrace();
                }
                // The phone number stands in when the decoded nickname is blank. For the self row
                // without login, both are missing and the name view is set to null.
                if(StringUtils.isNotBlank(nickname)) {
                    itemholder.tvCaringItemName.setText(nickname);
                }else {
                    itemholder.tvCaringItemName.setText(phoneNum);
                }
                itemholder.tvCaringItemContent.setText(locationinfo);
                itemholder.tvCaringItemTime.setText(locationTime);
                itemholder.tvCaringItemSetting.setText(setting);
                // The setting label is hidden on the self row and shown on all others. Because
                // views are recycled, both branches are needed, or a reused self view would keep
                // the label hidden.
                if(position == 0) {
                    itemholder.tvCaringItemSetting.setVisibility(View.GONE);
                }else {
                    itemholder.tvCaringItemSetting.setVisibility(View.VISIBLE);
                }
            }
        }else if(holder instanceof FooterViewHolder){
            //do nothing
        }
    }

    //数据条目后附加一个脚注
    @Override
    public int getItemCount() {
        // One extra slot always exists for the footer. For example, 3 entries give a count of 4,
        // and a null list gives 1, with the footer alone at position 0.
        if (mDataMapList != null) {
            return mDataMapList.size() + 1;
        } else {
            return 1;
        }
    }
    /**
     * Caches the four text views of a row so binding does not search the layout each time.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder{
        private TextView tvCaringItemName,tvCaringItemTime,tvCaringItemContent,tvCaringItemSetting;
        public ItemViewHolder(View itemView)
        {
            super(itemView);
            tvCaringItemName = itemView.findViewById(R.id.guanxin_item_name);
            tvCaringItemTime = itemView.findViewById(R.id.guanxin_item_time);
            tvCaringItemContent= itemView.findViewById(R.id.guanxin_item_content);
            tvCaringItemSetting= itemView.findViewById(R.id.guanxin_set);
        }
    }
    static class FooterViewHolder extends RecyclerView.ViewHolder{
        public FooterViewHolder(View itemView)
        {
            super(itemView);
        }
    }

    /**
     * Attaches one listener per view at creation time. The position is read inside onClick, so the
     * click uses the row's current position rather than the one it had when it was created. mCtx
     * must be an Activity, because it is cast for login and dialog calls.
     */
    private void viewHolderOnClickListener(View itemView,RecyclerView.ViewHolder viewHolder)
    {
        if(viewHolder instanceof  FooterViewHolder) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Order matters: login is checked first, then privilege. A logged-in user at
                    // level 0 or below gets the unlock dialog, and only positive levels reach the
                    // add-friend screen.
                    if(StringUtils.isBlank(MTanUserAccountHelper.getInstance().getApp_userid())){
                        BaseMTanActivity.skipToLoginActivity((Activity)mCtx,false);
                    }else {
                        if (MTanUserAccountHelper.getInstance().getUserprivilegeLevel() <= 0) {
                            MTanUnlockDialog dialog = MTanUnlockDialog.createDialog(mCtx,null);
                            dialog.show();
                        }else {
                            Intent intent = new Intent();
                            intent.setClass(mCtx, MTanAddFriendsActivity.class);
                            mCtx.startActivity(intent);
                        }
                   }
                }
            });
        }else {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View itemview) {
                    // This is read at click time because recycled holders change position.
                    int position = viewHolder.getPosition() ;
                    int userPrivilegeLevel = MTanUserAccountHelper.getInstance().getUserprivilegeLevel();
                    switch (itemview.getId()) {
                        case R.id.guanxin_set://如果是自己则打开轨迹获取界面，其他人则打开修改好友界面
                        {
                            // The self row's setting opens the track screen directly. Every other
                            // row's setting needs login before the edit dialog.
                            if(position == 0){//本人
                                Intent intent = new Intent();
                                intent.setClass(mCtx, MTanTrackQueryActivity.class);
                                mCtx.startActivity(intent);
                            }else {
                                String user_id = MTanUserAccountHelper.getInstance().getApp_userid();
                                if (StringUtils.isBlank(user_id)) {//没有登录的话
                                    Intent intent = new Intent();
                                    intent.setClass(mCtx, MTanLoginActivity.class);
                                    mCtx.startActivity(intent);
                                }else{
                                    // The dialog is given the stored phone number and the
                                    // still-encoded nickname.
                                    Map<String,String> map = mDataMapList.get(position);
                                    if(null != map) {
                                        String mobilephone = map.get("phonenum");
                                        String nickname = map.get("nickname");
                                        MTanModifyFriendSettingsDialog.createAndShowDialog((Activity)mCtx,mobilephone, nickname, new MTanDialog.MTanDialogCB() {
                                            @Override
                                            public void onDialogPositive(View view, Map<String,String> infoMap) {
                                                // A missing result map or mode key ends the handler
                                                // with nothing done. Modes other than 1 and 2 are
                                                // also ignored.
                                                if (null == infoMap || !infoMap.containsKey("mode")) {
                                                }else {
                                                    String actionName = infoMap.get("mode");
                                                    Map<String,Object> temp = new HashMap<>();
                                                    // Mode 1 forwards the edited mobile and nickname as
                                                    // operation 1.
                                                    if("1".equals(actionName)) {
                                                        temp.put("mobile", infoMap.get("mobile"));
                                                        temp.put("nickname", infoMap.get("nickname"));
                                                        if (null != adapterCB) {
                                                            adapterCB.onItemOPeration(itemview,1, temp);
                                                        }
                                                    }else if("2".equals(actionName)){
                                                        // Mode 2 forwards only the mobile, as operation 2.
                                                        temp.put("mobile", infoMap.get("mobile"));
                                                        if (null != adapterCB) {
                                                            adapterCB.onItemOPeration(itemview,2, temp);
                                                        }
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onDialogCancel() {
                                            }
                                        });
                                    }
                                }
                            }
                            break;
                        }
                        default: {
                           // A friend row tapped at privilege level 0 goes to the unlock screen
                           // for a result (request code 8003), which needs mCtx to be a
                           // BaseMTanActivity. The self row, and any other level, go on to the
                           // track screen.
                           if(position != 0 && userPrivilegeLevel == 0){
                               Intent intent = new Intent();
                               intent.setClass(mCtx, MTanUserUnlockActivity.class);
                               ((BaseMTanActivity)mCtx).startActivityForResult(intent,8003);
                           }else {
                               // If the row map is null, the intent is still started, just without
                               // a title or user extra.
                               Intent intent = new Intent();
                               Map<String, String> map = mDataMapList.get(position);
                               if (null != map) {
                                   String usrid = map.get("usrid");
                                   if (position == 0) {
                                      intent.putExtra("title","我的轨迹");
                                   }else {
                                      intent.putExtra("title","TA的轨迹");
                                   }
                                   // The row's usrid is sent under the extra name terminalname.
                                   intent.putExtra("terminalname", usrid);
                               }
                               intent.setClass(mCtx, MTanTrackQueryActivity.class);
                               mCtx.startActivity(intent);
                           }
                            break;
                        }
                    }
                }
            });
        }
    }
    @Override
    public int getItemViewType(int position) {
        int dataSize = mDataMapList != null ? mDataMapList.size() : 0;
        // This reduces to position == dataSize. For example, with 3 entries only position 3 is the
        // footer.
        if (position + 1 == dataSize + 1) {
            return TYPE_FOOTER_VIEW;
        }
        return super.getItemViewType(position);
    }
}
