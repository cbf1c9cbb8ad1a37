package com.zallaria.mitan.ui.fragment;

import android.view.View;

import androidx.fragment.app.DialogFragment;

/**
 * 所有界面Fragment的基类
 *
 * 首页的各个Tab由ViewPager通过FragmentTransaction以容器id添加，
 * DialogFragment在onCreate中按 mShowsDialog = (mContainerId == 0) 自动判定，
 * 因此Tab页按普通Fragment显示；VersionCheckFragment通过show(fm, tag)以对话框显示。
 */
public class BaseFragment extends DialogFragment {

    // 当前Fragment的根视图
    protected View currentView = null;
    // 根视图是否已创建
    protected boolean isFragmentViewCreated = false;

    /**
     * 刷新界面数据（账号信息变化等），子类按需覆盖
     */
    public void refresh() {

    }

    /**
     * 权限申请通过，子类按需覆盖
     */
    public void permissionGranted() {

    }
}
