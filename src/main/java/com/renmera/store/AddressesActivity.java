/*
 * Lists saved addresses from a fixed layout array: three cell_address rows followed by one
 * cell_add_address row, on the same base list layout as the single-address form. renderView binds
 * nothing, so each row shows its layout as inflated.
 */
package com.renmera.store;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.renmera.store.ui.MultiCellAdapter;
import com.pelvorio.comm.ui.activity.NavigateActivity;

public class AddressesActivity extends NavigateActivity
{
    ListView listview = null;
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_listview);
    	listview = (ListView)findViewById(R.id.listview);
    	setTitle("我的地址");
        
        listview.setAdapter(new MultiCellAdapter(getLayoutInflater()) {
			@Override
            protected Integer[] getLayoutOfRows() {
            	// Array order is display order, so the add-address cell comes last.
            	return new Integer[]{R.layout.cell_address, R.layout.cell_address, R.layout.cell_address, R.layout.cell_add_address};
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
