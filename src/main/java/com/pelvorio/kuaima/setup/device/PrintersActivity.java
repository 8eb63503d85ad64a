/*
 * Manages the list of receipt printers stored in the application's printer settings. showPrinters
 * reads the printer ids and renders each row by its adapter_type, and refresh re-runs it from
 * onStart and after every successful save or delete. The header's add button opens an options menu
 * that either adds a network printer from a typed IP or starts Bluetooth device selection, whose
 * result comes back in onActivityResult under request 1006. New printers take the largest known id
 * plus one, save their settings first, and are registered with the phone devices only once that
 * save succeeds. A long press records the row position for the context menu, whose delete entry
 * asks for confirmation before removing the printer's settings.
 */
package com.pelvorio.kuaima.setup.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelvorio.comm.app.MyDialog;
import com.pelvorio.comm.device.bluetooth.BlueToothControl;
import com.pelvorio.comm.device.printer.PrinterControl;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.ui.adapter.SingleArrayAdapter;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaShouyinApplication;

import java.util.List;

public class PrintersActivity extends NavigateActivity {
    ListView listview = null;

    /**
     * Adapter position of the last long-pressed row; it stays -1 until a row has been
     * long-pressed, and while it is -1 the context menu builder adds nothing.
     */
    int longClickPosition = -1;

