package com.pelvorio.kuaima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.Notification;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.pelvorio.comm.ui.activity.BaseActivity;
import com.pelvorio.comm.utils.TimeoutWatcher;
import com.pelvorio.comm.ui.webview.RichWebView;
import com.pelvorio.host.Device;
import com.pelvorio.host.Launcher;
import com.pelvorio.host.MenuRpcs;
import com.pelvorio.host.NetPrinter;
import com.pelvorio.host.OrderRpcs;
import com.pelvorio.host.State;
import com.pelvorio.kuaima.activity.OrderActivity;
import com.pelvorio.kuaima.activity.login.LoginByBarcodeActivity;
import com.pelvorio.kuaima.common.KuaimaJSInterface;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;
import com.pelvorio.kuaima.control.KuaimaService;
import com.pelvorio.kuaima.control.UserOrder;
import com.pelvorio.kuaima.login.LoginActivity;
import com.pelvorio.kuaima.main.MainActivity;
import com.pelvorio.kuaima.main.RunActivity;
import com.pelvorio.kuaima.main.fragments.RunFragment;
import com.pelvorio.kuaima.main.fragments.StatFragment;
import com.pelvorio.kuaima.main.fragments.StockFragment;
import com.pelvorio.kuaima.setup.SetupFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInputEvent;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/** Main screen and selling: its tabs and banners, the web selling page, the order screen, payment notices and pushes. */
public class SellingTest extends AppTest {
	static final String COLA = "6901234567892", BREAD = "6920000000012", UNKNOWN = "6900000000014", ELSEWHERE = "6931111111115";
	static final int SCANNER = 7, KEYBOARD = 8, MOUSE = 9, NUM_LOCK = 0x200000;
	State.Shop shop;

	/** An admin's shop on the stand-in, its licence valid for the days; 可乐 (20 in stock) and 面包 (code 101) when asked. */
	void newShop(int validDays, boolean products) throws Exception {
		shop = server.state.addShop(server.state.addAccount(PHONE, PASSWORD), "测试店");
		shop.info.put("bsns_cate", 1);
		shop.valid_until = new java.util.Date(System.currentTimeMillis() + validDays * 86400000L - 60000);
		if (products) {
			MenuRpcs.addProduct(server, shop, 0, "可乐", 3.5, "瓶", COLA, 20);
			MenuRpcs.addProduct(server, shop, 0, "面包", 6, "个", BREAD, "").put(7, "101");
		}
	}

	/** The admin logged in from the app's start, on the main screen. */
	MainActivity openShop(int validDays, boolean products) throws Exception {
		newShop(validDays, products);
		startApp();
		login(PHONE, PASSWORD);
		return waitFor(MainActivity.class, 10000);
	}

	/** The shop's cash register screen (role 11), entered by its QR login that the admin's phone accepts. */
	OrderActivity openCashRegister() throws Exception {
		return openCashRegister(null);
	}

	/** The same, with a network printer set up in the shop's printer vars. */
	OrderActivity openCashRegister(NetPrinter printer) throws Exception {
		newShop(365, true);
		if (printer != null)
			shop.sys_vars.put("app", new JSONObject().put("kuaima", new JSONObject()
					.put("printer_0", new JSONObject().put("printer_ip", printer.address()))));
		startApp();
		waitFor(LoginActivity.class, 10000);
		tap("同意");
		tap("扫码登入");
		waitFor(LoginByBarcodeActivity.class, 5000);
		untilHolds("the invite code", () -> KuaimaBaseApplication.theOne.invite_code != null);
		Device phone = new Device();
		phone.rpc(15, 0, new JSONObject().put("account", PHONE).put("password", PASSWORD).put("role", 10));
		phone.rpc(62, 0, new JSONObject().put("invite_who", KuaimaBaseApplication.theOne.invite_code).put("screen_id", 0));
		phone.close();
		OrderActivity a = waitFor(OrderActivity.class, 10000);
		// the cashier's scanner and keyboard, set up (as their screens do) as Bluetooth HID devices
		KuaimaBaseApplication.theOne.getDevices().scanner.setHidDevice("扫码枪", "11:22:33:44:55:66");
		KuaimaBaseApplication.theOne.getDevices().keyboard.setHidDevice("小键盘", "11:22:33:44:55:77");
		return a;
	}

