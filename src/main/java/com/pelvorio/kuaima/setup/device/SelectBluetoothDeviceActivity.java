/*
 * Abstract base for picking a Bluetooth device of a subclass-chosen type T. Subclasses fill
 * bonded_devices and scanned_devices, read fields from T and implement refresh and startPair. This
 * class lays the lists out as sectioned rows and handles taps. Tapping a scanned device asks for a
 * pairing code and starts pairing. Tapping a bonded device ends the activity with the caller's
 * name plus the device's address and name. The lists reload on every resume and from the header
 * refresh button.
 */
package com.pelvorio.kuaima.setup.device;

import android.app.Activity;
import android.bluetooth.BluetoothClass;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.renmera.store.ui.MultiCellAdapter;
import com.pelvorio.comm.app.MyDialog;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.kuaima.R;

import java.util.ArrayList;
import java.util.List;

public abstract class SelectBluetoothDeviceActivity<T> extends BaseListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	      Bundle extras = getIntent().getExtras();
	      // With no extras at all the name check is skipped and name stays null.
	      if ((extras != null)) {
              if (extras.containsKey("major_device_class")) {
                  major_device_class = extras.getInt("major_device_class");
              }
              // Without a name the activity finishes and returns early, before the list is set up.
              if (!extras.containsKey("name")) {
	    	  	toast("name not defined!");
	    	  	finish();
	    	  	return;
              }
              name = extras.getString("name");
	      }
		setTitle("蓝牙设备");

        listView.setAdapter(getBaseAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows come from getRows: index 1 holds the row kind and index 3 the device.
                Object[] item = (Object[]) parent.getItemAtPosition(position);
                String key = item[1].toString();
                if (key.equals("scanned")) {
                    @SuppressWarnings("unchecked")
                    final T device_object = (T)item[3];
                    String d = "";
                    // For example, a device outside AUDIO_VIDEO, such as a printer, gets "0000"
                    // prefilled, while an audio device gets an empty field.
                    if (getDeviceMajorClass(device_object) == BluetoothClass.Device.Major.AUDIO_VIDEO) {
                        // 根据蓝牙设备类型决定默认配对码
                        d = "";
                    } else {
                        d = "0000";
                    }

                    input_or_cancel_decimal("配对码", d, new MyDialog.IINPUTCANCEL() {

                        @Override
                        public boolean check(String value) {
                            // Any value is accepted, including an empty one.
                            return true;
                        }

                        @Override
                        public void input(String value) {
                            startPair(device_object, value);
                        }

                        @Override
                        public void cancel() {
                        }
                    });
                } else if (key.equals("bonded")) {
                    @SuppressWarnings("unchecked")
                    T device_object = (T)item[3];
                    getDeviceMajorClass(device_object);
                    finishResult(device_object);
                }
            }
        });
    }

    /**
     * The name from the extras is echoed back so the caller can tell which setting this result
     * answers.
     */
    protected void finishResult(T device) {
        Bundle result = new Bundle();
        result.putString("name", name);
        result.putString("device_address", getDeviceAddress(device));
        result.putString("device_name", getDeviceName(device));

        finishWithResult(Activity.RESULT_OK, result);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Shown under the "available devices" header. While it is non-empty, getRightMenu returns no
     * refresh button.
     */
    String msg = "";
    
    @Override
    protected void onResume() {
    	super.onResume();        
		refresh();
    }
    
    @Override
    public void onSelect(View view) {
    	super.onSelect(view);
    }

    @Override
    public HeaderView.MenuButtonInfo getRightMenu() {
        if (!Api.isNullOrEmpty(msg)) {
            return null;
        }

        return new HeaderView.MenuButtonInfo(R.raw.refresh, 22.0F, "刷新");
    }

    @Override
    public boolean onRightMenuClick() {
        refresh();

        return true;
    }

    protected abstract void startPair(T device, String value);
    protected abstract void refresh();

    String name;
    int major_device_class = 0;

    /**
     * Both lists are read afresh by getRows each time it runs, so changes show on the next render.
     */
    List<T> bonded_devices = new ArrayList<>();
    List<T> scanned_devices = new ArrayList<>();

    abstract int getDeviceMajorClass(T d);
    abstract String getDeviceAddress(T d);
    abstract String getDeviceName(T d);

    protected abstract void startConnect(T d, int timeout);

    public BaseAdapter getBaseAdapter() {
        return new MultiCellAdapter(getLayoutInflater(), R.layout.cell_sep_title_sub, R.layout.cell_label_value) {

            @Override
            protected void renderView(int position, Object _item, View view) {
                Object[] item = (Object[])_item;
                String key = item[1].toString();
                // Only sep2 shows msg, and sep1 sets its info text to an empty string.
                if (key.equals("sep1") || key.equals("sep2")) {
                    SelectBluetoothDeviceActivity.this.set(R.id.tv_title, item[2], view);
                    if (key.equals("sep2")) {
                        SelectBluetoothDeviceActivity.this.set(R.id.tv_info, msg, view);
                    } else {
                        SelectBluetoothDeviceActivity.this.set(R.id.tv_info, "", view);
                    }
                } else if (key.equals("bonded") || key.equals("scanned")) {
                    SelectBluetoothDeviceActivity.this.set(R.id.tv_name, item[2], view);
                }

                // The row kind is stored on the view as its tag.
                view.setTag(key);
            }

            // each row: layout id, row kind, label, device object
            List<Object[]> getRows() {
                List<Object[]> rows = new ArrayList<>();

                // The bonded header appears only when there are bonded devices, but the available
                // header is always added. For example, 2 bonded and 0 scanned give 4 rows: sep1,
                // bonded, bonded, sep2.
                if (bonded_devices.size() > 0) {
                    rows.add(new Object[]{ R.layout.cell_sep_title_sub, "sep1", "已配对的设备"});
                }
                for (T d : bonded_devices) {
                    String name = getDeviceName(d);
                    rows.add(new Object[]{ R.layout.cell_label_value, "bonded", name, d});
                }

                rows.add(new Object[]{ R.layout.cell_sep_title_sub, "sep2", "可用设备"});
                for (T d : scanned_devices) {
                    String name = getDeviceName(d);
                    rows.add(new Object[]{ R.layout.cell_label_value, "scanned", name, d});
                }

                return rows;
            }

            @Override
            public Object getItem(int position) {
               // The rows are rebuilt on every call, so the item always reflects the current
               // lists.
               return getRows().get(position);
            }

            @Override
            protected Integer[] getLayoutOfRows() {
                // Builds one layout id per row, in row order, taken from index 0 of each row.
                List<Object[]> rows = getRows();
                Integer[] layouts = new Integer[rows.size()];
                int i = 0;
                for (Object[] row : rows) {
                    layouts[i++] = (Integer)row[0];
                }
                return layouts;
            }
        };
    }

}
