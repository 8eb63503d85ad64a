/*
 * Runs print jobs as tasks of its TaskServer base and writes them to a printer through an Adapter,
 * while a background thread reads whatever the printer sends back. Each task is an Object[] of
 * element type and payload; doTask hands it to print, which casts the payload and dispatches to
 * the matching print method that subclasses implement. Subclasses receive incoming bytes through
 * onRead and hear of a lost link through onAdapterClosed, which send and readTimeout trigger. The
 * constructor starts the task loop and the reader only if the adapter connects; close stops both
 * and closes the adapter.
 */
package com.pelvorio.comm.device.printer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelvorio.comm.app.NetApp;
import com.pelvorio.comm.app.ServerInfo;
import com.pelvorio.comm.app.ShopApplication;
import com.pelvorio.comm.device.printer.adapter.Adapter;
import com.pelvorio.comm.device.printer.adapter.BTAdapter;
import com.pelvorio.comm.device.printer.adapter.SocketAdapter;
import com.pelvorio.comm.device.printer.adapter.USBAdapter;
import com.pelvorio.comm.session.connection.HttpHelper;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.TaskServer;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public abstract class Printer extends TaskServer implements IPrinter {
	public static class BarCode {
		/**
		 * UPC_A type
		 */
		public static final byte UPC_A = 0x00;

		/**
		 * UPC_E type
		 */
		public static final byte UPC_E = 0x01;

		/**
		 * JAN13(EAN13) type
		 */
		public static final byte EAN13 = 0x02;

		/**
		 * JAN8(EAN8) type
		 */
		public static final byte EAN8 = 0x03;

		/**
		 * CODE39 type
		 */
		public static final byte CODE39 = 0x04;

		public static final byte ITF = 0x05;

		public static final byte NW7 = 0x06;

		public static final byte CODE128 = 0x49;

	}

	protected Adapter adapter;
	Thread inputListener;
	/**
	 * Set by close so the reader loop ends after its current read returns.
	 */
	boolean isCanceled = false;

	public Printer(Adapter adapter) {
		this.adapter = adapter;
		if (adapter.connect()) {
			start();
			startListening();
		}
	}

	@Override
	public boolean isExited() {
		if (super.isExited()) {
			return true;
		}
		return false;
	}

	/**
	 * Payload shape depends on type: TEXT takes any object's toString, BARCODE {Integer length,
	 * content, Integer system}, QRCODE {content, size, error level}, BITMAP {Bitmap, method},
	 * URL_BITMAP {String url, method}, BYTES_COMMAND a byte[], HEX_COMMAND a hex string; an
	 * unknown type returns false.
	 */
	public boolean print(int element_tpe, Object strData) {
		if (element_tpe == PRINT_ELEMENT_TYPE.TEXT) {
			return printText(strData.toString());

		} else if (element_tpe == PRINT_ELEMENT_TYPE.BARCODE) {
			Object[] os = (Object[]) strData;
			return printBarcode((Integer) os[0], os[1].toString(), (Integer) os[2]);

		} else if (element_tpe == PRINT_ELEMENT_TYPE.QRCODE) {
			Object[] os = (Object[]) strData;
			return printQrCode(os[0].toString(), (int) os[1], (int) os[2]);

		} else if (element_tpe == PRINT_ELEMENT_TYPE.HEX_COMMAND) {
			return printCommand(Api.hex2Bytes(strData.toString()));

		} else if (element_tpe == PRINT_ELEMENT_TYPE.BYTES_COMMAND) {
			return printCommand((byte[]) strData);

		} else if (element_tpe == PRINT_ELEMENT_TYPE.BITMAP) {
			Object[] os = (Object[]) strData;
			return printBitmap((Bitmap) os[0], (int) os[1]);
		} else if (element_tpe == PRINT_ELEMENT_TYPE.URL_BITMAP) {
			Object[] os = (Object[]) strData;
			return printUrlBitmap((String) os[0], (int) os[1]);
		}

		return false;
	}

	@Override
	public boolean printUrlBitmap(String url, int method) {
		if (url.startsWith("/")) {
			ServerInfo serverInfo = ShopApplication.theOne.session.getServerInfo();
			url = String.format("%s://%s:%d%s", serverInfo.is_ssl ? "https" : "http", serverInfo.server, serverInfo.port, url);
		}
		InputStream stream = HttpHelper.http_download(url, null, null);
		if (stream != null) {
			Bitmap bmap = BitmapFactory.decodeStream(stream);
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			return printBitmap(bmap, method);
		}
		return false;
	}

	@Override
	protected boolean doTask(Object task_data, boolean isAfter) {
		Object[] os = (Object[]) task_data;
		if (!print((int) os[0], os[1]))
			return false;
		return true;
	}

	@Override
	protected void onLog(String msg) {
		NetApp.toast(msg);
	}

	@Override
	public boolean close() {
		isCanceled = true;
		stop();
		adapter.close();
		return true;
	}

	public static UUID getUUID(String printer_pid_vid) {
		// Returns the standard Bluetooth Serial Port Profile UUID whatever the argument.
		return UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	}

	protected boolean send(byte[] data) {
		if (!adapter.send(data)) {
			onAdapterClosed();
			return false;
		}
		// After each write, waits briefly for one byte so printer replies reach onRead; null means
		// the adapter reported the link closed.
		byte[] ret = readTimeout(1, 5);//试着读一个字节
		if (ret == null)
			return false;
		if (ret.length > 0)
			onRead(ret, ret.length);
		return true;
	}

	static final int TIMEOUT = 10000;

	byte[] readTimeout(int require, int timeout) {
		byte[] buffer = new byte[require];

		// A negative count means the link closed; zero means nothing arrived before the timeout
		// and gives an empty array rather than null.
		int read = adapter.read(buffer, require, timeout);
		if (read < 0) {
			onAdapterClosed();
			return null;
		}
		if (read == 0) {
			return new byte[0];
		}
		return buffer;
	}

	void listenInputStream() {
		while (!isCanceled) {
			byte[] buffer = readTimeout(1, TIMEOUT);
			if (buffer == null) {
				return;
			}
			// A timed-out read yields an empty buffer, so onRead is also called with length 0.
			onRead(buffer, buffer.length);
		}
	}

	protected abstract void onRead(byte[] buffer, int length);

	protected abstract void onAdapterClosed();

	public void startListening() {
		inputListener = new Thread(new Runnable() {
			public void run() {
				listenInputStream();
			}
		});
		inputListener.start();
	}

	public String getPrinterName() {
		return adapter.getPrinterName();
	}

	public PrinterControl.PrinterState getPrinterState() {
		PrinterControl.PrinterState state = new PrinterControl.PrinterState();
		if (adapter instanceof BTAdapter)
			state.adapter_type = 2; // Bluetooth
		else if (adapter instanceof USBAdapter)
			state.adapter_type = 1; // USB
		else if (adapter instanceof SocketAdapter)
			state.adapter_type = 3; // socket
		state.printerName = getPrinterName();
		// connected is always set true; an adapter of any other type keeps the default
		// adapter_type.
		state.connected = true;
		return state;
	}
}
