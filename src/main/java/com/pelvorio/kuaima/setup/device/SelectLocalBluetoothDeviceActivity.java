/*
 * Lists the phone's own Bluetooth devices for selection and then pairs with or connects to the
 * chosen one. Bonded devices are filtered by major class, and devices found in a live scan are
 * added to a separate list. The chosen device is handed back through finishResult. The single
 * receiver field is shared by the scan phase and the connection phase, so stopReceiver runs before
 * either one installs a new receiver and again in onStop.
 */
package com.pelvorio.kuaima.setup.device;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

import com.pelvorio.comm.device.bluetooth.BlueToothControl;
import com.pelvorio.comm.utils.ISelector;
import com.pelvorio.comm.utils.Logger;

public class SelectLocalBluetoothDeviceActivity extends
		SelectBluetoothDeviceActivity<BluetoothDevice> {
	/**
	 * Holds whichever receiver is currently registered, scan or connection; null means there is
	 * nothing to unregister.
	 */
	BroadcastReceiver receiver = null;

	/**
	 * The null check makes repeated calls harmless, for example onStop after a connection already
	 * finished and cleared the field.
	 */
	protected void stopReceiver() {
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
			BlueToothControl.stopScan(this);
		}
	}

	@Override
	String getDeviceAddress(BluetoothDevice obj) {
		return obj.getAddress();
	}

	@Override
	String getDeviceName(BluetoothDevice obj) {
		return obj.getName();
	}

	@Override
	int getDeviceMajorClass(BluetoothDevice obj) {
		return obj.getBluetoothClass().getMajorDeviceClass();
	}

	@Override
	protected void onStop() {
		super.onStop();
		stopReceiver();
	}

	@Override
	protected void refresh() {
		// Stops any earlier scan first, so a second refresh does not leave two scan receivers
		// registered.
		stopReceiver();

		scanned_devices.clear();

		// A major_device_class of 0 accepts every bonded device; otherwise a device is kept only
		// if its class matches or it is UNCATEGORIZED. For example, a filter of AUDIO_VIDEO keeps
		// a headset and an uncategorized device, but logs and drops a phone.
		bonded_devices = BlueToothControl
				.selectBondedDevices(new ISelector<BluetoothDevice>() {
					@Override
					public boolean isMatch(BluetoothDevice obj) {
						int majr_class = obj.getBluetoothClass()
								.getMajorDeviceClass();
						if (major_device_class == 0
								|| major_device_class == majr_class
								|| majr_class == BluetoothClass.Device.Major.UNCATEGORIZED)
							return true;
						else {
							Logger.app_log("%d,%d, %s", obj.getBluetoothClass()
									.getDeviceClass(), obj.getBluetoothClass()
									.getMajorDeviceClass(), obj.getName());
							return false;
						}
					}
				});
		receiver = BlueToothControl.startScanDevice(this,
				new BlueToothControl.IDeviceFounder() {
					@Override
					public void onFound(BluetoothDevice device) {
						// The scan filter is stricter than the bonded one: once a class is set,
						// uncategorized devices found by the scan are rejected.
						if (major_device_class != 0) {
							int major_class = device.getBluetoothClass()
									.getMajorDeviceClass();
							if (major_device_class != major_class)
								return;
						}
						// Skips devices that are already bonded or already found, so repeated
						// discovery broadcasts add each device only once.
						if (bonded_devices.contains(device) == false
								&& scanned_devices.contains(device) == false) {
							scanned_devices.add(device);
							((BaseAdapter) listView.getAdapter())
									.notifyDataSetChanged();
						}
					}

					@Override
					public void onDiscoveryStarted() {
						msg = "搜寻中...";
						((BaseAdapter) listView.getAdapter())
								.notifyDataSetChanged();
						refreshHeader();
					}

					@Override
					public void onDiscoveryComplete() {
						// Clearing msg and the receiver field marks the scan as finished.
						msg = "";
						((BaseAdapter) listView.getAdapter())
								.notifyDataSetChanged();
						receiver = null;
						refreshHeader();
					}

					@Override
					public void onTimeout() {

					}

				});

		((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
	}

	@Override
	protected void startConnect(BluetoothDevice obj, int profile) {
		// release any running scan receiver before installing the connection receiver
		stopReceiver();

		// Reads the profile state from each broadcast; only STATE_CONNECTED ends the activity, and
		// the other states only show a toast.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				BluetoothDevice rd = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				int state = intent.getIntExtra(
						BluetoothProfile.EXTRA_STATE, 0);
				switch (state) {
				case BluetoothProfile.STATE_CONNECTED:
					toast("已连接");
					// Unregisters this receiver before returning the device that was reported in
					// the broadcast.
					stopReceiver();
					finishResult(rd);
					break;
				case BluetoothProfile.STATE_CONNECTING:
					toast("连接中...");
					break;
				case BluetoothProfile.STATE_DISCONNECTED:
					toast("已断开");
					break;
				case BluetoothProfile.STATE_DISCONNECTING:
					toast("断开中...");
					break;

				}
			}
		};

		BlueToothControl
				.startConnectHandsetOrA2dp(this, obj, profile, true,receiver);
	}

	@Override
	protected void startPair(BluetoothDevice obj, String pwd) {
		// Stops the scan before pairing, so discovery and pairing never run together from this
		// screen.
		stopReceiver();
		BlueToothControl.startPair(this, obj, pwd, new BlueToothControl.IDevicePairListener() {
			@Override
			public void onPairing(BluetoothDevice d) {
				msg = "配对中...";
				toast(msg);
			}

			@Override
			public void onResult(int state, BluetoothDevice d) {
				// Only state 2 counts as success and returns the device; any other value shows the
				// failure toast and leaves the list open.
				if (state == 2) {
					toast("配对成功！");
					finishResult(d);
				} else
					toast("配对失败！");
			}
		});
	}

}
