package com.renmera.store.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays the views of a CellsAdapter out left to right, then down: each line is a horizontal
 * LinearLayout holding as many as fit the width. Lines are rebuilt when measured after the
 * adapter or its data changed, or at another width; then, at the layout that follows,
 * adapter.onLayout gets this layout and the width MeasureSpec mode (not while measuring: the
 * adapter may measure fresh rows holding layouts like this one).
 */
public class RightDownLayout extends LinearLayout {
    Context context;
    CellsAdapter adapter;
    boolean dirty;
    int builtWidthSpec;
    /** The width mode of lines rebuilt since the last layout, -1 when none were. */
    int builtMode = -1;

    final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            dirty = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public RightDownLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public RightDownLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setAdapter(Context context, CellsAdapter adapter) {
        if (this.adapter != null)
            this.adapter.unregisterDataSetObserver(observer);
        this.context = context;
        this.adapter = adapter;
        adapter.registerDataSetObserver(observer);
        observer.onChanged();
    }

    public CellsAdapter getAdapter() {
        return adapter;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (adapter != null && (dirty || widthMeasureSpec != builtWidthSpec)) {
            dirty = false;
            builtWidthSpec = widthMeasureSpec;
            int mode = MeasureSpec.getMode(widthMeasureSpec);
            fillLines(mode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                    : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight());
            builtMode = mode;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (builtMode >= 0 && adapter != null) {
            int mode = builtMode;
            builtMode = -1;
            adapter.onLayout(this, mode);
        }
    }

    void fillLines(int width) {
        // the views of the old lines are handed back to the adapter for reuse
        List<View> old = new ArrayList<View>();
        List<LinearLayout> oldLines = new ArrayList<LinearLayout>();
        for (int i = 0; i < getChildCount(); i++) {
            LinearLayout line = (LinearLayout) getChildAt(i);
            oldLines.add(line);
            for (int j = 0; j < line.getChildCount(); j++)
                old.add(line.getChildAt(j));
        }
        removeAllViewsInLayout();
        for (LinearLayout line : oldLines)
            line.removeAllViews();

        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        LinearLayout line = null;
        int used = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View v = adapter.getView(i, i < old.size() ? old.get(i) : null, this);
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            if (lp == null) {
                lp = generateDefaultLayoutParams();
                v.setLayoutParams(lp);
            }
            v.measure(getChildMeasureSpec(unspecified, 0, lp.width), getChildMeasureSpec(unspecified, 0, lp.height));
            int w = v.getMeasuredWidth();
            if (lp instanceof MarginLayoutParams)
                w += ((MarginLayoutParams) lp).leftMargin + ((MarginLayoutParams) lp).rightMargin;
            if (line == null || (used + w > width && line.getChildCount() > 0)) {
                line = new LinearLayout(context);
                line.setOrientation(HORIZONTAL);
                addViewInLayout(line, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                used = 0;
            }
            line.addView(v);
            used += w;
        }
    }
}
