/*
 * Manages one input device whose text arrives as barcodes, reached over classic Bluetooth HID, BLE
 * or USB, and tracks its transport and connection state in fields inherited from AdapterInfo. The
 * setters record a name and address per transport and switch adapter_type. refreshState then picks
 * a transport in the order HID, BLE, USB, copies its name and address into deviceName and
 * deviceAddress, and probes the live state. onCreate must run first, because it builds the
 * BLEControl that setHidSupportBle, close, stopScan and the BLE connect methods use. BLE events
 * pass through m_listener, which updates connection_state or scan_state before forwarding them to
 * parent_listener.
 */
package com.pelvorio.comm.device.input;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.pelvorio.comm.app.NetApp;
import com.pelvorio.comm.device.AdapterInfo;
import com.pelvorio.comm.device.IAdapterDelegate;
import com.pelvorio.comm.device.bluetooth.BlueToothControl;
import com.pelvorio.comm.device.bluetooth.IStatusDelegate;
import com.pelvorio.comm.device.usb.UsbHelper;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IOF;
import com.pelvorio.comm.utils.ISelector;
import com.pelvorio.comm.utils.Logger;
import com.pelvorio.comm.utils.TimeoutWatcher;

import java.util.ArrayList;
import java.util.Set;

public abstract class InputerControl extends AdapterInfo
{
    /**
     * Stays null until onCreate runs, so any BLE call made before onCreate has no channel to use.
     */
    public BLEControl ble;
    protected Context ctx;
    /**
     * -1 with an empty input_device_name means no attached USB device matched; refreshState resets
     * both on every USB pass.
     */
    private int input_device_id = -1;
    private String input_device_name = "";
    private String usb_device_name, usb_device_address; // usb相关
    private String hid_device_name, hid_device_address; // hid相关
    private String ble_device_name, ble_device_address; // ble相关
    /**
     * Starts true. While it is true, refreshState opens a BLE channel to an HID device that the
     * input profile reports as connected.
     */
    private boolean hid_device_support_ble = true;  // 标识配对的设备是支持ble连接

    // =========================

    public String getUsbDeviceName()
    {
        return usb_device_name;
    }

    public int getInputDeviceId()
    {
        return input_device_id;
    }

    public String getInputDeviceName()
    {
        return input_device_name;
    }

    public String getUsbDeviceAddress()
    {
        return usb_device_address;
    }

    public String getBleDeviceName()
    {
        return this.ble_device_name;
    }

    public String getBleDeviceAddress()
    {
        return this.ble_device_address;
    }

    public String getHidDeviceName()
    {
        return hid_device_name;
    }

    public String getHidDeviceAddress()
    {
        return hid_device_address;
    }

    public boolean isHidSupportBle()
    {
        return hid_device_support_ble;
    }

    // =========================

    protected IAdapterDelegate parent_listener;
    /**
     * stopConnect clears this and every connect entry point sets it again. BLEControl reads it
     * through isKeepLonglive, and the HID retry timer checks it before it retries.
     */
    public boolean reconnect_when_peer_closed = true;

    public InputerControl(Context ctx)
    {
        this.ctx = ctx;
    }

    /**
     * A second call returns false and keeps the existing BLEControl, so the notify and keep-alive
     * overrides are installed only once.
     */
    public boolean onCreate()
    {
        if (this.ble != null)
            return false;

        this.ble = new BLEControl(ctx, m_listener)
        {
            @Override
            protected boolean onCharsNotify(String recv_msg)
            {
                // A notification without a trailing "\r" is rejected. Otherwise only that last
                // character is stripped, so "AB12\r" reaches onBarcodeScanned as "AB12".
                if (!recv_msg.endsWith("\r"))
                    return false;

                return onBarcodeScanned(InputerControl.this, recv_msg.substring(0, recv_msg.length() - 1));
            }

            @Override
            protected boolean isKeepLonglive()
            {
                return reconnect_when_peer_closed;
            }
        };

        return true;
    }

    /**
     * The address decides the type. An empty or null address stores the name but leaves
     * adapter_type as it was, and the last setter called with a non-empty key wins.
     */
    public void setBleDevice(String deviceName, String deviceAddress)
    {
        this.ble_device_name = deviceName;
        this.ble_device_address = deviceAddress;
        if (!Api.isNullOrEmpty(this.ble_device_address))
            adapter_type = AdapterInfo.ADAPTER_TYPE.BLE;
    }

