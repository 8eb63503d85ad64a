/*
 * Shows the list of income records returned by an rpc call and passes the JSON array to an
 * IncomeListViewController bound to the list view. The controller reloads through its
 * onIncomeRefresh callback, and context-menu selections are handed to it.
 */
package com.pelvorio.kuaima.setup.payment;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import com.pelvorio.comm.session.IResponse;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.setup.adapter.IncomeListViewController;

import org.json.JSONArray;

public class IncomesActivity extends NavigateActivity {
	
	IncomeListViewController lvc = null;
	 
	protected void onCreate(Bundle s) {
		super.onCreate(s);
		
		setContentView(R.layout.activity_base_listview);
		ListView lv= (ListView) findViewById(R.id.listview);
		lvc = new IncomeListViewController(this, lv) {
			@Override
			protected void onIncomeRefresh() {
				IncomesActivity.this.refresh();
			}
		};
			
		setTitle("收支明细");
		// This runs only after lvc is assigned, because the response callback passes its rows to
		// lvc.
		refresh();

	}

	@Override
	public boolean onContextItemSelected(MenuItem mi) {
		return lvc.onContextItemSelected(mi);
	}
	
	@Override
	protected void onTip() {
		openOptionsMenu();
	}
	
	void refresh() {
		rpc(70, 1, new IResponse () {
			
			@Override
			public void onResponse(boolean done, Object[] data) {
				// A result code of 0 in data[0] means data[2] holds the records. Any other code
				// shows the message in data[1].
				if (done && data != null) {
					if ((Integer)data[0] == 0) {
						JSONArray ja = (JSONArray)data[2];
						// An empty array still reaches showIncomes, so the list is cleared while
						// the empty tip is shown.
						if (ja.length() == 0) {
							showTip("尚没有收支记录", null);
						} else {
							showTip(null, null);
						}
						lvc.showIncomes(ja);
					} else toast(data[1].toString());
				} else toast("请求失败！");
			}
		});
	}
}
