/*
 * Common contract for a printer link: connect, send bytes, read replies, close, and give a name.
 */
package com.pelvorio.comm.device.printer.adapter;

public interface Adapter {
	int read(byte[] target, int offset, int size);
	boolean send(byte[] data);
	boolean connect();
	void close();
	String getPrinterName();
}