    /**
     * USB is keyed on the name rather than the address, because refreshState matches attached USB
     * devices by name.
     */
    public void setUsbDevice(String deviceName, String deviceAddress)
    {
        this.usb_device_name = deviceName;
        this.usb_device_address = deviceAddress;
        if (!Api.isNullOrEmpty(usb_device_name))
            adapter_type = AdapterInfo.ADAPTER_TYPE.USB;
    }

    public void setHidDevice(String deviceName, String deviceAddress)
    {
        this.hid_device_name = deviceName;
        this.hid_device_address = deviceAddress;
        if (!Api.isNullOrEmpty(this.hid_device_address))
            adapter_type = AdapterInfo.ADAPTER_TYPE.HID;
    }

    public boolean stopConnect()
    {
        reconnect_when_peer_closed = false;
        return true;
    }

    /**
     * The flag is stored before the API check, so refreshState sees it even on releases below
     * JELLY_BEAN_MR2, where this returns early. Passing false closes BLE. Passing true starts a
     * BLE connect to hid_device_address only if the device already counts as connected, and closes
     * BLE when no HID name or address is set.
     */
    public void setHidSupportBle(boolean bHidSupportBle)
    {
        hid_device_support_ble = bHidSupportBle;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            return;

        if (!bHidSupportBle)
            ble.close();
        else if (!Api.isNullOrEmpty(hid_device_name) || !Api.isNullOrEmpty(hid_device_address))
        {
            if (isConnected())
                ble.startConnect(ctx, hid_device_address);
        }
        else
            ble.close();
    } // func

    /**
     * Clears only the BLE fields, yet resets adapter_type to NONE whatever transport was active.
     * It neither closes the link nor notifies parent_listener.
     */
    public void removeBleDevice()
    {
        ble_device_address = ble_device_name = "";
        adapter_type = AdapterInfo.ADAPTER_TYPE.NONE;
        this.connection_state = CONNECTION_STATUS.CLOSED;
    }

    public void removeHidDevice()
    {
        hid_device_address = hid_device_name = "";
        adapter_type = AdapterInfo.ADAPTER_TYPE.NONE;
        this.connection_state = CONNECTION_STATUS.CLOSED;
    }

    public void setParentListener(IAdapterDelegate listener)
    {
        parent_listener = listener;
    }

    /**
     * Compared by identity, so only the listener currently registered can detach itself; a
     * listener that was replaced earlier leaves the newer one in place.
     */
    public void removeParentListener(IAdapterDelegate listenter_this)
    {
        if (listenter_this == parent_listener)
            parent_listener = null;
    }

    public interface IInputerStateListener
    {
        public void onResult();
    }

    /**
     * Handed to BLEControl in onCreate. Local state is updated before forwarding, so a parent
     * listener that reads the getters already sees the new status.
     */
    IAdapterDelegate m_listener = new IAdapterDelegate()
    {
        @Override
        public void onConnectionChanged(CONNECTION_STATUS status, String state_descript)
        {
            connection_state = status;
            if (parent_listener != null)
                parent_listener.onConnectionChanged(status, state_descript);
        }

        @Override
        public void onScanStatusChanged(SCAN_STATUS status, String state_descript)
        {
            scan_state = status;
            if (parent_listener != null)
                parent_listener.onScanStatusChanged(status, state_descript);
        }

        @Override
        public boolean selectDevice(BluetoothDevice device)
        {
            // When a parent is registered, its answer replaces isDeviceValid entirely.
            if (parent_listener != null)
                return parent_listener.selectDevice(device);
            return isDeviceValid(device);
        }

        @Override
        public void onFoundDevice(BluetoothDevice device)
        {
            // The found device becomes the current device with type BLE before the parent hears of
            // it, which overrides any HID or USB selection made earlier.
            deviceName = device.getName();
            deviceAddress = device.getAddress();
            adapter_type = AdapterInfo.ADAPTER_TYPE.BLE;
            if (parent_listener != null)
                parent_listener.onFoundDevice(device);
        }

        @Override
        public String getDevicePin(BluetoothDevice device)
        {
            return null;
        }
    };

