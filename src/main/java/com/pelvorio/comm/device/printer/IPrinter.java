/*
 * Declares the print operations a printer offers, one per element kind, plus close;
 * PRINT_ELEMENT_TYPE holds the integer codes Printer.print uses to choose among them.
 */
package com.pelvorio.comm.device.printer;

import android.graphics.Bitmap;

public interface IPrinter {
	static class PRINT_ELEMENT_TYPE {
		public final static int TEXT = 10;
		public final static int BARCODE = 20;
		public final static int QRCODE = 30;
		public final static int BITMAP = 40;
		public final static int URL_BITMAP = 45;
		public final static int BYTES_COMMAND = 50;
		public final static int HEX_COMMAND = 90;
	}

	boolean printText(String srt);

	boolean printBarcode(int codeLength, String content, int barCodeSystem);

	boolean printQrCode(String content, int size, int errorlevel);

	boolean printBitmap(Bitmap bitmap, int method);

	boolean printUrlBitmap(String url, int method);

	boolean printCommand(byte[] commands);

	boolean close();
}
