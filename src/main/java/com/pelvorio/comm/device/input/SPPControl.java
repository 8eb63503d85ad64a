/*
 * Connects to a bonded barcode scanner over a Bluetooth socket, built on BlueToothControl.
 * startConnect picks a bonded device and opens a socket through startConnectToSPPDevice. On
 * success, listeningInput starts a background thread that splits incoming bytes into
 * carriage-return-terminated barcodes and passes each to onBarcodeScanned. The socket lives in
 * mSocket, which that thread and close() share; either side may close it, and the thread reports
 * the end through onThisClose. connectBLE is a separate GATT path that only reports a successful
 * connection.
 */
package com.pelvorio.comm.device.input;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.pelvorio.comm.app.NetApp;
import com.pelvorio.comm.device.bluetooth.BlueToothControl;
import com.pelvorio.comm.device.bluetooth.IBluetoothConnectionDelegate;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.comm.utils.ISelector;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

public abstract class SPPControl extends BlueToothControl
{
    /**
     * Returns the same fixed UUID whatever localName and deviceAddress are.
     */
    public UUID getUUID(String localName, String deviceAddress)
    {
        return UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    }

    /**
     * Connects the first bonded device accepted by isDeviceAvailable; a null list means Bluetooth
     * could not be queried. Returns true once an attempt starts; the outcome arrives through
     * callback.
     */
    public boolean startConnect(final Context ctx, final IOKFAILED callback)
    {
        ISelector<BluetoothDevice> selector = new ISelector<BluetoothDevice>()
        {
            @Override
            public boolean isMatch(BluetoothDevice BluetoothDevice)
            {
                return isDeviceAvailable(BluetoothDevice);
            }
        };

        // Bonded devices are filtered through the BluetoothDevice overload of isDeviceAvailable.
        ArrayList<BluetoothDevice> bondedDevices = selectBondedDevices(selector);
        if (bondedDevices == null)
        {
            NetApp.toast("蓝牙设备不可访问");
            return false;
        }

        if (bondedDevices.size() == 0)
        {
            NetApp.toast("无可用蓝牙设备");
            return false;
        }

        // The first match in list order is used; no further ranking is done.
        BluetoothDevice bestDevice = bondedDevices.iterator().next();
        NetApp.toast("扫码枪连接中...");

        // The subclass's isInSecure answer for the chosen device is passed unchanged to
        // startConnectToSPPDevice.
        return this.startConnectToSPPDevice(ctx, bestDevice,  this.isInSecure(bestDevice), new IBluetoothConnectionDelegate()
        {
            @Override
            public void onConnected(BluetoothSocket socket)
            {
                // The subclass hook runs first, then the reader thread starts, and only then is
                // the caller's callback told ok, so input is already being read when the caller
                // hears of success.
                SPPControl.this.onConnected(socket);
                listeningInput(socket);

                if(callback != null)
                    callback.ok();
            }

            @Override
            public void onConnectFailed(String failed_reason)
            {
                if(callback != null)
                    callback.failed(failed_reason);
            }
        });
    }

    protected abstract boolean isInSecure(BluetoothDevice device);

    protected abstract boolean onBarcodeScanned(String barcode);

    /**
     * The default returns false.
     */
    public boolean onAccept()
    {
        return false;
    }

