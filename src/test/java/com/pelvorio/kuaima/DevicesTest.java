package com.pelvorio.kuaima;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.WebView;
import android.widget.SeekBar;

import com.pelvorio.comm.ui.webview.BaseJSInterface;
import com.pelvorio.host.BtPrinter;
import com.pelvorio.host.Launcher;
import com.pelvorio.host.MenuRpcs;
import com.pelvorio.host.NetPrinter;
import com.pelvorio.host.State;
import com.pelvorio.host.UsbInput;
import com.pelvorio.kuaima.control.KuaimaService;
import com.pelvorio.kuaima.control.KuaimaShouyinApplication;
import com.pelvorio.kuaima.control.UserOrder;
import com.pelvorio.kuaima.main.MainActivity;
import com.pelvorio.kuaima.setup.device.DeviceInfoActivity;
import com.pelvorio.kuaima.setup.device.KeyboardActivity;
import com.pelvorio.kuaima.setup.device.PrinterActivity;
import com.pelvorio.kuaima.setup.device.PrintersActivity;
import com.pelvorio.kuaima.setup.device.ScannerActivity;
import com.pelvorio.kuaima.setup.device.SelectBTDeviceActivity;
import com.pelvorio.kuaima.setup.device.SelectLocalUSBDeviceActivity;
import com.pelvorio.kuaima.setup.device.TpslPrinterActivity;
import com.pelvorio.kuaima.setup.device.VoiceActivity;
import com.renmera.store.SliderActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

/** Device jobs: the device hub, receipt and label printers, scanner, keyboard and voice. */
@Config(qualifiers = "h1200dp")
public class DevicesTest extends AppTest {
	MainActivity main;

	/** Logs in as admin (licence valid) and opens the device hub from the setup tab. */
	DeviceInfoActivity openDeviceHub() throws Exception {
		loginAsAdmin(true);
		main = waitFor(MainActivity.class, 10000);
		click("设置");
		tap("设备管理");
		return waitFor(DeviceInfoActivity.class, 5000);
	}

	String status() {
		return text(R.id.access_group, R.id.tv_info);
	}

	String var(String path, String name) throws Exception {
		JSONObject o = server.state.shops.values().iterator().next().sys_vars;
		for (String p : path.split("\\."))
			o = o.getJSONObject(p);
		return o.getString(name);
	}

	static byte[] gbk(String s) {
		return s.getBytes(Charset.forName("GBK"));
	}

	@Test
	public void deviceAndFunctionHubsOpenTheirScreens() throws Exception {
		openDeviceHub();
		String[][] rows = {{"小票打印机", "PrintersActivity"}, {"价签打印机", "TpslPrinterActivity"}, {"条码扫描枪", "ScannerActivity"},
				{"键盘", "KeyboardActivity"}, {"语音提醒", "VoiceActivity"}, {"自助收银机", "ScreensActivity"}, {"屏显", "SelfShopActivity"},
				{"自动售货机", "VendingMachinesActivity"}, {"网络摄像头", "CamerasActivity"}, {"本地服务器", "LocalServerRemoteSetupActivity"}};
		for (String[] row : rows) {
			tap(row[0]);
			Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertTrue(row[0] + " opens " + i, i.getComponent().getClassName().endsWith("." + row[1]));
		}
		front = main;
		click("设置");
		tap("功能设置");
		waitFor(com.pelvorio.kuaima.setup.device.FunctionSetupActivity.class, 5000);
		for (String[] row : new String[][]{{"店铺设置", "ShopInfoActivity"}, {"支付管理", "PaymentsActivity"}, {"网络销售", "SalesSetupActivity"}}) {
			tap(row[0]);
			Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertTrue(row[0] + " opens " + i, i.getComponent().getClassName().endsWith("." + row[1]));
		}
	}

