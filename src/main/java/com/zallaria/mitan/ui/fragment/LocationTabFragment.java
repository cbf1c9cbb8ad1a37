/*
 * Shows the last reported location address and report time, read from the MTanLocationInfo cached
 * by MTanUserAccountHelper. The view is refilled when it is created, on every resume and on
 * refresh(). updateLocationView does nothing unless the flag set in onCreateView and cleared in
 * onDestroyView says a view exists.
 */
package com.zallaria.mitan.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zallaria.mitan.R;
import com.zallaria.mitan.core.MTanUserAccountHelper;
import com.zallaria.mitan.data.MTanLocationInfo;
import com.zallaria.mitan.util.StringUtils;

/**
 * 定位 Tab：显示本机最近一次上报的位置
 */
public class LocationTabFragment extends BaseFragment {

    private TextView tv_locate_addr = null;     // 最近位置
    private TextView tv_locate_time = null;     // 位置上报时间

    public LocationTabFragment() {

    }

    public static LocationTabFragment newInstance() {
        return new LocationTabFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        currentView = inflater.inflate(R.layout.mitan_ui_fragment_locate, container, false);
        setupUI(currentView);

        // The flag has to be set before this call, or updateLocationView's guard would return
        // without filling the text views.
        isFragmentViewCreated = true;
        updateLocationView();

        return currentView;
    }

    private void setupUI(View rootview) {
        tv_locate_addr = rootview.findViewById(R.id.tv_locate_addr);
        tv_locate_time = rootview.findViewById(R.id.tv_locate_time);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateLocationView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The TextView fields keep their old references after this, so it is this flag that stops
        // updateLocationView from writing to a destroyed view.
        isFragmentViewCreated = false;
    }

    @Override
    public void refresh() {
        super.refresh();
        updateLocationView();
    }

    private void updateLocationView() {
        if (!isFragmentViewCreated || tv_locate_addr == null || tv_locate_time == null) {
            return;
        }

        MTanLocationInfo locationInfo = MTanUserAccountHelper.getInstance().getLocationInfo();

        // A null info object or a blank field falls back to placeholders: the not-yet-reported
        // text for the address and --:-- for the time.
        String addr = locationInfo != null ? locationInfo.getLocationAddr() : null;
        String time = locationInfo != null ? locationInfo.getLocationtime() : null;

        tv_locate_addr.setText(StringUtils.isNotBlank(addr) ? addr : "暂时未上报");
        tv_locate_time.setText(StringUtils.isNotBlank(time) ? time : "--:--");
    }
}
