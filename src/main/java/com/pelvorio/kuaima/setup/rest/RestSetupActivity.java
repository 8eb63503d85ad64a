/*
 * Shows the restaurant settings screen: on creation it inflates the shared list layout, sets the
 * title and fills the list from a RestSetupAdapter built with this activity as its context.
 */
package com.pelvorio.kuaima.setup.rest;

import android.os.Bundle;
import android.widget.ListView;

import com.renmera.store.ui.MultiCellAdapter;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.setup.adapter.RestSetupAdapter;

public class RestSetupActivity extends NavigateActivity {
    ListView listview = null;
	MultiCellAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_base_listview);
        setTitle("餐饮设置");

        listview = (ListView) findViewById(R.id.listview);
        listview.setAdapter(new RestSetupAdapter(this));
	}

}
