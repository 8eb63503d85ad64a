/*
 * Callbacks extending IScanDelegate: supply a PIN for a Bluetooth device and receive connection
 * status changes.
 */
package com.pelvorio.comm.device;

import android.bluetooth.BluetoothDevice;

import com.pelvorio.comm.utils.IScanDelegate;

public interface IAdapterDelegate extends IScanDelegate
{
	String getDevicePin(BluetoothDevice device);

	void onConnectionChanged(AdapterInfo.CONNECTION_STATUS  status, String reason);
}
