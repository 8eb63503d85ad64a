/*
 * Wraps an already-created Bluetooth socket as a printer link. send writes straight to the
 * socket's output stream, and read pulls a reply through a timed helper. connect does no socket
 * work: it only registers an app-wide receiver that calls close when Bluetooth switches off or
 * starts to. close unregisters that receiver and drops the socket, after which send returns false
 * and read returns -1.
 */
package com.pelvorio.comm.device.printer.adapter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pelvorio.comm.app.NetApp;
import com.pelvorio.comm.utils.Api;

import java.io.IOException;
import java.io.InputStream;

public class BTAdapter implements Adapter {

	protected BluetoothSocket socket;

	BroadcastReceiver receiver = null;

	Object read_lock = new Object();

	public BTAdapter(BluetoothSocket socket) {
		this.socket = socket;
	}

	@Override
	public boolean connect() {
		this.socket = socket;
		// check if bt closed
		if (receiver != null) {
			NetApp.theOne.unregisterReceiver(receiver);
			receiver = null;
		}
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();

				if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
					final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

					switch (state) {
					// Both the off and turning-off states close the socket and unregister this
					// receiver.
					case BluetoothAdapter.STATE_OFF:
						close();
						break;
					case BluetoothAdapter.STATE_TURNING_OFF:
						close();
						break;
					}
				}
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		NetApp.theOne.registerReceiver(receiver, filter);
		return true;
	}

	@Override
	public String getPrinterName() {
		return socket.getRemoteDevice().getName();
	}

	@Override
	public boolean send(byte[] data) {
		try {
			if (socket == null)
				return false;

			if(socket!=null)
				socket.getOutputStream().write(data);

			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public int read(byte[] target, int offset, int size) {
		try {
			if (socket == null)
				return -1;
			InputStream is=socket.getInputStream();
			int len = Api.readInputStreamWithTimeout(is, target, size);
			return len;
		} catch (IOException e) {
			e.printStackTrace();
			close();
			return -1;
		} catch (InterruptedException e) {
			e.printStackTrace();
			close();
			return -1;
		}
	}

	@Override
	public void close() {
		if (receiver != null) {
			NetApp.theOne.unregisterReceiver(receiver);
			receiver = null;
		}

		// Nulling the socket lets close run again without a second socket.close, and makes send
		// and getBluetoothDevice see no link.
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			socket = null;
		}
	}

	public BluetoothDevice getBluetoothDevice() {
		if (socket == null)
			return null;
		return socket.getRemoteDevice();
	}

}
