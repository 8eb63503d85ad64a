package com.pelvorio.comm.device.printer.esc;

import java.nio.charset.StandardCharsets;

/**
 * ESC/POS command builders.
 */
public class ESCUtil {
	/**
	 * QR code as GS ( k: model 2, module size in dots, error correction level (0..3 for L, M, Q, H,
	 * or 48..51 as sent), store the data, then print it.
	 */
	public static byte[] getPrintQRCode(String code, int errorlevel, int modulesize) {
		byte[] data = code.getBytes(StandardCharsets.UTF_8);
		int len = data.length + 3;
		byte[] head = {
				0x1d, 0x28, 0x6b, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00,
				0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x43, (byte) modulesize,
				0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x45, (byte) (errorlevel >= 48 ? errorlevel : 48 + errorlevel),
				0x1d, 0x28, 0x6b, (byte) (len & 0xff), (byte) ((len >> 8) & 0xff), 0x31, 0x50, 0x30 };
		byte[] print = { 0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x51, 0x30 };
		return BytesUtil.byteMerger(BytesUtil.byteMerger(head, data), print);
	}
}
