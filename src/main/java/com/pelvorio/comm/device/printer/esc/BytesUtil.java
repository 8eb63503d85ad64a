package com.pelvorio.comm.device.printer.esc;

import android.graphics.Bitmap;
import android.graphics.Color;

public class BytesUtil {
	/**
	 * Raster data for GS v 0 (after its mode byte): xL xH yL yH, then the rows, 1 bit a dot, the
	 * leftmost dot in the top bit. Dark, non-transparent pixels print.
	 */
	public static byte[] getBytesFromBitMap(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int bw = (width + 7) / 8;
		byte[] data = new byte[4 + bw * height];
		data[0] = (byte) (bw & 0xff);
		data[1] = (byte) ((bw >> 8) & 0xff);
		data[2] = (byte) (height & 0xff);
		data[3] = (byte) ((height >> 8) & 0xff);
		int[] row = new int[width];
		for (int y = 0; y < height; y++) {
			bitmap.getPixels(row, 0, width, 0, y, width, 1);
			for (int x = 0; x < width; x++) {
				int c = row[x];
				int gray = (Color.red(c) * 30 + Color.green(c) * 59 + Color.blue(c) * 11) / 100;
				if (Color.alpha(c) >= 128 && gray < 128)
					data[4 + y * bw + x / 8] |= (byte) (0x80 >> (x % 8));
			}
		}
		return data;
	}

	public static byte[] byteMerger(byte[] first, byte[] second) {
		byte[] merged = new byte[first.length + second.length];
		System.arraycopy(first, 0, merged, 0, first.length);
		System.arraycopy(second, 0, merged, first.length, second.length);
		return merged;
	}
}
