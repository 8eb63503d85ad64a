/*
 * Shows the system settings screen as a single list whose rows all come from a SetupAdapter, which
 * onCreate attaches once.
 */
package com.pelvorio.kuaima.setup;

import android.os.Bundle;
import android.widget.ListView;

import com.renmera.store.ui.MultiCellAdapter;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.setup.adapter.SetupAdapter;

public class SetupActivity extends NavigateActivity {

	MultiCellAdapter adt;
	ListView listview = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base_listview);
		setTitle("系统设置");

		listview = (ListView) findViewById(R.id.listview);
		listview.setAdapter(new SetupAdapter(this));
	}
	
	@Override
	protected boolean isForcePortrait() {
		// Only defers to the parent class's orientation rule.
		return super.isForcePortrait();
	}

}
