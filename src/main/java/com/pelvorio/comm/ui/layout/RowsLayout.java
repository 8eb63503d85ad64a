/*
 * LinearLayout that, when inflated from XML, has its hosting StackActivity fill its rows; the
 * context must then be a StackActivity or the cast throws.
 */
package com.pelvorio.comm.ui.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.pelvorio.comm.ui.activity.StackActivity;

public class RowsLayout extends LinearLayout {

    public RowsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        ((StackActivity) context).fillRows(this);
    }

    public RowsLayout(Context context) {
        super(context);
    }
}
