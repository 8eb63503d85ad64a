/*
 * FrameLayout that keeps a single view selected among its descendants. onRadioChanged clears the
 * selected state on every leaf view at any depth, then selects the given view.
 */
package com.pelvorio.comm.ui.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SelectGroupLayout extends FrameLayout {

    public SelectGroupLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelectGroupLayout(Context context) {
        super(context);
    }

    public void onRadioChanged(View view) {
        deselectAllButtons(this);
        view.setSelected(true);
    }

    private void deselectAllButtons(ViewGroup view) {
        for (int i = 0; i < view.getChildCount(); ++i) {
            View curView = view.getChildAt(i);
            // Only leaf views are cleared; nested ViewGroups are walked but keep their own
            // selected state.
            if (curView instanceof ViewGroup) {
                deselectAllButtons((ViewGroup) curView);
            } else {
                curView.setSelected(false);
            }
        }
    }
}
