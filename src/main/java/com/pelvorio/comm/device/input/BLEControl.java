package com.pelvorio.comm.device.input;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.pelvorio.comm.device.AdapterInfo.CONNECTION_STATUS;
import com.pelvorio.comm.device.AdapterInfo.SCAN_STATUS;
import com.pelvorio.comm.device.IAdapterDelegate;
import com.pelvorio.comm.utils.Api;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * BLE (GATT) link to a barcode scanner. Scans filter on a MAC prefix and on the delegate's
 * selectDevice. Once connected it subscribes to the first notifying characteristic and hands each
 * text up to and including "\r" to onCharsNotify. A lost or failed link is retried every 3 s while
 * isKeepLonglive() is true.
 */
public abstract class BLEControl
{
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final int RECONNECT_MS = 3000;

    private Context ctx;
    private final IAdapterDelegate delegate;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothDevice device;
    private boolean connected = false;
    private final StringBuilder received = new StringBuilder();
    private byte[] pending = new byte[0];
    private BluetoothAdapter.LeScanCallback scanCallback;

    public BLEControl(Context ctx, IAdapterDelegate delegate)
    {
        this.ctx = ctx;
        this.delegate = delegate;
    }

    protected abstract boolean onCharsNotify(String recv_msg);

    protected abstract boolean isKeepLonglive();

    public boolean startScanDevice(Context ctx, String strMacFilter, UUID[] serviceUuids, int millSeconds)
    {
        return scan(ctx, strMacFilter, serviceUuids, millSeconds, false);
    }

    /**
     * Scans like startScanDevice and connects to the first device found.
     */
    public boolean scanAndConnect(Context ctx, String strMacFilter, int millSeconds)
    {
        return scan(ctx, strMacFilter, null, millSeconds, true);
    }

