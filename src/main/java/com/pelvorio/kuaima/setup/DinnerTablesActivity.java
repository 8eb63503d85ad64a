/*
 * Manages the shared product-option list held in KuaimaBaseApplication.theOne.menu.getOptions(), a
 * JSON array of objects with opt_id, opt_name and opt_items. The activity keeps no copy of it.
 * refresh builds a new adapter from that array each time it runs. Adding or renaming goes through
 * setOption and RPC 35, and deleting goes through deleteOption and RPC 37. After a successful
 * call, both reload the array with loadOptions and then call refresh. Tapping a row opens that
 * option with doAction. A long press stores the row index, and the context menu uses that index to
 * look up the option in the current array.
 */
package com.pelvorio.kuaima.setup;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelvorio.comm.app.MyDialog;
import com.pelvorio.comm.session.IResponse;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.ui.adapter.SingleArrayAdapter;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DinnerTablesActivity extends NavigateActivity {

	ListView listview = null;
	/**
	 * Stays -1 until the first long press, so a context menu opened before then gets no items.
	 */
	int longClickPosition = -1;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base_listview);

		listview = (ListView) findViewById(R.id.listview);
		
		listview.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				// Builds no menu when no row has been long-pressed yet.
				if (longClickPosition < 0)
					return;
				menu.setHeaderTitle(R.string.operation);
				menu.add(1, 2, 0, R.string.menu_rename);
				menu.add(1, 3, 0, R.string.menu_delete);
			}
		});
		
		listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {

				longClickPosition = position;
				listview.showContextMenu();

				return true;
			}
		});
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				
				
				try {
					// The row index matches the option's index in the array because the adapter is
					// built from that array. For example, position 2 holding opt_id 14 leads to
					// "option?opt_id=14".
					final int opt_id = KuaimaBaseApplication.theOne.menu.getOptions().getJSONObject(position).getInt("opt_id");
					doAction(String.format("option?opt_id=%d", opt_id));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		setTitle("牌/桌号");
	}

	@Override
	protected void onStart() {
		super.onStart();
		refresh();
	}

	protected void onTip() {
		// The tip's button opens the same add menu as the header's add button.
		openOptionsMenu();
	};

	void refresh() {
		if (KuaimaBaseApplication.theOne.menu.getOptions().length() == 0) {
			String tip = "产品选项为销售时为客户提供的多种选择，比如产品颜色，食品烹饪方法等。";
			// The empty-list tip wording changes with isRestaurant.
			if (KuaimaBaseApplication.theOne.isRestaurant())
				tip = "选项是点单时为顾客提供的若干选则，比如辣味（重辣，一般，免辣）等。";
			showTip(tip, "添加选项");
		} else
			showTip(null, null);

		// A fresh adapter is built from the options array's json2list on each refresh; the raw
		// List cast fits that list to the adapter's Map element type.
		SingleArrayAdapter adt = new SingleArrayAdapter<Map<String, Object>>(
				this, R.layout.cell_label_value_access,
				(java.util.List) JSONHelper.array(KuaimaBaseApplication.theOne.menu.getOptions()).json2list()) {

			@Override
			public void renderView(View v, Map<String, Object> object, int position) {
				set(R.id.tv_name, object.get("opt_name"), v);
				set(R.id.tv_value, object.get("opt_items"), v);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				// Making the row non-clickable lets the ListView's click and long-click listeners
				// receive the touch.
				v.setClickable(false);
				return v;
			}

		};
		listview.setAdapter(adt);		
	}

	@Override
	public HeaderView.MenuButtonInfo getRightMenu() {
		return new HeaderView.MenuButtonInfo(R.raw.add, 28);
	}

	@Override
	public boolean onRightMenuClick() {
		openOptionsMenu();
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared first because onPrepareOptionsMenu runs every time the menu opens,
		// and items would otherwise pile up.
		menu.clear();
		menu.add(Menu.NONE, 1, 1, "导入常规选项");
		menu.add(Menu.NONE, 2, 2, "手工添加选项");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		if (1 == id)
			doAction("option_import_list");
		else if (2 == id) {
			// optId 0 makes setOption create a new option instead of renaming one.
			setOption("选项名称", 0, "");
		}

		return true;
	}

	private void deleteOption(final int optId, String opt_name) {
		confirm(String.format("您确定要删除[%s]吗？", opt_name), new MyDialog.IYESNO() {

			@Override
			public void yes() {
				rpc(37, optId, new IResponse() {

					@Override
					public void onResponse(boolean ok, Object[] data) {
						if (!ok) {
							alert("请求失败！");
							return;
						}

						// data[0] holds the error code, where 0 means success; otherwise data[1]
						// holds the message to show.
						int ec = (Integer) data[0];

						if (0 != ec) {
							alert((String) data[1]);
							return;
						}
						toast("删除成功");
						KuaimaBaseApplication.theOne.loadOptions(new IOKFAILED() {

							@Override
							public void ok() {
								refresh();
							}

							@Override
							public void failed(String errmsg) {
								alert(errmsg);
							}
						}, DinnerTablesActivity.this);

					}
				});
			}

			@Override
			public void no() {

			}
		});
	}

	private void setOption(String title, final int optId, String defaultName) {
		MyDialog.input_or_cancel_text(this, title, defaultName,
				new MyDialog.IINPUTCANCEL() {

					@Override
					public boolean check(String text) {
						return text.trim().length() > 0;
					}

					@Override
					public void input(String text) {
						if (text.length() == 0)
							return;

						// The request body carries both the id and the new name; id 0 marks a new
						// option.
						final JSONObject jo = JSONHelper.toJsonObject(new Object[][] {
								{ "opt_id", optId }, { "opt_name", text } });
						rpc(35, optId, jo, new IResponse() {

							@Override
							public void onResponse(boolean ok, Object[] data) {
								if (!ok) {
									alert("请求失败！");
									return;
								}

								int ec = (Integer) data[0];

								if (0 != ec) {
									alert((String) data[1]);
									return;
								}
								toast(optId == 0 ? "添加成功！" : "修改成功");
								// The options are reloaded before refresh, so the list shows what
								// the server now holds.
								KuaimaBaseApplication.theOne.loadOptions(new IOKFAILED() {

									@Override
									public void ok() {
										refresh();
									}

									@Override
									public void failed(String errmsg) {
										alert(errmsg);
									}
								}, DinnerTablesActivity.this);
							}
						});
					}

					@Override
					public void cancel() {}
				});

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int group_id = item.getGroupId();
		final int menuItemId = item.getItemId();

		try {
			// If longClickPosition is outside the current array, the JSONException is printed and
			// neither action runs.
			JSONObject jo = KuaimaBaseApplication.theOne.menu.getOptions().getJSONObject(longClickPosition);
			final int optId = jo.getInt("opt_id");
			final String opt_name = jo.getString("opt_name");
			
			switch (menuItemId) {
			case 2:
				setOption("修改选项名称", optId, opt_name);
				break;
			case 3:
				deleteOption(optId, opt_name);
				break;
	
			default:
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return true;

	}


}
