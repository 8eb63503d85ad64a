/*
 * Manages local peripherals: a barcode scanner, a keyboard and a speaker, with Bluetooth state
 * tracking. create must run before the other methods. It makes the speaker and registers a
 * receiver for adapter state and connection changes. It also builds scanner and keyboard controls
 * whose hooks call back into this class, and asks for HID host and A2DP profile proxies. Each of
 * those events calls refresh, which re-checks both controls and reconnects to remembered devices.
 * getConfig and loadConfig save and restore the remembered device names and addresses as JSON, and
 * closeAll releases what create registered.
 */
package com.pelvorio.comm.app;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;

import com.pelvorio.comm.device.AdapterInfo;
import com.pelvorio.comm.device.bluetooth.BlueToothControl;
import com.pelvorio.comm.device.input.InputerControl;
import com.pelvorio.comm.device.input.KeyboardControl;
import com.pelvorio.comm.device.input.ScannerControl;
import com.pelvorio.comm.service.MainThread;
import com.pelvorio.comm.ui.activity.BaseActivity;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.comm.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class LocalDevices
{
    protected Context context;
    protected BluetoothProfile inputDeviceProfile;    // 输入设备
    protected BluetoothProfile a2dpProfile;           // 音频播放设备
    public ScannerControl scanner;
    public KeyboardControl keyboard;
    public Speaker speaker;
    /**
     * Null means not registered; create registers it once and closeAll unregisters and clears it.
     */
    BroadcastReceiver bt_receiver;

    public LocalDevices(Context ctx) {
        context = ctx;
    }

    /**
     * Needs create to have run, because scanner and keyboard are null before then. A BLE device is
     * stored for the scanner only.
     */
    public JSONObject getConfig()
    {
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("usb_scanner_name", scanner.getUsbDeviceName());
            jobj.put("usb_scanner_address", scanner.getUsbDeviceAddress());
            jobj.put("ble_scanner_name", scanner.getBleDeviceName());
            jobj.put("ble_scanner_address", scanner.getBleDeviceAddress());
            jobj.put("hid_scanner_name", scanner.getHidDeviceName());
            jobj.put("hid_scanner_address", scanner.getHidDeviceAddress());
            jobj.put("hid_scanner_support_ble", scanner.isHidSupportBle());
            jobj.put("usb_keyboard_name", keyboard.getUsbDeviceName());
            jobj.put("usb_keyboard_address", keyboard.getUsbDeviceAddress());
            jobj.put("hid_keyboard_name", keyboard.getHidDeviceName());
            jobj.put("hid_keyboard_address", keyboard.getHidDeviceAddress());
            jobj.put("hid_keyboard_support_ble", keyboard.isHidSupportBle());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jobj;
    }

    /**
     * Keys missing from jobj become empty strings and false through optString and optBoolean
     * rather than throwing. Like getConfig, this needs scanner and keyboard to exist.
     */
    public void loadConfig(JSONObject jobj)
    {
        scanner.setUsbDevice(jobj.optString("usb_scanner_name"), jobj.optString("usb_scanner_address"));
        scanner.setHidDevice(jobj.optString("hid_scanner_name"), jobj.optString("hid_scanner_address"));
        scanner.setHidSupportBle(jobj.optBoolean("hid_scanner_support_ble"));
        scanner.setBleDevice(jobj.optString("ble_scanner_name"), jobj.optString("ble_scanner_address"));
        keyboard.setUsbDevice(jobj.optString("usb_keyboard_name"), jobj.optString("usb_keyboard_address"));
        keyboard.setHidDevice(jobj.optString("hid_keyboard_name"), jobj.optString("hid_keyboard_address"));
        keyboard.setHidSupportBle(jobj.optBoolean("hid_keyboard_support_ble"));
    }

    public boolean create()
    {
        // A new Speaker is made on every call, while the Bluetooth receiver is registered only the
        // first time.
        speaker = new Speaker(context);

        if(bt_receiver == null) {

            bt_receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // Turning Bluetooth off closes the scanner; turning it on again runs refresh
                    // to reconnect.
                    if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                        if (BlueToothControl.isBluetoothEnabled()) {
                            Logger.app_log("bluetooth enabled");
                            refresh();
                        } else {
                            Logger.app_log("bluetooth closed");
                            scanner.close(true);
                        }
                    } else if (action.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {
                        refresh();
                    }
                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
            context.registerReceiver(bt_receiver, filter);
        }

        // Scanned barcodes are forwarded to this class's onBarcodeScanned on the main thread. The
        // hook itself returns true at once, before that handler runs.
        scanner = new ScannerControl(context) {

            @Override
            protected boolean onBarcodeScanned(final InputerControl control, final String barcode)
            {
                MainThread.run(ctx, new Runnable()
                {
                    @Override
                    public void run() {
                        LocalDevices.this.onBarcodeScanned(control, barcode);
                    }
                });
                return true;
            }

            @Override
            public void onLog(String s, boolean b) {
            }

            // Read at call time, so the control sees null until the HID host proxy connects.
            @Override
            protected BluetoothProfile getInputDeviceProfile() {
                return inputDeviceProfile;
            }

            @Override
            protected boolean isInSecure(BluetoothDevice dev)
            {
                return isSSPInsecure(dev);
            }

            @Override
            protected boolean isDeviceValid(BluetoothDevice dev) {
                // Passes role 2 for the scanner; the keyboard below passes 3.
                return isDeviceAvailable(2, dev, null);
            }
        };

        scanner.onCreate();

        keyboard = new KeyboardControl(context)
        {
            @Override
            protected BluetoothProfile getInputDeviceProfile() {
                return inputDeviceProfile;
            }

            @Override
            protected boolean onBarcodeScanned(InputerControl control, String barcode)
            {
                return true;
            }

            @Override
            protected boolean isDeviceValid(BluetoothDevice dev) {
                return isDeviceAvailable(3, dev, null);
            }

            @Override
            public void onConnectionChanged(AdapterInfo.CONNECTION_STATUS status, String errmsg) {

            }

            @Override
            public void onLog(String s, boolean b) {

            }
        };

        keyboard.onCreate();

        // At this point neither profile proxy is connected yet; each proxy callback runs refresh
        // again once it connects.
        refresh();

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter create still returns true, with both controls built but no profiles.
        if(mBluetoothAdapter == null)
        {
            Logger.app_log("no bt adapter");
            return true;
        }

        // getProfileProxy connects asynchronously; a false result is only logged and create still
        // returns true.
        boolean bres = mBluetoothAdapter.getProfileProxy(context, new BluetoothProfile.ServiceListener()
            {
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy)
                {
                    inputDeviceProfile = proxy;
                    refresh();
                }

                @Override
                public void onServiceDisconnected(int profile) {
                    inputDeviceProfile = null;
                }

            },
            BluetoothProfile.HID_HOST);

        if (!bres)
        {
            Logger.app_log("getProfileProxy hid failed");
        }

        if(!mBluetoothAdapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                a2dpProfile = proxy;
                refresh();
            }

            @Override
            public void onServiceDisconnected(int profile) {
                a2dpProfile = null;
            }

        }, BluetoothProfile.A2DP))
        {
            Logger.app_log("getProfileProxy a2dp failed");
        }

        return true;
    }

    /**
     * The base answer is false for every device; subclasses override it to accept devices by role.
     */
    public boolean isDeviceAvailable(int role, BluetoothDevice hid, UsbDevice usb)
    {
        return false;
    }

    /**
     * The state of both controls is refreshed before reconnecting to existing devices, and the
     * current activity is redrawn last.
     */
    public void refresh()
    {
        scanner.refreshState(context);
        keyboard.refreshState(context);
        scanner.startConnectExists(context);
        keyboard.startConnectExists(context);
        BaseActivity.refreshCurrentActivity();
    }

    /**
     * Runs on the main thread for each scanned barcode; the base version ignores it.
     */
    protected boolean onBarcodeScanned(InputerControl control, String barcode)
    {
        return false;
    }

    /**
     * Each released resource is set to null, so a second call skips the receiver and proxies. The
     * scanner close and speaker stop at the end need create to have run.
     */
    public void closeAll()
    {
        if(bt_receiver != null)
        {
            context.unregisterReceiver(bt_receiver);
            bt_receiver = null;
        }
        if(inputDeviceProfile != null)
        {
            BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.HID_HOST, inputDeviceProfile);
            inputDeviceProfile = null;
        }

        if(a2dpProfile != null)
        {
            BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.A2DP, a2dpProfile);
            a2dpProfile = null;
        }

        scanner.close(true);
        speaker.stop();
    }

    /**
     * Used as the scanner control's isInSecure check.
     */
    public abstract boolean isSSPInsecure(BluetoothDevice dev);
    public abstract boolean printJob(JSONArray jobs, IOKFAILED iof);
    public abstract boolean printJob(String filename, IOKFAILED iof);
    public abstract boolean openCashBox(IOKFAILED iof);
    public abstract String getDevicePin(BluetoothDevice device);
}
