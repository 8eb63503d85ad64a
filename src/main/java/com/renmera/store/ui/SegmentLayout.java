package com.renmera.store.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renmera.store.R;
import com.pelvorio.comm.ui.view.SVGView;

/**
 * A row of segment buttons, one selected at a time. Each child is a segment; a tap on it selects
 * it with its tag as data. The selected child is set selected, the others not.
 * When shown with nothing selected yet, the first segment is selected.
 */
public class SegmentLayout extends LinearLayout {
    public interface IStateListener {
        /**
         * @return false to keep the current segment
         */
        boolean onWillChange(int oldIndex, int newIndex, Object oldData, Object newData);

        /**
         * An index of -1 means no segment (nothing was selected before).
         */
        void onChanged(int oldIndex, int newIndex, Object oldData, Object newData);
    }

    IStateListener listener;
    int selected = -1;
    Object selectedData;

    public SegmentLayout(Context context) {
        super(context);
    }

    public SegmentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        listenChildren();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (selected < 0 && getChildCount() > 0)
            selectSegment(0, getChildAt(0).getTag());
    }

    void listenChildren() {
        for (int i = 0; i < getChildCount(); i++) {
            final int index = i;
            getChildAt(i).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectSegment(index, v.getTag());
                }
            });
        }
    }

    public void setListener(IStateListener listener) {
        this.listener = listener;
    }

    /**
     * @return the selected segment, or -1 when none is
     */
    public int getSelectedItem() {
        return selected;
    }

    /**
     * Selects the segment, param being its data for the listener; selecting the current one again
     * reports the change again.
     */
    public void selectSegment(int index, Object param) {
        int oldIndex = selected;
        Object oldData = selectedData;
        if (listener != null && !listener.onWillChange(oldIndex, index, oldData, param))
            return;
        selected = index;
        selectedData = param;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == index);
        }
        if (listener != null)
            listener.onChanged(oldIndex, index, oldData, param);
    }

    public void setButtonText(int index, String text) {
        View v = getChildAt(index);
        TextView tv = v instanceof TextView ? (TextView) v : (TextView) v.findViewById(R.id.textview);
        tv.setText(text);
    }

    /**
     * Makes one segment per {Integer raw svg, String key, String caption}, the key as its tag, and
     * selects initIndex.
     */
    public void createBySvgViews(LayoutInflater inflater, Object[] segs, int initIndex) {
        removeAllViews();
        for (Object o : segs) {
            Object[] seg = (Object[]) o;
            View v = inflater.inflate(R.layout.seg_view_left, this, false);
            ((SVGView) v.findViewById(R.id.svg_view)).setImageRawResource((Integer) seg[0]);
            ((TextView) v.findViewById(R.id.textview)).setText(seg[2].toString());
            v.setTag(seg[1]);
            addView(v);
        }
        listenChildren();
        selectSegment(initIndex, getChildAt(initIndex).getTag());
    }
}
