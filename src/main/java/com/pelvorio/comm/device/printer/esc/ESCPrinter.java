/*
 * Turns text, QR codes, barcodes and bitmaps into printer command bytes and pushes them through
 * the inherited send. Text is encoded as GB18030. A barcode is sent as width, symbol, readable
 * text and blank lines. printBitmap sends GS v 0 raster data. Two other bitmap paths build 1-bit
 * images: one with per-row 0x1f 0x10 headers, the other in ESC * packets.
 */
package com.pelvorio.comm.device.printer.esc;

import android.graphics.Bitmap;

import com.pelvorio.comm.device.printer.Printer;
import com.pelvorio.comm.device.printer.adapter.Adapter;

import java.io.UnsupportedEncodingException;

abstract public class ESCPrinter extends Printer {
	public ESCPrinter(Adapter adapter) {
		super(adapter);
	}

	@Override
	public boolean printText(String text) {
		byte[] bytes = null;
		try {
			// Falls back to the platform default charset only if GB18030 is unavailable.
			bytes = text.getBytes("GB18030");
		} catch (UnsupportedEncodingException e) {
			bytes = text.getBytes();
		}
		return send(bytes);
	}

	@Override
	public boolean printQrCode(String str, int size, int align) {
		// The helper takes align before size, the reverse of this method's parameter order.
		byte[] cc = ESCUtil.getPrintQRCode(str, align, size);
		return send(cc);
	}

	@Override
	public boolean printCommand(byte[] cmd) {
		return send(cmd);
	}

	@Override
	public boolean close() {
		return super.close();
	}

	/**
	 * Writes one byte per pixel. Y stays between 16 (black) and 235 (white), and the signed byte
	 * cast makes 16..127 positive and 128..235 negative, so black gives 1 and white gives 0.
	 */
	public void encodeYUV420SP(byte[] yuv420sp, int[] rgba, int width, int height) {
		int R, G, B, Y;
		int index = 0;
		for (int j = 0; j < height; j++) {
			for (int i = 0; i < width; i++) {

				R = (rgba[index] & 0xff0000) >> 16;
				G = (rgba[index] & 0xff00) >> 8;
				B = rgba[index] & 0xff;

				// luma-style weighting, reduced to a 1-bit pixel below
				Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
				if (Y > 255) {
					Y = 255;
				} else if (Y < 0) {
					Y = 0;
				}

				yuv420sp[index++] = ((byte) Y > 0) ? (byte) 1 : (byte) 0;
			}
		}

	}

	byte[] StartBmpToPrintCode(Bitmap bmp) {
		if (bmp == null)
			return null;
		byte[] data;

		int w = bmp.getWidth();
		int h = bmp.getHeight();
		int datasize = w * h;
		int[] rgba = new int[w * h];
		data = new byte[w * h];
		bmp.getPixels(rgba, 0, w, 0, 0, w, h);
		encodeYUV420SP(data, rgba, w, h);
		// Packs the 0/1 pixels eight to a byte, first pixel in the top bit; a trailing partial
		// byte is flushed below.
		byte[] res = new byte[(datasize + 7) / 8];

		byte n = 0;
		byte b = 7;
		int resIndex = 0;
		for (int i = 0; i < datasize; i++) {
			byte bit = (byte) (data[i] << b);

			n += bit;

			b--;
			if (b < 0)
				b = 7;

			if (i % 8 == 7) {
				res[resIndex++] = n;
				n = 0;
			}
		}

		if (b != 7) {
			res[resIndex++] = n;
			n = 0;
		}

		byte[] printData = null;

		// pad the image height up to the next multiple of 24 rows
		int yu = h % 24;
		// When h is already a multiple of 24, hl is 24, so a full extra band is added; e.g. h=50
		// gives yu=2, hl=22 and imgH=72.
		int hl = 24 - yu;
		byte[] hbyte = new byte[w / 8 * (hl)];

		printData = new byte[res.length + hbyte.length];
		System.arraycopy(res, 0, printData, 0, res.length);
		System.arraycopy(hbyte, 0, printData, res.length, hbyte.length);

		// Rows are taken as w/8 bytes from the packed stream, so they line up only when w is a
		// multiple of 8.
		int imgW = w / 8;
		int imgH = h + hl;
		byte[] aa = new byte[(imgW + 4) * imgH];

		// each row: 4-byte header followed by imgW bytes of pixel data
		byte[] head = { 0x1f, 0x10, (byte) imgW, 0x00 };
		for (int i = 0; i < imgH; i++) {
			int k = i * (imgW + 4);

			System.arraycopy(head, 0, aa, k, 4);

			System.arraycopy(printData, i * imgW, aa, k + 4, imgW);
		}

		return aa;
	}

