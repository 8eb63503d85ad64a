/*
 * Lets the user keep a list of reusable order remarks, stored as a JSON array string under the
 * sales-order variable "comments". onCreate parses that string once into rows, and the adapter
 * shows that same list object. Every add, edit or delete changes rows in place and then calls
 * save. save writes the whole array back, and only its ok callback runs refresh, which redraws the
 * list. A long press first records longClickPosition, and onContextItemSelected later reads it, so
 * the press must happen before the menu choice.
 */
package com.pelvorio.kuaima.setup;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelvorio.comm.app.MyDialog;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.ui.adapter.SingleArrayAdapter;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CommentsActivity extends NavigateActivity {

	/**
	 * Wraps rows itself rather than a copy, so changes to rows appear after notifyDataSetChanged.
	 */
	SingleArrayAdapter adapter;
	ListView listview = null;
	List<Object>  rows = null;
	/**
	 * Set by a long press and read by the context-menu handler to find the chosen row.
	 */
	int longClickPosition = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base_listview);
		setTitle("备注");

		listview = (ListView) findViewById(R.id.listview);

		// The "[]" default makes an unset variable parse to an empty list, which makes refresh
		// show the tip.
		String s = KuaimaBaseApplication.theOne.getSalesOrderVar("comments", "[]");

		try {
			rows = JSONHelper.array(new JSONArray(s)).toList();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		adapter = new SingleArrayAdapter<Object>(this,
				R.layout.cell_label_value, rows) {

			@Override
			public void renderView(View v, Object object, int position) {
				set(R.id.tv_name, object.toString(), v);
				// A clickable row view would take the touch itself, so the ListView's item click
				// and long-click listeners would not fire.
				v.setClickable(false);
			}

		};

		listview.setAdapter(adapter);

		listview.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				if (longClickPosition < 0)
					return;
				menu.setHeaderTitle(R.string.operation);
				// Item ids 2 and 3 must match the cases in onContextItemSelected.
				menu.add(1, 2, 0, R.string.menu_edit);
				menu.add(1, 3, 0, R.string.menu_delete);
			}
		});

		listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {

				// The position is stored before the menu opens because the context-menu callbacks
				// here do not receive it.
				longClickPosition = position;
				listview.showContextMenu();

				return true;
			}
		});

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				setComment("修改备注", position, rows.get(position).toString());
			}
		});

	}

	@Override
	protected void onStart() {
		super.onStart();
		refresh();
	}

	void refresh() {
		// An empty list shows the tip with an add button, whose press calls onTip.
		if (rows!=null && rows.size() == 0) {
			showTip("设置一些订单常用备注，以供下单时选择。", "添加备注");
		} else {
			showTip(null, null);
		}
		adapter.notifyDataSetChanged();
	}

	protected void onTip() {
		// Index -1 tells setComment to append instead of replace.
		setComment("添加备注", -1, "");
	};

	private void setComment(final String title, final int index,
			String defaultText) {
		MyDialog.input_or_cancel_text(this, title, defaultText, new MyDialog.IINPUTCANCEL() {

			@Override
			public boolean check(String text) {
				// Rejects whitespace-only input; for example "  " trims to length 0.
				return text.trim().length() > 0;
			}

			@Override
			public void input(String text) {
				if (text.length() == 0)
					return;
				// A negative index appends; otherwise the entry at that index is replaced.
				if (index < 0)
					rows.add(text);
				else
					rows.set(index, text);
				save();
			}

			@Override
			public void cancel() {}
		});

	}

	@Override
	public HeaderView.MenuButtonInfo getRightMenu() {
		return new HeaderView.MenuButtonInfo(R.raw.add, 28);
	}

	@Override
	public boolean onRightMenuClick() {
		setComment("添加备注", -1, "");
		return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int group_id = item.getGroupId();
		final int menuItemId = item.getItemId();

		switch (menuItemId) {
		case 2:
			setComment("修改备注", longClickPosition, rows.get(longClickPosition).toString());
			break;
		case 3:
			// The row is removed in memory first; the view updates only if save succeeds and calls
			// refresh.
			rows.remove(longClickPosition);
			save();
			break;

		default:
			break;
		}
		return true;

	}

	void save() {
		// The whole list is written each time; for example ["a","b"].
		JSONArray ja = JSONHelper.toJsonArray(rows);
		KuaimaBaseApplication.theOne.setSalesOrderVar("comments", ja.toString(),
				new IOKFAILED() {
					
					@Override
					public void ok() {
						refresh();
					}
					
					@Override
					public void failed(String errmsg) {
						// On failure rows still holds the change, but the list is not notified.
						toast(errmsg);
					}
				});
	}

}
