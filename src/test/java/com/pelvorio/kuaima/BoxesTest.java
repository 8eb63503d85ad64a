package com.pelvorio.kuaima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ContextMenu;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;

import com.pelvorio.comm.ui.webview.RichWebView;
import com.pelvorio.host.BluetoothBox;
import com.pelvorio.host.BoxRpcs;
import com.pelvorio.host.BtPrinter;
import com.pelvorio.host.Device;
import com.pelvorio.host.Launcher;
import com.pelvorio.host.MenuRpcs;
import com.pelvorio.host.State;
import com.pelvorio.host.VendingBox;
import com.pelvorio.kuaima.common.KuaimaJSInterface;
import com.pelvorio.kuaima.main.MainActivity;
import com.pelvorio.kuaima.setup.device.CamerasActivity;
import com.pelvorio.kuaima.setup.device.DeviceInfoActivity;
import com.pelvorio.kuaima.setup.device.DoorlogsActivity;
import com.pelvorio.kuaima.setup.device.ScreenActivity;
import com.pelvorio.kuaima.setup.device.ScreensActivity;
import com.pelvorio.kuaima.setup.device.SelectRemoteBluetoothDeviceActivity;
import com.pelvorio.kuaima.setup.device.SelfShopActivity;
import com.pelvorio.kuaima.setup.device.VendingMachineActivity;
import com.pelvorio.kuaima.setup.device.VendingMachineBuyCodeActivity;
import com.pelvorio.kuaima.setup.device.VendingMachinesActivity;
import com.pelvorio.kuaima.setup.device.WebCameraActivity;
import com.pelvorio.kuaima.setup.device.local_server.EthernetSetupActivity;
import com.pelvorio.kuaima.setup.device.local_server.LocalServerBTSetupActivity;
import com.pelvorio.kuaima.setup.device.local_server.LocalServerRemoteSetupActivity;
import com.pelvorio.kuaima.setup.device.local_server.LogActivity;
import com.pelvorio.kuaima.setup.device.local_server.WifiListActivity;
import com.pelvorio.kuaima.setup.device.local_server.WifiSetupActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;

/** Device jobs with stand-ins: self-service screens, vending machines, self shop, cameras, local server box. */
@Config(qualifiers = "h1200dp", shadows = BtPrinter.Shadow.class)
public class BoxesTest extends AppTest {
	State.Shop shop;
	DeviceInfoActivity hub;

	/** The admin's shop on the stand-in (business category set, licence valid). */
	State.Shop newShop() throws Exception {
		shop = server.state.addShop(server.state.addAccount(PHONE, PASSWORD), "测试店");
		shop.info.put("bsns_cate", 1);
		server.state.setLicenceValid(shop, true);
		return shop;
	}

	/** Logs in as the shop's admin (a new shop unless set up), opens the device hub and taps the row. */
	void openDevice(String row) throws Exception {
		if (shop == null)
			newShop();
		startApp();
		login(PHONE, PASSWORD);
		waitFor(MainActivity.class, 10000);
		click("设置");
		tap("设备管理");
		hub = waitFor(DeviceInfoActivity.class, 5000);
		if (row != null)
			tap(row);
	}

	/** Back on the device hub, taps the row again. */
	void reopen(String row) {
		front = hub;
		tap(row);
	}

