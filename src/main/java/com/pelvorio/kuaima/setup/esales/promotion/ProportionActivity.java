/*
 * Edits a commission split that arrives as a "/"-separated string in the "value" extra and is
 * returned under "name" and "value" when the OK button is pressed. Each element is one sharer's
 * ratio. At most one element contains "...", and that element stands for a variable number of
 * sharers. getItemValue turns the stored tokens into readable text, and editItem turns the user's
 * input back into tokens. Every change rebuilds the adapter through onStart.
 */
package com.pelvorio.kuaima.setup.esales.promotion;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.pelvorio.comm.app.MyDialog;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.ui.adapter.SingleArrayAdapter;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.kuaima.R;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class ProportionActivity extends NavigateActivity {
	int longClickPosition = -1;
	ListView listview = null;
	/**
	 * Ratio tokens in display order. Plain entries look like "1", "+1" or "*2", and the single
	 * variable entry has "..." in it.
	 */
	ArrayList<String> lstItems;
	String name = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_base_listview);

		listview = (ListView) findViewById(R.id.listview);
		listview.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				if (longClickPosition < 0) {
					return;
				}

				menu.setHeaderTitle(R.string.operation);
				// ContextMenu.add(int groupId, int itemId, int order, int titleRes)
				menu.add(1, 1, 0, R.string.menu_insert);
				menu.add(1, 2, 0, R.string.menu_edit);
				menu.add(1, 3, 0, R.string.menu_add);
				menu.add(1, 4, 0, R.string.menu_delete);
			}
		});

		listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				longClickPosition = position;
				listview.showContextMenu();
				return true;
			}
		});

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				editItem(position, 0);
			}
		});

		Bundle ext = getIntent().getExtras();
		if (ext == null) {
			finish();
			return;
		}
		name = ext.getString("name");

		String value = ext.getString("value");
		// For example, "1/2/.../1" becomes four items, the third being the variable one.
		String[] vArray = value.split("/");
		lstItems = new ArrayList<String>();
		for (String v : vArray) {
			lstItems.add(v);
		}
		setTitle("提成分配比例");
	}

	@Override
	protected void onStart() {
		super.onStart();
		listview.setAdapter(createAdapter());
	}

	/**
	 * Returns the index of the first element containing "...", or -1 if there is none.
	 */
	int getVarItemPos() {
		int varPos = -1;
		for (int i = 0; i < lstItems.size(); i++) {
			if (lstItems.get(i).contains("...")) {
				varPos = i;
				break;
			}
		}
		return varPos;
	}

	String getItemValue(int position) {
		String itemValue;
		String item = lstItems.get(position);
		// Decoding of the variable entry: "..." gives "各" plus the previous item (or "各0" at index
		// 0), "...8" gives "合8", "+1..." gives "加1", "*2..." gives "乘2", and "5..." gives "各5".
		if (item.contains("...")) {
			if (item.equals("...")) {
				if (position > 0) {
					itemValue = String.format("各%s", lstItems.get(position - 1));
				} else {
					itemValue = "各0";
				}
			} else if (item.indexOf("...") == 0) {
				itemValue = String.format("合%s", item.replace("...", ""));
			} else if (item.startsWith("+")) {
				itemValue = String.format("加%s", item.replace("...", "").replace("+", ""));
			} else if (item.startsWith("*")) {
				itemValue = String.format("乘%s", item.replace("...", "").replace("*", ""));
			} else {
				itemValue = String.format("各%s", item.replace("...", ""));
			}
		} else {
			itemValue = lstItems.get(position);
		}
		return itemValue;
	}

	BaseAdapter createAdapter() {
		return new SingleArrayAdapter<String>(this, R.layout.cell_label_value, lstItems) {
			@Override
			public void renderView(View cellView, String item, int position) {
				String itemValue = getItemValue(position);
				String itemLabel;
				int varItemPos = getVarItemPos();
				// Rows before the variable one are numbered from 1, and rows after it are numbered
				// negatively from the end. With 4 items and the variable one at index 2, index 3
				// is labelled -1.
				if (varItemPos == position) {
					itemLabel = String.format("分享者：若干");
				} else if (position < varItemPos) {
					itemLabel = String.format("分享者：%d", position + 1);
				} else {
					itemLabel = String.format("分享者：%d", position - lstItems.size());
				}
				ProportionActivity.this.set(R.id.tv_name, itemLabel, cellView);
				ProportionActivity.this.set(R.id.tv_value, itemValue, cellView);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View cellView = super.getView(position, convertView, parent);
				cellView.setClickable(false);
				return cellView;
			}
		};
	}

	@Override
	public HeaderView.MenuButtonInfo getRightMenu() {
		return new HeaderView.MenuButtonInfo(R.raw.ok, 28f);
	}

	@Override
	public boolean onRightMenuClick() {
		// The joined string uses the same "/" separator that onCreate split on.
		String value = Api.join(lstItems, "/");
		toast(value);

		Bundle rt = new Bundle();
		rt.putString("name", name);
		rt.putString("value", value);

		finishWithResult(RESULT_OK, rt);
		return true;
	}

	/**
	 * mode -1 (BaseAdapter.IGNORE_ITEM_VIEW_TYPE) inserts before item_pos, 0 edits item_pos, and 1
	 * adds after it. The dialog starts empty for inserts and adds.
	 */
	void editItem(final int item_pos, final int mode) {
		String item = "";
		if (mode != 0) {
			item = "";
		} else {
			item = lstItems.get(item_pos);
		}

		if (mode == 0 && item_pos == getVarItemPos()) {
			// The variable entry is shown in its readable form, such as "各3", rather than as its
			// raw token.
			item = getItemValue(item_pos);
		}
		final String originItem = item;

		MyDialog.IINPUTCANCEL callback = new MyDialog.IINPUTCANCEL() {
			@Override
			public boolean check(String input) {
				if (input.isEmpty()) {
					toast("配比不能为空！");
					return false;
				}

				if (mode == 0 && item_pos == getVarItemPos()) {
					// The variable entry accepts an optional 各, 加, 乘 or 合 prefix. Other entries
					// accept only 加 or 乘.
					if (!Pattern.compile("^(各|加|乘|合|)\\d+(\\.\\d+)?$").matcher(input).matches()) {
						String tip = "若干分享者配比无效，请输入各自的配比或合计的配比，如\"各1\"、\"加1\"、\"乘2\"、或\"合8\"，等";
						alert(tip);
						return false;
					}
				} else {
					if (!Pattern.compile("^(加|乘)?\\d+(\\.\\d+)?$").matcher(input).matches()) {
						String tip = "请输入该分享者的配比，如\"1\"，\"加1\"，\"乘2\"，或\"1.5等\"";
						alert(tip);
						return false;
					}
				}

				// Checks the index the new or edited item will occupy; add-after at item 0 lands
				// at index 1 and so passes.
				if ((input.startsWith("加") || input.startsWith("乘")) && (mode == 1 ? item_pos + 1 : item_pos) < 1) {
					alert("不能在首位上执行加或乘！");
					return false;
				}

				return true;
			}

			@Override
			public void input(String input) {
				if (input.length() == 0) {
					return;
				}

				if (mode == 0 && item_pos == getVarItemPos()) {
					if (input.startsWith("各") || input.startsWith("加") || input.startsWith("乘")) {
						// Trace with the previous item "3": input "各3" strips to "3", which equals
						// the previous value, so it is stored as "...". Input "加1" becomes
						// "+1...", and "合8" becomes "...8".
						if (item_pos == 0 || !input.equals(getItemValue(item_pos - 1))) {
							String test = input.replace("各", "").replace("加", "+").replace("乘", "*");
							if (item_pos > 0 && test.equals(getItemValue(item_pos - 1))) {
								input = "...";
							} else {
								input = test + "...";
							}
						} else {
							input = "...";
						}
					} else if (input.startsWith("合")) {
						input = "..." + input.replace("合", "");
					} else {
						input = input + "...";
					}
				} else {
					// Plain entries store 加 and 乘 as "+" and "*", the form that getItemValue
					// reads.
					input = input.replace("加", "+").replace("乘", "*");
				}

				if (mode == BaseAdapter.IGNORE_ITEM_VIEW_TYPE) {
					lstItems.add(item_pos, input);
				} else if (mode == 0) {
					lstItems.set(item_pos, input);
				} else if (mode == 1) {
					// Adding after the last row appends; otherwise the item goes in right after
					// item_pos.
					if (item_pos + 1 >= lstItems.size()) {
						lstItems.add(input);
					} else {
						lstItems.add(item_pos + 1, input);
					}
				}

				// onStart is reused to rebuild the adapter so the changed list is shown.
				onStart();
			}

			@Override
			public void cancel() {
			}
		};

		String tip = mode != 0 ? "添加配比" : "修改配比";
		// The final flag is false only when editing the variable entry.
		MyDialog.input_or_cancel(this, tip, originItem, mode != 0 || item_pos != getVarItemPos(), callback);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();

		/*
		 * case 1:弹出插入对话框 case 2:弹出编辑对话框 case 3:弹出添加对话框 case 4:执行删除操作
		 */
		if (id == 1) {
			editItem(longClickPosition, BaseAdapter.IGNORE_ITEM_VIEW_TYPE);
		} else if (id == 2) {
			editItem(longClickPosition, 0);
		} else if (id == 3) {
			editItem(longClickPosition, 1);
		} else if (id == 4) {
			// Delete
			if (getVarItemPos() == longClickPosition) {
				alert("若干项不能删除！");
				return true;
			} else {
				lstItems.remove(longClickPosition);
			}

			onStart();
		}

		return true;
	}
}
