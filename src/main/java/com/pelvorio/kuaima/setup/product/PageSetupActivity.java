/*
 * Edits a menu page's name, display order and sales status, then sends the page to the server.
 * onCreate looks up the page from the "page_id" extra and finishes when the id is 0 or no page is
 * found. Each onStart builds a three-row adapter that reads from page_info. Typed fields are
 * written back into page_info by saveRowsData on stop and on OK, and the status value comes back
 * through onActivityResult. OK requires a non-empty name and then commits with rpc 16; on result
 * code 0 it records the revise id and finishes with RESULT_OK.
 */
package com.pelvorio.kuaima.setup.product;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.renmera.store.ui.MultiCellAdapter;
import com.pelvorio.comm.app.ShopApplication;
import com.pelvorio.comm.session.IResponse;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;
import com.pelvorio.kuaima.control.KuaimaShouyinApplication;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageSetupActivity extends NavigateActivity {
	ListView listview = null;
	MultiCellAdapter adapter = null;
	/**
	 * Stays an empty object when no "page_id" extra is given, so every row then renders a null
	 * value.
	 */
	JSONObject page_info = new JSONObject();
	int page_id = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member);
		listview = (ListView) findViewById(R.id.listview);
		Bundle b = getIntent().getExtras();
		if (b != null && b.containsKey("page_id")) {
			// A parsed id of 0 ends the activity before any lookup.
			page_id = Integer.parseInt(b.getString("page_id"));
			if (page_id == 0) {
				finish();
				return;
			}
			page_info = KuaimaShouyinApplication.theOne.menu.findMenuPage(page_id, null);
			if (page_info == null) {
				toast("页面不存在！");
				finish();
				return;
			}
		}
		setTitle("页面设置");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		showPage();
	}
	
	void showPage() {
		// A new adapter is built on each onStart, and its rows always render from the current
		// contents of page_info.
		adapter = new MultiCellAdapter(this) {
			@Override
			public Integer[] getLayoutOfRows() {
				// One layout per row, giving three rows whose positions 0 to 2 match the branches
				// in renderView and saveViewData.
				return new Integer[] { R.layout.cell_label_edit,
						R.layout.cell_label_edit,
						R.layout.cell_label_value_access };
			}

			@Override
			public void renderView(int position, Object item, View view) {
				if (position == 0) {
					set(R.id.tv_name, "页面名称:", view);
					Object name = getItemValue("name");
					set(R.id.et_value, name, view);
				}
				else if (position == 1) {
					set(R.id.tv_name, "显示顺序:", view);
					Object sequence = getItemValue("order");
					set(R.id.et_value, sequence, view);
				}
				else if (position == 2) {
					// Pairs status codes with labels, so a status of 2 displays as "线上销售".
					JSONArray opts = JSONHelper.toJsonArraysByPairs(0, "关闭",
							1, "线下销售",
							2, "线上销售",
							3, "线下线上销售");
					Object status = page_info.opt("status");
					// The "check" URL is stored as the row's tag. Its request_code 1006 matches a
					// case in onActivityResult, where the chosen value is stored.
					String command = Api.buildURL("check", 
							"title","销售状态",
							"name","status",
							"value",status,
							"options", opts,
							"request_code",1006);
					// Turns the pairs into a code-to-label map. A status with no matching label is
					// shown as "-".
					Map<?, ?> opt_values = JSONHelper.arrays(opts).toMap();
					Object status_text = opt_values.get(status);
					set(R.id.tv_name, "销售状态:", view);
					set(R.id.tv_value, Api.ifNullOrEmpty(status_text, "-"), view);
					view.setTag(command);
				}
			}

			@Override
			protected boolean saveViewData(int position, View view) {
				// Writes straight into page_info. Row 2 is skipped because the status arrives
				// through onActivityResult, not from a text field.
				JSONObject data = page_info;
				try {
					if (position == 0) {
						data.put("name", get(R.id.et_value, view));
					}
					else if (position == 1) {
						data.put("order", get(R.id.et_value, view));
					}
				} catch (JSONException e) {
					// A failed put reports false for this row.
					e.printStackTrace();
					return false;
				}
				return true;
			}
		};
		listview.setAdapter(adapter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Flushing the rows on stop keeps typed edits in page_info, because the next onStart
		// replaces the adapter and re-renders from page_info.
		adapter.saveRowsData();
	}
	
	/**
	 * Returns null when the key is absent, so the edit field receives null rather than throwing.
	 */
	Object getItemValue(String key){
		try {
			if (page_info.has(key))
				return page_info.get(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	public HeaderView.MenuButtonInfo getRightMenu() {
		return new HeaderView.MenuButtonInfo(R.raw.ok, 22);
	}

	@Override
	public boolean onRightMenuClick() {
		onOK(null);
		return true;
	}

	public void onOK(View v) {
		// Typed fields are copied into page_info first, so the name check sees what is on screen.
		adapter.saveRowsData();
		try {
			String name = page_info.getString("name");
			// An empty name stops here with a toast and nothing is sent.
			if ( Api.isNullOrEmpty(name) )
			{
				toast("页面名称不能为空！");
				return;
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		doCommit();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful results count. Requests 1006, 1005 and 1003 are handled alike: the
		// extras' name and value are written into page_info, e.g. name "status" with value 3.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 1006:
				case 1005:
				case 1003:{
					if (page_info == null)
						return;
					Bundle b = data.getExtras();
					String name = b.getString("name");
					Object value = b.get("value");
					try {
						page_info.put(name, value);
					} catch (JSONException e) {	e.printStackTrace();}
				}
			}
		}
	}

	void doCommit() {
		// Sends the whole page_info through rpc 16. A response with rs false is dropped without
		// any message.
		ShopApplication.theOne.session.rpc(16, 0, page_info, new IResponse() {
			@Override
			public void onResponse(boolean rs, Object[] results) {
				if (!rs)
					return;
				// results[0] is a status code where 0 means success. Any other code shows
				// results[1] as an alert and keeps the screen open.
				int code = (Integer) results[0];
				if (code != 0) {
					PageSetupActivity.this.alert((String) results[1]);
					return;
				}
				// The full result array is handed to setHostReviseID before success is confirmed.
				KuaimaBaseApplication.theOne.setHostReviseID(results, 3);
				PageSetupActivity.this.toast("修改成功");
				// Finishing with RESULT_OK tells the caller that the page was saved.
				PageSetupActivity.this.finishWithResult(RESULT_OK);
			}
		}, this);
	}
}
