/*
 * Shows the shopping cart on the activity_buy_cart layout, with two cell_order_item rows from a
 * fixed layout array. renderView is empty, so the rows show only what their layouts contain.
 */
package com.renmera.store;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.renmera.store.ui.MultiCellAdapter;
import com.pelvorio.comm.ui.activity.NavigateActivity;

public class BuyCartActivity extends NavigateActivity
{
    ListView listview = null;
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_cart);
    	listview = (ListView)findViewById(R.id.listview);
    	setTitle("购物车");
        
        listview.setAdapter(new MultiCellAdapter(getLayoutInflater()) {
			@Override
            protected Integer[] getLayoutOfRows() {
            	// Two entries, so the cart shows two item rows no matter what data is passed in.
            	return new Integer[]{R.layout.cell_order_item, R.layout.cell_order_item, };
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
