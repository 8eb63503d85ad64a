/*
 * Bluetooth scan callback: AdapterInfo status changes with text, a boolean device-selection check,
 * and found-device notification.
 */
package com.pelvorio.comm.utils;

import android.bluetooth.BluetoothDevice;

import com.pelvorio.comm.device.AdapterInfo;

public interface IScanDelegate {
	void onScanStatusChanged(AdapterInfo.SCAN_STATUS status, String obj);
	boolean selectDevice(BluetoothDevice device);
	void onFoundDevice(BluetoothDevice device);
}