	UserOrder order() {
		return KuaimaBaseApplication.theOne.getSalesOrder();
	}

	/** The shop's order as the stand-in keeps it. */
	JSONObject stored(int i) throws Exception {
		return shop.table("orders").getJSONObject(i);
	}

	// ---- main screen ----

	Fragment shown() {
		return front.getFragmentManager().findFragmentById(R.id.fragment_container);
	}

	String banner() {
		View b = front.findViewById(R.id.banner);
		return b.getVisibility() != View.VISIBLE ? null
				: ((TextView) ((android.view.ViewGroup) ((android.view.ViewGroup) b).getChildAt(0)).getChildAt(1)).getText().toString();
	}

	Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void mainScreenTabsSwitchFragments() throws Exception {
		openShop(365, true);
		assertTrue(shown() instanceof RunFragment);
		assertTrue(front.findViewById(R.id.btn_menu_count).isSelected());
		Object[][] tabs = {{"统计", StatFragment.class, R.id.btn_menu_stat}, {"库存", StockFragment.class, R.id.btn_menu_product},
				{"设置", SetupFragment.class, R.id.btn_menu_setup}, {"收银", RunFragment.class, R.id.btn_menu_count}};
		for (Object[] t : tabs) {
			click((String) t[0]);
			Launcher.run(300);
			assertTrue(t[0] + " shows " + shown(), ((Class<?>) t[1]).isInstance(shown()));
			assertTrue(front.findViewById((Integer) t[2]).isSelected());
		}
	}

	@Test
	public void firstRunTipLeadsToThePages() throws Exception {
		openShop(365, false);
		Launcher.run(300);
		assertEquals("收银之前首先需要设置可供销售的商品, 您可通过手工录入或扫描条形码快速导入商品。", text(R.id.tv_tip));
		click("去添加！");
		assertEquals("com.pelvorio.kuaima.setup.product.PageActivity", nextStarted().getComponent().getClassName());
	}

	@Test
	public void licenceBannerTapOpensThePurchase() throws Exception {
		openShop(5, true);
		assertEquals("程序将在5天后到期，点击购买。", banner());
		front.findViewById(R.id.banner).performClick();
		Intent i = nextStarted();
		assertEquals(KuaimaBaseApplication.theOne.getLicenseActivity().getName(), i.getComponent().getClassName());
		assertEquals(2, i.getExtras().getInt("page"));
	}

