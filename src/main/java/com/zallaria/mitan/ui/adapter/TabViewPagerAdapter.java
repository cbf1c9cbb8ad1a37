/*
 * Supplies the pages of a bottom-navigation ViewPager from an in-memory list of fragments. The
 * list is filled with three default tabs on construction and can be replaced later.
 * instantiateItem makes the pager show the list's own fragment instances even when the
 * FragmentManager returns a different instance for a page. setPrimaryItem records the page being
 * shown for getCurrentFragment. Because getItemPosition always returns POSITION_NONE, each
 * notifyDataSetChanged after a list swap makes the pager rebuild its pages.
 */
package com.zallaria.mitan.ui.adapter;

import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import com.zallaria.mitan.ui.fragment.BaseFragment;
import com.zallaria.mitan.ui.fragment.LocationTabFragment;
import com.zallaria.mitan.ui.fragment.MeTabFragment;
import com.zallaria.mitan.ui.fragment.MyCaringPersonTabFragment;

import java.util.ArrayList;
import java.util.List;

public class TabViewPagerAdapter extends FragmentPagerAdapter {
    private List<BaseFragment> fragments = new ArrayList<>();
    private BaseFragment currentFragment;
    private FragmentManager myFragmentManager;

    public TabViewPagerAdapter(FragmentManager fm) {
        super(fm);
        this.myFragmentManager = fm;
        getDefaultNavigateViewPagerFragment();
    }

    /*
     * 若FragmentManager中取回的fragment与当前列表中该位置的实例不同，
     * 则通过FragmentTransaction移除旧的fragment，并以相同tag添加列表中的实例。
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        BaseFragment fragment = (BaseFragment) super.instantiateItem(container, position);
        // The tag is read before the swap so the list's instance is added under the same tag the
        // pager uses to find that page.
        String clsName = fragment.getTag();
        if (fragment != getItem(position)) {
            FragmentTransaction transaction = myFragmentManager.beginTransaction();
            transaction.remove(fragment);
            fragment= getItem(position);
            transaction.add(container.getId(), fragment, clsName);
            transaction.attach(fragment);
            transaction.commitAllowingStateLoss();
        }
        return fragment;
    }

    @Override
    public BaseFragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Remembers the page the pager reports as primary, so getCurrentFragment returns the tab
        // being shown; it is null until the first call.
        if (getCurrentFragment() != object) {
            currentFragment = (BaseFragment) object;
        }
        super.setPrimaryItem(container, position, object);
    }

    public BaseFragment getCurrentFragment() {
        return currentFragment;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE marks every existing page as gone, so the pager re-instantiates pages
        // after notifyDataSetChanged and picks up a replaced list.
        return POSITION_NONE;
    }

    /**
     * 获取底部导航viewpager的默认显示界面
     */
    private void getDefaultNavigateViewPagerFragment() {
        // The add order sets the tab order: caring-person tab, then location, then the "me" tab.
        fragments.clear();
        fragments.add(MyCaringPersonTabFragment.newInstance());
        fragments.add(LocationTabFragment.newInstance());
        fragments.add(MeTabFragment.newInstance());
    }

    /**
     * 设置底部导航viewpager的显示界面
     */
    public void setNavigateViewPagerFragmentList(List<BaseFragment> fragmentList) {
        // The loop reads the copy and writes the caller's list, editing that list in place. Each
        // remove is paired with an add at the same index, so both lists keep the same size and
        // indexes stay aligned.
        List<BaseFragment> cachedFragment = new ArrayList<BaseFragment>(fragmentList);
        if (fragmentList != null && fragmentList.size() > 0) {
            // 保留已有的MyCaringPersonTabFragment实例
            for (BaseFragment currFragment: fragments) {
                String currClsName = currFragment.getClass().getSimpleName();
                for (int i = 0; i < cachedFragment.size(); i++) {
                    BaseFragment currFragment2 = cachedFragment.get(i);
                    String currClsName2 = currFragment2.getClass().getSimpleName();
                    // Matches by simple class name, and only for MyCaringPersonTabFragment. Every
                    // other fragment in the new list is used as passed.
                    if (currClsName2.equals(currClsName) &&
                            currClsName2.equals(MyCaringPersonTabFragment.class.getSimpleName())) {
                        fragmentList.remove(i);
                        fragmentList.add(i,currFragment);
                    }
                }
            }
        }
        // An empty list leaves the current pages unchanged.
        if (fragmentList.size() > 0) {
            fragments.clear();
            fragments.addAll(fragmentList);
            notifyDataSetChanged();
        }
    }

}
