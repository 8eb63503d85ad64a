/*
 * Places child views in a grid of equal square cells on an AbsoluteLayout, sized from the screen
 * width. init derives the column count, cell side and side margin from a minimum item width in dp.
 * fill clears the layout and adds the views an IGridViewLayout supplies; relayout recomputes the
 * grid and moves the existing children. relayout reuses the width stored by the last fill, so fill
 * must run first.
 */
package com.pelvorio.comm.ui.layout;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.AbsoluteLayout;

public class GridViewLayout extends AbsoluteLayout {
    /**
     * Minimum cell width in dp saved by init so relayout can reuse it.
     */
    int min_item_dp_width;
    private int pxWidth;
    private int pxPadding;
    private int columnCount;
    public int dpMinItemWidth;

    /**
     * Uses density, so the result does not follow the user's font scale.
     */
    public int dp2px(int dp) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dp * scale);
    }

    public int px2dp(int px) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (px / scale);
    }

    public GridViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void init(Activity activity, int dpMinItemWidth) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay()
                .getMetrics(displaymetrics);
        int screenWidth = displaymetrics.widthPixels;
        min_item_dp_width = dpMinItemWidth;
        pxWidth = dp2px(dpMinItemWidth);
        pxPadding = dp2px(8);
        // At least one column, even when the minimum width exceeds the screen. Example: 1080 px
        // screen, density 3, 100 dp minimum gives pxWidth 300 and padding 24, so columns = (1080 -
        // 48) / 300 = 3.
        columnCount = Math.max(1, (screenWidth - pxPadding * 2) / pxWidth);
        // Cells widen to share the usable width, e.g. 1032 / 3 = 344 px.
        pxWidth = (screenWidth - pxPadding * 2) / columnCount;
        // Leftover pixels from the integer division are split between both sides, e.g. (1080 -
        // 1032) / 2 = 24.
        pxPadding = (screenWidth - pxWidth * columnCount) / 2;
    }

    public void fill(Activity activity, int dpMinItemWidth, IGridViewLayout gl) {
        removeAllViews();
        init(activity, dpMinItemWidth);
        int item_count = gl.getViewCount(this);
        int top = pxPadding / 2, left = pxPadding;
        for (int i = 0; i < item_count; i++) {
            left = pxPadding + i % columnCount * pxWidth;
            // Index i goes to column i % columnCount and row i / columnCount; rows step by pxWidth
            // because cells are square, and the top margin is half the side margin. With 3
            // columns, i = 4 lands at left 24 + 344 = 368, top 12 + 344 = 356.
            top = pxPadding / 2 + i / columnCount * pxWidth;
            addView(gl.getView(this, i), new LayoutParams(pxWidth, pxWidth,
                    left, top));
        }
    }

    public GridViewLayout(Context context) {
        super(context);
    }

    public void relayout(Activity activity) {
        init(activity, min_item_dp_width);
        int top = pxPadding / 2, left = pxPadding;
        int cnt = this.getChildCount();
        for (int i = 0; i < cnt; i++) {
            LayoutParams p = (LayoutParams) getChildAt(i).getLayoutParams();
            left = pxPadding + i % columnCount * pxWidth;
            top = pxPadding / 2 + i / columnCount * pxWidth;
            // Updates each child's params in place with the same positions fill would compute.
            p.x = left;
            p.y = top;
            p.width = pxWidth;
            p.height = pxWidth;
        }
    }

}