	@Test
	public void deviceAndConnectionBanners() throws Exception {
		openShop(365, true);
		assertNull(banner());
		// a scanner set up (as the scanner screen does) on a phone whose Wi-Fi sleeps
		Settings.Global.putInt(front.getContentResolver(), Settings.Global.WIFI_SLEEP_POLICY, Settings.Global.WIFI_SLEEP_POLICY_DEFAULT);
		KuaimaBaseApplication.theOne.getDevices().scanner.setHidDevice("扫码枪", "11:22:33:44:55:66");
		server.push(10, 0, "");
		untilHolds("the Wi-Fi banner", () -> "请将Wifi设置成永不关闭".equals(banner()));
		Settings.Global.putInt(front.getContentResolver(), Settings.Global.WIFI_SLEEP_POLICY, Settings.Global.WIFI_SLEEP_POLICY_NEVER);
		server.push(10, 0, "");
		// role 10 with a Bluetooth HID scanner needs the accessibility service to scan in the background
		untilHolds("the background scan banner", () -> "后台扫码不可用 - 点击设置".equals(banner()));
		front.findViewById(R.id.banner).performClick();
		assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextStarted().getAction());
		KuaimaBaseApplication.theOne.getDevices().scanner.setUsbDevice("USB扫码枪", "");
		server.push(10, 0, "");
		untilHolds("the scanner banner", () -> banner() != null && banner().startsWith("扫码枪不可用 - "));
		front.findViewById(R.id.banner).performClick();
		assertEquals("com.pelvorio.kuaima.setup.device.ScannerActivity", nextStarted().getComponent().getClassName());
		KuaimaBaseApplication.theOne.getDevices().scanner.removeHidDevice();
		KuaimaBaseApplication.theOne.getDevices().keyboard.setUsbDevice("USB键盘", "");
		server.push(10, 0, "");
		untilHolds("the keyboard banner", () -> banner() != null && banner().startsWith("键盘不可用 - "));
		while (nextStarted() != null)
			; // the banner asked for the phone to be discoverable
		front.findViewById(R.id.banner).performClick();
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, nextStarted().getAction());
		server.stop();
		long end = System.currentTimeMillis() + 20000;
		while (!"无法连接服务器，请检查你的网络设置".equals(banner()) && System.currentTimeMillis() < end)
			Launcher.run(200);
		assertEquals("无法连接服务器，请检查你的网络设置", banner());
	}

	// ---- web selling page ----

	RichWebView web() {
		return (RichWebView) front.findViewById(R.id.webbiew);
	}

	String lastJs() {
		return shadowOf(web()).getLastLoadedUrl();
	}

	/** The page has loaded and its script tells the bridge it is ready, as it does with _device.ok(...). */
	KuaimaJSInterface bridge() {
		KuaimaJSInterface js = (KuaimaJSInterface) web().jsInterface;
		js.ok("onMessage", true);
		return js;
	}

	@Test
	public void webSellingPageLoadsWithTheSession() throws Exception {
		openShop(365, true);
		String token = server.state.accounts.get(PHONE).token;
		String url = "http://www.shophost.example:90/app/main.aspx?sid=" + token;
		assertEquals(url, shadowOf(web()).getLastLoadedUrl());
		assertEquals("session=" + token, CookieManager.getInstance().getCookie("www.shophost.example"));
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestProperty("Cookie", CookieManager.getInstance().getCookie("www.shophost.example"));
		assertEquals(200, c.getResponseCode());
		assertTrue(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next().contains("收银"));
		MainActivity main = (MainActivity) front;
		for (String[] a : new String[][]{{"sales?bill_id=12", url + "&bill_id=12"}, {"sales?date=2024-03-05", url + "&date=2024-03-05"},
				{"buy", url}, {"main", url}}) {
			main.doAction(a[0]);
			untilHolds(a[0], () -> front.getClass() == RunActivity.class);
			assertEquals(a[0], a[1], shadowOf(web()).getLastLoadedUrl());
			front = main;
		}
	}

	@Test
	public void sellingPageIsTheSessionShopsOnly() throws Exception {
		openShop(365, true);
		URL url = new URL(shadowOf(web()).getLastLoadedUrl());
		assertTrue(new Scanner(url.openStream(), "UTF-8").useDelimiter("\\A").next().contains("测试店 收银"));
		URL unknown = new URL(url.toString().replaceAll("sid=\\w+", "sid=unknown"));
		assertEquals(403, ((HttpURLConnection) unknown.openConnection()).getResponseCode());
	}

	@Test
	public void pageBridgeKeepsTheBillAndDrivesTheScreen() throws Exception {
		openShop(365, true);
		KuaimaJSInterface js = bridge();
		assertEquals("{\"agr_id\":0,\"items\":[]}", js.getHostBill());
		int cola = shop.table("products").getJSONArray(0).getInt(0);
		assertTrue(js.saveBill(0, "[[" + cola + ",-1,2,3.5,3.5,1,{},[],0,0]]"));
		assertEquals("{\"agr_id\":0,\"items\":[[" + cola + ",1,2,3.5,3.5,1,{},[],0,0]]}", js.getHostBill());
		// the menu changed on the server: the page asks for a reload
		MenuRpcs.addProduct(server, shop, 0, "牛奶", 5, "盒", ELSEWHERE, 10);
		js.reload();
		untilHolds("the new menu", () -> KuaimaBaseApplication.theOne.menu.findProductByBarcode(ELSEWHERE) != null);
		js.setFullScreen(true);
		Launcher.run(200);
		assertEquals(View.GONE, front.findViewById(R.id.tab_buttons).getVisibility());
		assertEquals("javascript:window._device.resize();", lastJs());
		js.setTitle("挂单");
		js.setBackbutton("返回");
		js.setRightbutton("add", "新增");
		Launcher.run(200);
		assertEquals("挂单", text(R.id.header_title));
		assertTrue(find(front.findViewById(R.id.header_left), "返回") != null);
		assertTrue(find(front.findViewById(R.id.header_right), "新增") != null);
		js.doAction("bills_search?mode=sales");
		assertEquals("com.pelvorio.kuaima.main.bills.BillsSearchActivity", nextStarted().getComponent().getClassName());
		js.addProduct("{\"product_barcode\":\"" + UNKNOWN + "\"}", 0);
		Intent add = nextStarted();
		assertEquals("com.pelvorio.kuaima.setup.product.CreateProductActivity", add.getComponent().getClassName());
		assertEquals("{\"product_barcode\":\"" + UNKNOWN + "\"}", add.getStringExtra("pdt_info"));
		js.addMember();
		Intent member = nextStarted();
		assertEquals("0", member.getStringExtra("mber_id"));
		shadowOf(front).receiveResult(member, Activity.RESULT_OK, new Intent());
		Launcher.run(200);
		assertEquals("javascript:window._device.onAddMember('ok');", lastJs());
	}

	@Test
	public void pagePrintsThroughTheInstalledPrinters() throws Exception {
		NetPrinter printer = new NetPrinter();
		newShop(365, true);
		shop.sys_vars.put("app", new JSONObject().put("kuaima", new JSONObject()
				.put("printer_0", new JSONObject().put("printer_ip", printer.address()))));
		startApp();
		login(PHONE, PASSWORD);
		waitFor(MainActivity.class, 10000);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		assertTrue(bridge().print("[[\"text\",\"桌号:\"],[\"prompt_text\",\"桌号?\",\"1\"],[\"text\",\"ORDER-77\\n\"],[\"cut\",\"\"]]"));
		Launcher.run(200);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("桌号?", shadowOf(d).getTitle());
		((EditText) d.findViewById(R.id.text)).setText("A8");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		untilHolds("the job at the printer", () -> new String(printer.bytes()).contains("ORDER-77"));
		assertTrue(new String(printer.bytes()).contains("A8"));
		printer.close();
	}

	@Test
	public void cameraScansAndDeviceKeysReachThePage() throws Exception {
		openShop(365, true);
		KuaimaJSInterface js = bridge();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		js.scan("");
		Launcher.run(200);
		DecoratedBarcodeView camera = front.findViewById(R.id.bv_barcode);
		assertEquals(View.VISIBLE, camera.getVisibility());
		// the camera decodes a code: BarcodeView hands it to the callback the screen gave it; the
		// screen beeps (Robolectric's player plays any sound given to it)
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		BarcodeCallback decoded = org.robolectric.util.ReflectionHelpers.getField(camera.getBarcodeView(), "callback");
		decoded.barcodeResult(new BarcodeResult(new Result(COLA, null, null, BarcodeFormat.EAN_13), null));
		Launcher.run(200);
		assertEquals("javascript:window._device.onScan('" + COLA + "');", lastJs());
		js.stopScan();
		Launcher.run(200);
		assertEquals(View.GONE, camera.getVisibility());
		KuaimaBaseApplication.theOne.getDevices().scanner.setHidDevice("扫码枪", "11:22:33:44:55:66");
		KuaimaBaseApplication.theOne.getDevices().keyboard.setHidDevice("小键盘", "11:22:33:44:55:77");
		keys(SCANNER, BREAD, 0);
		assertEquals("javascript:window._device.onScan('" + BREAD + "');", lastJs());
		keys(KEYBOARD, "101", NUM_LOCK);
		assertEquals("javascript:window._device.onCommand('product_code', '101');", lastJs());
		keys(KEYBOARD, "*3", NUM_LOCK);
		assertEquals("javascript:window._device.onCommand('expression', '*3');", lastJs());
		keys(KEYBOARD, "", NUM_LOCK);
		assertEquals("javascript:window._device.onCommand('function', 'ok');", lastJs());
	}

	// ---- the order screen ----

	/** Taps the amount title: the screen leaves the full amount view for the list and its buttons. */
	void compact() {
		front.findViewById(R.id.ll_full_counter).performClick();
		Launcher.run(100);
	}

	String title() {
		return text(R.id.tv_amount_title);
	}

	void saysSoon(String words) throws Exception {
		untilHolds("to hear " + words, () -> spoken().contains(words));
	}

	@Test
	public void cashRegisterAddsScannedAndTypedProducts() throws Exception {
		openCashRegister();
		compact();
		assertEquals("上一单", text(R.id.btn_1));
		keys(SCANNER, COLA, 0);
		saysSoon("尚未开单！");
		tap("开单");
		saysSoon("开始收银！");
		keys(SCANNER, COLA, 0);
		keys(SCANNER, COLA, 0);
		assertEquals("¥7 / 2 / 1", title());
		keys(KEYBOARD, "101", NUM_LOCK);
		saysSoon("面包1个");
		keys(KEYBOARD, "*3", NUM_LOCK);
		assertEquals("¥25 / 5 / 2", title());
		// unknown here: asked of the server (33), which knows it from another shop
		State.Shop other = server.state.addShop(server.state.addAccount("13900139000", PASSWORD), "别家店");
		MenuRpcs.addProduct(server, other, 0, "牛奶", 5, "盒", ELSEWHERE, 10);
		keys(SCANNER, ELSEWHERE, 0);
		saysSoon("条码未登记,请打开手机登记");
		assertEquals(ELSEWHERE, server.lastCall(33, 0).getString("barcode"));
		keys(SCANNER, UNKNOWN, 0);
		saysSoon("条码未识别");
		assertEquals("¥25 / 5 / 2", title());
	}

	@Test
	public void calculatorCountsInItsModeAndTheCashModeComesBack() throws Exception {
		openCashRegister();
		press(KEYBOARD, KeyEvent.KEYCODE_NUM_LOCK, 0);
		saysSoon("计算模式");
		for (char c : "12+8".toCharArray())
			press(KEYBOARD, KEYS.get(c), 0);
		press(KEYBOARD, KeyEvent.KEYCODE_ENTER, 0);
		saysSoon("12 加8等于20,请付款20元");
		assertEquals("20", text(R.id.tv_amount_int));
		assertEquals("12+8", text(R.id.tv_amount_count));
		press(KEYBOARD, KeyEvent.KEYCODE_STAR, 0);
		press(KEYBOARD, KeyEvent.KEYCODE_2, 0);
		press(KEYBOARD, KeyEvent.KEYCODE_ENTER, 0);
		saysSoon(" 乘2等于40,请付款40元");
		press(KEYBOARD, KeyEvent.KEYCODE_1, 0);
		saysSoon("错误");
		press(KEYBOARD, KeyEvent.KEYCODE_ESCAPE, 0);
		saysSoon("归零");
		assertEquals("计算器", text(R.id.tv_amount_count));
		press(KEYBOARD, KeyEvent.KEYCODE_NUM_LOCK, NUM_LOCK);
		saysSoon("收银模式");
		assertFalse(KuaimaBaseApplication.theOne.calculator.isTurnOn());
	}

	@Test
	public void orderIsSubmittedTrimmedClosedClearedAndReloaded() throws Exception {
		openCashRegister();
		compact();
		tap("开单");
		keys(SCANNER, COLA, 0);
		keys(SCANNER, COLA, 0);
		keys(SCANNER, BREAD, 0);
		keys(KEYBOARD, "", NUM_LOCK); // Enter: submit
		saysSoon("请付款13元");
		assertEquals(13, stored(0).getDouble("amount"), 0);
		assertEquals(order().getAgr_id(), stored(0).getInt("agr_id"));
		// delete: then the product to take out
		press(KEYBOARD, KeyEvent.KEYCODE_DEL, NUM_LOCK);
		saysSoon("删除等待，按确认删除上一件，或输入要删除的商品!");
		keys(KEYBOARD, "101", NUM_LOCK);
		saysSoon("删除面包 1个，剩两件7元！");
		assertEquals(7, stored(0).getDouble("amount"), 0);
		assertTrue(server.calls.stream().anyMatch(c -> c[0].equals("34," + order().getAgr_id())));
		// mouse: right double click clears (after a left click confirms), left double click closes
		mouseRight();
		mouseRight();
		saysSoon("清空等待，确认清空请按左键，取消请按右键!");
		Launcher.run(600);
		mouseLeft();
		saysSoon("订单已清空！");
		assertEquals(0, stored(0).getJSONObject("items").getJSONArray("_rows").length());
		keys(SCANNER, BREAD, 0);
		keys(KEYBOARD, "", NUM_LOCK);
		saysSoon("请付款6元");
		mouseLeft();
		mouseLeft();
		saysSoon("关闭等待，确认关闭请按左键，取消请按右键!");
		Launcher.run(600);
		mouseLeft();
		saysSoon("订单关闭！");
		assertEquals(2, stored(0).getInt("agr_state"));
		untilHolds("the closed order", () -> "关闭".equals(text(R.id.btn_2)));
		tap("关闭");
		tap("上一单");
		saysSoon("返回上一单");
		assertEquals(stored(0).getInt("agr_id"), order().getAgr_id());
		assertEquals("¥6 / 1 / 1", title());
	}

	@Test
	public void cashPaysWithChangeAndThePaidBillPrints() throws Exception {
		NetPrinter printer = new NetPrinter();
		openCashRegister(printer);
		compact();
		tap("开单");
		keys(SCANNER, COLA, 0);
		keys(SCANNER, BREAD, 0);
		keys(KEYBOARD, "5", NUM_LOCK);
		saysSoon("金额不足");
		keys(KEYBOARD, "20", NUM_LOCK);
		saysSoon("现金收款：20元,找零：10.5元");
		JSONObject pay = stored(0).getJSONObject("pay_info");
		assertEquals(1, pay.getInt("pay_method"));
		assertEquals(10.5, pay.getDouble("pay_cash_return"), 0);
		assertEquals(19, shop.table("products").getJSONArray(0).getInt(12)); // one 可乐 left the stock
		untilHolds("the paid order", () -> "付款成功，谢谢光临！".equals(text(R.id.text_message)));
		tap("打印");
		saysSoon("打印成功！");
		assertEquals(3, server.lastCall(50, 0).getInt("print_mode"));
		String no = stored(0).getString("agr_no");
		untilHolds("the bill at the printer", () -> new String(printer.bytes()).contains(no));
		printer.close();
	}

	@Test
	public void scannedCashCodePaysItsValue() throws Exception {
		openCashRegister();
		compact();
		// the scanner screen's "现金 20元" code
		KuaimaBaseApplication.theOne.setScannerVar("cash_20", "990020", null);
		untilHolds("the cash code set", () -> "990020".equals(KuaimaBaseApplication.theOne.getScannerVar("cash_20", "")));
		tap("开单");
		keys(SCANNER, COLA, 0);
		keys(SCANNER, "990020", 0);
		saysSoon("现金收款：20元,找零：16.5元");
		assertEquals(16.5, stored(0).getJSONObject("pay_info").getDouble("pay_cash_return"), 0);
	}

	@Test
	public void weixinAlipayAndPayCodesWaitForTheirMoney() throws Exception {
		openCashRegister();
		compact();
		tap("开单");
		keys(SCANNER, COLA, 0);
		tap("支付");
		PopupWindow popup = org.robolectric.util.ReflectionHelpers.getField(front, "popup");
		popup.getContentView().findViewById(R.id.btn_weixin_pay).performClick();
		untilHolds("the payment asked", () -> stored(0).has("pay_request"));
		assertFalse(stored(0).has("pay_info"));
		// the customer paid: WeChat tells the server, which tells the screen (101)
		OrderRpcs.confirmPayment(server, shop, stored(0).getInt("agr_id"));
		untilHolds("the paid order", () -> "付款成功，谢谢光临！".equals(text(R.id.text_message)));
		assertEquals(70, stored(0).getJSONObject("pay_info").getInt("pay_method"));
		tap("关闭");
		tap("开单");
		keys(SCANNER, BREAD, 0);
		keys(SCANNER, "134567890123456789", 0); // the customer's WeChat pay code
		saysSoon("收款中...");
		untilHolds("the pay code charged", () -> stored(1).has("pay_request"));
		assertEquals("134567890123456789", stored(1).getJSONObject("pay_request").getString("pay_code"));
		OrderRpcs.confirmPayment(server, shop, stored(1).getInt("agr_id"));
		untilHolds("the paid order", () -> order().isComplete());
		assertEquals(2, stored(1).getJSONObject("pay_info").getInt("pay_method"));
	}

	@Test
	public void paymentNoticeIsSpokenSentAndPaysTheOpenOrder() throws Exception {
		openCashRegister();
		compact();
		tap("开单");
		keys(SCANNER, COLA, 0);
		keys(SCANNER, BREAD, 0);
		// the cashier leaves the screen; Alipay's collection notice comes in
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(front);
		InstrumentationRegistry.getInstrumentation().callActivityOnStop(front);
		KuaimaService service = Robolectric.setupService(KuaimaService.class);
		Notification n = new Notification.Builder(RuntimeEnvironment.getApplication(), "pay")
				.setContentTitle("支付宝").setContentText("成功收款9.50元").build();
		AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
		e.setPackageName("com.eg.android.AlipayGphone");
		e.setParcelableData(n);
		service.onAccessibilityEvent(e);
		saysSoon("支付宝到账 9.5 元。");
		untilHolds("the order paid", () -> stored(0).has("pay_info"));
		assertEquals("9.50", server.lastCall(121, 1).getString("pay_value"));
		assertEquals(60, stored(0).getJSONObject("pay_info").getInt("pay_method"));
		saysSoon("支付宝收款：9.5元");
		assertTrue(shop.table("pay_notices").getJSONObject(0).getBoolean("used"));
	}

	@Test
	public void serverPushesReloadAppInfoAndMenuReplaceAndPayTheOrder() throws Exception {
		openCashRegister();
		shop.info.put("shop_name", "新店名");
		server.push(1, 1, "");
		untilHolds("the app info", () -> "新店名".equals(KuaimaBaseApplication.theOne.shop_info.optString("shop_name")));
		assertFalse(KuaimaBaseApplication.theOne.is_admin);
		MenuRpcs.addProduct(server, shop, 0, "牛奶", 5, "盒", ELSEWHERE, 10);
		server.push(3, 0, "");
		untilHolds("the menu", () -> KuaimaBaseApplication.theOne.menu.findProductByBarcode(ELSEWHERE) != null);
		shop.table("products").getJSONArray(2).put(1, "鲜牛奶");
		server.push(7, 0, "");
		untilHolds("the menu", () -> "鲜牛奶".equals(KuaimaBaseApplication.theOne.menu.findProductByBarcode(ELSEWHERE).optString("product_name")));
		// the admin's phone takes an order for the screen
		Device phone = new Device();
		phone.rpc(15, 0, new JSONObject().put("account", PHONE).put("password", PASSWORD).put("role", 10));
		int milk = shop.table("products").getJSONArray(2).getInt(0);
		JSONObject order = phone.rpc(32, 0, new JSONObject().put("agr_id", 0)
				.put("items", new JSONArray("[[" + milk + ",1,2,5,5,1,{},[],0,0]]"))).getJSONObject(2);
		server.push(101, 1, order);
		compact();
		untilHolds("the order on screen", () -> "¥10 / 2 / 1".equals(title()));
		// the phone saw the WeChat collection notice: the server tells the screen (103)
		phone.rpc(121, 1, new JSONObject().put("pay_method", 70).put("pay_value", "10"));
		untilHolds("the order paid", () -> stored(0).has("pay_info"));
		phone.close();
		untilHolds("the paid order", () -> "付款成功，谢谢光临！".equals(text(R.id.text_message)));
	}

	@Test
	public void outerOrderCancelRequestIsAgreed() throws Exception {
		openCashRegister();
		Device phone = new Device();
		phone.rpc(15, 0, new JSONObject().put("account", PHONE).put("password", PASSWORD).put("role", 10));
		int cola = shop.table("products").getJSONArray(0).getInt(0);
		phone.rpc(32, 0, new JSONObject().put("agr_id", 0).put("items", new JSONArray("[[" + cola + ",1,1,3.5,3.5,1,{},[],0,0]]")));
		phone.close();
		// the buyer of this online order asks to cancel it (25)
		server.push(101, 1, stored(0).put("out_trade_no", "W1").put("sod_status", 25));
		compact();
		untilHolds("the request on screen", () -> "同意".equals(text(R.id.btn_2)));
		tap("同意");
		answer(null);
		untilHolds("the cancel agreed", () -> stored(0).getInt("sod_status") == 90);
	}

	// ---- input devices as Android delivers their events ----

	static final Map<Character, Integer> KEYS = Map.of('+', KeyEvent.KEYCODE_PLUS, '-', KeyEvent.KEYCODE_MINUS,
			'*', KeyEvent.KEYCODE_STAR, '/', KeyEvent.KEYCODE_SLASH, '.', KeyEvent.KEYCODE_PERIOD,
			'1', KeyEvent.KEYCODE_1, '2', KeyEvent.KEYCODE_2, '8', KeyEvent.KEYCODE_8);

	/** The scanner, keyboard or mouse as Android knows it: an external device with its name. */
	static InputDevice device(int id) {
		return new InputDevice.Builder().setId(id).setName(id == SCANNER ? "扫码枪" : id == KEYBOARD ? "小键盘" : "USB Mouse")
				.setKeyboardType(id == MOUSE ? InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC : InputDevice.KEYBOARD_TYPE_ALPHABETIC)
				.setSources(InputDevice.SOURCE_KEYBOARD).setExternal(true).build();
	}

	static <T extends InputEvent> T from(int device, T e) {
		((ShadowInputEvent) Shadow.extract(e)).setDevice(device(device));
		return e;
	}

	/** The device types the text and Enter. */
	void keys(int device, String text, int meta) {
		for (char c : text.toCharArray())
			press(device, c >= '0' && c <= '9' ? KeyEvent.KEYCODE_0 + c - '0' : KEYS.get(c), meta);
		press(device, KeyEvent.KEYCODE_ENTER, meta);
		Launcher.run(400);
	}

	void press(int device, int code, int meta) {
		long t = SystemClock.uptimeMillis();
		for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
			front.dispatchKeyEvent(from(device, new KeyEvent(t, t, action, code, 0, meta, device, 0)));
		Launcher.run(50);
	}

	void mouseLeft() {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = from(MOUSE, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		e.setButtonState(MotionEvent.BUTTON_PRIMARY);
		front.dispatchTouchEvent(e);
		Launcher.run(50);
	}

	/** A mouse's right button reaches Android as the Back key. */
	void mouseRight() {
		press(MOUSE, KeyEvent.KEYCODE_BACK, 0);
	}

	List<String> spoken() {
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
	}

	void untilHolds(String what, Check ok) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!holds(ok)) {
			if (System.currentTimeMillis() > end)
				fail("waited for " + what + "; heard " + spoken());
			Launcher.run(50);
			front = Launcher.current(front);
		}
	}

	static boolean holds(Check c) {
		try {
			return c.ok();
		} catch (Exception e) {
			return false; // not there yet
		}
	}

	interface Check {
		boolean ok() throws Exception;
	}

	/** Taps the view showing the text (in a popup too), or the clickable view around it. */
	void tap(String text) {
		View v = find(front.getWindow().getDecorView(), text);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		if (v == null && popup != null && popup.isShowing())
			v = find(popup.getContentView(), text);
		assertNotNull("no view shows " + text + " on " + front.getClass().getSimpleName(), v);
		while (!v.hasOnClickListeners() && v.getParent() instanceof View)
			v = (View) v.getParent();
		v.performClick();
		Launcher.run(100);
	}

	String text(int id) {
		return ((TextView) front.findViewById(id)).getText().toString();
	}
}
