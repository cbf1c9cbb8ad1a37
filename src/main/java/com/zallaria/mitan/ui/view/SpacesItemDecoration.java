/*
 * Adds a gap of space pixels below every RecyclerView item, including the last, and no gap on the
 * other sides.
 */
package com.zallaria.mitan.ui.view;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView 列表项间距：每一项底部留出 space 像素
 */
public class SpacesItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Pixels, not dp; a dp amount needs converting first, for example with SizeUtil.pxFormDip.
     */
    private int space;

    public SpacesItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.left = 0;
        outRect.right = 0;
        outRect.top = 0;
        outRect.bottom = space;
    }
}
