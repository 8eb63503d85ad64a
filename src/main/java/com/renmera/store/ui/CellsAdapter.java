/*
 * Extends ArrayAdapter, keeps the cell layout id public, and adds a helper that sizes a ListView
 * tall enough to show every row without scrolling of its own.
 */
package com.renmera.store.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class CellsAdapter<T> extends ArrayAdapter<T> {
    public int cell_layout = 0;
    public CellsAdapter(Context context, int cellLayout) {
        super(context, cellLayout);
        cell_layout = cellLayout;
    }
    public void onLayout(LinearLayout layout, int widthMode) {}

    /**
     * Builds a fresh view for each row, measures it unconstrained (0 is UNSPECIFIED) and sums the
     * heights, then adds one divider between each pair of rows. For example, 3 rows of 40px with a
     * 2px divider give 120 + 2*2 = 124.
     */
    public void updateListViewHeightBasedOnChildren(ListView listView, boolean flag) {
        ListAdapter listAdapter = listView.getAdapter();
        if(listAdapter == null) {
            return;
        }

        int totalHeight = 0;
        for(int i = 0, len = listAdapter.getCount(); i < len; i++) {
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Math.max keeps an empty list at zero dividers instead of -1.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }
}
