package com.pelvorio.kuaima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvorio.host.Launcher;
import com.pelvorio.host.ProductRpcs;
import com.pelvorio.host.State;
import com.pelvorio.host.SupplierRpcs;
import com.pelvorio.kuaima.main.MainActivity;
import com.pelvorio.kuaima.setup.WebPayActivity;
import com.pelvorio.kuaima.setup.app.AppInfoActivity;
import com.pelvorio.kuaima.setup.device.ScreensActivity;
import com.pelvorio.kuaima.setup.supplier.AppBillActivity;
import com.pelvorio.kuaima.setup.supplier.AppBillsActivity;
import com.pelvorio.kuaima.setup.supplier.BuyCartActivity;
import com.pelvorio.kuaima.setup.supplier.BuyerAddressActivity;
import com.pelvorio.kuaima.setup.supplier.ConfirmOrderActivity;
import com.pelvorio.kuaima.setup.supplier.SupplierActivity;
import com.pelvorio.kuaima.setup.supplier.SuppliersActivity;
import com.pelvorio.kuaima.setup.supplier.VouchersActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class SuppliersTest extends ShopTestBase {
	static final String SUPPLIER = "13900000001";
	State.Shop supplier;
	int cola, rice;

	void login(boolean linked) throws Exception {
		login(linked, null);
	}

	/**
	 * A supplier with a folder 饮料 (可乐 3.5) and 大米 50 on its menu; the admin of a purchasing
	 * shop (its buyer address saved, if given) logs in.
	 */
	void login(boolean linked, JSONObject address) throws Exception {
		supplier = SupplierRpcs.addSupplier(server, SUPPLIER, "好货批发");
		cola = ProductRpcs.product(server.state, supplier, ProductRpcs.folder(server.state, supplier, 0, "饮料"), "可乐", 3.5, "瓶").getInt(0);
		rice = ProductRpcs.product(server.state, supplier, 0, "大米", 50, "袋").getInt(0);
		shop = server.state.addShop(server.state.addAccount(PHONE, PASSWORD), "测试店");
		shop.info.put("bsns_cate", 1).put("ecommerce_type", 2);
		server.state.setLicenceValid(shop, true);
		if (address != null)
			shop.sys_vars.put("app", new JSONObject().put("kuaima", new JSONObject().put("buyer",
					new JSONObject().put("address_info", address.toString()))));
		if (linked)
			shop.table("suppliers").put(new JSONObject().put("cop_id", 1).put("cop_name", "好货批发")
					.put("cop_kuaima_no", SUPPLIER).put("space", supplier.space));
		startApp();
		login(PHONE, PASSWORD);
		next(MainActivity.class);
	}

	/** From the main screen's setup tab, the supplier list. */
	SuppliersActivity suppliers() {
		press(front.findViewById(R.id.btn_menu_setup));
		tap("云供应链");
		return next(SuppliersActivity.class);
	}

	@Test
	public void suppliersAreAddedOpenedAndDeleted() throws Exception {
		login(false);
		suppliers();
		see("加入云供应链，实现线上采购和销售。|添加供应商|");
		tap("添加供应商");
		answer(SUPPLIER);
		assertEquals("您确定要添加供应商[好货批发]吗？", dialog());
		answer(null);
		see("好货批发|");
		assertEquals(SUPPLIER, shop.table("suppliers").getJSONObject(0).getString("cop_kuaima_no"));
		tap("好货批发");
		next(AppBillsActivity.class);
		assertEquals(SUPPLIER, server.lastCall(120, 6).getString("supplier_no"));
		front.finish();
		next(SuppliersActivity.class);
		menuOn("好货批发", 3);
		assertEquals("您确定要删除[好货批发]吗？", dialog());
		answer(null);
		toastIs("删除成功");
		assertEquals(0, shop.table("suppliers").length());
		see("添加供应商|");
	}

	/** The view of the id in the list row that shows the text. */
	android.view.View row(String text, int id) {
		android.view.View v = find(front.getWindow().getDecorView(), text);
		while (!(v.getParent() instanceof android.widget.AdapterView))
			v = (android.view.View) v.getParent();
		return v.findViewById(id);
	}

	/** The button that shows the text. */
	static android.view.View button(android.view.View v, String text) {
		if (v instanceof android.widget.Button && text.contentEquals(((android.widget.Button) v).getText()))
			return v;
		for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
			android.view.View b = button(((android.view.ViewGroup) v).getChildAt(i), text);
			if (b != null)
				return b;
		}
		return null;
	}

	void press(android.view.View v) {
		v.performClick();
		Launcher.run(300);
	}

	void pressButton(String text) {
		press(button(front.getWindow().getDecorView(), text));
	}

	/** Waits until the screen in front shows each of the texts (each a run of "|"-ended texts). */
	void see(String... parts) {
		long end = System.currentTimeMillis() + 5000;
		String t = texts();
		while (!containsAll(t, parts) && System.currentTimeMillis() < end)
			t = texts();
		assertTrue(t, containsAll(t, parts));
	}

	static boolean containsAll(String t, String... parts) {
		for (String p : parts)
			if (!t.contains(p))
				return false;
		return true;
	}

	/** Waits until the latest toast is the text. */
	void toastIs(String text) {
		long end = System.currentTimeMillis() + 5000;
		while (!text.equals(toast()) && System.currentTimeMillis() < end)
			Launcher.run(50);
		assertEquals(text, toast());
	}

	/** From the linked supplier's bills, a new purchase. */
	void cart() {
		suppliers();
		tap("好货批发");
		next(AppBillsActivity.class);
		rightMenu();
		next(BuyCartActivity.class);
	}

	@Test
	public void purchaseIsPlacedFromTheSupplierMenuAndHandedBackToTheBills() throws Exception {
		login(true);
		cart();
		see("饮料|", "大米|¥：50/袋|");
		press(row("大米", R.id.btn_check));
		press(row("大米", R.id.btn_add));
		see("大米|¥：50/袋|2|", "¥100|.00|");
		tap("饮料");
		press(row("可乐", R.id.btn_check));
		see("¥103|.50|");
		((BuyCartActivity) front).onBackspace();
		see("饮料|1|");
		tap("结算");
		next(ConfirmOrderActivity.class);
		see("商户名称|好货批发|收货人信息|订单信息|订单金额|¥103.50|大米|¥50 * 2袋|100.00|");
		tap("确认提交");
		toastIs("收货人信息不能为空");
		android.view.View v = front.findViewById(R.id.tv_receiver);
		while (!v.hasOnClickListeners())
			v = (android.view.View) v.getParent();
		press(v);
		next(BuyerAddressActivity.class);
		android.widget.ListView list = front.findViewById(R.id.listview);
		String[] address = {"李四", "13700000000", "人民路1号"};
		for (int i = 0; i < 3; i++)
			((android.widget.EditText) list.getChildAt(i).findViewById(R.id.edit_text)).setText(address[i]);
		rightMenu();
		next(ConfirmOrderActivity.class);
		see("李四|13700000000|人民路1号|");
		tap("确认提交");
		see("支付宝|微信支付|");
		assertFalse(texts(), texts().contains("余额支付"));
		tap("支付宝");
		next(AppBillsActivity.class);
		assertEquals("下单成功！", dialog());
		answer(null);
		see("待付款|共有3件商品，合计：|¥: 103.50|");
		JSONObject bill = shop.table("app_orders").getJSONObject(0);
		assertEquals(103.5, bill.getDouble("bill_amount"), 0.001);
		assertEquals("alipay_wap", bill.getString("bill_create_by"));
		assertEquals("李四", bill.getJSONObject("address").getString("buyer"));
		assertEquals(SUPPLIER, bill.getString("supplier_no"));
	}

	@Test
	public void billsAreViewedPaidAndDeletedButNeverPaidByThemselves() throws Exception {
		login(true);
		JSONObject wx = SupplierRpcs.placeOrder(server, shop, SUPPLIER, "weixin_app", rice, 2);
		JSONObject ali = SupplierRpcs.placeOrder(server, shop, SUPPLIER, "alipay_app", cola, 4);
		SupplierRpcs.markPaid(server, shop, SupplierRpcs.placeOrder(server, shop, SUPPLIER, "weixin_app", rice, 1).getString("bill_no"));
		suppliers();
		tap("好货批发");
		next(AppBillsActivity.class);
		see("待付款|共有2件商品，合计：|¥: 100.00|", "待付款|共有4件商品，合计：|¥: 14.00|");
		assertFalse(texts(), texts().contains("已付款"));
		tap("已完成");
		see("已付款|共有1件商品，合计：|¥: 50.00|");
		assertFalse(texts(), texts().contains("待付款"));
		tap("进行中");
		tap("查看");
		next(AppBillActivity.class);
		see("订单详情|大米|50 * 2|去支付|");
		grant("android.permission.QUERY_ALL_PACKAGES");
		tap("去支付");
		// the WeChat app is not installed here, so the pay request goes nowhere
		toastIs("启动支付失败！");
		assertEquals(wx.getString("bill_no"), server.lastCall(109, 0).getString("bill_no"));
		front.finish();
		next(AppBillsActivity.class);
		tap("删除订单");
		assertEquals("您确定要删除此订单吗？", dialog());
		answer(null);
		assertFalse(texts(), texts().contains("共有2件商品"));
		tap("付款");
		WebPayActivity pay = next(WebPayActivity.class);
		String url = pay.getIntent().getStringExtra("url");
		assertTrue(url, url.contains("bill_no=" + ali.getString("bill_no")) && url.endsWith("&amount=14"));
		assertEquals(2, shop.table("app_orders").length());
		assertEquals(10, shop.table("app_orders").getJSONObject(0).getInt("bill_status"));
	}

	@Test
	public void billDetailShowsDecimalPrices() throws Exception {
		login(true);
		int juice = ProductRpcs.product(server.state, supplier, 0, "果汁", 4.5, "瓶").getInt(0);
		SupplierRpcs.placeOrder(server, shop, SUPPLIER, "alipay_app", juice, 3);
		suppliers();
		tap("好货批发");
		next(AppBillsActivity.class);
		tap("查看");
		next(AppBillActivity.class);
		see("订单详情|果汁|4.5 * 3|");
	}

	@Test
	public void supplierIsRenamedOnItsEditScreen() throws Exception {
		login(true);
		suppliers();
		menuOn("好货批发", 2);
		next(SupplierActivity.class);
		see("供应商名称:|好货批发|供应商账号:|" + SUPPLIER + "|");
		type("供应商名称:", "好货总店");
		rightMenu();
		next(SuppliersActivity.class);
		see("好货总店|");
		assertEquals("好货总店", shop.table("suppliers").getJSONObject(0).getString("cop_name"));
	}

	@Test
	public void vouchersAreSplitIntoUnusedUsedAndExpired() throws Exception {
		login(false);
		SupplierRpcs.addVoucher(server, shop, 10, "2099-12-31 00:00:00", null);
		SupplierRpcs.addVoucher(server, shop, 20, "2099-12-31 00:00:00", "2026-01-05 10:00:00");
		SupplierRpcs.addVoucher(server, shop, 30, "2020-01-01 00:00:00", null);
		open("app_info", AppInfoActivity.class);
		see("我的抵用券|1张可用|");
		tap("我的抵用券");
		next(VouchersActivity.class);
		see("抵用券 ¥10.0|来源：", "分享奖励|有效期: 2099-12-31|");
		assertFalse(texts(), texts().contains("¥20.0") || texts().contains("¥30.0"));
		tap("已使用");
		see("抵用券 ¥20.0|有效期: 2099-12-31|来源：", "使用：2026-01-05|");
		tap("已过期");
		see("抵用券 ¥30.0|");
		assertFalse(texts(), texts().contains("¥10.0"));
	}

	@Test
	public void aVoucherWithoutValidDateIsListedAsUnused() throws Exception {
		login(false);
		SupplierRpcs.addVoucher(server, shop, 10, null, null);
		open("app_info", AppInfoActivity.class);
		tap("我的抵用券");
		next(VouchersActivity.class);
		see("抵用券 ¥10.0|来源：", "分享奖励|有效期: |");
	}

	@Test
	public void buyDevicePopupAddsPostageBelowTheFreeLimit() throws Exception {
		login(false);
		open("screens", ScreensActivity.class);
		front.onOptionsItemSelected(new RoboMenuItem(3));
		see("选购收银设备|收银机|自助收银机|桌面收银机|配件|扫码枪|小票打印机|¥：1280|");
		pressButton("自助收银机");
		see("|¥：0|");
		pressButton("扫码枪");
		see("|¥：130 (含邮费10元)|");
		pressButton("小票打印机");
		see("|¥：290 (含邮费10元)|");
		pressButton("桌面收银机");
		see("|¥：960|");
		tap("确定");
		assertFalse(texts(), texts().contains("选购收银设备"));
	}

	@Test
	public void supplierAccountMustMatchExactlyOneSellingShop() throws Exception {
		login(false);
		SupplierRpcs.addSupplier(server, "13900000002", "甲批发");
		server.state.addShop(server.state.accounts.get("13900000002"), "乙批发").info.put("ecommerce_type", 3);
		server.state.addShop(server.state.addAccount("13900000003", "x"), "零售店");
		suppliers();
		tap("添加供应商");
		answer("");
		assertEquals(null, server.lastCall(120, 4));
		answer("13900000003");
		toastIs("供应商账号无效！");
		rightMenu();
		answer("13900000002");
		toastIs("供应商账号无效");
		assertEquals(0, shop.table("suppliers").length());
	}

	@Test
	public void cartCountsGoUpAndDownAndLeaveTheCartAtZero() throws Exception {
		login(true);
		cart();
		tap("结算");
		toastIs("请选购想要的商品！");
		press(row("大米", R.id.btn_check));
		press(row("大米", R.id.btn_reduce));
		assertEquals(android.view.View.VISIBLE, row("大米", R.id.btn_check).getVisibility());
		see("¥0|.00|");
		press(row("大米", R.id.btn_check));
		press(row("大米", R.id.tv_buy_count));
		answer("abc");
		toastIs("请输入正确的数量");
		answer("2.5");
		see("大米|¥：50/袋|2.5|", "¥125|.00|");
		press(row("大米", R.id.tv_buy_count));
		answer("0");
		assertEquals(android.view.View.VISIBLE, row("大米", R.id.btn_check).getVisibility());
		tap("结算");
		toastIs("请选购想要的商品！");
	}

	@Test
	public void balancePaysOnlyWhenItExceedsTheAmountAndStaysUnpaid() throws Exception {
		login(true, new JSONObject().put("buyer", "李四").put("phone", "13700000000").put("address", "人民路1号"));
		// a receipt of 50 in the wallet
		shop.table("incomes").put(new JSONObject().put("sbi_id", 1).put("sbi_type", 11).put("sbi_title", "收款")
				.put("sbi_subject", "").put("sbi_value", 50).put("sbi_date", "2026-01-01 10:00:00"));
		cart();
		press(row("大米", R.id.btn_check));
		tap("结算");
		next(ConfirmOrderActivity.class);
		tap("确认提交");
		see("支付宝|微信支付|");
		assertFalse(texts(), texts().contains("余额支付"));
		front.finish();
		next(BuyCartActivity.class);
		press(row("大米", R.id.btn_reduce));
		tap("饮料");
		press(row("可乐", R.id.btn_check));
		tap("结算");
		next(ConfirmOrderActivity.class);
		tap("确认提交");
		tap("余额支付");
		next(AppBillsActivity.class);
		assertEquals("下单成功！", dialog());
		answer(null);
		see("待付款|共有1件商品，合计：|¥: 3.50|删除订单|查看|");
		assertFalse(texts(), texts().contains("|付款|"));
		assertEquals("kuaima_pay", shop.table("app_orders").getJSONObject(0).getString("bill_create_by"));
		assertEquals(10, shop.table("app_orders").getJSONObject(0).getInt("bill_status"));
	}

	@Test
	public void deviceStoreOrderFromMyOrdersAddsPostageAndGoesToWeChat() throws Exception {
		login(false, new JSONObject().put("buyer", "李四").put("phone", "13700000000").put("address", "人民路1号"));
		grant("android.permission.QUERY_ALL_PACKAGES");
		open("app_info", AppInfoActivity.class);
		tap("我的订单");
		next(AppBillsActivity.class);
		rightMenu();
		next(BuyCartActivity.class);
		see("自助收银机|¥：1280/台|", "扫码枪|¥：120/台|");
		press(row("扫码枪", R.id.btn_check));
		tap("结算");
		next(ConfirmOrderActivity.class);
		see("商户名称|快码设备商城|", "李四|13700000000|人民路1号|", "订单金额|¥120.00|");
		tap("确认提交");
		tap("微信支付");
		next(AppBillsActivity.class);
		// the prepay info comes back with the result and goes to WeChat, which is not installed here
		toastIs("启动支付失败！");
		tap("进行中");
		see("待付款|共有1件商品，合计：|¥: 130.00|(含运费 ¥10)|");
		JSONObject bill = shop.table("app_orders").getJSONObject(0);
		assertEquals("", bill.getString("supplier_no"));
		assertEquals(10, bill.getInt("bill_status"));
	}
}
