/*
 * Manages a barcode scanner's link over SPP, BLE, HID or USB on top of InputerControl, tearing it
 * down by adapter type and rebuilding an SPP link after it drops. startConnectSPP builds one
 * SPPControl whose callbacks send closes, scanned barcodes and device checks back here. Its
 * connect result updates connection_state and notifies parent_listener. On loss or failure,
 * reconnect closes the current link and, after a Timer delay, calls startConnectExists with the
 * context saved by startConnectSPP. The reconnect_when_peer_closed flag decides between retrying
 * and reporting, and a manual close clears it.
 */
package com.pelvorio.comm.device.input;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;

import com.pelvorio.comm.device.AdapterInfo;
import com.pelvorio.comm.device.bluetooth.BlueToothControl;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.comm.utils.Timer;

public abstract class ScannerControl extends InputerControl {

	/**
	 * Live SPP link; close sets it back to null so the next connect builds a fresh one.
	 */
	private SPPControl spp;

	public ScannerControl(Context context) {
		super(context);
	}


	@Override
	public void removeBleDevice() {
		// The link is closed manually, which also turns off automatic reconnect, before the base
		// class drops the device.
		if (scan_state == AdapterInfo.SCAN_STATUS.SCANNING)
			stopScan();
		if (connection_state == AdapterInfo.CONNECTION_STATUS.CONNECT_OK)
			close(true);
		super.removeBleDevice();
	}

	@Override
	public void removeHidDevice() {
		if (scan_state == AdapterInfo.SCAN_STATUS.SCANNING) {
			stopScan();
		}
		if (connection_state == AdapterInfo.CONNECTION_STATUS.CONNECT_OK) {
			// Disconnects the HID profile at the stored HID address; the result is ignored here,
			// whereas close returns early when it fails.
			BlueToothControl.connectHID(this.getInputDeviceProfile(), false, getHidDeviceAddress(), null);
		}
		super.removeHidDevice();
	}

	@Override
	public boolean close(boolean manually) {
		if (manually) //手工关闭，则不进行重新连接
			reconnect_when_peer_closed = false;
		if (spp != null) {
			spp.close();
			spp = null;
		} else {
			if (adapter_type == AdapterInfo.ADAPTER_TYPE.BLE && ble != null) {
				// BLE close is only called on API 18 and later.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
					ble.close();
			} else if (adapter_type == AdapterInfo.ADAPTER_TYPE.HID) {
				// A failed HID disconnect returns false before super.close runs, so base close
				// handling is skipped; USB likewise returns false.
				if (!BlueToothControl.connectHID(this.getInputDeviceProfile(), false, deviceAddress, null))
					return false;
			} else {
				if (adapter_type == AdapterInfo.ADAPTER_TYPE.USB) {
					return false;
				}
			}
		}
		super.close(manually);
		return true;
	}

	@Override
	protected boolean startConnectSPP(Context ctx) {
		IOKFAILED o = new IOKFAILED() {
			@Override
			public void ok() {
				connection_state = AdapterInfo.CONNECTION_STATUS.CONNECT_OK;
				if (parent_listener != null)
					parent_listener.onConnectionChanged(AdapterInfo.CONNECTION_STATUS.CONNECT_OK, null);
			}

			@Override
			public void failed(String msg) {
				// Captured before the reset below so the delay choice can tell a dropped link from
				// a failed first attempt.
				AdapterInfo.CONNECTION_STATUS last = connection_state;
				connection_state = AdapterInfo.CONNECTION_STATUS.UNKNOWN;
				onLog(msg, false);
				if (reconnect_when_peer_closed) {
					if (parent_listener != null)
						parent_listener.onConnectionChanged(AdapterInfo.CONNECTION_STATUS.INTERRUPT, null);
					int interval = last == AdapterInfo.CONNECTION_STATUS.CONNECT_OK ? 3 : 5; //连接ok前断开，则改成5秒钟后重新连接
					onLog(String.format("扫码枪断开, %d秒后重新连接", interval), true);
					reconnect(interval);
				} else {
					// With reconnect off, the failure message goes to the listener instead of a
					// retry.
					if (parent_listener != null)
						parent_listener.onConnectionChanged(AdapterInfo.CONNECTION_STATUS.CONNECT_FAILED, msg);
				}
			}
		};

		// Saved so the reconnect timer can call startConnectExists with the same context.
		this.ctx = ctx;
		// An existing link is kept as is and the callback built above is not handed to it.
		if (spp != null)
			return true;
		else
			spp = new SPPControl() {
				@Override
				public void onThisClose() {
					ScannerControl.this.onConnectionLost();
				}

				@Override
				protected boolean onBarcodeScanned(String data) {
					return ScannerControl.this.onBarcodeScanned(ScannerControl.this, data);
				}

				@Override
				protected boolean isInSecure(BluetoothDevice bluetoothDevice) {
					return ScannerControl.this.isInSecure(bluetoothDevice);
				}

				@Override
				public boolean isDeviceAvailable(BluetoothDevice device) {
					return ScannerControl.this.isDeviceValid(device);
				}
			};

		// On a failed start spp is cleared so a later call can try again.
		if (!spp.startConnect(ctx, o)) {
			spp = null;
			return false;
		}
		return true;
	}

	protected abstract boolean isInSecure(BluetoothDevice device);

	/**
	 * Reached through the SPP link's onThisClose; either retries after 1 second or closes without
	 * clearing the reconnect flag.
	 */
	void onConnectionLost() {
		connection_state = AdapterInfo.CONNECTION_STATUS.INTERRUPT;
		if (reconnect_when_peer_closed) {
			onLog("扫码枪断开, 1秒后重新连接", true);
			reconnect(1);
		} else
			close(false);
	}

	void reconnect(int delay_seconds) {
		// Closing first sets spp to null, so a later startConnectSPP builds a new link instead of
		// returning early on the dead one.
		close(false);
		if (delay_seconds > 0) {
			connection_state = AdapterInfo.CONNECTION_STATUS.WAITING_RECONNECT;
			if (parent_listener != null)
				parent_listener.onConnectionChanged(AdapterInfo.CONNECTION_STATUS.WAITING_RECONNECT, null);
			// Started with delay_seconds and a 1.0 step; onStick logs each remaining count and
			// Bomb starts the reconnect.
			new Timer() {
				@Override
				protected void Bomb() {
					onLog("开始重新连接", true);
					startConnectExists(ctx);
				}

				@Override
				protected void onStick(int remain) {
					onLog(String.format("%d", remain), false);
				}
			}.start(delay_seconds, 1.0f);
		} else {
			startConnectExists(ctx);
		}
	}
}
