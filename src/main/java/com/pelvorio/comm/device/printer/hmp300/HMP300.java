package com.pelvorio.comm.device.printer.hmp300;

import android.bluetooth.BluetoothSocket;

import com.pelvorio.comm.device.printer.adapter.BTAdapter;
import com.pelvorio.comm.device.printer.esc.ESCPrinter;

/**
 * HM-P300 portable Bluetooth receipt printer. It takes ESC/POS over the SPP link, so it prints as
 * ESCPrinter over a BTAdapter; getUUID is Printer's SPP UUID.
 */
abstract public class HMP300 extends ESCPrinter {
	public HMP300(BluetoothSocket socket) {
		super(new BTAdapter(socket));
	}
}
