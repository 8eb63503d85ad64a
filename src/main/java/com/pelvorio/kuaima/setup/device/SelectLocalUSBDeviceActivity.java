/*
 * Fills the USB list from UsbHelper.selectUSBDevices on each refresh, and takes device names and
 * addresses from Api helpers.
 */
package com.pelvorio.kuaima.setup.device;

import android.hardware.usb.UsbDevice;
import android.widget.BaseAdapter;

import com.pelvorio.comm.device.usb.UsbHelper;
import com.pelvorio.comm.utils.Api;

public class SelectLocalUSBDeviceActivity extends SelectUSBDeviceActivity<UsbDevice> {
	
	@Override
	String getDeviceAddress(UsbDevice obj) {
		return Api.getUsbDeviceAddress(obj);
	}

	@Override
	String getDeviceName(UsbDevice obj) {
		return Api.getUsbDeviceName(obj);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void refresh() {
		// Clearing first keeps repeated refreshes, from each onResume and from the refresh button,
		// from duplicating entries; each device also gets its own info toast.
		usb_devices.clear();
		for (UsbDevice device : UsbHelper.selectUSBDevices(this, 0, false)) {
			usb_devices.add(device);
			String s= Api.getUsbDeviceInfo(device);
			int device_id = device.getDeviceId();
			toast(s);
		}
		((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
	}

}