	@Test
	public void receiptPrinterByNetworkAddressConnectsAndPrintsTests() throws Exception {
		NetPrinter printer = new NetPrinter();
		openDeviceHub();
		tap("小票打印机");
		PrintersActivity list = waitFor(PrintersActivity.class, 5000);
		shadowOf(list).clickMenuItem(2);
		answer(printer.address());
		until("the printer listed", () -> find(front.getWindow().getDecorView(), "网络打印机2") != null);
		assertEquals(printer.address(), var("app.kuaima.printer_1", "printer_ip"));
		assertEquals("network", var("app.kuaima.printer_1", "adapter_type"));

		tap("网络打印机2");
		waitFor(PrinterActivity.class, 5000);
		tap("连接");
		until("connected", () -> status().equals(printer.address() + " (已连接)"));
		((ViewGroup) front.findViewById(R.id.test_step_group)).findViewById(R.id.btn_value).performClick();
		((ViewGroup) front.findViewById(R.id.test_cut_group)).findViewById(R.id.btn_value).performClick();
		tap("制作条码");
		answer("A1");
		answer("2");
		byte[] expected = {0x1b, 0x64, 1, 0x1b, 0x69, 0x1d, 0x77, 2, 0x1d, 0x6b, 0x49, 4, 0x7b, 'B', 'A', '1', 'A', '1', '\n', '\n', '\n', '\n'};
		until("feed, cut and barcode", () -> printer.bytes().length >= expected.length);
		assertArrayEquals(expected, printer.bytes());
		tap("断开");
		assertTrue(status(), status().contains("(未连接)"));
		printer.close();
	}

	@Test
	public void printerSavedBeforeIsBuiltAtStartAndAutoPrintsPaidOrders() throws Exception {
		NetPrinter printer = new NetPrinter();
		State.Shop shop = server.state.addShop(server.state.addAccount(PHONE, PASSWORD), "测试店");
		shop.info.put("bsns_cate", 1);
		server.state.setLicenceValid(shop, true);
		shop.sys_vars.put("app", new JSONObject().put("kuaima", new JSONObject().put("printer_1", new JSONObject()
				.put("adapter_type", "network").put("printer_ip", printer.address()).put("auto_print", "on"))));
		MenuRpcs.addProduct(server, shop, 0, "可乐", 3.5, "瓶", "6901234567892", 20);
		startApp();
		login(PHONE, PASSWORD);
		waitFor(MainActivity.class, 10000);
		assertNotNull(KuaimaShouyinApplication.theOne.getPhoneDevices().findPrinterControl(1));

		// a cash sale at the shop's register: the product scanned, then paid in cash
		UserOrder order = KuaimaShouyinApplication.theOne.getSalesOrder();
		order.startOrdering(false);
		until("the menu", () -> KuaimaShouyinApplication.theOne.menu.findProductByBarcode("6901234567892") != null);
		order.onBarcodeScan("6901234567892");
		until("the product in the order", () -> !order.isEmpty());
		order.onFunction("pay_cash", "");
		until("the receipt printed", () -> printer.bytes().length > 2 && printer.bytes()[printer.bytes().length - 1] == 0x69);
		// the cash box opens for the cash, then the receipt the stand-in made for this printer comes out
		String receipt = new String(printer.bytes(), "GB18030");
		assertTrue(receipt, receipt.startsWith("\u001bp\u0000\u0017\b测试店\n") && receipt.contains("可乐 x1  ¥3.5\n合计: ¥3.5\n"));
		assertEquals(3, server.lastCall(50, 0).getInt("print_mode"));
		printer.close();
	}

	/** A receipt printer stored with no control, as one shown unpaired; opens the printer list. */
	PrintersActivity openUnpairedPrinter() throws Exception {
		openDeviceHub();
		KuaimaShouyinApplication.theOne.setPrinterVar(1, "bluetooth_name", "BT-58", null);
		until("the printer stored", () -> KuaimaShouyinApplication.theOne.getPrinterIDs().contains(1));
		tap("小票打印机");
		PrintersActivity list = waitFor(PrintersActivity.class, 5000);
		assertNotNull(find(list.getWindow().getDecorView(), "未配对"));
		return list;
	}

	@Test
	public void unpairedPrinterIsSetUpByNetworkAddressOnItsScreen() throws Exception {
		NetPrinter printer = new NetPrinter();
		openUnpairedPrinter();
		tap("BT-58");
		PrinterActivity screen = waitFor(PrinterActivity.class, 5000);
		assertEquals("尚未设置打印机", status());
		tap("添加");
		shadowOf(screen).clickMenuItem(2);
		answer(printer.address());
		until("the printer set", () -> status().contains("(未连接)"));
		assertEquals("network", var("app.kuaima.printer_1", "adapter_type"));
		tap("连接");
		until("connected", () -> status().equals(printer.address() + " (已连接)"));
		printer.close();
	}

	@Test
	public void unpairedPrinterIsDeletedFromTheList() throws Exception {
		openUnpairedPrinter();
		longTap("BT-58", 1, 3);
		answer(null);
		assertEquals("app.kuaima.printer_1", server.lastCall(31, 1).getString("name"));
	}

