/*
 * Turns the input control into its own adapter delegate, with no-op discovery and scan callbacks,
 * a selectDevice that rejects every device and no PIN, while onConnectionChanged is left for
 * subclasses.
 */
package com.pelvorio.comm.device.input;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.pelvorio.comm.device.IAdapterDelegate;

public abstract class KeyboardControl extends InputerControl implements IAdapterDelegate
{
    public KeyboardControl(Context ctx)
    {
        super(ctx);
    }

    @Override
    public void onFoundDevice(BluetoothDevice device)
    {

    }

    @Override
    public boolean selectDevice(BluetoothDevice device)
    {
        return false;
    }

    @Override
    public String getDevicePin(BluetoothDevice device)
    {
        return null;
    }

    @Override
    public void onScanStatusChanged(SCAN_STATUS status, String strInfo)
    {

    }
}
