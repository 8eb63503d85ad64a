package com.pelvorio.kuaima.setup.device;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;

import com.pelvorio.comm.device.AdapterInfo;
import com.pelvorio.comm.device.IAdapterDelegate;
import com.pelvorio.comm.device.bluetooth.BlueToothControl;
import com.pelvorio.comm.device.input.InputerControl;
import com.pelvorio.comm.device.input.KeyboardControl;
import com.pelvorio.comm.service.MainThread;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IOK;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;

/**
 * Base of the scanner and keyboard screens. The access_group row shows the device and its state;
 * the labels of its buttons btn1/btn2 are the commands doCommand() runs. Subclasses set the layout
 * and offer the kinds of device to add in their options menu.
 */
public abstract class InputDeviceActivity extends NavigateActivity {
    InputerControl inputerControl;

    protected abstract InputerControl getInputDevice();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inputerControl = getInputDevice();
    }

    @Override
    protected void onStart() {
        super.onStart();
        refresh();
    }

    /**
     * LocalDevices.refresh() ends with refreshCurrentActivity(), so Bluetooth changes land here.
     */
    @Override
    protected void onDataChanged() {
        showDeviceStatus();
    }

    void refresh() {
        inputerControl.refreshState(this);
        showDeviceStatus();
    }

    void showDeviceStatus() {
        String info;
        String btn1 = null, btn2 = null;
        if (inputerControl.adapter_type == AdapterInfo.ADAPTER_TYPE.NONE) {
            info = "尚未设置设备";
            btn2 = "添加";
        } else {
            info = String.format("%s (%s)", inputerControl.deviceName, inputerControl.getStateString());
            btn1 = "删除";
            // A USB device is connected by its cable, so it has no connect button.
            if (inputerControl.adapter_type != AdapterInfo.ADAPTER_TYPE.USB)
                btn2 = inputerControl.isConnected() ? "断开" : "连接";
        }
        set(new Object[]{R.id.tv_title, "设备状态", R.id.tv_info, info, R.id.btn1, btn1, R.id.btn2, btn2}, R.id.access_group);
    }

    void doCommand(String command) {
        if (command.equals("添加")) {
            openOptionsMenu();
            return;
        } else if (command.equals("删除")) {
            confirm(String.format("您确定要删除[%s]吗？", inputerControl.deviceName), new IOK() {
                @Override
                public void onOK() {
                    removeDevice();
                }
            });
            return;
        } else if (command.equals("连接")) {
            inputerControl.startConnectExists(this);
        } else if (command.equals("断开")) {
            inputerControl.close(true);
        }
        refresh();
    }

    void removeDevice() {
        if (inputerControl.adapter_type == AdapterInfo.ADAPTER_TYPE.HID)
            inputerControl.removeHidDevice();
        else if (inputerControl.adapter_type == AdapterInfo.ADAPTER_TYPE.BLE)
            inputerControl.removeBleDevice();
        else {
            inputerControl.setUsbDevice("", "");
            inputerControl.adapter_type = AdapterInfo.ADAPTER_TYPE.NONE;
        }
        // The devices are kept in the app's config, which save() writes.
        KuaimaBaseApplication.theOne.save();
        refresh();
    }

    boolean checkBluetooth() {
        return BlueToothControl.isBluetoothEnabled();
    }

    boolean checkLocationService() {
        return Api.isLocationServiceOn(this);
    }

    /**
     * The picked device comes back in onActivityResult; name is handed through the picker.
     */
    void addUSBDevice(String name) {
        Bundle bundle = new Bundle();
        bundle.putString("name", name);
        Goto(SelectLocalUSBDeviceActivity.class, false, bundle, REQUEST_SELECT);
    }

    void addHIDorSPP() {
        if (!checkBluetooth()) {
            toast("请开启蓝牙！");
            return;
        }
        inputerControl.findHIDOrSSPScanner(this, new IAdapterDelegate() {
            @Override
            public String getDevicePin(BluetoothDevice device) {
                return "0000";
            }

            @Override
            public void onConnectionChanged(AdapterInfo.CONNECTION_STATUS status, String reason) {
            }

            @Override
            public void onScanStatusChanged(AdapterInfo.SCAN_STATUS status, String obj) {
            }

            @Override
            public boolean selectDevice(BluetoothDevice device) {
                // Roles as LocalDevices checks them: 2 scanner, 3 keyboard.
                return KuaimaBaseApplication.theOne.getDevices().isDeviceAvailable(inputerControl instanceof KeyboardControl ? 3 : 2, device, null);
            }

            @Override
            public void onFoundDevice(final BluetoothDevice device) {
                // Called for every search result; only a bonded device is kept.
                MainThread.run(InputDeviceActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        if (device != null && BlueToothControl.isDeviceBonded(device.getAddress())) {
                            inputerControl.setHidDevice(device.getName(), device.getAddress());
                            KuaimaBaseApplication.theOne.save();
                            inputerControl.startConnectExists(InputDeviceActivity.this);
                        }
                        refresh();
                    }
                });
            }
        }, 30 * 1000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == REQUEST_SELECT && resultCode == RESULT_OK) {
            Bundle bundle = intent.getExtras();
            inputerControl.setUsbDevice(bundle.getString("device_name"), bundle.getString("device_address"));
            KuaimaBaseApplication.theOne.save();
            refresh();
        }
    }
}
