/*
 * Abstract base for picking a USB device. Subclasses fill usb_devices in refresh() and supply the
 * name and address getters. refresh is called by onResume and by the header's refresh button. The
 * adapter rebuilds its rows from usb_devices on every call, and tapping a device row returns the
 * result through finishWithResult.
 */
package com.pelvorio.kuaima.setup.device;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.renmera.store.ui.MultiCellAdapter;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.kuaima.R;

import java.util.ArrayList;
import java.util.List;

public abstract class SelectUSBDeviceActivity<T> extends BaseListActivity {
	String name;
	String msg = "";
	List<T> usb_devices = new ArrayList<T>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Extras without a "name" key end the activity, but having no extras at all lets it
			// continue with name null.
			if (extras.containsKey("name") == false) {
				toast("name not defined!");
				finish();
				return;

			}

			name = extras.getString("name");
		}
		this.setTitle("USB设备");
		
		listView.setAdapter(getBaseAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows are arrays of layout, cell id, label and device; the header row has only
				// three elements, so the length check ignores taps on it.
				Object[] node = (Object[]) parent.getItemAtPosition(position);
				if (node.length < 4)
					return;
				@SuppressWarnings("unchecked")
				T t = (T) node[3];
					finishResult(t);
			}
		});
		
	}
	abstract String getDeviceAddress(T obj);
	abstract String getDeviceName(T obj);
	/**
	 * Sends the caller's name extra back together with the selected device's address and name.
	 */
	protected void finishResult(T t) {
		Bundle bd = new Bundle();
		
		bd.putString("name", name);
		bd.putString("device_address", getDeviceAddress(t));
		bd.putString("device_name", getDeviceName(t));
	
		finishWithResult(RESULT_OK, bd);
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onResume() {
		super.onResume();
		refresh();
	}



	@Override
	public void onSelect(View view) {
		super.onSelect(view);
		
	}

	protected abstract void refresh();

	@Override
	public HeaderView.MenuButtonInfo getRightMenu() {

		// The refresh button is hidden while msg is non-empty; in this class msg stays empty
		// unless a subclass sets it.
		if (Api.isNullOrEmpty(msg) == false)
			return null;
		else
			return new HeaderView.MenuButtonInfo(R.raw.refresh, 22.0F, "刷新");
	}
	
	@Override
	public boolean onRightMenuClick() {
		refresh();
		return true;
	}

	public BaseAdapter getBaseAdapter(){
		return new MultiCellAdapter(this.getLayoutInflater(), R.layout.cell_sep_title_sub,
				R.layout.cell_label_value){
			@Override
			protected void renderView(int position, Object item, View view) {
				Object[] node = (Object[]) item;
			    String cell_id = node[1].toString();
			    
			    if(cell_id.equals("sep1")||cell_id.equals("sep2")){
					   set(R.id.tv_title,node[2],view);
				   }
			    else if(cell_id.equals("usb_device"))
			    {
					   set(R.id.tv_name,node[2],view);
			    }
			    
			    view.setTag(cell_id);
			}
			
			// Rows are rebuilt on every call, so getItem and getLayoutOfRows follow the current
			// list; the header sits at position 0, so device i appears at position i+1.
			List<Object[]> getRows(){
				List<Object[]> rows=new ArrayList<Object[]>();
				rows.add(new Object[]{R.layout.cell_sep_title_sub,"sep1","当前可用的USB设备"});
				for(T obj:usb_devices)
				{
				   rows.add(new Object[]{R.layout.cell_label_value,"usb_device",getDeviceName(obj),obj});
				}
				return rows;
			}
			
			public Object getItem(int position) {
				
				return getRows().get(position);
			}
			
   	    protected Integer[] getLayoutOfRows(){
				List<Object[]> rows=getRows();
				Integer[] layouts=new Integer[rows.size()];
				int i=0;
				for(Object[] row:rows)
				{
					// The first element of each row is its layout id, which picks the cell type.
					layouts[i]=(Integer)row[0];
					i++;
				}
				
				return layouts;
			}
	 	};
	};
	
}
