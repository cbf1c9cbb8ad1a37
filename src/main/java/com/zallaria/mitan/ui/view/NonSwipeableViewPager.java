/*
 * A ViewPager that ignores touch, so pages change only through setCurrentItem.
 */
package com.zallaria.mitan.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * 不响应左右滑动的ViewPager，只能通过 setCurrentItem 切换页面
 */
public class NonSwipeableViewPager extends ViewPager {

    public NonSwipeableViewPager(Context context) {
        super(context);
    }

    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // 不处理滑动
        return false;
    }

    /**
     * Returning false here and in onTouchEvent means the pager never claims a drag, so touches
     * reach the page's child views and swipe gestures do nothing.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // 不拦截，事件交给子View
        return false;
    }
}