    private boolean scan(Context ctx, final String macFilter, UUID[] serviceUuids, int millSeconds, final boolean connectOnFound)
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled() || scanCallback != null)
            return false;

        this.ctx = ctx;
        final Set<String> seen = new HashSet<>();
        scanCallback = new BluetoothAdapter.LeScanCallback()
        {
            @Override
            public void onLeScan(BluetoothDevice found, int rssi, byte[] scanRecord)
            {
                String addr = found.getAddress();
                if (!Api.isNullOrEmpty(macFilter) && !addr.toUpperCase().startsWith(macFilter.toUpperCase()))
                    return;
                if (!seen.add(addr) || !delegate.selectDevice(found))
                    return;

                delegate.onFoundDevice(found);
                if (connectOnFound)
                {
                    endScan(SCAN_STATUS.SCAN_OK);
                    startConnect(BLEControl.this.ctx, found);
                }
            }
        };

        if (!adapter.startLeScan(serviceUuids, scanCallback))
        {
            scanCallback = null;
            delegate.onScanStatusChanged(SCAN_STATUS.SCAN_FAILED, null);
            return false;
        }

        delegate.onScanStatusChanged(SCAN_STATUS.SCANNING, null);
        handler.postDelayed(scanTimeout, millSeconds);
        return true;
    }

    private final Runnable scanTimeout = new Runnable()
    {
        @Override
        public void run()
        {
            endScan(SCAN_STATUS.SCAN_TIMEOUT);
        }
    };

    private synchronized void endScan(SCAN_STATUS status)
    {
        handler.removeCallbacks(scanTimeout);
        if (scanCallback == null)
            return;

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null)
            adapter.stopLeScan(scanCallback);
        scanCallback = null;
        delegate.onScanStatusChanged(status, null);
    }

    public void stopScan()
    {
        endScan(SCAN_STATUS.SCAN_STOPPED);
    }

    public boolean startConnect(Context ctx, String strAddress)
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(strAddress))
            return false;

        return startConnect(ctx, adapter.getRemoteDevice(strAddress));
    }

    /**
     * A link already open or opening to the same device is kept.
     */
    public synchronized boolean startConnect(Context ctx, BluetoothDevice device)
    {
        if (device == null)
            return false;
        if (gatt != null && device.equals(this.device))
            return true;

        this.ctx = ctx;
        handler.removeCallbacks(reconnect);
        closeGatt();
        this.device = device;
        received.setLength(0);
        pending = new byte[0];
        delegate.onConnectionChanged(CONNECTION_STATUS.CONNECTING, device.getName());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            gatt = device.connectGatt(ctx, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        else
            gatt = device.connectGatt(ctx, false, gattCallback);
        return gatt != null;
    }

    private final Runnable reconnect = new Runnable()
    {
        @Override
        public void run()
        {
            if (device != null && isKeepLonglive())
                startConnect(ctx, device);
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback()
    {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState)
        {
            if (newState == BluetoothProfile.STATE_CONNECTED)
            {
                g.discoverServices();
                return;
            }
            if (newState != BluetoothProfile.STATE_DISCONNECTED)
                return;

            boolean wasConnected = connected;
            String name = g.getDevice().getName();
            synchronized (BLEControl.this)
            {
                if (g == gatt)
                    closeGatt();
                else
                    g.close();
            }

            if (isKeepLonglive())
            {
                delegate.onConnectionChanged(CONNECTION_STATUS.WAITING_RECONNECT, name);
                handler.postDelayed(reconnect, RECONNECT_MS);
            }
            else
                delegate.onConnectionChanged(wasConnected ? CONNECTION_STATUS.CLOSED : CONNECTION_STATUS.CONNECT_FAILED, name);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status)
        {
            BluetoothGattCharacteristic notify = null;
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                for (BluetoothGattService service : g.getServices())
                {
                    for (BluetoothGattCharacteristic c : service.getCharacteristics())
                    {
                        if ((c.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0)
                        {
                            notify = c;
                            break;
                        }
                    }
                    if (notify != null)
                        break;
                }
            }

            if (notify == null)
            {
                delegate.onConnectionChanged(CONNECTION_STATUS.CONNECT_FAILED, "扫码枪不支持数据通知");
                g.disconnect();
                return;
            }

            g.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor descriptor = notify.getDescriptor(CLIENT_CONFIG);
            if (descriptor != null)
            {
                boolean byNotify = (notify.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
                descriptor.setValue(byNotify ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                g.writeDescriptor(descriptor);
            }

            connected = true;
            delegate.onConnectionChanged(CONNECTION_STATUS.CONNECT_OK, g.getDevice().getName());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic)
        {
            byte[] value = characteristic.getValue();
            if (value == null)
                return;

            byte[] data = new byte[pending.length + value.length];
            System.arraycopy(pending, 0, data, 0, pending.length);
            System.arraycopy(value, 0, data, pending.length, value.length);
            int keep = incompleteTail(data);
            pending = Arrays.copyOfRange(data, data.length - keep, data.length);
            received.append(new String(data, 0, data.length - keep, StandardCharsets.UTF_8));
            int end;
            while ((end = received.indexOf("\r")) >= 0)
            {
                String msg = received.substring(0, end + 1);
                received.delete(0, end + 1);
                onCharsNotify(msg);
            }
        }
    };

    private static int incompleteTail(byte[] b)
    {
        for (int i = b.length - 1, n = 0; i >= 0 && n < 4; i--, n++)
        {
            int c = b[i] & 0xFF;
            if (c < 0x80)
                return 0;
            if (c >= 0xC0)
            {
                int need = c >= 0xF0 ? 4 : c >= 0xE0 ? 3 : 2;
                return need > n + 1 ? n + 1 : 0;
            }
        }
        return 0;
    }

    private void closeGatt()
    {
        connected = false;
        if (gatt != null)
        {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
    }

    /**
     * Closes the link and cancels any pending reconnect, without reporting a state change.
     */
    public synchronized void close()
    {
        handler.removeCallbacks(reconnect);
        closeGatt();
    }
}
