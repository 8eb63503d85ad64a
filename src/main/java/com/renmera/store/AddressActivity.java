/*
 * Shows an address-entry form: a list of four text-input rows whose hints ask for the recipient,
 * phone, region and detailed street address, with an OK button in the header. The rows come from
 * an anonymous MultiCellAdapter whose layout array and renderView row indices line up one to one.
 */
package com.renmera.store;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.renmera.store.ui.MultiCellAdapter;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.ui.activity.NavigateActivity;

public class AddressActivity extends NavigateActivity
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
            	// Four cell_input entries, one for each hint branch in renderView; a row index
            	// above 3 would get no hint set.
            	return new Integer[]{R.layout.cell_input, R.layout.cell_input, R.layout.cell_input, R.layout.cell_input};
            }
			@Override
			public void renderView(int row, Object data, View v) {
				// The cast requires every cell_input layout to hold an EditText with id edit_text.
				EditText edit = (EditText)v.findViewById(R.id.edit_text);
				if (row == 0) edit.setHint("收货人");
				else if (row == 1) edit.setHint("电话");
				else if (row == 2) edit.setHint("地区");
				else if (row == 3) edit.setHint("路／街道门牌号等详细地址");
			}
        });
    }

    @Override
    public boolean isNeedSession() {
    	return true;
    }

    @Override
    public HeaderView.MenuButtonInfo getRightMenu() {
    	return new HeaderView.MenuButtonInfo(R.raw.ok, 18.0f, null, "goback");
    }
}