	@Test
	@Config(shadows = BtPrinter.Shadow.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void labelPrinterByBluetoothPrintsTestLabelOnItsPaper() throws Exception {
		BtPrinter printer = new BtPrinter("TSC-244", "00:11:22:33:44:55");
		openDeviceHub();
		tap("价签打印机");
		TpslPrinterActivity screen = waitFor(TpslPrinterActivity.class, 5000);
		shadowOf(screen).clickMenuItem(3);
		waitFor(SelectBTDeviceActivity.class, 5000);
		tap("TSC-244");
		back(screen);
		until("the printer set", () -> status().startsWith("TSC-244 (未连接)"));
		assertEquals("TSC-244", var("app.kuaima.printer_tpsl", "bluetooth_name"));
		assertEquals("bluetooth", var("app.kuaima.printer_tpsl", "adapter_type"));

		tap("价签纸类型");
		edit("name", "paper_type", "value", "gap");
		assertEquals("间隙纸", text(R.id.paper_type_group, R.id.tv_value));
		assertEquals(View.VISIBLE, front.findViewById(R.id.paper_gap_group).getVisibility());
		tap("标签缝隙(mm)");
		edit("name", "paper_gap", "value", "2");
		assertEquals("gap", var("app.kuaima.printer_tpsl", "paper_type"));

		tap("连接");
		until("connected", () -> status().equals("TSC-244 (已连接)"));
		tap("测试");
		byte[] label = gbk("SIZE 80 mm,40 mm\r\nGAP 2 mm,0 mm\r\nCLS\r\nTEXT 10,10,\"TSS24.BF2\",0,1,1,\"价签打印测试 80mm x 40mm\"\r\nPRINT 1\r\n");
		until("the test label", () -> printer.bytes().length >= label.length);
		assertArrayEquals(label, printer.bytes());

		// a product's price label, as the menu page prints it: the stand-in's PNG fills a label
		JSONArray cola = MenuRpcs.addProduct(server, server.state.shops.values().iterator().next(), 0, "可乐", 3.5, "瓶", "6901234567892", 20);
		KuaimaShouyinApplication.theOne.printPriceLabels(2, cola.getInt(0), screen);
		byte[] head = gbk("SIZE 80 mm,40 mm\r\nGAP 2 mm,0 mm\r\nCLS\r\nBITMAP 0,0,118,472,0,");
		int size = label.length + head.length + 118 * 472 + "\r\nPRINT 1\r\n".length();
		until("the price label", () -> printer.bytes().length >= size);
		byte[] all = printer.bytes();
		assertEquals(size, all.length);
		assertArrayEquals(head, Arrays.copyOfRange(all, label.length, label.length + head.length));
		int printed = 0;
		for (int i = label.length + head.length; i < size - 11; i++)
			printed += 8 - Integer.bitCount(all[i] & 0xff);
		assertTrue("dots printed: " + printed, printed > 1000 && printed < 118 * 472 * 8 / 2);
	}

	/** The text-to-speech engine has come up; returns what it has spoken. */
	static List<String> spoken() {
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		return tts.getSpokenTextList();
	}

	/** The selling page, as its script does on load, takes up the bridge; returns its WebView. */
	WebView sellingPage() {
		front = main;
		click("收银");
		WebView web = (WebView) front.findViewById(R.id.webbiew);
		((BaseJSInterface) shadowOf(web).getJavascriptInterface("_device")).ok("onMessage", true);
		return web;
	}

	@Test
	public void usbScannerSendsFunctionBarcodesToTheSellingPage() throws Exception {
		UsbInput scanner = new UsbInput("Acme", "BarCode Scanner");
		openDeviceHub();
		tap("条码扫描枪");
		ScannerActivity screen = waitFor(ScannerActivity.class, 5000);
		assertEquals("尚未设置设备", status());
		tap("添加");
		shadowOf(screen).clickMenuItem(1);
		waitFor(SelectLocalUSBDeviceActivity.class, 5000);
		tap("BarCode Scanner");
		back(screen);
		assertEquals("BarCode Scanner (已连接)", status());

		tap("删除码");
		edit("name", "delete", "value", "990001");
		assertEquals("990001", text(R.id.delete_group, R.id.tv_value));
		assertEquals("990001", var("app.kuaima.scaner.function_codes", "delete"));

		WebView page = sellingPage();
		scanner.type(main, "990001", 0);
		until("the scan on the page", () -> "javascript:window._device.onScan('delete');".equals(shadowOf(page).getLastLoadedUrl()));
		Launcher.run(400); // past the 300 ms in which any next barcode counts as a repeat
		scanner.type(main, "6901234567892", 0);
		until("the barcode on the page", () -> "javascript:window._device.onScan('6901234567892');".equals(shadowOf(page).getLastLoadedUrl()));
	}

	@Test
	public void unpluggedUsbScannerNoLongerShowsConnected() throws Exception {
		UsbInput scanner = new UsbInput("Acme", "BarCode Scanner");
		DeviceInfoActivity hub = openDeviceHub();
		KuaimaShouyinApplication.theOne.getDevices().scanner.setUsbDevice("BarCode Scanner", "");
		tap("条码扫描枪");
		waitFor(ScannerActivity.class, 5000).finish();
		assertEquals("BarCode Scanner (已连接)", status());
		shadowOf((UsbManager) hub.getSystemService(Context.USB_SERVICE)).removeUsbDevice(scanner.usb);
		front = hub;
		tap("条码扫描枪");
		waitFor(ScannerActivity.class, 5000);
		assertEquals("BarCode Scanner (连接关闭)", status());
	}

	@Test
	public void usbKeyboardSendsFunctionKeysToTheSellingPage() throws Exception {
		UsbInput keyboard = new UsbInput("Acme", "Num Pad");
		openDeviceHub();
		tap("键盘");
		KeyboardActivity screen = waitFor(KeyboardActivity.class, 5000);
		tap("添加");
		shadowOf(screen).clickMenuItem(1);
		waitFor(SelectLocalUSBDeviceActivity.class, 5000);
		tap("Num Pad");
		back(screen);
		assertEquals("Num Pad (已连接)", status());
		tap("收款完成(现金)");
		edit("name", "pay_cash", "value", "88");
		assertEquals("88", var("app.kuaima.keyboard.function_codes", "pay_cash"));

		WebView page = sellingPage();
		int numLock = KeyEvent.META_NUM_LOCK_ON;
		keyboard.type(main, "88", numLock);
		until("the function key on the page", () -> "javascript:window._device.onCommand('function', 'pay_cash');".equals(shadowOf(page).getLastLoadedUrl()));
		keyboard.key(main, KeyEvent.KEYCODE_ESCAPE, numLock);
		until("Esc on the page", () -> "javascript:window._device.onCommand('function', 'cancel');".equals(shadowOf(page).getLastLoadedUrl()));
		// num lock off: the keys go to the calculator, which says so
		keyboard.key(main, KeyEvent.KEYCODE_NUM_LOCK, 0);
		until("the calculator mode spoken", () -> spoken().contains("计算模式"));
	}

	@Test
	public void voiceSettingsSetVolumeAndWhatPaymentNoticesSay() throws Exception {
		openDeviceHub();
		tap("语音提醒");
		VoiceActivity screen = waitFor(VoiceActivity.class, 5000);
		assertEquals("自动", text(R.id.group_speak_volumne, R.id.tv_value));
		tap("语音音量");
		SliderActivity slider = waitFor(SliderActivity.class, 5000);
		((SeekBar) slider.findViewById(R.id.seek_bar)).setProgress(12);
		slider.findViewById(R.id.header_right).performClick();
		back(screen);
		until("the volume shown", () -> text(R.id.group_speak_volumne, R.id.tv_value).equals("12"));
		assertEquals("12", var("app.kuaima.voice", "speak_volume"));
		tap("支付宝到账语音提醒");
		edit("name", "alipay_speak_out", "value", "off");
		assertEquals("关闭", text(R.id.group_speak_alipay, R.id.tv_value));
		assertEquals("off", var("app.kuaima.voice", "alipay_speak_out"));

		// payment notices come in: WeChat's is spoken at the set volume, Alipay's is not
		KuaimaService service = Robolectric.setupService(KuaimaService.class);
		for (String[] n : new String[][]{{"com.eg.android.AlipayGphone", "成功收款2.00元"}, {"com.tencent.mm", "微信支付收款1.50元"}}) {
			AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
			e.setPackageName(n[0]);
			Notification notice = new Notification();
			notice.extras.putString(Notification.EXTRA_TEXT, n[1]);
			e.setParcelableData(notice);
			service.onAccessibilityEvent(e);
		}
		List<String> spoken = spoken();
		until("the WeChat notice spoken", () -> spoken.contains("微信收款 1.5 元。"));
		assertTrue(spoken.toString(), spoken.stream().noneMatch(s -> s.contains("支付宝")));
		AudioManager audio = (AudioManager) front.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(12, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}
}
