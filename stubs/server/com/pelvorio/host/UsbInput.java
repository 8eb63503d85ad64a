package com.pelvorio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.InputDeviceBuilder;

/**
 * Stand-in for a USB HID barcode scanner or keyboard: a USB device plugged in (UsbManager lists
 * it) and the input device its keys come from, named "manufacturer product" as Android names it.
 */
public class UsbInput {
	static int next_id = 20;
	public final UsbDevice usb;
	public final int id = ++next_id;
	final InputDevice dev;

	public UsbInput(String manufacturer, String product) {
		UsbConfiguration config = new UsbConfiguration(1, "", 0, 0);
		config.setInterfaces(new Parcelable[]{new UsbInterface(0, 0, "", UsbConstants.USB_CLASS_HID, 1, 1)});
		usb = new UsbDevice.Builder("/dev/bus/usb/001/0" + id, 0x1234, id, 0, 0, 0, manufacturer, product, "1.0",
				new UsbConfiguration[]{config}, null, false, false, false, false, false)
				.build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String pkg) {
						return "";
					}
				});
		Context ctx = RuntimeEnvironment.getApplication();
		shadowOf((UsbManager) ctx.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usb, true);
		dev = InputDeviceBuilder.newBuilder().setId(id).setName(manufacturer + " " + product)
				.setKeyboardType(InputDevice.KEYBOARD_TYPE_ALPHABETIC).setExternal(true)
				.setSources(InputDevice.SOURCE_KEYBOARD).build();
	}

	/** Presses and releases the key on this device, into the activity in front. */
	public void key(Activity front, int code, int meta) {
		long t = SystemClock.uptimeMillis();
		for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
			KeyEvent e = new KeyEvent(t, t, action, code, 0, meta, id, 0);
			shadowOf(e).setDevice(dev);
			front.dispatchKeyEvent(e);
		}
	}

	/** Types the digits and Enter, as a scanner sends a barcode. */
	public void type(Activity front, String digits, int meta) {
		for (char c : digits.toCharArray())
			key(front, KeyEvent.KEYCODE_0 + c - '0', meta);
		key(front, KeyEvent.KEYCODE_ENTER, meta);
	}
}
