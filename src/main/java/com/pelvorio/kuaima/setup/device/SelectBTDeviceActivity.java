/*
 * Offers the phone's bonded Bluetooth devices as select options, each given as an [address, name]
 * pair. The list can be narrowed to one major device class passed in the intent extras. onStart
 * calls refresh, and getOptionArrays builds the option array from the adapter's bonded set.
 */
package com.pelvorio.kuaima.setup.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.View;

import com.renmera.store.SelectActivity;
import com.pelvorio.comm.utils.Logger;

import org.json.JSONArray;

public class SelectBTDeviceActivity extends SelectActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	      Bundle extras = getIntent().getExtras();
	      // Without the extra, major_device_class stays 0, which turns filtering off.
	      if ((extras != null) && extras.containsKey("major_device_class")) {
	    	  major_device_class = extras.getInt("major_device_class");
	      }
		setTitle("蓝牙设备");
	}

    @Override
    public void onSelect(View view) {
    	super.onSelect(view);
    }

    @Override
    protected void onStart() {
        super.onStart();
        
		refresh();
    }
    
    @Override
    protected JSONArray getOptionArrays() {
    	BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    	// getDefaultAdapter returns null on hardware without Bluetooth, which yields an empty
    	// list.
    	if (adapter == null) {
    		return new JSONArray();
    	}
    	
    	JSONArray array = new JSONArray(); 
        for (BluetoothDevice d : adapter.getBondedDevices()) {
        	int device_class = d.getBluetoothClass().getDeviceClass();
        	int device_major_class = d.getBluetoothClass().getMajorDeviceClass();
        	
        	Logger.app_log("%s,class:%d,major_class:%d", d.getName(), device_class, device_major_class);
        	// A device is skipped only when a filter is set, its major class differs and it is not
        	// uncategorized.
        	if ((major_device_class != 0)
        			&& (major_device_class != device_major_class)
        			&& (device_major_class != 7936)) { //"Uncategorized"类型的设备总是显示，其值为7936
        		continue;
        	}
        	
        	JSONArray item = new JSONArray();
        	item.put(d.getAddress());
        	item.put(d.getName());
        	
        	array.put(item);
        }   
        
        return array;
    }

    int major_device_class = 0;
}
