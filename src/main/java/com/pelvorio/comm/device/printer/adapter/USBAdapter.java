/*
 * Drives a USB printer through Android's USB host API. connect claims the device's first
 * interface, picks its bulk IN and OUT endpoints and opens the connection that send and read then
 * share. send splits data into buffer-sized bulk transfers and counts only full delivery as
 * success. read is a single bulk transfer. A separate package-level connect(Context) scans
 * attached devices for class-7 interfaces and registers a detach listener that closes this
 * adapter.
 */
package com.pelvorio.comm.device.printer.adapter;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.pelvorio.comm.app.NetApp;
import com.pelvorio.comm.device.usb.UsbHelper;
import com.pelvorio.comm.utils.IOK;

import java.util.HashMap;
import java.util.Iterator;

public class USBAdapter implements Adapter {
	UsbDeviceConnection usbConnection;

	UsbEndpoint inputEndPoint;
	UsbEndpoint outputEndPoint;

	Context context = null;
	UsbDevice device = null;

	public USBAdapter(Context context, UsbDevice device) {
		this.device = device;
		this.context = context;
	}

	BroadcastReceiver receiver = null;

	/**
	 * Returns at the first class-7 interface whose device lacks permission, so in that case no
	 * detach listener is registered.
	 */
	void connect(Context context) {
		UsbManager musbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		/* Check if printer was already connected */
		HashMap<String, UsbDevice> deviceList = musbManager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		while (deviceIterator.hasNext()) {
			UsbDevice usbDevice = deviceIterator.next();
			int interface_count = usbDevice.getInterfaceCount();
			for (int i = 0; i < interface_count; i++) {
				UsbInterface usbInterface = usbDevice.getInterface(i);
				if (usbInterface.getInterfaceClass() == 7) {
					if (!musbManager.hasPermission(usbDevice)) {
						PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.android.example.USB_PERMISSION"), 0);

						IntentFilter filter = new IntentFilter("com.android.example.USB_PERMISSION");

						return;
					}

					UsbDeviceConnection usbDeviceConnection = musbManager.openDevice(usbDevice);
					usbDeviceConnection.claimInterface(usbInterface, true);
				}
			}
		}

		// On detach the listener unregisters itself before closing, so close then finds receiver
		// already null.
		receiver = UsbHelper.listenUSBDeviceDetach(this.context, this.device, new IOK() {
			
			public void onOK() {
				if (receiver != null) {
					USBAdapter.this.context.unregisterReceiver(receiver);
					receiver = null;
				}
				NetApp.toast("");
				USBAdapter.this.close();
			}
		});
	}

	/**
	 * Sends in chunks of getBufferSize bytes, advancing by what each bulkTransfer reports; e.g.
	 * 50000 bytes go as 20480, 20480 and 9040. Returns the total sent, or -1 as soon as one
	 * transfer fails.
	 */
	int usbSend(byte[] bytes, int len) {
		int bufferSize = this.getBufferSize();
		byte[] bs = new byte[bufferSize];
		int offset = 0;
		int writedLen = bufferSize;
		int res = 0;
		while (offset < len) {
			if (offset + bufferSize > len) {
				writedLen = len - offset;
			} else {
				writedLen = bufferSize;
			}
			System.arraycopy(bytes, offset, bs, 0, writedLen);

			res = usbConnection.bulkTransfer(outputEndPoint, bs, writedLen, getTimeout());
			if (res < 0) {
				return -1;
			} else {
				offset += res;
			}
		}
		return offset;
	}

	@Override
	public boolean send(byte[] data) {
		int res = usbSend(data, data.length);
		// Any short count, including the -1 failure, reports false.
		if (res != data.length) {
			NetApp.toast("usb send failed");
			return false;
		} else
			return true;
	}

	@Override
	public int read(byte[] target, int length, int timeout) {
		int res = usbConnection.bulkTransfer(inputEndPoint, target, length, timeout);
		// A failed transfer is reported as 0 bytes, the same as when no data arrives.
		if (res < 0) {
			res = 0;
		}
		return res;
	}

	@Override
	public void close() {
		if (receiver != null) {
			context.unregisterReceiver(receiver);
			receiver = null;
		}

		if (usbConnection != null) {
			usbConnection.close();
			usbConnection = null;
		}
	}

	@Override
	public boolean connect() {
		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		if (manager == null) {
			NetApp.toast("USB SERVICE FAILED!");
			return false;
		}

		UsbInterface usbInterface = null;

		try {
			// Only interface 0 is used; if it has several bulk endpoints in one direction, the
			// last one found wins.
			if (device.getInterfaceCount() > 0) {
				usbInterface = device.getInterface(0);

				for (int i = 0; i < usbInterface.getEndpointCount(); ++i) {
					UsbEndpoint endPoint = usbInterface.getEndpoint(i);
					if (endPoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
						if (endPoint.getDirection() == UsbConstants.USB_DIR_IN) {
							this.inputEndPoint = endPoint;
						} else {
							this.outputEndPoint = endPoint;
						}
					}
				}
			}

			this.usbConnection = manager.openDevice(device);
			usbConnection.claimInterface(usbInterface, true);

			NetApp.toast("");
			return true;

		} catch (Exception e) {
			e.printStackTrace();
			NetApp.toast(e.toString());
		}
		return false;
	}

	@Override
	public String getPrinterName() {
		return this.device.getDeviceName();
	}

	/**
	 * Chunk size for usbSend, 20480 bytes; subclasses can override it.
	 */
	protected int getBufferSize() {
		return 1024 * 20;
	}

	/**
	 * bulkTransfer timeout for each send chunk, in milliseconds.
	 */
	protected int getTimeout() {
		return 3000;
	}

}
