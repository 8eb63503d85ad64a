/*
 * Callback receiving a new adapter connection status along with the device name.
 */
package com.pelvorio.comm.device.bluetooth;

import com.pelvorio.comm.device.AdapterInfo;

public interface IStatusDelegate{
	void onConnectionChanged(AdapterInfo.CONNECTION_STATUS newStatus, String deviceName);
}
