/*
 * Lists the importable option templates held in the application's importable_options, one section
 * per cate_name. Each section holds a nested ListView of options, each showing its name and its
 * item names joined by commas. Each option row is tagged with a multi-select action built from its
 * items and from the item names the same-named menu option already has. Clicks on a nested row are
 * passed to onClick. A confirmed selection is imported, the options are reloaded, and the screen
 * finishes with RESULT_OK.
 */
package com.pelvorio.kuaima.setup.option;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.renmera.store.ui.CellsAdapter;
import com.renmera.store.ui.RightDownLayout;
import com.pelvorio.comm.app.Adapter;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.ui.window.BasePopupWindow;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OptionImportableListActivity extends NavigateActivity {
	ListView listview = null;
	JSONArray product_cates = null;
	//  ----------------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base_listview);
		listview = (ListView) findViewById(R.id.listview); 
		this.setTitle("请选择导入选项");
		product_cates = new JSONArray();
	}
	@Override
	protected void onStart() { super.onStart(); refresh(); }
	//  ----------------------------------------------------------------------------------------
	void showOption(SimpleAdapter adapter, int position, View view){
		RightDownLayout options=(RightDownLayout)view.findViewById( R.id.options);
		CellsAdapter<Map<String,Object>> aptOptions =  new CellsAdapter<Map<String, Object>>(this, R.layout.cell_select_button) {
			@Override
			public View getView(final int position, View convertView, ViewGroup parent){
				final View cell = super.getView(position, convertView, parent);
				Map<String, Object> obj = this.getItem(position);
				String cate_name = obj.get("item_name").toString();
				Button tv0 = (Button) cell;
				tv0.setText( cate_name );
				return cell;
			}
			@Override
			public void onLayout(LinearLayout vg, int widthMode ) {
				// Only an exact width gives a final layout, so only then is the enclosing
				// ListView's height recomputed.
				if(widthMode!=View.MeasureSpec.EXACTLY) return;
				ListView listview = OptionImportableListActivity.this.findParent(vg, ListView.class);
				if(listview!=null) this.updateListViewHeightBasedOnChildren(listview,false);
			}
		};
		try{
			Map<String,Object> product_cate=	(Map<String, Object>)adapter.getItem(position);
			JSONArray items = (JSONArray)product_cate.get("items");
			for (int i = 0; i < items.length(); i++	) {
				Map<String, Object> obj = new HashMap<String, Object>();
				// Each name is wrapped in a map under item_name, the key getView reads for the
				// button text.
				obj.put("item_name", items.getString(i));
				aptOptions.add(obj );
			}
		} catch (JSONException e) { e.printStackTrace(); }
		options.setAdapter( this, aptOptions );
	}
	//  ----------------------------------------------------------------------------------------
	void refresh(){
		List<Map<String,Object>> product_cates= JSONHelper.array(KuaimaBaseApplication.theOne.importable_options).toMapList();
	        // Each section row shows cate_name as its title; the options under it are rendered by
	        // the nested adapter below.
	        SimpleAdapter adapter=new SimpleAdapter( this, product_cates, R.layout.cell_section, new String[]{"cate_name"}, new int[]{ R.id.tv_title } ){
	        	@Override
	        	public View getView(int position, View convertView, ViewGroup parent) {
	        		View view = super.getView(position, convertView, parent);
	    			Map<String, Object> obj = (Map<String, Object>) this.getItem(position);
	    			JSONArray option= (JSONArray)obj.get("options");			
				List<Map<String, Object>> lst = JSONHelper.array(option).toMapList();

	    			ListView listview=(ListView)view.findViewById(R.id.listview);
	    	        // A new adapter is built for the nested list each time the section row is
	    	        // drawn.
	    	        SimpleAdapter SingleAdapter=new SimpleAdapter(OptionImportableListActivity.this, lst, R.layout.cell_label_value_access, new String[]{"name"}, new int[]{R.id.tv_name}  ){
	    	        	@Override
	    	        	public View getView(int position, View convertView, ViewGroup parent) {
	    	        		View view = super.getView(position, convertView, parent);
					Map<String, Object> obj = (Map<String, Object>) this.getItem(position);
					JSONArray optionItems = (JSONArray) obj.get("items");
	    	        		String optionName = (String) obj.get("opt_name");
					// The item count passed is the array length, so every item name is joined.
					String itemNames = Api.join(JSONHelper.array(optionItems).toStrings(), ",", optionItems.length());
	    	        		OptionImportableListActivity.this.set(R.id.tv_name, optionName, view);
					OptionImportableListActivity.this.set(R.id.tv_value, itemNames, view);
					// names of the items this option already has
					JSONArray optionExist = new JSONArray();
					// Existing item names come from the menu option with the same name; if none
					// exists, the list passed on is empty.
					JSONObject option = KuaimaBaseApplication.theOne.menu.findOption(optionName);
					if(option!=null)
						for(Iterator iterator = JSONHelper.array( option.optJSONArray("items") ).toList().iterator(); iterator.hasNext();) {
							JSONObject one = (JSONObject) iterator.next();
							optionExist.put( one.optString("item_name") );
						}
	        				String action = OptionImportableListActivity.this.multiSelectAction(optionName, "请选择需要导入的选项", optionExist, optionItems );
					// The row's tag carries the multi-select action string for that option.
					view.setTag(action);
					// A non-clickable row lets the nested ListView's item-click listener receive
					// the tap.
					view.setClickable(false);
	    	        	return view;
	    	        	}
	    	        };
			listview.setAdapter( SingleAdapter );
			// Reused section views keep their nested ListView, so the listener is added only once.
			if(listview.getOnItemClickListener()==null)
				listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
						OptionImportableListActivity.this.onClick(view);
					}
				});
			// A ListView inside a list row needs an explicit height to show all of its rows.
			Adapter.updateListViewHeightBasedOnChildren(listview);
	    			return view;
	        	}
	    	};
		listview.setAdapter( adapter );
	}

	@Override public void onSelectResult(final BasePopupWindow window, String page, List<?> selected_items){
		if(selected_items.isEmpty()){
			Toast.makeText(this, "请点击选择要导入的规格", Toast.LENGTH_LONG).show();
			return;
		}
		// The cast is unchecked, so every selected element must already be a String.
		KuaimaBaseApplication.theOne.importOption( page.toString(), (List<String>) selected_items, new IOKFAILED() {
			@Override
			public void ok() {
				window.dismiss();
				KuaimaBaseApplication.theOne.loadOptions(new IOKFAILED() {
					// Finishing happens only after the reload succeeds, so the caller sees the
					// imported items.
					public void ok() { OptionImportableListActivity.this.finishWithResult(RESULT_OK); }
					public void failed(String errMsg) { OptionImportableListActivity.this.toast(errMsg);}
				}, OptionImportableListActivity.this);
			}
			@Override public void failed(String errMsg) { OptionImportableListActivity.this.toast(errMsg);	}
		}, this );
	}
}