    /**
     * autoConnect is true, and on API 23 or later the LE transport is requested explicitly. The
     * delegate gets onConnected(null), since a GATT link has no socket, and only when status is
     * success and the new state is connected; disconnects and failures are not forwarded. The
     * returned BluetoothGatt is the caller's handle to the link.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public BluetoothGatt connectBLE(Context ctx, BluetoothDevice device, final IBluetoothConnectionDelegate delegate)
    {
        BluetoothGattCallback callback = new BluetoothGattCallback()
        {
            @Override
            public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status)
            {
                super.onPhyUpdate(gatt, txPhy, rxPhy, status);
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
            {
                super.onConnectionStateChange(gatt, status, newState);
                if(status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED)
                    delegate.onConnected(null);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
            {
                super.onCharacteristicRead(gatt, characteristic, status);
                characteristic.getValue();
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return device.connectGatt(ctx, true, callback, BluetoothDevice.TRANSPORT_LE);
        else
            return device.connectGatt(ctx, true, callback);
    }

    /**
     * The reader loop checks this before each read; otherwise the thread stops only when a read
     * ends or throws.
     */
    boolean closed = false;
    BluetoothSocket mSocket = null;
    void listeningInput(BluetoothSocket socket)
    {
        // Stored before the thread starts so that close() on another thread can reach the socket.
        mSocket = socket;
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                InputStream inputStream;
                OutputStream outputStream;

                try
                {
                    inputStream = mSocket.getInputStream();
                    outputStream = mSocket.getOutputStream();
                }
                catch (IOException e1)
                {
                    // If the streams cannot be obtained, the end is reported and the thread exits
                    // without reading.
                    onThisClose();
                    return;
                }

                int bytes;
                // 64 bytes are allocated but at most 63 are read, leaving room for the terminator
                // written after each read.
                byte[] buff = new byte[64];
                // Kept across reads, so a barcode split as "12" and then "3\r" still yields "123".
                ByteArrayOutputStream pending = new ByteArrayOutputStream();

                while (!closed)
                {
                    try
                    {
                        // 留出一个字节放结束符
                        bytes = inputStream.read(buff, 0, buff.length - 1);
                        // A read of 0 or -1 ends the session: both streams and the socket are
                        // closed, then onThisClose runs once.
                        if(bytes <= 0)
                        {
                            inputStream.close();
                            outputStream.close();
                            // mSocket is read once into a local before the null check, because
                            // close() on another thread may set it to null.
                            BluetoothSocket current = mSocket;
                            if(current != null)
                                current.close();
                            mSocket = null;

                            onThisClose();
                            break;
                        }

                        // 解析文本
                        buff[bytes] = 0;
                        // Bytes are collected across reads; each "\r" completes a barcode decoded
                        // as UTF-8. A 6-byte read of "12345\r" gives "12345".
                        for (int i = 0; i < bytes; i++)
                        {
                            // The "\r" itself is never stored. Every other byte, including "\n",
                            // goes into pending and so begins the next barcode.
                            if (buff[i] == '\r')
                            {
                                onBarcodeScanned(new String(pending.toByteArray(), "UTF-8"));
                                pending.reset();
                            }
                            else
                                pending.write(buff[i]);
                        }
                    }
                    catch (IOException e)
                    {
                        // A close() from another thread makes the blocked read throw, which leads
                        // here, where the streams and any remaining socket are closed before
                        // onThisClose.
                        try
                        {
                            inputStream.close();
                            outputStream.close();

                            if(mSocket != null)
                            {
                                mSocket.close();
                                mSocket = null;
                            }
                        }
                        catch (IOException e1) {
                            e1.printStackTrace();
                        }

                        onThisClose();
                        break;
                    }
                }
            }
        }).start();
    }

    /**
     * Runs on the reader thread, not on the thread that called startConnect.
     */
    public abstract void onThisClose();

    /**
     * Returns true only when a socket was held and closed without error, and false when there was
     * none or closing threw. It does not call onThisClose; the reader thread does that once its
     * read fails.
     */
    public boolean close()
    {
        if(mSocket != null)
        {
            try
            {
                mSocket.close();
                mSocket = null;
                return true;
            }
            catch (IOException e){
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Returns the same PIN for every device.
     */
    public String getPin(BluetoothDevice bluetoothDevice) {
        return "0000";
    }

    @Override
    public boolean isDeviceAvailable(UsbDevice usbDevice) {
        return true;
    }

    @Override
    public void onConnected(BluetoothSocket socket) {
    }

}
