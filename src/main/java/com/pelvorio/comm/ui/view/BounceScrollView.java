/*
 * ScrollView that lets the content be dragged past its ends by a fixed vertical distance. Each
 * constructor keeps the context and converts the 60 dp limit to pixels once for the screen
 * density. overScrollBy then replaces the caller's vertical overscroll limit with that value and
 * passes every other argument through unchanged.
 */
package com.pelvorio.comm.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ScrollView;

public class BounceScrollView extends ScrollView {
    private Context mContext;
    private int mMaxYOverscrollDistance;
    private final static int MAX_Y_OVERSCROLL_DISTANCE = 60;
    public BounceScrollView(Context context) {
        super(context);
        mContext = context;
        initBounceView();
    }

    public BounceScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initBounceView();
    }

    public BounceScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initBounceView();
    }

    private void initBounceView() {
        final DisplayMetrics metrics = mContext.getResources()
                .getDisplayMetrics();
        final float density = metrics.density;
        // Density 3.0 gives 180 px; the cast truncates fractional pixels.
        mMaxYOverscrollDistance = (int) (density * MAX_Y_OVERSCROLL_DISTANCE);
    }
    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX,
                                   int scrollY, int scrollRangeX, int scrollRangeY,
                                   int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // The maxOverScrollY passed in is ignored in favour of the precomputed pixel limit.
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY,
                scrollRangeX, scrollRangeY, maxOverScrollX,
                mMaxYOverscrollDistance, isTouchEvent);
    }

}
