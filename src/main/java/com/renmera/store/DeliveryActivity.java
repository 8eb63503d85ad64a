/*
 * Shows delivery tracking as a single cell_delivery row, titled for viewing logistics; renderView
 * binds nothing.
 */
package com.renmera.store;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.renmera.store.ui.MultiCellAdapter;
import com.pelvorio.comm.ui.activity.NavigateActivity;

public class DeliveryActivity extends NavigateActivity
{
    ListView listview = null;
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Uses the without-line variant of the base list layout, unlike the list screens here that
        // use activity_base_listview.
        setContentView(R.layout.activity_base_listview_without_line);
    	listview = (ListView)findViewById(R.id.listview);
    	setTitle("查看物流");
        
        listview.setAdapter(new MultiCellAdapter(getLayoutInflater()) {
			@Override
            protected Integer[] getLayoutOfRows() {
            	return new Integer[]{R.layout.cell_delivery, };
            }
			@Override
			public void renderView(int row, Object data, View v) {
			}
        });
    }

    @Override
    public boolean isNeedSession() {
    	return true;
    }
}
