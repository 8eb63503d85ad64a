/*
 * Keeps a set of printer controls keyed by integer id, plus a Bluetooth box control, a remote box
 * control and an optional POS printer, on top of LocalDevices. create() must run before
 * closeAll(), because closeAll() calls close() on both box controls, which stay null until
 * create() builds them. Each printer control built here passes its PIN lookup, USB availability
 * check and SSP-insecure check back to this object's methods. Print jobs arrive as JSON text, are
 * parsed into an array and are sent to every installed printer in the map. Opening a cash box
 * tries the printers in turn until one succeeds.
 */
package com.pelvorio.kuaima.control;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.pelvorio.comm.app.LocalDevices;
import com.pelvorio.comm.device.printer.PrinterControl;
import com.pelvorio.comm.ui.activity.AppBaseActivity;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.kuaima.control.box.BluetoothBoxControl;
import com.pelvorio.kuaima.control.box.RemoteBoxControl;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class ShouyinDevices extends LocalDevices {

    /**
     * Both box controls stay null until create() runs.
     */
    public BluetoothBoxControl bt_box_control = null;
    public RemoteBoxControl remote_box_control = null;
    public PosPrinterControl printer_pos = null;
    /**
     * Holds every printer from createPrinterIfNotExists; printJob, openCashBox and closeAll
     * iterate it, but printer_pos is never added to it.
     */
    Map<Integer,PrinterControl> printer_maps = new HashMap<>();

    public ShouyinDevices(Context context) {
        super(context);
    }

    @Override
    public boolean create() {
        super.create();

        // Both box controls are anonymous subclasses whose onRefresh redraws the current activity.
        bt_box_control = new BluetoothBoxControl(context) {
            @Override
            public void onRefresh() {
                AppBaseActivity.refreshCurrentActivity();
            }
        };

        remote_box_control = new RemoteBoxControl(context) {
            @Override
            public void onRefresh() {
                AppBaseActivity.refreshCurrentActivity();
            }

            // Overridden to do nothing, so the close() call on it in closeAll() has no effect.
            @Override
            public void close() {}
        };

        return true;
    }

    @Override
    public boolean printJob(String result_json, IOKFAILED iokfailed) {
        try {
            JSONArray json_array = new JSONArray(result_json);
            return printJob(json_array, iokfailed);
        } catch (JSONException e) {
            e.printStackTrace();
            if (iokfailed != null)
                iokfailed.failed("命令格式错误");
            return false;
        }
    }

    public PrinterControl findPrinterControl(int printer_id) {
        if (printer_maps.containsKey(printer_id))
            return printer_maps.get(printer_id);
        else
            return null;
    }

    /**
     * A repeated id returns the existing control unchanged, and the new profile and name are
     * ignored.
     */
    public PrinterControl createPrinterIfNotExists(int printer_id, String profile, String name) {
        if (printer_maps.containsKey(printer_id))
            return printer_maps.get(printer_id);
        else {
            PrinterControl printer_control = new PrinterControl(context, "", profile, name) {

                @Override
                public String getPrinterPin(BluetoothDevice device) {
                    return ShouyinDevices.this.getDevicePin(device);
                }

                @Override
                public boolean isDeviceAvailable(UsbDevice device) {
                    return ShouyinDevices.this.isDeviceAvailable(1, null, device);
                }

                @Override
                protected boolean isInSecure(BluetoothDevice bluetooth_device) {
                    return ShouyinDevices.this.isSSPInsecure(bluetooth_device);
                }
            };
            printer_maps.put(printer_id, printer_control);
            // The id is stored on the control as well as used as its map key, so each control
            // knows its own id.
            printer_control.printer_id = printer_id;
            return printer_control;
        }
    }

    @Override
    public boolean openCashBox(IOKFAILED iokfailed) {
        // HashMap iteration order is unspecified, so which printer is tried first is not fixed;
        // the loop stops at the first one that reports success.
        for (PrinterControl printerControl : printer_maps.values()) {
            if (printerControl.openCashBox(iokfailed))
                return true;
        }
        return false;
    }

    @Override
    public boolean printJob(JSONArray json_array, IOKFAILED callback) {
        // Every installed printer gets the same job and its return value is dropped, so this
        // returns true even when no printer is installed.
        for (PrinterControl pc : printer_maps.values()) {
            if (pc.hasInstalled()) {
                pc.printJob(json_array, callback);
            }
        }
        return true;
    }

    /**
     * The default consumes no barcode; an override can return true to claim one.
     */
    protected boolean onBarcodeScanned(String barcode) {
        return false;
    }

    @Override
    public void closeAll() {
        // Printers in the map are closed first, then printer_pos, then both box controls.
        super.closeAll();
        for (PrinterControl printer_control: printer_maps.values()) {
            printer_control.close();
        }
        if (printer_pos != null) printer_pos.close(); // created only once a label printer is set up
        bt_box_control.close();
        remote_box_control.close();
    }

    public PrinterControl removePrinterControl(int printer_id) {
        PrinterControl p = findPrinterControl(printer_id);
        if (p == null) {
            return null;
        }
        // The control is closed before it leaves the map, and the removed instance is returned.
        p.close();
        return printer_maps.remove(printer_id);
    }

    /**
     * Each call builds a fresh control with the same PIN, USB and SSP delegation as the map
     * printers. Because it is kept outside printer_maps, printJob and openCashBox never reach it;
     * only closeAll closes it.
     */
    public void createPosPrinter(String profile, String name) {
        printer_pos = new PosPrinterControl(context, "", profile, name) {

            @Override
            public String getPrinterPin(BluetoothDevice device) {
                return ShouyinDevices.this.getDevicePin(device);
            }

            @Override
            public boolean isDeviceAvailable(UsbDevice device) {
                return ShouyinDevices.this.isDeviceAvailable(1, null, device);
            }

            @Override
            protected boolean isInSecure(BluetoothDevice bluetooth_device) {
                return ShouyinDevices.this.isSSPInsecure(bluetooth_device);
            }
        };
    }
}
