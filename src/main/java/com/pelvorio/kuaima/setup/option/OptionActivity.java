/*
 * Shows the items of one option, looked up by the "opt_id" extra, as a sorted list and lets the
 * user add, reorder, rename, open, close, delete or import items. A long-press stores the row
 * position in longClickPosition and opens a context menu. The chosen entry reads that row's data
 * and calls setOptionItem, updateOptionItem or deleteOptionItem. Edits go out as rpc 38 (add or
 * update) and rpc 39 (delete). After a successful call, loadOptions reloads the options and
 * refresh rebuilds the adapter from the reloaded option. The header's right button opens an
 * options menu offering add and, when importable options exist, import; picked import names arrive
 * in onSelectResult.
 */
package com.pelvorio.kuaima.setup.option;

import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.pelvorio.comm.app.MyDialog;
import com.pelvorio.comm.session.IResponse;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.ui.adapter.SingleArrayAdapter;
import com.pelvorio.comm.ui.window.BasePopupWindow;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.comm.utils.Waiter;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OptionActivity extends NavigateActivity {
	/**
	 * Parsed from the string extra; it stays 0 when the extra is missing, and refresh still looks
	 * up option 0.
	 */
	int opt_id;
	ListView listview = null;
	String option_name = "";
	/**
	 * Stays -1 until the first long-press, which blocks the context menu; after that it keeps the
	 * last pressed position, which onContextItemSelected reads.
	 */
	int longClickPosition = -1;
	/**
	 * String tags of the views currently selected, kept without duplicates by onSelect.
	 */
	List<String> selectedItems = new ArrayList<String>();
	//  ----------------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base_listview);
		listview = (ListView) findViewById(R.id.listview);
		Bundle bundle = this.getIntent().getExtras();
		if( (bundle!=null) && bundle.containsKey("opt_id")){
			// The id arrives as a string, so a non-numeric extra makes parseInt throw
			// NumberFormatException.
			opt_id = Integer.parseInt( bundle.getString("opt_id") );
			JSONObject option=	KuaimaBaseApplication.theOne.menu.findOption(opt_id);
			// Returning here also skips installing the long-press and context-menu listeners
			// below, so rows of an unknown option cannot be long-pressed.
			if(option==null) return;
			try {
				option_name = option.getString("opt_name");
				this.setTitle( String.format("规格(%s)", option_name) );
			} catch (JSONException e) { e.printStackTrace(); }
		}
		listview.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				if(longClickPosition<0) return;
				menu.setHeaderTitle(R.string.operation);
				// Item ids 1 to 5 are the codes onContextItemSelected switches on: 1 order, 2
				// rename, 3 delete, 4 close, 5 open.
				menu.add(1, 1, 0, R.string.menu_set_order);
				menu.add(1, 2, 0, R.string.menu_rename);
				menu.add(1, 3, 0, R.string.menu_delete);
				Map<String, Object> data = (Map<String, Object>) listview.getAdapter().getItem( longClickPosition );
				// A missing status reads as 0, so such an item counts as closed and is offered
				// "open" (id 5).
				int item_status = Api.getInt( data.get("item_status"), 0 );
				if(item_status==1) menu.add(1, 4, 0, R.string.menu_close );
				else menu.add(1, 5, 0, R.string.menu_open );
			}
		});
		listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Must be set before showContextMenu, because the context-menu listener reads it
				// synchronously to pick the row.
				longClickPosition = arg2;
				listview.showContextMenu(); return true;
			}
		});
	}
	/**
	 * Refreshing on every start picks up option changes made while this screen was hidden.
	 */
	@Override
	protected void onStart() { super.onStart(); this.refresh(); }
	//  ----------------------------------------------------------------------------------------
	void refresh(){
		JSONObject option=	KuaimaBaseApplication.theOne.menu.findOption(opt_id);
		if(option==null)return;
		SingleArrayAdapter adapter=null;
		try {
			List<Map<String, Object>> values = (List) JSONHelper.array( option.getJSONArray("items") ).json2list();
			// List.sort exists only from API 24, so older devices show items in the order the
			// option stores them.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				values.sort(new Comparator<Map<String, Object>>() {
					@Override
					public int compare(Map<String, Object> o1, Map<String, Object> o2) {
						// The sort key is item_order, falling back to item_id; e.g. {id 5, no
						// order} and {id 3, order 9} get keys 5 and 9, so item 5 comes first.
						Object index1 = Api.ifNull(o1.get("item_order"), o1.get("item_id"));
						Object index2 = Api.ifNull(o2.get("item_order"), o2.get("item_id"));
						return Api.getInt(index1, 0) - Api.getInt(index2, 0);
					}
				});
			adapter = new SingleArrayAdapter<Map<String, Object>>(this, R.layout.cell_label_value,values){
				@Override
				public void renderView(View view, Map<String, Object> obj, int position) {
					int status=Api.getInt( obj.get("item_status"), 0);
					// Any status other than 1, including a missing one, adds the "closed" suffix
					// to the name.
					if(status!=1){
						OptionActivity.this.set(R.id.tv_name, String.format("%s(已关闭)", obj.get("item_name") ), view); 
					}else
						OptionActivity.this.set(R.id.tv_name, obj.get("item_name"), view); 
				}
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View view = super.getView(position, convertView, parent);
					// A non-clickable row does not consume touches itself, so the ListView's
					// long-press listener receives them.
					view.setClickable(false);
					return view;
				}
			};
		} catch (JSONException e) { e.printStackTrace(); }
		// If the items array cannot be read, adapter stays null and the list is emptied.
		listview.setAdapter( adapter );
	}
	@Override public HeaderView.MenuButtonInfo getRightMenu() { return new HeaderView.MenuButtonInfo( R.raw.add, 28.0F ); }
	@Override public boolean onRightMenuClick() { openOptionsMenu(); return true; }
	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		java.util.ArrayList<Object[]> items = new java.util.ArrayList<Object[]>();
		// The import entry appears only when the application reports importable options under this
		// option's name.
		JSONArray importable= KuaimaBaseApplication.theOne.findImportableOption(option_name);
		if(importable!=null)
			items.add(new Object[] { "导入"+option_name, R.raw.download, "import_item" });
		items.add(new Object[] { "添加"+option_name, R.raw.add_product, "add" });
		this.createOptionsMenu(JSONHelper.toMatrix(items), new Waiter.IWaitListener<String>() {
			@Override
			public void onResult(String data) {
				// item_id 0 marks a new item; updateOptionItem uses it to choose the "added"
				// toast.
				if (data.equals("add")) { OptionActivity.this.setOptionItem("添加"+option_name, 0, "item_name", ""); }
				else if (data.equals("import_item")) {
					// Looked up again because the importable options may have changed since the
					// menu was prepared.
					JSONArray options_importable= KuaimaBaseApplication.theOne.findImportableOption(option_name);
					if(options_importable==null){
						OptionActivity.this.toast( "无可导入选项" );
						return;
					}
					String action = OptionActivity.this.multiSelectAction(option_name, "请选择需要导入的选项", null, options_importable);
					OptionActivity.this.getStack().doAction(action, OptionActivity.this);
				}
				else { OptionActivity.this.doAction(data); }
			}
		});
		// Returning false keeps the system menu from showing; createOptionsMenu presents the
		// choices instead.
		return false;
	}

	//  ----------------------------------------------------------------------------------------
	public boolean setOptionItem( String msg, final int item_id, final String key, Object def_value ) {
		this.input_or_cancel_text( msg, def_value.toString(), new MyDialog.IINPUTCANCEL() {
			@Override
			public boolean check(String string) {
				// Order input may be blank, while names must contain a non-space character.
				if(key.equals("item_order")) return true;
				return !string.trim().isEmpty();
			}
			@Override
			public void input(String name) { OptionActivity.this.updateOptionItem(item_id, key, name); }
			@Override
			public void cancel() {  }
		});
		return true;
	}
	//  ----------------------------------------------------------------------------------------
	void updateOptionItem(final int item_id, final String key, Object value){
		// The payload always carries opt_id and item_id, plus the one edited key and its new
		// value.
		JSONObject object = JSONHelper.toJsonObject(new Object[][] { { "opt_id", opt_id }, {"item_id", item_id}, {key, value} });
		this.rpc(38, opt_id, object, new IResponse() {
			@Override
			public void onResponse(boolean success, Object[] args) {
				if(!success) { alert( "请求失败！");  return; }
				// args[0] is the result code: 0 means success, and any other value comes with the
				// message in args[1].
				int r=(Integer)args[0]; if(r!=0)  { alert( (String)args[1] ); return; } //error
				toast(item_id==0?"添加成功！":"修改成功");
				// The list is rebuilt only after the options reload, so it shows the server's
				// state, not the local edit.
				KuaimaBaseApplication.theOne.loadOptions(new IOKFAILED() {
					public void ok() { OptionActivity.this.refresh(); }
					public void failed(String errMsg) { OptionActivity.this.alert(errMsg); }
				}, OptionActivity.this );
			}
		});
	}
	//  ----------------------------------------------------------------------------------------
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		int group_id= item.getGroupId();
		int item_id= item.getItemId();
		JSONObject  menu = KuaimaBaseApplication.theOne.menu.findOption(opt_id);
		if(menu==null)return true;
		// Uses the position saved by the last long-press, not the MenuItem's own info.
		Map<String, Object> data = (Map<String, Object>) listview.getAdapter().getItem( this.longClickPosition );
		// item_id must be stored as an Integer in the row map, or the cast throws.
		final int itemid = (Integer)data.get("item_id");
		String itemname = (String)data.get("item_name");
		Integer itemorder = Api.getInt( data.get("item_order") );
		// The default shown for ordering is the same key the sort uses: item_order, or item_id
		// when no order is set.
		if(item_id==1) this.setOptionItem( String.format("设置顺序(%s)", itemname),itemid, "item_order", Api.ifNull(itemorder, itemid).toString() );
		else if(item_id==2) this.setOptionItem( "修改规格名称", itemid, "item_name", itemname );
		else if(item_id==3) this.deleteOptionItem( itemid, itemname );
		else if(item_id==4) this.updateOptionItem( itemid, "item_status", 0 );
		else if(item_id==5) this.updateOptionItem( itemid, "item_status", 1 );
		return true;
	}
	//  ----------------------------------------------------------------------------------------
	private void deleteOptionItem(final int item_id, String itemname) {
		this.confirm(String.format("您确定要删除[%s]吗？", itemname) , new MyDialog.IYESNO() {
			@Override
			public void yes() {
				// Delete runs only after the user confirms; the payload names just the option and
				// the item.
				OptionActivity.this.rpc(39, opt_id, new Object[][]{{"opt_id", opt_id}, {"item_id", item_id}}, new IResponse(){
					@Override
					public void onResponse(boolean success, Object[] args) {
						if(!success) { alert( "请求失败！");  return; }
						int r=(Integer)args[0]; if(r!=0)  { alert( (String)args[1] ); return; } //error
						toast("删除成功");
						KuaimaBaseApplication.theOne.loadOptions(new IOKFAILED() {
							public void ok() { OptionActivity.this.refresh(); }
							public void failed(String errMsg) { OptionActivity.this.alert(errMsg);}
						}, OptionActivity.this);
					}
				});
			}
			@Override
			public void no() {  }
		}); 
	}
	//  ----------------------------------------------------------------------------------------
	@Override public void onSelect(View view){
		super.onSelect(view);
		if(view.isSelected()){
			// indexOf compares against the tag object, while add stores its toString form.
			if( this.selectedItems.indexOf(view.getTag())<0 )
				this.selectedItems.add(view.getTag().toString() );
		}else{
			if( this.selectedItems.indexOf(view.getTag())>=0 )
				this.selectedItems.remove(view.getTag());
		}
	}

	@Override public void onSelectResult(final BasePopupWindow popupWindow, String page, List<?> selected_items){
		super.onSelectResult(popupWindow, page, selected_items);
		// An empty selection only warns, leaving the popup open for another try.
		if(selected_items.size()==0){
			Toast.makeText(this, "请点击选择要导入的规格", Toast.LENGTH_LONG).show();
			return;
		}
		List<String> picked = new ArrayList<String>();
		// importOption takes strings, so each picked value is converted with String.valueOf.
		for (Object o : selected_items) picked.add(String.valueOf(o));
		KuaimaBaseApplication.theOne.importOption( page, picked, new IOKFAILED() {
			@Override
			public void ok() {
				// The popup closes only after a successful import; on failure it stays open and a
				// toast shows the error.
				popupWindow.dismiss();
				KuaimaBaseApplication.theOne.loadOptions(new IOKFAILED() {
					public void ok() { OptionActivity.this.refresh(); }
					public void failed(String errMsg) { OptionActivity.this.toast(errMsg);}
				}, OptionActivity.this);
			}
			@Override public void failed(String errMsg) { OptionActivity.this.toast(errMsg);	}
		}, this );
	}
}