	@Override
	public boolean printBitmap(Bitmap bitmap, int scale) {
		byte[] bitmapArray = BytesUtil.getBytesFromBitMap(bitmap);
		// Prefixes the raster with GS v 0, passing scale as the mode byte.
		byte[] bytes = BytesUtil.byteMerger(new byte[] { 0x1d, 0x76, 0x30, (byte) scale }, bitmapArray);
		return send(bytes);
	}

	/**
	 * Builds GS k 73 n { codeset data, where n counts the two codeset bytes plus the content; e.g.
	 * "AB" gives an 8-byte command with n=4.
	 */
	public static byte[] encode_barcode_128_cmd(byte codeset, String content) {
		byte[] contentByte = content.getBytes();
		byte[] res = new byte[contentByte.length + 6];
		res[0] = 0x1d;
		res[1] = 0x6b;
		res[2] = 0x49;
		res[3] = (byte) (contentByte.length + 2);
		res[4] = 0x7b;
		res[5] = codeset;
		for (int i = 0, k = 6; i < contentByte.length; i++, k++) {
			res[k] = contentByte[i];
		}
		return res;
	}

	public static byte[] set_bar_code_width(int w) {
		byte[] res = new byte[] { 0x1d, 0x77, 0x00 };
		res[2] = (byte) w;
		return res;
	}

	@Override
	public boolean printBarcode(int codeType, String content, int width) {
		byte[] width_cmd = set_bar_code_width(width);

		// Each stage ends the method with false at the first failed send, leaving later stages
		// unsent.
		if (send(width_cmd)) {
		} else {
			return false;
		}

		// GS k m n: UPC-A to NW7 (BarCode 0..6) are m 65..71; other types print as Code 128
		byte[] cmd = codeType >= BarCode.UPC_A && codeType <= BarCode.NW7
				? BytesUtil.byteMerger(new byte[] { GS, 0x6b, (byte) (0x41 + codeType), (byte) content.length() }, content.getBytes())
				: encode_barcode_128_cmd((byte)'B', content);
		if (send(cmd)) {
		} else {
			return false;
		}

		// The content is also sent as plain text, followed by four line feeds.
		byte[] text = content.getBytes();
		if (send(text)) {
		} else {
			return false;
		}

		if (send("\n\n\n\n".getBytes())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Packs bits MSB-first into ceil(n/8) bytes; ten bits give two bytes, and an empty array still
	 * gives one zero byte.
	 */
	private byte[] encode(byte[] bits) {
		int size = (bits.length - 1) / 8 + 1;
		byte[] buffer = new byte[size];

		for (int i = 0; i < bits.length; i++) {
			int pos = i % 8;

			if (pos == 0) {
				buffer[(i / 8)] = 0;
			}

			if (bits[i] == 1) {
				buffer[(i / 8)] += (1 << (7 - pos));
			}
		}
		return buffer;
	}

	public boolean printBitmapOld(Bitmap bitMap) {
		int w = bitMap.getWidth();
		int h = bitMap.getHeight();

		byte[] stream = new byte[w * h];

		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				// Only a pixel value of -1, opaque white, maps to 0; any other colour or
				// transparency becomes 1.
				stream[(y * w + x)] = (byte) (bitMap.getPixel(x, y) == -1 ? 0 : 1);
			}
		}
		stream = encode(stream);

		int packetSize = 2688;

		// Splits into 2688-byte packets with a short last one; e.g. 6000 bytes go as 2688, 2688
		// and 624, with p[3] of 56, 56 and 13.
		int nPacket = stream.length / packetSize + (stream.length % packetSize == 0 ? 0 : 1);
		for (int n = 0; n < nPacket; n++) {
			int len = nPacket - 1 == n && stream.length % 2688 != 0 ? stream.length % 2688 : 2688;
			byte[] p = new byte[4 + len];

			p[0] = 27;
			p[1] = 42;
			p[2] = ((byte) (w / 8));
			p[3] = ((byte) (len / 48));
			for (int i = 0; i < len; i++) {
				p[(4 + i)] = stream[(n * packetSize + i)];
			}
			if (!send(p))
				return false;
		}

		return true;

	}

	public static final byte ESC = 0x1B;
	/**
	 * GS is the prefix used in printBarcode's direct barcode command.
	 */
	public static final byte GS = 0x1D;
	public static final byte FS = 0x1C;

}
