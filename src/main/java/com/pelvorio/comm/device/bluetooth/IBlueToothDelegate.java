/*
 * Callbacks a client implements to filter Bluetooth and USB devices, receive a connected Bluetooth
 * socket and learn of onThisClose.
 */
package com.pelvorio.comm.device.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.hardware.usb.UsbDevice;

public interface IBlueToothDelegate 
{
	boolean isDeviceAvailable(BluetoothDevice btDevice);
	boolean isDeviceAvailable(UsbDevice 	  uDevice	);
	void onConnected(BluetoothSocket socket);
	void onThisClose();
}
