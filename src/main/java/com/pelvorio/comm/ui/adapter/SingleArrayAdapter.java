/*
 * ArrayAdapter base that builds each row from a layout chosen per item and leaves the drawing to a
 * subclass's renderView. getView asks onGetRowLayout for the layout, gets a row from
 * Adapter.createRow with the recycled view, and calls renderView only when onGetView returns true.
 */
package com.pelvorio.comm.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.pelvorio.comm.app.Adapter;

import java.util.List;

public abstract class SingleArrayAdapter<T extends Object> extends
        ArrayAdapter<T> {
    private Activity mCtx = null;
    private int mLayoutRowID = 0;

    public SingleArrayAdapter(Activity ctx, int row_layout_id,
                              List<T> lst_data) {
        super(ctx, row_layout_id, lst_data);
        mCtx = ctx;
        mLayoutRowID = row_layout_id;
    }

    /**
     * Defaults to the constructor's layout; override to use different row layouts per item.
     */
    protected int onGetRowLayout(T data) {
        return mLayoutRowID;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        T data = getItem(position);
        int layoutID = onGetRowLayout(data);
        View row = Adapter.createRow(convertView, layoutID, parent);
        if (onGetView(row, data)) {
            renderView(row, getItem(position), position);
        }
        return row;
    }

    /**
     * Returning false skips renderView, leaving the row as createRow returned it.
     */
    protected boolean onGetView(View convertView, T data) {
        return true;
    }

    public abstract void renderView(View v, T d, int position);
}
