package com.zallaria.mitan.ui.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zallaria.mitan.R;
import com.zallaria.mitan.core.MTanUserAccountHelper;
import com.zallaria.mitan.locate.AMapConstants;
import com.zallaria.mitan.net.http.MTanHttpExecuter;
import com.zallaria.mitan.net.http.PluginHttpListener;
import com.zallaria.mitan.net.http.PluginHttpProtocol;
import com.zallaria.mitan.ui.dialog.MTanDateTimePicker;
import com.zallaria.mitan.util.LogUtils;
import com.zallaria.mitan.util.StringUtils;
import com.zallaria.mitan.util.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 轨迹查询界面
 */
public class MTanTrackQueryActivity extends BaseMTanActivity implements View.OnClickListener {

    private static final String SHOW_TIME_FORMAT = "yyyy-MM-dd HH:mm";
    private static final String QUERY_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private TextView tvGoBack = null;
    private TextView tvTitle = null;
    private TextView tvStartTime = null;
    private TextView tvEndTime = null;
    private TextView tvTrackEmpty = null;
    private Button btnQuery = null;
    private RecyclerView rvTrack = null;

    private TrackItemAdapter trackItemAdapter = null;

    private String title = null;
    private String terminalname = null;

    private Calendar startCalendar = null;   // 查询开始时间
    private Calendar endCalendar = null;     // 查询结束时间

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mitan_ui_act_track_query);

        // A missing title or terminalname falls back to "我的轨迹" and the local terminal's name.
        title = getIntent().getStringExtra("title");
        if (StringUtils.isBlank(title)) {
            title = "我的轨迹";
        }
        terminalname = getIntent().getStringExtra("terminalname");
        if (StringUtils.isBlank(terminalname)) {
            terminalname = AMapConstants.generateLocalTerminalname(this);
        }

        // 默认查询最近一天
        endCalendar = Calendar.getInstance();
        endCalendar.setTime(new Date());
        startCalendar = Calendar.getInstance();
        startCalendar.setTime(new Date());
        // Calendar.add rolls across month boundaries. For example, 03-01 10:00 becomes 02-28
        // 10:00, or 02-29 in a leap year.
        startCalendar.add(Calendar.DAY_OF_MONTH, -1);

        initViews();
        // Views must exist before the times are shown. A query then runs at once with the default
        // one-day range.
        updateTimeView();

        queryTrack();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initViews() {
        tvGoBack = findViewById(R.id.tv_left);
        tvTitle = findViewById(R.id.tv_title);
        tvStartTime = findViewById(R.id.tv_start_time);
        tvEndTime = findViewById(R.id.tv_end_time);
        tvTrackEmpty = findViewById(R.id.tv_track_empty);
        btnQuery = findViewById(R.id.btn_query);
        rvTrack = findViewById(R.id.rv_track);

        tvTitle.setText(title);

        trackItemAdapter = new TrackItemAdapter();
        rvTrack.setLayoutManager(new LinearLayoutManager(this));
        rvTrack.setAdapter(trackItemAdapter);

        tvGoBack.setOnClickListener(this);
        tvStartTime.setOnClickListener(this);
        tvEndTime.setOnClickListener(this);
        btnQuery.setOnClickListener(this);
    }

    private void updateTimeView() {
        // The display drops seconds while the query sends them, so two times that look equal can
        // still differ by seconds.
        SimpleDateFormat sdf = new SimpleDateFormat(SHOW_TIME_FORMAT, Locale.CHINA);
        tvStartTime.setText(sdf.format(startCalendar.getTime()));
        tvEndTime.setText(sdf.format(endCalendar.getTime()));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_left:
                finish();
                break;
            case R.id.tv_start_time: {
                MTanDateTimePicker.createDateTimePickerDialog(this, "开始时间", startCalendar, new MTanDateTimePicker.DateTimePickerSelectCB() {
                    @Override
                    public void onDateTimeSelect(Date selectedDate) {
                        if (selectedDate != null) {
                            // The picker writes into the shared Calendar. The order of start and
                            // end is checked only when querying.
                            startCalendar.setTime(selectedDate);
                            updateTimeView();
                        }
                    }
                });
                break;
            }
            case R.id.tv_end_time: {
                MTanDateTimePicker.createDateTimePickerDialog(this, "结束时间", endCalendar, new MTanDateTimePicker.DateTimePickerSelectCB() {
                    @Override
                    public void onDateTimeSelect(Date selectedDate) {
                        if (selectedDate != null) {
                            endCalendar.setTime(selectedDate);
                            updateTimeView();
                        }
                    }
                });
                break;
            }
            case R.id.btn_query:
                queryTrack();
                break;
            default:
                break;
        }
    }

    private void queryTrack() {
        // Equal start and end times are allowed.
        if (startCalendar.after(endCalendar)) {
            ToastUtils.showToast(this, "开始时间不能晚于结束时间");
            return;
        }

        SimpleDateFormat sdf = new SimpleDateFormat(QUERY_TIME_FORMAT, Locale.CHINA);
        String stime = sdf.format(startCalendar.getTime());
        String etime = sdf.format(endCalendar.getTime());

        String userid = MTanUserAccountHelper.getInstance().getApp_userid();
        // Without a login, an empty userid is sent.
        if (userid == null) {
            userid = "";
        }

        MTanHttpExecuter.queryTrack(this, userid, terminalname, stime, etime, new PluginHttpListener() {
            @Override
            public void onCompleted(String recvStr, int eventCode, int mode) {
                LogUtils.log("queryTrack -----recvStr: " + recvStr + " ----eventCode:" + eventCode + "--- mode: " + mode);
                // The reply can arrive after the activity has closed; it is dropped then.
                if (isFinishing()) {
                    return;
                }
                String error = "";
                if (eventCode == 1 && recvStr != null && recvStr.length() != 0) {
                    JSONObject jsonObject = PluginHttpProtocol.parseResponeToJson(recvStr);
                    if (jsonObject != null) {
                        int status = jsonObject.optInt("status");
                        int result = jsonObject.optInt("result");

                        // optInt gives 0 for a missing key, so a reply without status and result
                        // is treated as success.
                        if (status == 0 && result == 0) {
                            List<Map<String, String>> trackList = new ArrayList<>();
                            JSONArray listArray = jsonObject.optJSONArray("list");
                            if (listArray != null) {
                                for (int i = 0; i < listArray.length(); i++) {
                                    JSONObject itemObj = listArray.optJSONObject(i);
                                    // Entries that are not objects are skipped. Missing fields
                                    // become "" through optString.
                                    if (itemObj == null) {
                                        continue;
                                    }
                                    Map<String, String> itemMap = new HashMap<>();
                                    itemMap.put("locatetime", itemObj.optString("locatetime"));
                                    itemMap.put("address", itemObj.optString("address"));
                                    trackList.add(itemMap);
                                }
                            }
                            // An empty or missing list is still success and shows the empty text,
                            // not a failure toast.
                            showTrackList(trackList);
                            return;
                        } else if (result == -9) {
                            ToastUtils.showToast(MTanTrackQueryActivity.this, "您没有权限，请购买会员");
                            return;
                        }

                        error = PluginHttpProtocol.parseResponseResultErrorCode(result);
                    }
                }

                ToastUtils.showToast(MTanTrackQueryActivity.this, "查询失败 " + error);
            }
        });
    }

    private void showTrackList(List<Map<String, String>> trackList) {
        // The adapter keeps this list itself, not a copy.
        trackItemAdapter.setDataMapList(trackList);
        if (trackList == null || trackList.size() == 0) {
            tvTrackEmpty.setText("该时间段内没有位置记录");
            tvTrackEmpty.setVisibility(View.VISIBLE);
            rvTrack.setVisibility(View.GONE);
        } else {
            tvTrackEmpty.setVisibility(View.GONE);
            rvTrack.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 轨迹点列表
     */
    static class TrackItemAdapter extends RecyclerView.Adapter<TrackItemAdapter.TrackViewHolder> {
        private List<Map<String, String>> mDataMapList = null;

        public void setDataMapList(List<Map<String, String>> dataMapList) {
            this.mDataMapList = dataMapList;
            notifyDataSetChanged();
        }

        @Override
        public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mitan_ui_item_track, parent, false);
            return new TrackViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(TrackViewHolder holder, int position) {
            // position is below getItemCount, so the list is non-null here.
            Map<String, String> itemMap = mDataMapList.get(position);
            holder.tvTrackTime.setText(itemMap.get("locatetime"));
            holder.tvTrackAddr.setText(itemMap.get("address"));
        }

        @Override
        public int getItemCount() {
            // The list is null until the first successful query, which shows zero rows.
            return mDataMapList != null ? mDataMapList.size() : 0;
        }

        static class TrackViewHolder extends RecyclerView.ViewHolder {
            private TextView tvTrackTime, tvTrackAddr;

            public TrackViewHolder(View itemView) {
                super(itemView);
                tvTrackTime = itemView.findViewById(R.id.tv_track_time);
                tvTrackAddr = itemView.findViewById(R.id.tv_track_addr);
            }
        }
    }
}
