/*
 * Shows the favourites screen with two cell_product_h rows from a fixed layout array; renderView
 * is empty, so each row keeps its layout's content.
 */
package com.renmera.store;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.renmera.store.ui.MultiCellAdapter;
import com.pelvorio.comm.ui.activity.NavigateActivity;

public class FavoritesActivity extends NavigateActivity
{
    ListView listview = null;
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Reuses activity_main, so that layout must contain a ListView with id listview for the
        // cast below.
        setContentView(R.layout.activity_main);
    	listview = (ListView)findViewById(R.id.listview);
    	setTitle("我的收藏");
        
        listview.setAdapter(new MultiCellAdapter(getLayoutInflater()) {
			@Override
            protected Integer[] getLayoutOfRows() {
            	return new Integer[]{R.layout.cell_product_h, R.layout.cell_product_h, };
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
