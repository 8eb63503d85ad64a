/*
 * RelativeLayout that measures itself and its children as a square whose side equals the width it
 * is given.
 */
package com.pelvorio.comm.ui.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class SquareLayout extends RelativeLayout {

    public SquareLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SquareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This first pass takes the default sizes from the parent's specs only to learn the width.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
                getDefaultSize(0, heightMeasureSpec));

        int width = getMeasuredWidth();
        getMeasuredHeight();

        // Measure the children as a square whose side is the measured width
        int newMeasureSpec = View.MeasureSpec.makeMeasureSpec(width,
                View.MeasureSpec.EXACTLY);

        // Passing the same EXACTLY spec for both dimensions forces height to match width, so a 300
        // px width measures as 300 by 300.
        super.onMeasure(newMeasureSpec, newMeasureSpec);
    }

}
