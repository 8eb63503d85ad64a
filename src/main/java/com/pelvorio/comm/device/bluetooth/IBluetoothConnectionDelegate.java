/*
 * Outcome callbacks for an RFCOMM connect attempt, invoked by Connector.
 */
package com.pelvorio.comm.device.bluetooth;

import android.bluetooth.BluetoothSocket;

/** 蓝牙连接通知接口 */
public interface IBluetoothConnectionDelegate 
{
	void onConnected(BluetoothSocket btSocket);
	void onConnectFailed(String failMsg);
}
