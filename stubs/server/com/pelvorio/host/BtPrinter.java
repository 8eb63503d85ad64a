package com.pelvorio.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.UUID;

/**
 * Stand-in for a paired Bluetooth printer: Bluetooth on, one bonded imaging-class device with the
 * name, and the serial-port socket the app connects to, whose other end keeps the bytes received.
 * Tests using it run with {@link Shadow}.
 */
public class BtPrinter {
	/** The app's insecure serial socket is the same stand-in socket as the secure one. */
	@Implements(BluetoothDevice.class)
	public static class Shadow extends ShadowBluetoothDevice {
		@Implementation
		protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
			return createRfcommSocketToServiceRecord(uuid);
		}
	}

	public final BluetoothDevice device;
	final ByteArrayOutputStream received = new ByteArrayOutputStream();

	public BtPrinter(String name, String address) throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_SCAN);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(device).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.Major.IMAGING));
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		ReflectionHelpers.setField(socket, "mDevice", device);
		InputStream sink = shadowOf(socket).getOutputStreamSink();
		Thread t = new Thread(() -> {
			byte[] buf = new byte[4096];
			try {
				int n;
				while ((n = sink.read(buf)) > 0)
					synchronized (received) {
						received.write(buf, 0, n);
					}
			} catch (Exception e) {
				// the app closed the link
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/** Every byte received so far, in order. */
	public byte[] bytes() {
		synchronized (received) {
			return received.toByteArray();
		}
	}
}
