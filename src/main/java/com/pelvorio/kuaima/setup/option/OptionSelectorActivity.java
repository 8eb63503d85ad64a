/*
 * Lets the user pick option items to attach to one product, with one list row per menu option and
 * a wrap-around grid of toggle buttons per row. The product id comes in from the intent, and each
 * onStart rebuilds the rows from the application menu. Button toggles are recorded in
 * selectedItems, which is keyed by opt_id, and each button's selected state is redrawn from that
 * map. Confirming sends the selection through addProductOptions, reloads the menu, and then
 * finishes with RESULT_OK.
 */
package com.pelvorio.kuaima.setup.option;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renmera.store.ui.CellsAdapter;
import com.renmera.store.ui.MultiCellAdapter;
import com.renmera.store.ui.RightDownLayout;
import com.pelvorio.comm.app.MyDialog;
import com.pelvorio.comm.session.IResponse;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OptionSelectorActivity extends NavigateActivity {

	ListView listview = null;
	/**
	 * Stays 0 when the intent carries no "product_id"; the extra is read as a string and parsed,
	 * so a non-numeric value throws in onCreate.
	 */
	int product_id;
	int longClickPosition = -1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base_listview);
		listview = (ListView)findViewById(R.id.listview);
		setTitle("添加选项");
        Bundle extras = getIntent().getExtras();
        // The extra must be a String holding digits, because it is parsed rather than read with
        // getInt.
        if (extras!=null && extras.containsKey("product_id")){
        	product_id = Integer.parseInt(extras.getString("product_id"));
        }
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every return to the screen, so rows are rebuilt from whatever menu the
		// application holds at that moment.
		refresh();
	}
	
    void refresh() {
        // Nothing is drawn when the product is missing from the loaded menu, and the list keeps
        // any adapter it already had.
        if (KuaimaBaseApplication.theOne.menu.findProductObject(product_id)==null){
            return;
        }

		final JSONArray options = KuaimaBaseApplication.theOne.menu.getOptions();

		listview.setAdapter(new MultiCellAdapter(this) {
			@Override
			public Integer[] getLayoutOfRows() {
				// Every option row uses the same cell layout, so the array length is simply the
				// option count.
				Integer[] r = new Integer[options.length()];
				for (int i=0;i<options.length();i++)
					r[i] = R.layout.cell_product_multi_option;
				return r;
			};
			
			@Override
			public void renderView(int position, Object o, View view) {

				TextView caption = (TextView)view.findViewById(R.id.caption);
				JSONObject opt = null;
				try {
					opt = options.getJSONObject(position);
					String name = opt.getString("opt_name");
					caption.setText(name);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// The divider line is shown only on the row at index 1 and hidden on every other
				// row.
				view.findViewById(R.id.line).setVisibility(position == 1 ? View.VISIBLE:View.GONE);;
				RightDownLayout lineButtons = (RightDownLayout)view.findViewById(R.id.options);
				// Each button's tag is set to the option's opt_id, and its text to the item name;
				// onSelect reads both back to update selectedItems.
				final CellsAdapter<Map<String,Object>> adapter = new CellsAdapter<Map<String,Object>>(OptionSelectorActivity.this, R.layout.cell_select_button) {
					@Override
					public View getView(int position,View convertView,ViewGroup parent) {
					    convertView = super.getView(position,convertView,parent);
					     Map<String,Object> item = getItem(position);
					     Integer opt_id = (Integer)item.get("opt_id");
					     String name =item.get("item_name").toString();
					     ((Button)convertView).setText(name);
					     convertView.setTag(opt_id);
					     convertView.setSelected(OptionSelectorActivity.this.isSelected(opt_id,name));
					     return convertView;
					}

			        @Override
			        public void onLayout(LinearLayout layout, int widthMode) {
			        	// The outer list height is recalculated only when the button layout is
			        	// measured with an exact width.
			        	if (widthMode==View.MeasureSpec.EXACTLY)
			        		updateListViewHeightBasedOnChildren(listview,false);
			        }
				};
			    try {
			    	// Each JSON item is copied into a map holding just opt_id and item_name, which
			    	// are the two keys getView reads.
			    	JSONArray items = opt.getJSONArray("items");
					for (int i=0;i<items.length();i++){
						JSONObject item = items.getJSONObject(i);
						Map<String,Object> r = new HashMap<>();
						r.put("opt_id", item.getInt("opt_id"));
						r.put("item_name", item.getString("item_name"));
						adapter.add(r);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				lineButtons.setAdapter(OptionSelectorActivity.this,adapter);
			}
		});
		
	}

	/**
	 * Maps opt_id to the item names chosen under it. An entry exists only while its list is
	 * non-empty, because onSelect adds a key together with its first name and removes the key when
	 * its last name goes.
	 */
	Map<Integer,List<String>> selectedItems = new HashMap<>();
	
	boolean isSelected(Integer opt_id,String name){
		List<String> s = selectedItems.get(opt_id);
		if (s==null)
			return false;
		return s.indexOf(name)>=0;
	}
	@Override
	public void onSelect(View v) {
		super.onSelect(v);
		
		// This is the button's selected state as it stands after the base handler has run, and it
		// decides whether the name is added or removed.
		boolean bSelected = v.isSelected();
		Button button = (Button)v;
		
		Integer opt_id = (Integer)button.getTag();
		String name = button.getText().toString();
		
		List<String> items = selectedItems.get(opt_id);
		
		if (items==null){
			// A deselect of an item with no recorded entry changes nothing.
			if (bSelected){
				items = new ArrayList<>();
				items.add(name);
				selectedItems.put(opt_id, items);
			}
		}
		else {
			if (bSelected){
				if (items.indexOf(name)<0)
					items.add(name);
			}
			else {
				// Deselecting a name that was never recorded is ignored, so duplicate or stale
				// events leave the map unchanged.
				if (items.indexOf(name)<0)
					return;
				items.remove(name);
				if (items.isEmpty())
					selectedItems.remove(opt_id);
			}
		}
		
	}
	
	@Override
	public HeaderView.MenuButtonInfo getRightMenu() {
		return new HeaderView.MenuButtonInfo(R.raw.ok,22.0F);
	}
	@Override
	public boolean onRightMenuClick() {		
		onOK();
		return true;
	}
	
	void onOK() {

		JSONArray oa = new JSONArray();
		
		// Builds one object per option. For example, names "Hot" and "Mild" chosen under opt_id 3
		// become {"opt_id":3,"items":["Hot","Mild"]}. An empty map sends an empty array.
		for (Integer opt_id:selectedItems.keySet()){
			List<String> items = selectedItems.get(opt_id);
			try {
				JSONObject one = new JSONObject();
				one.put("opt_id", opt_id);
				JSONArray arr = new JSONArray();				
				for (String s:items)
					arr.put(s);
				one.put("items", arr);
				oa.put(one);
			} catch (JSONException e) {
				e.printStackTrace();
			}			
		}
		
		KuaimaBaseApplication.theOne.addProductOptions(product_id, oa, new IOKFAILED() {
			
			@Override
			public void ok() {
				toast("添加成功！");
		        // The activity closes only after the menu reload succeeds; if the reload fails, a
		        // toast is shown and the screen stays open.
		        KuaimaBaseApplication.theOne.loadMenu(0, new IOKFAILED() {				
					@Override
					public void ok() {
						finishWithResult(Activity.RESULT_OK);
					}				
					@Override
					public void failed(String error) {
						toast(error);
					}
				},OptionSelectorActivity.this);
			}
			
			@Override
			public void failed(String error) {
				toast(error);
			}
		});
			
	}

	/**
	 * Prompts for a product spec text and sends it together with the product id. On a zero return
	 * code the menu is reloaded and the rows are redrawn. A nonzero code alerts the server's
	 * message in params[1]. The method always returns true.
	 */
	public boolean setOptionItem(String title,final int product_id,String spec ){
		input_or_cancel_text(title,spec,new MyDialog.IINPUTCANCEL() {
			
			@Override
			public void input(final String spec1) {
				
				// check already rejects whitespace-only text, so this guard only covers a fully
				// empty string.
				if (spec1.length()==0){
					return;					
				}
					
				JSONObject j = JSONHelper.toJsonObject(new Object[][]{
					{"product_id",product_id},
					{"product_spec",spec1}
				});
				
				rpc(15,product_id, j, new IResponse() {					
					@Override
					public void onResponse(boolean success, Object[] params) {
						if (!success){
							alert("请求失败！");
							return;
						}
						// params[0] is the return code, and 0 means success; any other value comes
						// with a message in params[1].
						int ret = (int)params[0];
						if (ret != 0){
							alert((String)params[1]);
							return;
						}
						
						toast("修改成功");
						KuaimaBaseApplication.theOne.loadMenu(0, new IOKFAILED() {							
							@Override
							public void ok() {
								refresh();
							}							
							@Override
							public void failed(String error) {
								alert(error);
							}
						},OptionSelectorActivity.this);						
					}
				});
			}
			
			@Override
			public boolean check(String text) {
				return text.trim().isEmpty()==false;
			}

			@Override
			public void cancel() {				
			}
		});
		return true;		
	}
}
