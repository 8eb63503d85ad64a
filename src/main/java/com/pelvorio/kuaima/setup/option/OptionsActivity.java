/*
 * Lists the product options from the application menu, one row per option showing its name and the
 * comma-joined names of its active items. A tap opens the option's own screen through the
 * navigation stack. A long press stores the row index and opens a context menu to reorder, rename
 * or delete that option. The header button and the tip open an options menu to import options or
 * add a new one. Every edit goes through an rpc call, and on a zero return code it reloads the
 * options and calls refresh to redraw the list.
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

import com.pelvorio.comm.app.MyDialog;
import com.pelvorio.comm.session.IResponse;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.ui.adapter.SingleArrayAdapter;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.comm.utils.Waiter;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;
import com.pelvorio.kuaima.control.KuaimaShouyinApplication;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OptionsActivity extends NavigateActivity {

	ListView listview = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base_listview);
		listview = (ListView)findViewById(R.id.listview);
		
		listview.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu conextMenu, View v,
					ContextMenu.ContextMenuInfo menuinfo) {
				// Without a recorded long press there is no row to act on, so no menu items are
				// added.
				if (longClickPosition<0)
					return;
				conextMenu.setHeaderTitle(R.string.operation);
				// The set-order entry is offered only from API 24 onward, the same level at which
				// refresh sorts by opt_order, so on older devices the order would not show.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					// The item ids 1, 2 and 3 are the ones onContextItemSelected dispatches on, so
					// they must stay in step with it.
					conextMenu.add(1, 1, 0, R.string.menu_set_order);
				}
				conextMenu.add(1, 2, 0, R.string.menu_rename);
				conextMenu.add(1, 3, 0, R.string.menu_delete);
			}
		});
		
		listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Remembered for onContextItemSelected, which looks the row up by this index after
				// the menu closes.
				longClickPosition = position;				
				listview.showContextMenu();
				// Returning true consumes the long press, so the short-click handler does not also
				// navigate.
				return true;
			}
		});
		
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> p, View view, int position,
					long id) {
				Map<String, Object> item = (Map<String,Object>)listview.getAdapter().getItem(position);
				int opt_id = (int)item.get("opt_id");
				// Opens the option's detail screen with a route such as "option?opt_id=7".
				getStack().doAction(String.format("option?opt_id=%d", opt_id), OptionsActivity.this);
			}
		});

		KuaimaBaseApplication.theOne.getBussinessCate(0);
		if (KuaimaBaseApplication.theOne.isRestaurant()){
			setTitle("点单选项");
		}
		else {
			setTitle("产品选项");
		}
	}
	
	/**
	 * The index of the last long-pressed row, or -1 until the first long press.
	 */
	int longClickPosition = -1;
	@Override
	protected void onStart() {
		super.onStart();
		refresh();
	}
	
	@Override
	protected void onTip() {
		openOptionsMenu();
	}
	
	void refresh() {
		JSONArray options = KuaimaBaseApplication.theOne.menu.getOptions();

        // An empty option list shows a hint whose wording depends on whether the business is a
        // restaurant, plus an add button; otherwise the tip is hidden.
        if (options.length()==0){
			String tip = KuaimaBaseApplication.theOne.isRestaurant() ?
					"选项是为顾客提供的多种选择，比如口味、烹饪方式等等。" :
					"产品选项为销售时为客户提供的多种选择，比如产品原料及加工方法，外观颜色等等。";
        	showTip(tip,"添加选项");
        }
        else
        	showTip(null,null);		
		
		List<Map<String,Object>> m = (List) JSONHelper.array(KuaimaBaseApplication.theOne.menu.getOptions()).json2list();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// Options are ordered by opt_order, falling back to opt_id when no order is set. For
			// example, {opt_order:2} and {opt_id:1 with no order} sort to the id-1 row first.
			// List.sort needs API 24, so older devices keep the menu's order.
			m.sort(new Comparator<Map<String,Object>>() {
				@Override
				public int compare(Map<String,Object> o1, Map<String,Object> o2) {
					Object order1 = Api.ifNull(o1.get("opt_order"), o1.get("opt_id"));
					Object order2 = Api.ifNull(o2.get("opt_order"), o2.get("opt_id"));
					return ((int)order1 - (int)order2);
				}
			});
		}
		
		SingleArrayAdapter ad = new SingleArrayAdapter<Map<String,Object>>(this, R.layout.cell_label_value_access, m) {
	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
	        	View view = super.getView(position, convertView, parent);
	        	// Makes the row non-clickable so touches reach the ListView's item click and
	        	// long-click listeners instead of being consumed by the row view.
	        	view.setClickable(false);
	        	return view;
	        }
	        @Override
	        public void renderView(View view,Map<String,Object> row,int position) {
	            set(R.id.tv_name,row.get("opt_name"),view); //项目名称
	            
	            // The items list is sorted in place by item_order, falling back to item_id, in the
	            // same way as the option rows.
	            List<JSONObject> items = (List)row.get("items");
	            
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					items.sort(new Comparator<JSONObject>() {
						@Override
						public int compare(JSONObject o1, JSONObject o2) {
							Object order1 = Api.ifNull(o1.opt("item_order"), o1.opt("item_id"));
							Object order2 = Api.ifNull(o2.opt("item_order"), o2.opt("item_id"));
							return (Api.getInt(order1).intValue() - Api.getInt(order2).intValue());
						}
					});
				}
				
	            List<String> nameList = new ArrayList<>();
	            for (JSONObject item : items) {
	            	// Only items with item_status 1 are listed. For example, A (status 1), B
	            	// (status 0) and C (status 1) display as "A,C".
	            	if (item.optInt("item_status")!=1)
	            		continue;
					nameList.add(item.optString("item_name").toString());
				}
	            
	            set(R.id.tv_value,Api.join(nameList, ","),view);
	        }       
	    };
	    listview.setAdapter(ad);
	}
	
	@Override
	public HeaderView.MenuButtonInfo getRightMenu() {
		return  new HeaderView.MenuButtonInfo(R.raw.add,28.0F);
	}
	
	@Override
	public boolean onRightMenuClick() {
		openOptionsMenu();
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt each time it is prepared, so the import entry appears or disappears
		// as importable_options changes.
		menu.clear();			
		ArrayList<Object[]> omenus = new ArrayList<>();
		
		int count = KuaimaShouyinApplication.theOne.importable_options==null ? 0 : KuaimaShouyinApplication.theOne.importable_options.length();
		// The import entry appears only when importable_options exists and has at least one
		// element.
		if (count > 0)
			omenus.add(new Object[]{"导入选项",R.raw.download,"import_options"});
		omenus.add(new Object[]{"添加选项",R.raw.add_product,"add_option"});		
		createOptionsMenu(JSONHelper.toMatrix(omenus),new Waiter.IWaitListener<String>() {
			@Override
			public void onResult(String param) {
				if (param.equals("import_options"))				
					doAction("option_import_list");
				else if (param.equals("add_option")){
					// An opt_id of 0 marks a new option, which the rpc handler uses to choose the
					// "added" message.
					setOption("选项名称", 0, "");
				}
			}
		});

		// Returning false keeps the system options menu from being shown; the choice arrives
		// through the createOptionsMenu listener instead.
		return false;
	}

	private void deleteOption(int opt_id,String opt_name){
		
		// Deletion happens only after the user confirms a prompt that names the option, and
		// choosing no does nothing.
		confirm(String.format("您确定要删除[%s]吗？", opt_name),new MyDialog.IYESNO() {
			@Override
			public void yes() {
				rpc(37, opt_id,new IResponse() {					
					@Override
					public void onResponse(boolean success, Object[] params) {
						if (!success){
							alert("请求失败！");
							return;
						}
						int ret = (int)params[0];
						if (ret != 0){
							alert((String)params[1]);
							return;
						}
						
						toast("删除成功");
						// Only the options are reloaded, not the whole menu, before the list is
						// redrawn.
						KuaimaBaseApplication.theOne.loadOptions(new IOKFAILED() {							
							@Override
							public void ok() {
								refresh();
							}							
							@Override
							public void failed(String error) {
								alert(error);
							}
						},OptionsActivity.this);						
					}
				});
			}
			
			@Override
			public void no() {
				
			}
		});

	}
	
	private void setOrder(String tip,final int opt_id,String opt_order){
		MyDialog.input_or_cancel_decimal(OptionsActivity.this, tip, opt_order, new MyDialog.IINPUTCANCEL() {
			
			@Override
			public void input(final String input) {
				
				int order;
				try {
					// Input that is not an integer closes the dialog without sending anything.
					order = Integer.parseInt(input);
				} catch (NumberFormatException e) {
					return;
				}
				if (input.length()!=0 && order != opt_id){
					int k = order;
				}
					
				// Sends only opt_id and opt_order, through the same call that setOption uses for
				// names.
				JSONObject j = JSONHelper.toJsonObject(new Object[][]{
					{"opt_id",opt_id},
					{"opt_order",order}
				});
				
				rpc(35,opt_id, j, new IResponse() {					
					@Override
					public void onResponse(boolean success, Object[] params) {
						if (!success){
							alert("请求失败！");
							return;
						}
						int ret = (int)params[0];
						if (ret != 0){
							alert((String)params[1]);
							return;
						}
						
						toast(opt_id==0 ? "添加成功！" : "修改成功");
						KuaimaBaseApplication.theOne.loadOptions(new IOKFAILED() {							
							@Override
							public void ok() {
								refresh();
							}							
							@Override
							public void failed(String error) {
								alert(error);
							}
						},OptionsActivity.this);						
					}
				});
			}
			
			@Override
			public boolean check(String text) {
				return text.trim().length() > 0;
			}

			@Override
			public void cancel() {				
			}
		});

	}

	/**
	 * This handles both adding (opt_id 0) and renaming (an existing opt_id), and the name is sent
	 * through the same call as setOrder.
	 */
	private void setOption(String tip,final int opt_id,String opt_name ){
		MyDialog.input_or_cancel_text(OptionsActivity.this,tip, opt_name, new MyDialog.IINPUTCANCEL() {
			
			@Override
			public void input(final String name) {
				
				// Whitespace-only names are already rejected by check; this guard catches only an
				// empty string.
				if (name.length()==0){
					return;					
				}
					
				JSONObject j = JSONHelper.toJsonObject(new Object[][]{
					{"opt_id",opt_id},
					{"opt_name",name}
				});
				
				rpc(35,opt_id, j, new IResponse() {					
					@Override
					public void onResponse(boolean success, Object[] params) {
						if (!success){
							alert("请求失败！");
							return;
						}
						int ret = (int)params[0];
						if (ret != 0){
							alert((String)params[1]);
							return;
						}
						
						toast(opt_id==0 ? "添加成功！" : "修改成功");
						KuaimaBaseApplication.theOne.loadOptions(new IOKFAILED() {							
							@Override
							public void ok() {
								refresh();
							}							
							@Override
							public void failed(String error) {
								alert(error);
							}
						},OptionsActivity.this);						
					}
				});
			}
			
			@Override
			public boolean check(String text) {
				return text.trim().length() > 0;
			}

			@Override
			public void cancel() {				
			}
		});
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The row is taken from the index stored by the long-click listener, not from the menu
		// info.
		Map<String, Object> item_map = (Map<String,Object>)listview.getAdapter().getItem(longClickPosition);
		int opt_id = (int)item_map.get("opt_id");
		String oname = (String)item_map.get("opt_name");
		if (id==1)
			this.setOrder("设置顺序", opt_id, Api.ifNull(item_map.get("opt_order"), opt_id).toString());
		else if (id==2)
			this.setOption("修改选项名称",opt_id,oname);
		else if (id==3)
			this.deleteOption(opt_id, oname);
		return true;
	}
}
