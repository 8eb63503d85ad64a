/*
 * Callbacks for GATT connection progress: connecting, connected, or failure with a message.
 */
package com.pelvorio.comm.device.bluetooth;

import android.bluetooth.BluetoothGatt;

public interface IGattConnectionDelegate {
	void onConnecting(BluetoothGatt btGatt);
	void onConnected(BluetoothGatt btGatt);
	void onConnectFailed(String failMsg);
}
