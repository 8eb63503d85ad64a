package com.pelvorio.kuaima;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.pelvorio.comm.device.InputDeviceListener;
import com.pelvorio.comm.device.input.ScannerControl;
import com.pelvorio.comm.device.printer.Printer;
import com.pelvorio.comm.device.printer.PrinterControl;
import com.pelvorio.comm.device.printer.adapter.SocketAdapter;
import com.pelvorio.comm.device.printer.esc.ESCPrinter;
import com.pelvorio.host.NetPrinter;
import com.pelvorio.kuaima.control.PosPrinterControl;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Rules the device jobs rest on: printer bytes, barcode end and repeat, double Enter. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceRulesTest {

	static byte[] waitBytes(NetPrinter p, int n) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (p.bytes().length < n && System.currentTimeMillis() < end)
			Thread.sleep(20);
		Thread.sleep(200);
		return p.bytes();
	}

	static byte[] join(Object... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object p : parts) {
			byte[] b = p instanceof String ? ((String) p).getBytes(Charset.forName("GBK")) : (byte[]) p;
			out.write(b, 0, b.length);
		}
		return out.toByteArray();
	}

	@Test
	public void receiptJobGoesOutAsEscPos() throws Exception {
		NetPrinter p = new NetPrinter();
		PrinterControl pc = new PrinterControl(RuntimeEnvironment.getApplication(), "", "", p.address());
		JSONArray job = new JSONArray("[[\"text\",\"ABC\\n\"],[\"barcode128\",\"12345678\",2],[\"cut\"]]");
		pc.printJob(job, null);
		waitBytes(p, 1);
		pc.openCashBox(null);
		byte[] expected = join("ABC\n", new byte[]{0x1d, 0x77, 2, 0x1d, 0x6b, 0x49, 10, 0x7b, 'B'}, "12345678", "12345678",
				"\n\n\n\n", new byte[]{0x1b, 0x69, 0x1b, 0x70, 0, 0x17, 8});
		assertArrayEquals(expected, waitBytes(p, expected.length));

		// a 16 x 2 bitmap as GS v 0: width in bytes, height, then one bit a dot, dark dots set
		Bitmap b = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.WHITE);
		b.setPixel(0, 0, Color.BLACK);
		b.setPixel(15, 1, Color.BLACK);
		pc.printJob(new JSONArray().put(new JSONArray().put("bitmap").put(b)), null);
		byte[] raster = {0x1d, 0x76, 0x30, 0, 2, 0, 2, 0, (byte) 0x80, 0, 0, 1};
		assertArrayEquals(join(expected, raster), waitBytes(p, expected.length + raster.length));
		// a QR code with its labels goes as a 384 x 192 dot bitmap
		pc.printJob(new JSONArray("[[\"barcode2\",\"https://shop.example/q\",\"扫码\",\"关注\"]]"), null);
		byte[] all = waitBytes(p, expected.length + raster.length + 8 + 48 * 192);
		assertEquals(expected.length + raster.length + 8 + 48 * 192, all.length);
		assertArrayEquals(new byte[]{0x1d, 0x76, 0x30, 0, 48, 0, (byte) 192, 0},
				java.util.Arrays.copyOfRange(all, expected.length + raster.length, expected.length + raster.length + 8));
		pc.close();
		p.close();
	}

	@Test
	public void chineseTextGoesOutInThePrinterCodePage() throws Exception {
		NetPrinter p = new NetPrinter();
		PrinterControl pc = new PrinterControl(RuntimeEnvironment.getApplication(), "", "", p.address());
		pc.printJob(new JSONArray("[[\"text\",\"合计\\n\"]]"), null);
		byte[] expected = join("合计\n");
		assertArrayEquals(expected, waitBytes(p, expected.length));
		pc.close();
		p.close();
	}

	@Test
	public void ean13BarcodeGoesOutAsEan13() throws Exception {
		NetPrinter p = new NetPrinter();
		PrinterControl pc = new PrinterControl(RuntimeEnvironment.getApplication(), "", "", p.address());
		pc.printJob(new JSONArray("[[\"text\",\"A\\n\"]]"), null);
		waitBytes(p, 2);
		pc.printBarcode(Printer.BarCode.EAN13, "6901234567892", 2);
		byte[] expected = join("A\n", new byte[]{0x1d, 0x77, 2, 0x1d, 0x6b, 0x43, 13}, "6901234567892", "6901234567892", "\n\n\n\n");
		assertArrayEquals(expected, waitBytes(p, expected.length));
		pc.close();
		p.close();
	}

	/** An ESC/POS printer on the socket, or on none (nothing sent) when it is null. */
	static ESCPrinter esc(Socket s) {
		return new ESCPrinter(new SocketAdapter(null, s)) {
			@Override
			protected void onRead(byte[] buffer, int length) {
			}

			@Override
			protected void onAdapterClosed() {
			}
		};
	}

	@Test
	public void redDotsPrintDarkAndWhiteDotsLight() throws Exception {
		byte[] dots = new byte[2];
		esc(null).encodeYUV420SP(dots, new int[]{Color.RED, Color.WHITE}, 2, 1);
		assertArrayEquals(new byte[]{1, 0}, dots);
	}

	static byte[] startBmpToPrintCode(Bitmap b) throws Exception {
		Method m = ESCPrinter.class.getDeclaredMethod("StartBmpToPrintCode", Bitmap.class);
		m.setAccessible(true);
		return (byte[]) m.invoke(esc(null), b);
	}

	@Test
	public void bitmapRowsFollowTheBitmapWidth() throws Exception {
		Bitmap b = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.WHITE);
		b.setPixel(0, 0, Color.BLACK);
		byte[] rows = startBmpToPrintCode(b);
		// 24 rows (2 padded up to 24) of a 4-byte head and 2 bytes of dots
		assertEquals(6 * 24, rows.length);
		assertArrayEquals(new byte[]{0x1f, 0x10, 2, 0, (byte) 0x80, 0, 0x1f, 0x10, 2, 0, 0, 0}, java.util.Arrays.copyOf(rows, 12));
	}

	@Test
	public void bitmapOfTwelveDotsKeepsItsLastByte() throws Exception {
		Bitmap b = Bitmap.createBitmap(12, 1, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLACK);
		assertEquals(5 * 24, startBmpToPrintCode(b).length);
	}

	@Test
	public void oldBitmapGoesOutInEveryPacket() throws Exception {
		NetPrinter p = new NetPrinter();
		String[] a = p.address().split(":");
		ESCPrinter e = esc(new Socket(a[0], Integer.parseInt(a[1])));
		// 384 x 57 dots pack to 2736 bytes: a full 2688-byte packet, then one of 48
		Bitmap b = Bitmap.createBitmap(384, 57, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.WHITE);
		assertTrue(e.printBitmapOld(b));
		byte[] all = waitBytes(p, 4 + 2688 + 4 + 48);
		assertEquals(4 + 2688 + 4 + 48, all.length);
		assertArrayEquals(new byte[]{27, 42, 48, 1}, java.util.Arrays.copyOfRange(all, 4 + 2688, 4 + 2688 + 4));
		e.close();
		p.close();
	}

	@Test
	public void urlPictureJobFromMainThreadPrintsTheLinesAfterIt() throws Exception {
		Bitmap b = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.WHITE);
		b.setPixel(0, 0, Color.BLACK);
		b.setPixel(15, 1, Color.BLACK);
		Buffer png = new Buffer();
		b.compress(Bitmap.CompressFormat.PNG, 100, png.outputStream());
		MockWebServer web = new MockWebServer();
		web.enqueue(new MockResponse().setBody(png));
		web.start();
		NetPrinter p = new NetPrinter();
		PrinterControl pc = new PrinterControl(RuntimeEnvironment.getApplication(), "", "", p.address());
		pc.printJob(new JSONArray("[[\"text\",\"A\\n\"]]"), null);
		waitBytes(p, 2);
		// the printer is connected now, and this job is given on the main thread
		pc.printJob(new JSONArray().put(new JSONArray().put("url_bitmap").put(web.url("/logo.png").toString()))
				.put(new JSONArray().put("text").put("B\n")), null);
		byte[] raster = {0x1d, 0x76, 0x30, 0, 2, 0, 2, 0, (byte) 0x80, 0, 0, 1};
		byte[] expected = join("A\n", raster, "B\n");
		assertArrayEquals(expected, waitBytes(p, expected.length));
		pc.close();
		p.close();
		web.shutdown();
	}

	@Test
	public void labelJobsGoOutAsTspl() throws Exception {
		NetPrinter p = new NetPrinter();
		PosPrinterControl pos = new PosPrinterControl(RuntimeEnvironment.getApplication(), "", "", p.address());
		String setup = "SIZE 80 mm,40 mm\r\nBLINE 3 mm,-1.5 mm\r\n";
		pos.test(null, null);
		byte[] label = join(setup, "CLS\r\nTEXT 10,10,\"TSS24.BF2\",0,1,1,\"价签打印测试 80mm x 40mm\"\r\nPRINT 1\r\n");
		assertArrayEquals(label, waitBytes(p, label.length));

		pos.printBarcode("6901234567892", 2);
		byte[] barcode = join(label, "CLS\r\nBARCODE 10,10,\"128\",80,1,0,2,2,\"6901234567892\"\r\nPRINT 1\r\n");
		assertArrayEquals(barcode, waitBytes(p, barcode.length));

		// a black bitmap fills the 80 x 40 mm label at 300 dpi (944 x 472 dots) where 0 bits print
		Bitmap b = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLACK);
		pos.printBitmaps(null, Collections.singletonList(b), null);
		byte[] head = join(barcode, setup, "CLS\r\nBITMAP 0,0,118,472,0,");
		byte[] all = waitBytes(p, head.length + 118 * 472 + 11);
		assertEquals(head.length + 118 * 472 + "\r\nPRINT 1\r\n".length(), all.length);
		assertArrayEquals(head, java.util.Arrays.copyOf(all, head.length));
		for (int i = head.length; i < head.length + 118 * 472; i++)
			assertEquals(0, all[i]);
		pos.close();
		p.close();
	}

	/** Records what the listener makes of key events, all from one scanner or keyboard. */
	static class Listener extends InputDeviceListener {
		final List<String> out = Collections.synchronizedList(new ArrayList<>());
		final boolean scanner;

		Listener(boolean scanner) {
			this.scanner = scanner;
		}

		@Override
		protected boolean isScannerInput(KeyEvent event) {
			return scanner;
		}

		@Override
		protected boolean isKeyboardInput(KeyEvent event) {
			return !scanner;
		}

		@Override
		protected boolean isDoubleClickEnable() {
			return true;
		}

		@Override
		protected boolean onBarcodeScanned(ScannerControl scannerControl, String barcode) {
			return out.add("barcode " + barcode);
		}

		@Override
		protected void onKeyboardCommand(KEYBOARD_CMD_TYPE cmd, String s) {
			out.add(cmd + " " + s);
		}

		@Override
		public boolean onKeyboardExpression(KEYBOARD_CMD_TYPE cmd, String s) {
			return out.add("expression " + cmd + " " + s);
		}

		void key(int code, int meta) {
			long t = SystemClock.uptimeMillis();
			doEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0, meta));
			doEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, code, 0, meta));
		}

		void type(String digits, int meta) {
			for (char c : digits.toCharArray())
				key(KeyEvent.KEYCODE_0 + c - '0', meta);
			key(KeyEvent.KEYCODE_ENTER, meta);
		}
	}

	@Test
	public void barcodeEndsAtEnterAndRepeatsWithin300msAreDropped() throws Exception {
		Listener l = new Listener(true);
		l.type("6901234567892", 0);
		// a 12-digit code gets the prefix digit that makes its check digit right; it comes too soon
		l.type("901234567892", 0);
		Thread.sleep(600);
		l.type("901234567892", 0);
		assertEquals(List.of("barcode 6901234567892", "barcode 6901234567892"), l.out);
	}

	@Test
	public void secondEnterWithin250msIsDoubleEnter() throws Exception {
		Listener l = new Listener(false);
		int numLock = KeyEvent.META_NUM_LOCK_ON;
		l.key(KeyEvent.KEYCODE_ENTER, numLock);
		l.key(KeyEvent.KEYCODE_ENTER, numLock);
		Thread.sleep(600);
		assertEquals(List.of("DOUBLE_ENTER "), l.out);

		l.key(KeyEvent.KEYCODE_ENTER, numLock);
		Thread.sleep(700);
		l.key(KeyEvent.KEYCODE_ENTER, numLock);
		Thread.sleep(700);
		assertEquals(List.of("DOUBLE_ENTER ", "ENTER ", "ENTER "), l.out);

		// with num lock on digits gather until Enter; Escape and Delete are commands; with num
		// lock off each key goes to the calculator as it comes
		l.out.clear();
		l.type("12", numLock);
		l.key(KeyEvent.KEYCODE_ESCAPE, numLock);
		l.key(KeyEvent.KEYCODE_DEL, numLock);
		l.key(KeyEvent.KEYCODE_7, 0);
		l.key(KeyEvent.KEYCODE_NUM_LOCK, numLock);
		assertEquals(List.of("CHARS_CMD 12", "ESCAPE ", "DELETE ", "expression CHAR 7", "expression NUM_LOCK_ON "), l.out);
	}
}