    /**
     * Printer ids in the order the list shows them, reloaded by showPrinters; list positions index
     * into it, and its largest value sets the id of the next printer added.
     */
    List<Integer>   lstPrinterIds= null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_base_listview);
        listview = (ListView) this.findViewById(R.id.listview);

        listview.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                if (longClickPosition < 0) return;
                menu.setHeaderTitle(R.string.operation);
                // Group 1 with item 3 is the exact pair onContextItemSelected checks before
                // starting a delete.
                menu.add(1, 3, 0, R.string.menu_delete);
            }
        });
        listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Stored before the menu is shown so onContextItemSelected can map the chosen
                // entry back to lstPrinterIds.
                longClickPosition = position;
                listview.showContextMenu();
                return true;
            }
        });

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row tag is the printer id set in renderView; its string form is parsed back
                // to an int for getPrinterName, and the id and name both go into a "printer"
                // action URL.
                String kv_config = Api.buildURL("printer", new Object[]{"printer_id", view.getTag(), "printer_name", getPrinterName(Integer.parseInt(view.getTag().toString()))});
                doAction(kv_config);
            }
        });
        this.setTitle("小票打印机");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloading here picks up printers added or removed while another screen was in front.
        this.refresh();
    }

    @Override
    public HeaderView.MenuButtonInfo getRightMenu() {
        return new HeaderView.MenuButtonInfo(R.raw.add, 22.0F);
    }

    @Override
    public boolean onRightMenuClick() {
        // The header's add button shows the same options menu that onPrepareOptionsMenu rebuilds
        // each time.
        this.openOptionsMenu();
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clearing first keeps the three entries from being added again every time the menu is
        // prepared.
        menu.clear();
        menu.add(Menu.NONE, 1, 1, "USB打印机");
        menu.add(Menu.NONE, 2, 2, "网络打印机");
        menu.add(Menu.NONE, 3, 4, "蓝牙打印机");
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (1 == itemId) {
            // The USB entry stores nothing; it only tells the user to plug in the printer cable.
            toast("请将打印机数据线插入手机USB口");
            return true;
        } else if (2 == itemId) {

            this.input_or_cancel_ip("请填写打印机IP地址:", "", new MyDialog.IINPUTCANCEL() {
                @Override
                public void input(String text) {
                    // The new id is one more than the largest stored id, counting from 0: with no
                    // printers it is 1, and with ids 1 and 3 it is 4.
                    int printer_id = 0;
                    for (int id : lstPrinterIds)
                        if (id > printer_id) printer_id = id;
                    printer_id = printer_id + 1;

                    // Surrounding whitespace is trimmed, and check accepts any text, so an empty
                    // address is still saved.
                    final String ip = text.trim();
                    final int output_printer_id = printer_id;
                    // The list shows it as a network printer by its adapter_type.
                    KuaimaShouyinApplication.theOne.setPrinterVar(printer_id, "adapter_type", "network", null);
                    // The printer is created only after its ip is stored, under the name start-up
                    // reads back, so a failed save leaves no printer behind.
                    KuaimaShouyinApplication.theOne.setPrinterVar(printer_id, "printer_ip", ip, new IOKFAILED(){
                        @Override
                        public void ok() {
                            KuaimaShouyinApplication.theOne.getPhoneDevices().createPrinterIfNotExists(output_printer_id, "", ip);
                            refresh();
                        }

                        @Override
                        public void failed(String message) {
                            toast(message);
                        }
                    });
                }

                @Override
                public void cancel() {

                }

                @Override
                public boolean check(String text) {
                    return true;
                }
            });
            return true;
        } else if (3 == itemId) {
            // When Bluetooth is off, the system enable request starts under code 12, which
            // onActivityResult does not handle, so the user picks this entry again after enabling
            // it.
            if (!BlueToothControl.isBluetoothEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                this.startActivityForResult(enableBtIntent, 12);
                return false;
            }

            Bundle bundle = new Bundle();
            // SelectBTDeviceActivity receives the imaging major device class, and its result
            // returns under request code 1006.
            bundle.putInt("major_device_class", BluetoothClass.Device.Major.IMAGING);
            this.Goto(SelectBTDeviceActivity.class, false, bundle, 1006);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    void refresh(){
        this.showPrinters();
    }

    /**
     * Gives the name used in the delete prompt and the click URL: the saved bluetooth_name for
     * Bluetooth printers, including any without a stored adapter_type, otherwise "打印机" plus the id
     * plus one, so id 1 reads 打印机2.
     */
    String getPrinterName(int printer_id){
        String deviceType = KuaimaShouyinApplication.theOne.getPrinterVar(printer_id, "adapter_type", "bluetooth");
        if (deviceType.equalsIgnoreCase("bluetooth"))
            return KuaimaShouyinApplication.theOne.getPrinterVar(printer_id, "bluetooth_name", "");
        else
            return String.format("打印机%d", printer_id + 1);
    }

    private void showPrinters() {
        lstPrinterIds = KuaimaShouyinApplication.theOne.getPrinterIDs();
        // An empty list shows a tip; otherwise the tip is cleared.
        if (lstPrinterIds.size() == 0)
            showTip("尚没有设备。", null);
        else
            showTip(null, null);
        SingleArrayAdapter<Integer> adapter = new SingleArrayAdapter<Integer>(this, R.layout.cell_image_label_value_access, lstPrinterIds) {
            @Override
            public void renderView(View view, Integer printer_id, int index) {
                // A missing adapter_type counts as Bluetooth, the same default getPrinterName
                // uses.
                String deviceType = KuaimaShouyinApplication.theOne.getPrinterVar(printer_id, "adapter_type", "bluetooth");
                if (deviceType.equalsIgnoreCase("bluetooth")) {
                    set(R.id.svg_view, R.raw.bluetooth, view);
                    String device_name = KuaimaShouyinApplication.theOne.getPrinterVar(printer_id, "bluetooth_name", "");
                    set(R.id.tv_name, device_name, view);
                    PrinterControl printerControl = KuaimaShouyinApplication.theOne.getPhoneDevices().findPrinterControl(printer_id);
                    // With no control registered for the id the row reads unpaired; otherwise it
                    // reads connected only when a state exists and reports connected.
                    if ( printerControl == null){
                        set(R.id.tv_value, "未配对", view);
                    }
                    else{
                        PrinterControl.PrinterState ps = printerControl.getPrinterState();
                        set(R.id.tv_value, (ps != null && ps.connected) ? "已连接":"未连接", view);
                    }
                }else if (deviceType.equalsIgnoreCase("network")) {
                    set(R.id.svg_view, R.raw.ethernet, view);
                    set(R.id.tv_name, String.format("网络打印机%d", printer_id + 1), view);
                }
                else {
                    set(R.id.svg_view, R.raw.printer, view);
                    set(R.id.tv_name, String.format("打印机%d", printer_id + 1), view);
                }
                // Carries the id that onItemClick reads back.
                view.setTag(printer_id);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                view.setClickable(false); // 这样才能过滤onItemClick()
                return view;
            }
        };
        // A new adapter is built on every refresh, so the rows follow the freshly loaded
        // lstPrinterIds.
        listview.setAdapter(adapter);
    }


    public boolean onContextItemSelected(MenuItem item) {
        int group = item.getGroupId();
        int itemId = item.getItemId();
        if (group == 1 && itemId == 3) {
            // Relies on lstPrinterIds still being the list that was shown when the row was
            // long-pressed.
            final int printer_id = lstPrinterIds.get(longClickPosition);
            final String printer_name = getPrinterName(printer_id);
            confirm(String.format("您确定要删除[%s]吗？", printer_name), new MyDialog.IYESNO(){
                @Override
                public void yes() {
                    deletePrinter(printer_id, printer_name);
                }
                @Override
                public void no() {
                }
            });
        }
        // Returns true for every context item, including ones this method does not act on.
        return true;
    }

    void deletePrinter(int printer_id, String printer_name){
        PrinterControl printerControl = KuaimaShouyinApplication.theOne.getPhoneDevices().findPrinterControl(printer_id);
        PrinterControl.PrinterState printerState = printerControl == null ? null : printerControl.getPrinterState();
        // Without a control and a state there is nothing to prompt for; the stored settings are
        // still deleted below.
        if (printerState == null){
        }
        else if ( printerState.adapter_type == 1){
            // A USB printer, adapter_type 1, prompts the user to unplug its cable; other types get
            // no prompt.
            toast("请拔出打印机USB线");
        }
        else if ( printerState.adapter_type == 3){

        }
        else {
            int adapter_type = printerState.adapter_type;
        }

        // The stored settings are deleted whatever the state was, and the list refreshes only when
        // the delete succeeds.
        KuaimaShouyinApplication.theOne.deletePrinterVar(printer_id, new IOKFAILED(){
            @Override
            public void ok() {
                refresh();
            }
            @Override
            public void failed(String message) {
                toast(message);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful Bluetooth selection is handled, and a printer is added only when the
        // chosen device's name arrives in the "text" extra.
        if (requestCode == 1006 && resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            if (bundle.containsKey("text")) {
                // Same id rule as for network printers: the largest stored id plus one.
                int printer_id = 0;
                for (int id : lstPrinterIds)
                    if (id > printer_id) printer_id = id;
                printer_id = printer_id + 1;

                String name = bundle.getString("text");
                final int output_printer_id = printer_id;
                final String output_name = name;
                KuaimaShouyinApplication.theOne.setPrinterVar(printer_id, "bluetooth_name", name, new IOKFAILED(){
                    @Override
                    public void ok() {
                        // The printer is registered only after bluetooth_name is saved, with an
                        // empty ip.
                        KuaimaShouyinApplication.theOne.getPhoneDevices().createPrinterIfNotExists(output_printer_id, output_name, "");
                        refresh();
                    }

                    @Override
                    public void failed(String message) {
                        toast(message);
                    }
                });
            }
        }
    }

}
