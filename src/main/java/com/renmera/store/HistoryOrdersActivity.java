/*
 * Shows past orders as two cell_order rows around a cell_sep row. It also overrides fillRows to
 * append four cell_order_item views, each with its divider line made visible, to the RowsLayout it
 * is given.
 */
package com.renmera.store;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.renmera.store.ui.MultiCellAdapter;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.ui.layout.RowsLayout;

public class HistoryOrdersActivity extends NavigateActivity
{
    ListView listview = null;
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    	listview = (ListView)findViewById(R.id.listview);
    	setTitle("历史订单");
        
        listview.setAdapter(new MultiCellAdapter(getLayoutInflater()) {
			@Override
            protected Integer[] getLayoutOfRows() {
            	return new Integer[]{R.layout.cell_order, R.layout.cell_sep, R.layout.cell_order};
            }
			@Override
			public void renderView(int row, Object data, View v) {
			}
        });
    }

    @Override
	public void fillRows(RowsLayout rowsLayout){
		// The superclass fills rowsLayout first, so the item views added below come after whatever
		// it adds.
		super.fillRows(rowsLayout);
        // Fixed count: four item rows are appended on each call.
        long size = 4;
        for (int i = 0; i < size; ++i){
			// Inflating with attachToRoot false returns the item view itself, so its line can be
			// set before addView attaches it.
			View v = getLayoutInflater().inflate(R.layout.cell_order_item, rowsLayout, false);
			v.findViewById(R.id.line).setVisibility(View.VISIBLE);
			rowsLayout.addView(v);
        }
	}

    @Override
    public boolean isNeedSession() {
    	return true;
    }
}
