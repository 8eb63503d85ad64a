/*
 * Builds the order-confirmation screen as a fixed sequence of sections: address, invoice, order
 * summary, payment method and a submit cell. Each of the first four sections is followed by a
 * cell_sep spacer. Nothing is bound in renderView, so every section shows its layout content.
 */
package com.renmera.store;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.renmera.store.ui.MultiCellAdapter;
import com.pelvorio.comm.ui.activity.NavigateActivity;

public class ConfirmOrderActivity extends NavigateActivity
{
    ListView listview = null;
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_listview);
    	listview = (ListView)findViewById(R.id.listview);
    	setTitle("订单确认");
        
        listview.setAdapter(new MultiCellAdapter(getLayoutInflater()) {
			@Override
            protected Integer[] getLayoutOfRows() {
            	// Nine entries in display order; the submit cell is last and has no separator
            	// after it.
            	return new Integer[]{
            			R.layout.cell_address, R.layout.cell_sep,
            			R.layout.cell_invoice, R.layout.cell_sep,
            			R.layout.cell_order_summary, R.layout.cell_sep,
            			R.layout.cell_pay_method, R.layout.cell_sep,
            			R.layout.cell_submit};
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