	/** Answers the dialog in front: types the text when it asks for one, then taps the button. */
	void answer(String text, String button) {
		Launcher.run(100);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no dialog", d);
		if (text != null)
			((EditText) d.findViewById(com.pelvorio.common.R.id.text)).setText(text);
		for (int b : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL})
			if (d.getButton(b) != null && button.contentEquals(d.getButton(b).getText())) {
				d.getButton(b).performClick();
				Launcher.run(200);
				return;
			}
		fail("no button " + button);
	}

	boolean shows(String text) {
		return find(front.getWindow().getDecorView(), text) != null;
	}

	void untilShows(String text) {
		until(text + " on " + front.getClass().getSimpleName(), () -> {
			front = Launcher.current(front);
			return shows(text);
		});
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Taps the header's right button (add, refresh, menu). */
	void headerRight() {
		front.findViewById(R.id.header_right).performClick();
		Launcher.run(100);
	}

	/** A self-service screen invited with a code the admin types on the screens list, then logged in. */
	Device boundScreen() throws Exception {
		ScreensActivity list = waitFor(ScreensActivity.class, 5000);
		Device screen = new Device();
		String code = screenInvite(screen);
		shadowOf(list).clickMenuItem(2);
		answer(code, "确定");
		until("the screen bound", () -> "添加成功！".equals(toast()));
		screenLogsIn(screen, 1);
		return screen;
	}

	/** A bound screen with a Bluetooth device near it, its row tapped on the screens list. */
	Device boundScreenNear(String address, String name, int deviceClass, String pin) throws Exception {
		openDevice("自助收银机");
		Device screen = boundScreen();
		BoxRpcs.nearScreen(shop, 1, address, name, deviceClass, pin);
		reopen("自助收银机");
		waitFor(ScreensActivity.class, 5000);
		untilShows("在线");
		tap("收银台1");
		return screen;
	}

	/** Taps the button of the popup shown over the screen. */
	void popupTap(int id) {
		front.findViewById(id).performClick();
		Launcher.run(100);
	}

	/** The shop's local server screen with the box bound by its number (a box the cloud knows). */
	JSONObject boundBox() throws Exception {
		JSONObject dvc = BoxRpcs.addBox(server.state, "BOX001", "00:11:22:33:44:66", "ShopWifi", "Guest");
		openDevice("本地服务器");
		waitFor(LocalServerRemoteSetupActivity.class, 5000);
		untilShows("添加");
		tap("添加");
		answer("BOX001", "确定");
		untilShows("在线");
		return dvc;
	}

	/** The bound box, reached over Bluetooth from the local server screen's menu. */
	LocalServerBTSetupActivity overBluetooth(JSONObject dvc) throws Exception {
		new BluetoothBox(server.state, dvc);
		headerRight();
		popupTap(R.id.btn_search);
		return waitFor(LocalServerBTSetupActivity.class, 10000);
	}

	/** A second app as a self-service screen: asks for an invite code, which the admin enters. */
	String screenInvite(Device screen) throws Exception {
		return screen.rpc(18, 11, new JSONObject()).getString(1);
	}

	/** The invited screen logs in with the token the server gave it. */
	void screenLogsIn(Device screen, int screen_id) throws Exception {
		JSONObject row = shop.table("screens").getJSONObject(screen_id - 1);
		assertEquals(0, screen.rpc(4, 0, new JSONObject().put("account", PHONE).put("token", row.getString("token"))
				.put("space", shop.space).put("role", 11).put("dvc_no", "SCREEN-" + screen_id)).getInt(0));
	}

	@Test
	public void screensInvitedByCodeShowOnlineAndUnbind() throws Exception {
		openDevice("自助收银机");
		waitFor(ScreensActivity.class, 5000);
		untilShows("尚没有设备。");
		Device screen = boundScreen();
		reopen("自助收银机");
		waitFor(ScreensActivity.class, 5000);
		untilShows("在线");
		assertTrue(shows("收银台1"));
		longTap("收银台1", 1, 3);
		answer(null, "是");
		untilShows("未绑定");
		assertFalse(shop.table("screens").getJSONObject(0).optBoolean("binded"));
		screen.close();
	}

	@Test
	public void screenRenamedFromItsRow() throws Exception {
		newShop().table("screens").put(new JSONObject().put("id", 1).put("name", "收银台1"));
		openDevice("自助收银机");
		waitFor(ScreensActivity.class, 5000);
		untilShows("收银台1");
		longTap("收银台1", 1, 1);
		answer("前台", "确定");
		untilShows("前台");
		assertEquals("前台", shop.table("screens").getJSONObject(0).getString("name"));
	}

	@Test
	public void devicesBoughtFromTheScreensListMakeADeviceBill() throws Exception {
		openDevice("自助收银机");
		ScreensActivity list = waitFor(ScreensActivity.class, 5000);
		shadowOf(list).clickMenuItem(3);
		PickersTest.settle();
		View popup = ((android.widget.PopupWindow) org.robolectric.util.ReflectionHelpers.getField(list, "popup")).getContentView();
		find(popup, "扫码枪").performClick();
		find(popup, "确定").performClick();
		Launcher.run(100);
		android.widget.ListView rows = waitFor(com.pelvorio.kuaima.setup.supplier.BuyerAddressActivity.class, 5000).findViewById(R.id.listview);
		String[] address = {"李四", "13700000000", "人民路1号"};
		for (int i = 0; i < 3; i++)
			((EditText) rows.getChildAt(i).findViewById(R.id.edit_text)).setText(address[i]);
		headerRight();
		back(list);
		until("the device bill", () -> "提交成功！".equals(toast()));
		JSONObject bill = shop.table("app_orders").getJSONObject(0);
		assertEquals("自助收银机|扫码枪|人民路1号", bill.getJSONArray("items").getJSONObject(0).getString("item_name") + "|"
				+ bill.getJSONArray("items").getJSONObject(1).getString("item_name") + "|" + bill.getJSONObject("address").getString("address"));
		assertEquals(1400, bill.getDouble("bill_amount"), 0.001);
	}

	@Test
	public void screenCodeIsTypedOnTheNumberPad() throws Exception {
		openDevice("自助收银机");
		ScreensActivity list = waitFor(ScreensActivity.class, 5000);
		Device screen = new Device();
		String code = screenInvite(screen);
		shadowOf(list).clickMenuItem(2);
		EditText et = ShadowAlertDialog.getLatestAlertDialog().findViewById(com.pelvorio.common.R.id.text);
		for (KeyEvent k : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(code.toCharArray()))
			et.dispatchKeyEvent(k);
		answer(null, "确定");
		until("the screen bound", () -> "添加成功！".equals(toast()));
		assertTrue(shop.table("screens").getJSONObject(0).getBoolean("binded"));
		screen.close();
	}

	@Test
	public void screenInstallsAndConnectsASpeakerNearTheScreen() throws Exception {
		Device screen = boundScreenNear("11:22:33:44:55:01", "小音箱", 0x400, "");
		ScreenActivity detail = waitFor(ScreenActivity.class, 5000);
		untilShows("未安装");
		tap("安装");
		waitFor(SelectRemoteBluetoothDeviceActivity.class, 5000);
		untilShows("小音箱");
		tap("小音箱");
		answer("1234", "确定");
		until("pairing refused", () -> "配对失败，配对码错误".equals(toast()));
		tap("小音箱");
		answer(null, "确定");
		untilShows("已配对的设备");
		tap("小音箱");
		back(detail);
		untilShows("小音箱 (未连接)");
		assertEquals("11:22:33:44:55:01", shop.sys_vars.getJSONObject("app").getJSONObject("kuaima").getJSONObject("screen_1")
				.getJSONObject("speaker").getString("speaker_address"));
		tap("连接");
		untilShows("小音箱 (已连接)");
		screen.close();
	}

	@Test
	public void screenInstallsABluetoothKeyboardNearTheScreen() throws Exception {
		Device screen = boundScreenNear("11:22:33:44:55:02", "小键盘", 0x500, "0000");
		ScreenActivity detail = waitFor(ScreenActivity.class, 5000);
		untilShows("蓝牙键盘");
		View row = find(detail.getWindow().getDecorView(), "蓝牙键盘");
		while (!(row.getParent() instanceof AdapterView))
			row = (View) row.getParent();
		row.findViewById(R.id.btn2).performClick();
		waitFor(SelectRemoteBluetoothDeviceActivity.class, 5000);
		untilShows("小键盘");
		tap("小键盘");
		answer(null, "确定");
		untilShows("已配对的设备");
		tap("小键盘");
		back(detail);
		untilShows("小键盘 (未连接)");
		assertEquals("11:22:33:44:55:02", shop.sys_vars.getJSONObject("app").getJSONObject("kuaima").getJSONObject("screen_1")
				.getJSONObject("keyboard").getString("keyboard_address"));
		screen.close();
	}

	@Test
	public void fixedVendingMachineAtItsAddressVendsFromATrack() throws Exception {
		VendingBox box = new VendingBox(2);
		openDevice("自动售货机");
		VendingMachinesActivity list = waitFor(VendingMachinesActivity.class, 5000);
		untilShows("尚没有售货机。");
		shadowOf(list).clickMenuItem(2);
		answer(box.address(), "确定");
		untilShows("空闲");
		tap(box.address());
		waitFor(VendingMachineActivity.class, 5000);
		untilShows("尚未定义轨道");
		headerRight();
		answer("10", "确定");
		untilShows("货道1");
		assertEquals("10", text(R.id.listview, R.id.tv_value));
		longTap("货道1", Menu.FIRST, 1);
		until("the product vended", () -> "出货成功！".equals(toast()));
		assertEquals(java.util.Arrays.asList(0), box.vended);
		box.close();
	}

	@Test
	public void mobileVendingMachineTracksAreStockedAndVendThroughTheCloud() throws Exception {
		JSONArray cola = MenuRpcs.addProduct(server, newShop(), 0, "可乐", 3.5, "瓶", "6901234567892", 20);
		shop.table("avm_devices").put(new JSONObject().put("avm_no", "AVM001").put("online", true));
		openDevice("自动售货机");
		VendingMachinesActivity list = waitFor(VendingMachinesActivity.class, 5000);
		shadowOf(list).clickMenuItem(1);
		answer("AVM001", "确定");
		untilShows("在线");
		tap("AVM001");
		waitFor(VendingMachineActivity.class, 5000);
		headerRight();
		answer("10", "确定");
		untilShows("货道1");
		longTap("货道1", Menu.FIRST, 3);
		edit("product_id", cola.getInt(0));
		untilShows("可乐");
		longTap("货道1", Menu.FIRST, 4);
		answer("6", "确定");
		untilShows("6/10");
		longTap("货道1", Menu.FIRST, 1);
		until("the product vended", () -> "出货成功！".equals(toast()));
		assertEquals(1, shop.table("avm_devices").getJSONObject(0).getInt("vends"));
	}
	@Test
	public void vendingMachineBuyCodeShowsAsQrCode() throws Exception {
		openDevice("自动售货机");
		VendingMachinesActivity list = waitFor(VendingMachinesActivity.class, 5000);
		shadowOf(list).clickMenuItem(1);
		answer("AVM001", "确定");
		untilShows("AVM001");
		longTap("AVM001", 1, 5);
		VendingMachineBuyCodeActivity code = waitFor(VendingMachineBuyCodeActivity.class, 5000);
		// the shown screen's window gets the focus, as on a device
		((ShadowViewRootImpl) Shadow.extract(code.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
		until("the QR code", () -> ((ImageView) code.findViewById(R.id.iv_barcode)).getDrawable() != null);
		assertEquals(0, server.lastCall(97, 2).getInt("avm_id"));
	}

	@Test
	public void editedVendingMachineCodeReplacesTheOldOne() throws Exception {
		openDevice("自动售货机");
		VendingMachinesActivity list = waitFor(VendingMachinesActivity.class, 5000);
		shadowOf(list).clickMenuItem(1);
		answer("AVM001", "确定");
		untilShows("AVM001");
		longTap("AVM001", 1, 1);
		answer("AVM002", "确定");
		untilShows("AVM002");
		assertFalse(shows("AVM001"));
		JSONArray stored = new JSONArray(shop.sys_vars.getJSONObject("app").getJSONObject("kuaima").getJSONObject("avm").getString("list"));
		assertEquals(1, stored.length());
	}

	@Test
	public void selfShopDisplayIsAddedThenLocksSwitchesAndLogsTheDoor() throws Exception {
		openDevice("屏显");
		SelfShopActivity page = waitFor(SelfShopActivity.class, 5000);
		untilShows("未安装,未上线");
		Device display = new Device();
		// 添加 scans the display's QR code: its text arrives as the scan result
		page.onScanned(screenInvite(display));
		until("the display added", page::isFinishing);
		screenLogsIn(display, 1);
		reopen("屏显");
		waitFor(SelfShopActivity.class, 5000);
		untilShows("已安装,已上线");
		assertEquals("已上锁,门已关,无人", text(R.id.door_status_group, R.id.tv_info));
		tap("解锁");
		untilShows("已解锁,门已关,无人");
		front.findViewById(R.id.switch1).findViewById(R.id.btn).performClick();
		until("switch 1 on", () -> "已打开".equals(text(R.id.switch1, R.id.tv_info)));
		tap("日志");
		waitFor(DoorlogsActivity.class, 5000);
		until("the door log", () -> text(android.R.id.content, R.id.tv_log).matches("(?s).* 解锁\n.* 开关1打开"));
		display.close();
	}

	@Test
	public void camerasListPlaysLiveInTheWebCameraPage() throws Exception {
		openDevice("网络摄像头");
		waitFor(CamerasActivity.class, 5000);
		untilShows("尚没有摄像头。");
		headerRight();
		answer("C12345", "确定");
		answer(null, "确定");
		untilShows("摄像头1");
		tap("摄像头1");
		WebView web = waitFor(WebCameraActivity.class, 5000).findViewById(R.id.webbiew);
		assertEquals("http://www.server.example:90/kuaima/ys.html", shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		assertEquals("javascript:window.live('C12345','hd','YOUR\\u005fACCESS\\u005fTOKEN');", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void sellingPagePlaysBackACameraRecording() throws Exception {
		newShop().sys_vars.put("app", new JSONObject().put("kuaima", new JSONObject().put("camera",
				new JSONObject().put("list", "[{\"cmr_name\":\"门口\",\"cmr_device_id\":\"C12345\"}]"))));
		startApp();
		login(PHONE, PASSWORD);
		waitFor(MainActivity.class, 10000);
		click("收银");
		RichWebView selling = front.findViewById(R.id.webbiew);
		((KuaimaJSInterface) selling.jsInterface).playback("C12345", "2025-01-02 10:00:00");
		WebView web = waitFor(WebCameraActivity.class, 5000).findViewById(R.id.webbiew);
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		assertEquals("javascript:window.playback('C12345','','YOUR\\u005fACCESS\\u005fTOKEN','2025\\u002d01\\u002d02\\u002010\\u003a00\\u003a00','');",
				shadowOf(web).getLastLoadedUrl());
	}
	@Test
	public void localServerBoundThroughTheCloudChecksOutAndStarts() throws Exception {
		JSONObject box = boundBox().getJSONObject("box_info");
		assertEquals("云服", text(R.id.run_mode_group, R.id.tv_info));
		tap("签出");
		answer(null, "是");
		until("the box checked out", () -> box.optBoolean("has_checked_out"));
		tap("刷新");
		untilShows("私服+云访");
		assertEquals("未运行", text(R.id.running_status_group, R.id.tv_info));
		tap("启动");
		answer(null, "是");
		until("the box running", () -> box.optInt("running_status") == 2);
		tap("刷新");
		untilShows("运行中");
	}

	@Test
	public void localServerJoinsAWifiNetworkThroughTheCloud() throws Exception {
		JSONObject box = boundBox().getJSONObject("box_info");
		headerRight();
		popupTap(R.id.btn_wifi_setup);
		waitFor(WifiSetupActivity.class, 5000);
		tap("Wifi模式");
		edit("name", "wlan_mode", "value", "join");
		tap("Wifi名称");
		edit("name", "wlan_join_bssid", "value", "00:00:00:00:01:01");
		tap("Wifi密码");
		edit("name", "wlan_join_password", "value", "secret");
		tap("确定");
		until("the box on the network", () -> "ShopWifi".equals(box.optString("wlan_join_ssid")));
		assertEquals("join", box.getString("wlan_mode"));
		assertTrue(front.isFinishing());
	}

	@Test
	public void localServerHotspotKeepsItsNameWhenOnlyThePasswordChanges() throws Exception {
		JSONObject box = boundBox().getJSONObject("box_info");
		headerRight();
		popupTap(R.id.btn_wifi_setup);
		waitFor(WifiSetupActivity.class, 5000);
		untilShows("快码收银");
		tap("热点密码");
		edit("name", "wlan_hotspot_password", "value", "newpass99");
		tap("确定");
		until("the new password", () -> "newpass99".equals(box.optString("wlan_hotspot_password")));
		assertEquals("快码收银", box.getString("wlan_hotspot_name"));
	}

	@Test
	public void localServerOverBluetoothChecksOutStartsAndShowsItsLog() throws Exception {
		JSONObject dvc = boundBox();
		overBluetooth(dvc);
		untilShows("本地服务器（蓝牙）");
		tap("签出");
		answer(null, "是");
		untilShows("未运行");
		tap("启动");
		answer(null, "是");
		untilShows("运行中");
		assertEquals(2, dvc.getJSONObject("box_info").getInt("running_status"));
		tap("日志");
		waitFor(LogActivity.class, 5000);
		assertTrue(text(android.R.id.content, R.id.tv_log).matches("(?s).* 签出\n.* 启动服务"));
	}

	@Test
	public void boxOverBluetoothSetsItsEthernetAndJoinsFromItsWifiList() throws Exception {
		JSONObject dvc = boundBox();
		LocalServerBTSetupActivity bt = overBluetooth(dvc);
		headerRight();
		popupTap(R.id.btn_ethernet_setup);
		waitFor(EthernetSetupActivity.class, 5000);
		tap("IP模式");
		edit("name", "etho_ip_mode", "value", "static");
		tap("网口IP");
		edit("name", "etho_ip_address", "value", "127.0.0.5");
		tap("确定");
		until("the box's static address", () -> "127.0.0.5".equals(dvc.optJSONObject("box_info").optString("etho_static_ip")));
		front = bt;
		bt.Goto(WifiListActivity.class, false, null, 0);
		WifiListActivity list = waitFor(WifiListActivity.class, 5000);
		untilShows("Guest");
		View row = find(list.getWindow().getDecorView(), "ShopWifi");
		RoboMenuItem join = new RoboMenuItem(1) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(row, 0, 0);
			}
		};
		list.onContextItemSelected(join);
		answer("secret", "确定");
		until("the box on the network", () -> "ShopWifi".equals(dvc.optJSONObject("box_info").optString("wlan_join_ssid")));
		shadowOf(list).clickMenuItem(1);
		untilShows("已连接 ");
	}

	@Test
	public void boxStateTextsFollowTheBox() throws Exception {
		JSONObject box = boundBox().getJSONObject("box_info");
		String[] modes = {"私服", "私服+云访", "云服"};
		for (int m = 0; m < 3; m++) {
			box.put("runMode", m);
			tap("刷新");
			int mode = m;
			until("run mode " + m, () -> modes[mode].equals(text(R.id.run_mode_group, R.id.tv_info)));
		}
		String[] states = {"未运行", "启动中", "运行中", "签入中", "签出中", "升级中"};
		for (int st = 0; st < states.length; st++) {
			box.put("running_status", st);
			tap("刷新");
			int state = st;
			until("running status " + st, () -> states[state].equals(text(R.id.running_status_group, R.id.tv_info)));
		}
		box.put("wlan_mode", "join");
		String[] wifi = {"关闭中...", "已关闭", "开启中...", "已开启", "状态未知"};
		for (int w = 0; w < wifi.length; w++) {
			box.put("wifi_state", w);
			tap("刷新");
			int state = w;
			until("wifi state " + w, () -> wifi[state].equals(text(R.id.wifi_join_enabled_group, R.id.tv_info)));
		}
	}
}