    /**
     * HID links are dropped through the input profile and BLE links through the BLE channel. Every
     * type is then reported as CLOSED, and the result is always true.
     */
    public boolean close(boolean bAuto)
    {
        if (adapter_type == AdapterInfo.ADAPTER_TYPE.HID)
            BlueToothControl.connectHID(getInputDeviceProfile(), false, hid_device_address, null);
        else if (adapter_type == AdapterInfo.ADAPTER_TYPE.BLE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            ble.close();

        this.connection_state = CONNECTION_STATUS.CLOSED;
        if (parent_listener != null)
            parent_listener.onConnectionChanged(connection_state, null);

        return true;
    }

    /**
     * The priority is HID address, then BLE address, then USB name. For example, when both an HID
     * and a BLE address are set, HID wins. The method returns true on every path. The BLE branch
     * leaves connection_state untouched, and the final branch clears the selection.
     */
    public boolean refreshState(Context ctx)
    {
        if (!Api.isNullOrEmpty(hid_device_address))
        {
            deviceName = hid_device_name;
            deviceAddress = hid_device_address;
            adapter_type = AdapterInfo.ADAPTER_TYPE.HID;
            // Stays UNKNOWN when there is no default adapter, no remote device or no input
            // profile, because each of those checks returns early.
            connection_state = CONNECTION_STATUS.UNKNOWN;

            BluetoothAdapter m_adapter = BluetoothAdapter.getDefaultAdapter();
            if (m_adapter == null)
                return true;

            BluetoothDevice device = m_adapter.getRemoteDevice(hid_device_address);
            if (device == null)
                return true;

            BluetoothProfile profile = this.getInputDeviceProfile();
            if (profile == null)
                return true;

            // A profile value other than these four leaves connection_state at UNKNOWN.
            int status = profile.getConnectionState(device);
            if (status == BluetoothProfile.STATE_DISCONNECTED)                connection_state = CONNECTION_STATUS.CLOSED;
            else if (status == BluetoothProfile.STATE_CONNECTING)             connection_state = CONNECTION_STATUS.CONNECTING;
            else if (status == BluetoothProfile.STATE_DISCONNECTING)          connection_state = CONNECTION_STATUS.DISCONNECTING;
            else if (status == BluetoothProfile.STATE_CONNECTED)
            {
                this.connection_state = CONNECTION_STATUS.CONNECT_OK;

                // The BLE channel to the same device is opened on top of the HID link, and its
                // later events update connection_state through m_listener.
                if (this.hid_device_support_ble && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                {
                    // 获取ble的连接状态, 变更hid的状态。
                    ble.startConnect(this.ctx, device);
                }
            }
        }
        else if (!Api.isNullOrEmpty(ble_device_address))
        {
            deviceName = ble_device_name;
            deviceAddress = ble_device_address;
            adapter_type = AdapterInfo.ADAPTER_TYPE.BLE;
        }
        else if (!Api.isNullOrEmpty(usb_device_name))
        {
            deviceName = usb_device_name;
            deviceAddress = usb_device_address;
            adapter_type = AdapterInfo.ADAPTER_TYPE.USB;
            // Reset before the lookup, so an unplugged device leaves no stale id, name or state.
            input_device_id = -1;
            input_device_name = "";
            connection_state = CONNECTION_STATUS.CLOSED;

            // Only attached devices of the USB HID class are candidates.
            Set<UsbDevice> devices = UsbHelper.selectUSBDevices(ctx, UsbConstants.USB_CLASS_HID, false);
            if (devices.size() <= 0)
                return true;

            for (UsbDevice device : devices)
            {
                UsbHelper.getUsbDeviceInfo(device);
                // When no attached device matches, connection_state stays CLOSED. If several
                // match, the last one wins.
                if (!Api.getUsbDeviceName(device).equals(usb_device_name))
                    continue;

                // Joins the manufacturer and product strings with one space.
                input_device_name = String.format("%s %s", device.getManufacturerName(), device.getProductName());
                // The configuration id needs API 21 and at least one configuration. Without them
                // the id stays -1, although the state still becomes CONNECT_OK.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && device.getConfigurationCount() > 0)
                    input_device_id = device.getConfiguration(0).getId();

                connection_state = CONNECTION_STATUS.CONNECT_OK;
            } // for...
        }
        else
        {
            deviceName = "";
            deviceAddress = "";
            adapter_type = AdapterInfo.ADAPTER_TYPE.NONE;
            return true;
        }

        return true;
    }

    /**
     * refreshState runs first so that deviceAddress holds the HID address and the state is live.
     * Any state other than CLOSED, UNKNOWN included, skips the connect and returns true. Success
     * calls refreshState again instead of setting CONNECT_OK, so the stored state is whatever the
     * profile reports.
     */
    private boolean connectHid(final Context ctx, final int reconnect_ms_when_failed)
    {
        this.refreshState(ctx);
        if (connection_state != CONNECTION_STATUS.CLOSED)
        {
            Logger.app_log("connection not closed %d", connection_state.ordinal());
            return true;
        }

        boolean connected = BlueToothControl.connectHID(this.getInputDeviceProfile(), true, deviceAddress, new IOF()
        {
            @Override
            public void onOK()
            {
                refreshState(ctx);
            }

            @Override
            public void onFailed(String reason)
            {
                // Set directly rather than through m_listener, so parent_listener is not told of
                // this failure.
                connection_state = CONNECTION_STATUS.CONNECT_FAILED;
                // A failed connect schedules a full startConnectExists pass, which pairs again and
                // retries with 10000 ms. A pending retry is skipped if stopConnect() cleared the
                // flag meanwhile.
                if (reconnect_ms_when_failed > 0)
                {
                    Logger.app_log("连接失败, 稍后重试。 %s", reason);
                    TimeoutWatcher.setTimeout(new TimeoutWatcher.ITimeout()
                    {
                        @Override
                        public void onTimeout()
                        {
                            if (reconnect_when_peer_closed)
                                startConnectExists(ctx);
                        }
                    }, reconnect_ms_when_failed);
                }
                else
                    Logger.app_log("连接失败 %s。", reason);
            }
        });

        return connected;
    }

    /**
     * Returns true when already connected and false when Bluetooth is off or a BLE precondition
     * fails. Otherwise it returns true once an attempt is dispatched, even if that attempt fails
     * later. The dispatch depends on adapter_type, so a setter or refreshState must have set it
     * beforehand.
     */
    public boolean startConnectExists(final Context ctx)
    {
        if (isConnected())
            return true;

        if (!BlueToothControl.isBluetoothEnabled()) {
            NetApp.toast("蓝牙未开启！");
            return false;
        }

        reconnect_when_peer_closed = true;
        if (adapter_type == AdapterInfo.ADAPTER_TYPE.HID)
        {
            BlueToothControl.findAndPair(ctx, new BlueToothControl.IDeviceFindPairListener()
            {
                @Override
                public void onDiscoveryStarted()
                {
                }

                @Override
                public String getPairPin(BluetoothDevice device)
                {
                    // The fixed PIN is offered only to the configured address; every other device
                    // gets null.
                    if (!device.getAddress().equals(deviceAddress))
                        return null;

                    return "0000";
                }

                @Override
                public void onPairing(BluetoothDevice device)
                {
                }

                @Override
                public void onResult(int result, BluetoothDevice device)
                {
                    // A bonded address, or a result of 2, counts as success. connectHid then runs
                    // with a 10000 ms retry, and because that retry calls this method again, the
                    // cycle repeats until a connect succeeds or stopConnect clears the flag.
                    if (BlueToothControl.isDeviceBonded(deviceAddress) || 2 == result)
                    {
                        Logger.app_log("配对成功！");
                        connectHid(ctx, 10000);
                        return;
                    }

                    Logger.app_log("配对失败！%d", result);
                }

                @Override
                public void onDiscoveryComplete()
                {
                }
            });
        }
        else if (adapter_type == AdapterInfo.ADAPTER_TYPE.BLE)
        {
            // BLE needs API 18 or later, and the location service must be on before a BLE connect
            // is tried. Either failure returns false.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            {
                onLog("系统版本太低，不支持该蓝牙设备！", false);
                return false;
            }

            if (!Api.isLocationServiceOn(ctx))
            {
                NetApp.toast("搜寻扫码枪失败，请先开启定位服务！");
                return false;
            }

            if (!startConnectBLEScanner(ctx, deviceAddress))
                onLog("连接扫码枪失败", false);
        }
        else if (adapter_type == AdapterInfo.ADAPTER_TYPE.SPP)
            this.startConnectSPP(ctx);
        else if (parent_listener != null)
            parent_listener.onConnectionChanged(CONNECTION_STATUS.CONNECT_FAILED, "扫码枪无效！");

        return true;
    }

    /**
     * The default does nothing and returns false; the SPP path only works when a subclass
     * overrides this.
     */
    protected boolean startConnectSPP(Context ctx)
    {
        return false;
    }

    /**
     * Only scans; it neither connects nor sets reconnect_when_peer_closed.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean findBLEScanner(Context ctx, String strMacFilter, int millSeconds)
    {
        return ble.startScanDevice(ctx, strMacFilter, null, millSeconds);
    }

    /**
     * Sets the flag so that BLEControl keeps the link alive once the scan finds and connects a
     * device.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean findAndConnectBLEDevice(Context ctx, String strMacFilter, int millSeconds)
    {
        reconnect_when_peer_closed = true;
        return ble.scanAndConnect(ctx, strMacFilter, millSeconds);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean startConnectBLEScanner(Context ctx, String strAddress)
    {
        reconnect_when_peer_closed = true;
        return ble.startConnect(ctx, strAddress);
    }

    /**
     * Picks the first bonded device that passes isDeviceValid and returns false when none do. It
     * returns true as soon as the BLE connect starts.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private boolean startConnectBondedBLE(Context ctx, final IAdapterDelegate delegate)
    {
        ISelector<BluetoothDevice> selector = new ISelector<BluetoothDevice>()
        {
            @Override
            public boolean isMatch(BluetoothDevice BluetoothDevice)
            {
                return isDeviceValid(BluetoothDevice);
            }
        };

        ArrayList<BluetoothDevice> bondedDevices = BlueToothControl.selectBondedDevices(selector);
        if (bondedDevices.size() == 0)
            return false;

        BluetoothDevice bestDevice = bondedDevices.iterator().next();

        new IStatusDelegate()
        {
            @Override
            public void onConnectionChanged(CONNECTION_STATUS status, String stateDescription)
            {
                delegate.onConnectionChanged(status, stateDescription);
            }
        };

        ble.startConnect(ctx, bestDevice);
        return true;
    }

    /**
     * 18 is JELLY_BEAN_MR2. On older releases nothing happens and scan_state keeps its value.
     */
    public void stopScan()
    {
        if(Build.VERSION.SDK_INT >= 18)
        {
            ble.stopScan();
            scan_state = SCAN_STATUS.IDLE;
        }
    }

    // 搜寻并配对扫码枪
    public boolean findHIDOrSSPScanner(Context ctx, final IAdapterDelegate scanDelegate, int timeoutMS)
    {
        // scan_state is the guard that allows only one search at a time. It becomes SCANNING here
        // and SCAN_STOPPED in onResult.
        if (scan_state == SCAN_STATUS.SCANNING)
        {
            NetApp.toast("搜寻中...");
            return false;
        }

        NetApp.toast("扫码枪搜寻中...");
        scan_state = SCAN_STATUS.SCANNING;

        BroadcastReceiver receiver = BlueToothControl.findAndPair(ctx, new BlueToothControl.IDeviceFindPairListener()
        {
            @Override
            public void onDiscoveryStarted()
            {
                NetApp.toast("扫码枪搜寻中...");
            }

            // The filter is delegated to scanDelegate.selectDevice, and a rejected device is never
            // offered a PIN.
            boolean isDeviceAvailable(BluetoothDevice device)
            {
                return scanDelegate.selectDevice(device);
            }

            @Override
            public void onResult(int result, BluetoothDevice device)
            {
                scan_state = SCAN_STATUS.SCAN_STOPPED;
                if (result == 1)
                    NetApp.toast("没有找到合适的设备");
                else if (result == 3)
                    NetApp.toast("配对失败!");

                else if (result == 2)
                    NetApp.toast("配对成功!");

                // Forwarded whatever the result code was, including after the not-found and
                // failure toasts.
                scanDelegate.onFoundDevice(device);
            }

            @Override
            public String getPairPin(BluetoothDevice device)
            {
                if (!isDeviceAvailable(device))
                    return null;

                return scanDelegate.getDevicePin(device);
            }

            @Override
            public void onPairing(BluetoothDevice device)
            {
                NetApp.toast("配对中...");
            }

            @Override
            public void onDiscoveryComplete()
            {
            }
        });

        // The return value only says whether findAndPair returned a receiver; the search outcome
        // arrives later through onResult.
        return receiver != null;
    }

    protected abstract void onLog(String strInfo, boolean bSilent);

    /**
     * Used by m_listener when no parent is registered and by startConnectBondedBLE to filter
     * bonded devices.
     */
    protected abstract boolean isDeviceValid(BluetoothDevice device);

    protected abstract boolean onBarcodeScanned(InputerControl inputerControl, String barcode);

    /**
     * Read by close, refreshState and connectHid. When it returns null, refreshState leaves an HID
     * device at UNKNOWN.
     */
    protected abstract BluetoothProfile getInputDeviceProfile();
}
