package com.pelvorio.kuaima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvorio.comm.utils.HitTimer;
import com.pelvorio.host.Launcher;
import com.pelvorio.host.MenuRpcs;
import com.pelvorio.host.State;
import com.pelvorio.kuaima.main.MainActivity;
import com.pelvorio.kuaima.main.RunActivity;
import com.pelvorio.kuaima.main.bills.BillsMngtActivity;
import com.pelvorio.kuaima.main.bills.BillsSearchActivity;
import com.pelvorio.kuaima.main.share.ShareAppActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The main screen's stock and statistics tabs, bills management and search, and sharing. */
public class StockStatsBillsTest extends AppTest {
	State.Shop shop;
	JSONArray cola, bread, milk, yogurt, chips;

	/** A shop with stock (one low, unsold ones, two expiring) and two paid orders; logged in on the main screen. */
	MainActivity openShop() throws Exception {
		newShop();
		cola = product("可乐", 3.5, "6901234567892", 2, 2).put(29, 5);
		bread = product("面包", 6, "", 10, 3.8);
		milk = product("牛奶", 5, "", 4, 4).put(24, day(5)).put(25, 8);
		yogurt = product("酸奶", 4, "", 1, 2).put(24, day(-1)).put(25, 2);
		chips = product("薯片", 2, "", 8, 0.5);
		shop.table("members").put(new JSONObject().put("mber_id", 7).put("mber_name", "王五").put("mber_phone", "13900000007"));
		order(3, 0, cola, 1);
		order(1, 7, chips, 2);
		return enter();
	}

	/** The admin's shop (licence valid) on the stand-in, with nothing in it yet. */
	void newShop() throws Exception {
		shop = server.state.addShop(server.state.addAccount(PHONE, PASSWORD), "测试店");
		shop.info.put("bsns_cate", 1);
		server.state.setLicenceValid(shop, true);
	}

	/** From the app's start, logged in on the main screen. */
	MainActivity enter() {
		startApp();
		login(PHONE, PASSWORD);
		return waitFor(MainActivity.class, 10000);
	}

	JSONArray product(String name, double price, String barcode, double stock, double cost) throws Exception {
		return MenuRpcs.addProduct(server, shop, 0, name, price, "个", barcode, stock).put(13, cost);
	}

	static String day(int days) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + days * 86400000L));
	}

	/** A paid order of the admin (with the member if not 0), paid the given days ago, as the selling calls store it. */
	JSONObject order(int daysAgo, int member, JSONArray p, double count) throws Exception {
		JSONArray orders = shop.table("orders");
		String dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - daysAgo * 86400000L));
		double amount = count * p.getDouble(3);
		JSONObject o = new JSONObject().put("agr_id", 900 + orders.length()).put("agr_no", "NO" + (orders.length() + 1))
				.put("agr_state", 12).put("user_id", shop.owner).put("start_dt", dt).put("pay_dt", dt).put("sod_status", 0)
				.put("amount", amount).put("items", new JSONObject().put("_rows", new JSONArray().put(
						new JSONArray().put(p.getInt(0)).put(1).put(count).put(p.get(3)).put(p.get(3)))))
				.put("pay_info", new JSONObject().put("pay_method", 1).put("pay_value", amount));
		if (member != 0)
			o.put("mber_id", member);
		orders.put(o);
		return o;
	}

	/** The texts the list's rows show in the view of the id. */
	static List<String> texts(ListView lv, int id) {
		List<String> l = new ArrayList<>();
		ListAdapter a = lv.getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++)
			l.add(((TextView) a.getView(i, null, lv).findViewById(id)).getText().toString());
		return l;
	}

	/** Taps the list's row. */
	static void tapRow(ListView lv, int i) {
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
	}

	String text(int id) {
		return ((TextView) front.findViewById(id)).getText().toString();
	}

	Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	final java.util.Map<String, Integer> seen = new java.util.HashMap<>();

	/** Runs the app until the stand-in got a new call "controller,method" and the app its reply; returns its args. */
	JSONObject awaitCall(String call) {
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			Launcher.run(50);
			if (count(call) > seen.getOrDefault(call, 0)) {
				Launcher.run(500);
				seen.put(call, count(call));
				String[] cm = call.split(",");
				return server.lastCall(Integer.parseInt(cm[0]), Integer.parseInt(cm[1]));
			}
		}
		throw new AssertionError("no call " + call);
	}

	int count(String call) {
		int n = 0;
		for (Object[] c : server.calls)
			n += c[0].equals(call) ? 1 : 0;
		return n;
	}

	void awaitToast(String text) {
		long end = System.currentTimeMillis() + 5000;
		while (!text.equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end)
			Launcher.run(50);
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void stockWarningsListTheThreeKindsAndOpenTheProduct() throws Exception {
		openShop();
		click("库存");
		awaitCall("102,1");
		// stock cost 4 + 38 + 16 + 2 + 4 = 64, of which 8 + 2 expire soon
		assertEquals("¥ 64.0", text(R.id.tv_value));
		assertEquals("15.6%", text(R.id.tv_will_exp_value));
		ListView lv = (ListView) front.findViewById(R.id.lvWaring);
		assertEquals(Arrays.asList("可乐"), texts(lv, R.id.tv_product_name_spec));
		click("滞销产品");
		awaitCall("102,2");
		assertEquals(Arrays.asList("面包", "牛奶", "酸奶"), texts(lv, R.id.tv_product_name_spec));
		assertEquals(View.GONE, front.findViewById(R.id.btn_column5).getVisibility());
		click("临期过期");
		awaitCall("102,3");
		assertEquals(Arrays.asList("牛奶", "酸奶"), texts(lv, R.id.tv_product_name_spec));
		assertEquals(Arrays.asList("50%", "100%"), texts(lv, R.id.tv_will_exp_value));
		assertEquals(View.VISIBLE, front.findViewById(R.id.btn_column5).getVisibility());
		// the expired one in red
		TextView date = (TextView) lv.getAdapter().getView(1, null, lv).findViewById(R.id.tv_expire_date);
		assertEquals(day(-1), date.getText().toString());
		assertEquals(0xFFE70000, date.getCurrentTextColor());
		tapRow(lv, 0);
		Intent i = nextStarted();
		assertEquals("com.pelvorio.kuaima.setup.product.ProductInfoActivity", i.getComponent().getClassName());
		assertEquals(String.valueOf(milk.getInt(0)), i.getStringExtra("product_id"));
		assertEquals("list", i.getStringExtra("init_frame"));
	}

	@Test
	public void warningColumnsSortAndFlipTheirOrder() throws Exception {
		openShop();
		click("库存");
		click("临期过期");
		awaitCall("102,3");
		ListView lv = (ListView) front.findViewById(R.id.lvWaring);
		click("保质期");
		assertEquals(-4, awaitCall("102,3").getInt("order_by"));
		assertEquals("保质期 ↓", text(R.id.btn_column4));
		assertEquals(Arrays.asList("牛奶", "酸奶"), texts(lv, R.id.tv_product_name_spec));
		click("保质期 ↓");
		assertEquals(4, awaitCall("102,3").getInt("order_by"));
		assertEquals(Arrays.asList("酸奶", "牛奶"), texts(lv, R.id.tv_product_name_spec));
		// a new column starts descending, the first one ascending
		click("库压%");
		assertEquals(-5, awaitCall("102,3").getInt("order_by"));
		assertEquals(Arrays.asList("酸奶", "牛奶"), texts(lv, R.id.tv_product_name_spec));
		click("品名/规格");
		assertEquals(1, awaitCall("102,3").getInt("order_by"));
	}

	@Test
	public void stockHeaderLeavesOutStockBelowZeroAndShowsDashWithoutStock() throws Exception {
		newShop();
		product("可乐", 3.5, "", -3, 2).put(25, 1);
		product("面包", 6, "", 0, 3.8);
		enter();
		click("库存");
		awaitCall("102,1");
		assertEquals("0", text(R.id.tv_value));
		assertEquals("-", text(R.id.tv_will_exp_value));
		// both are out of stock
		assertEquals(2, ((ListView) front.findViewById(R.id.lvWaring)).getAdapter().getCount());
	}

	@Test
	public void productSearchByPhoneKeysCountsTheNextKeys() throws Exception {
		openShop();
		click("库存");
		click("产品查询");
		front.findViewById(R.id.inc_key_6).performClick();
		assertEquals("6", awaitCall("27,0").getString("obj"));
		// 面包 (M B), 牛奶 (N N) and 可乐 by its barcode 69...; then come the keys 2, 6 and 9 only
		assertEquals("共找到3条记录。", text(R.id.tv_result_tip));
		assertTrue(front.findViewById(R.id.inc_key_2).isClickable());
		assertTrue(front.findViewById(R.id.inc_key_6).isClickable());
		assertTrue(front.findViewById(R.id.inc_key_9).isClickable());
		assertFalse(front.findViewById(R.id.inc_key_7).isClickable());
		front.findViewById(R.id.inc_key_2).performClick();
		assertEquals("6,2", awaitCall("27,0").getString("obj"));
		assertEquals("共找到1条记录。", text(R.id.tv_result_tip));
		assertEquals("62", ((TextView) front.findViewById(R.id.inc_key_str).findViewById(R.id.tv_sub)).getText().toString());
		assertEquals(1, ((ListView) front.findViewById(R.id.listview)).getAdapter().getCount());
		front.findViewById(R.id.inc_key_delete).performClick();
		assertEquals("6", awaitCall("27,0").getString("obj"));
		assertEquals("共找到3条记录。", text(R.id.tv_result_tip));
	}

	/** The search's timer: a key hit while it fires moves the deadline again, and it fires again. */
	@Test
	public void searchTimerHitWhileFiringFiresAgain() throws Exception {
		CountDownLatch fired = new CountDownLatch(2);
		HitTimer timer = new HitTimer() {
			@Override
			protected void Bomb() {
				fired.countDown();
				if (fired.getCount() == 1)
					hit(50);
			}
		};
		timer.hit(50);
		assertTrue(fired.await(3, TimeUnit.SECONDS));
	}

	@Test
	public void scannedBarcodeOpensTheProductOrOffersToCreateIt() throws Exception {
		MainActivity main = openShop();
		click("库存");
		click("产品查询");
		main.onBarcodeScanned(null, "6901234567892");
		Intent i = nextStarted();
		assertEquals("com.pelvorio.kuaima.setup.product.ProductInfoActivity", i.getComponent().getClassName());
		assertEquals(String.valueOf(cola.getInt(0)), i.getStringExtra("product_id"));
		assertEquals("可乐", new JSONObject(i.getStringExtra("pdt_info")).getString("product_name"));
		// unknown here and on the server
		main.onBarcodeScanned(null, "6920000000029");
		assertEquals("6920000000029", awaitCall("33,0").getString("barcode"));
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("条码未识别，是否手动添加商品?", shadowOf(dlg).getMessage().toString());
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launcher.run(200);
		i = nextStarted();
		assertEquals("com.pelvorio.kuaima.setup.product.CreateProductActivity", i.getComponent().getClassName());
		assertEquals("0", i.getStringExtra("product_id"));
		assertEquals("6920000000029", new JSONObject(i.getStringExtra("pdt_info")).getString("product_barcode"));
	}

	@Test
	public void catalogueShowsTheMenuPagesAndProducts() throws Exception {
		newShop();
		shop.table("pages").put(new JSONObject().put("id", 50).put("name", "饮料").put("type", 0).put("pid", 0));
		cola = MenuRpcs.addProduct(server, shop, 50, "可乐", 3.5, "瓶", "", 2);
		bread = product("面包", 6, "", 10, 3.8);
		enter();
		click("库存");
		click("产品目录");
		ListView lv = (ListView) front.findViewById(R.id.lvPage);
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("面包", ((TextView) lv.getAdapter().getView(1, null, lv).findViewById(R.id.tv_name)).getText().toString());
		tapRow(lv, 0);
		// the folder opens 100 ms later
		org.robolectric.shadows.ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals("可乐", ((TextView) lv.getAdapter().getView(1, null, lv).findViewById(R.id.tv_name)).getText().toString());
		tapRow(lv, 1);
		Intent i = nextStarted();
		assertEquals("com.pelvorio.kuaima.setup.product.ProductInfoActivity", i.getComponent().getClassName());
		assertEquals(String.valueOf(cola.getInt(0)), i.getStringExtra("product_id"));
	}

	@Test
	public void statisticsShowTotalsChartAndRowsOfTheDay() throws Exception {
		openShop();
		order(0, 7, bread, 2);
		order(0, 0, chips, 1);
		click("统计");
		JSONObject call = awaitCall("99,0");
		assertEquals(day(0), call.getString("from"));
		assertEquals(day(1), call.getString("to"));
		assertEquals(1, call.getInt("date_type"));
		// 12 + 2 sold today, at a gain of 2×2.2 + 1×1.5
		assertEquals("¥ 14.0", text(R.id.tv_income_amount));
		assertEquals("¥ 5.9", text(R.id.tv_profit_amount));
		ListView lv = (ListView) front.findViewById(R.id.listview);
		assertEquals(Arrays.asList("面包", "薯片"), texts(lv, R.id.tv_product_name_spec));
		assertEquals(Arrays.asList("12", "2"), texts(lv, R.id.tv_sales_amount));
		assertEquals("营收(¥) ↓", text(R.id.btn_column3));
		// the chart: a bar of the day's income on today's day of the month
		Object data = field(front.findViewById(R.id.chart1), "data");
		List<?> bars = ((com.github.mikephil.charting.data.BarData) data.getClass().getMethod("getBarData").invoke(data))
				.getDataSets().get(0).getEntries();
		int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		assertEquals(14f, ((com.github.mikephil.charting.data.Entry) bars.get(today - 1)).getY(), 0.001);
		click("员工");
		awaitCall("99,0");
		assertEquals(Arrays.asList(shop.owner + "/" + PHONE), texts(lv, R.id.tv_product_name_spec));
		assertEquals("业绩(¥) ↓", text(R.id.btn_column3));
		click("会员");
		assertEquals(2, awaitCall("99,0").getInt("target_type"));
		assertEquals(Arrays.asList("王五/13900000007"), texts(lv, R.id.tv_product_name_spec));
		click("产品");
		awaitCall("99,0");
		tapRow(lv, 0);
		Intent i = nextStarted();
		assertEquals("com.pelvorio.kuaima.setup.product.ProductInfoActivity", i.getComponent().getClassName());
		assertEquals(String.valueOf(bread.getInt(0)), i.getStringExtra("product_id"));
		assertEquals("stat", i.getStringExtra("init_frame"));
	}

	static Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void statisticsColumnsFlipTheSortOrder() throws Exception {
		openShop();
		order(0, 0, bread, 1);
		order(0, 0, chips, 4);
		click("统计");
		awaitCall("99,0");
		ListView lv = (ListView) front.findViewById(R.id.listview);
		assertEquals(Arrays.asList("薯片", "面包"), texts(lv, R.id.tv_product_name_spec));
		click("营收(¥) ↓");
		assertEquals(3, awaitCall("99,0").getInt("order_by"));
		assertEquals(Arrays.asList("面包", "薯片"), texts(lv, R.id.tv_product_name_spec));
		click("销量");
		assertEquals(-2, awaitCall("99,0").getInt("order_by"));
		assertEquals("销量 ↓", text(R.id.btn_column2));
		assertEquals(Arrays.asList("薯片", "面包"), texts(lv, R.id.tv_product_name_spec));
		click("品名/规格");
		assertEquals(1, awaitCall("99,0").getInt("order_by"));
		assertEquals("品名/规格 ↑", text(R.id.btn_column1));
	}

	@Test
	public void statisticsDateRangesAreTheWeekAndTheMonth() throws Exception {
		openShop();
		click("统计");
		awaitCall("99,0");
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		Calendar c = Calendar.getInstance();
		c.setFirstDayOfWeek(Calendar.MONDAY);
		c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		String monday = f.format(c.getTime());
		c.add(Calendar.DAY_OF_MONTH, 7);
		((android.view.ViewGroup) front.findViewById(R.id.seg_period_type)).getChildAt(1).performClick();
		JSONObject call = awaitCall("99,0");
		assertEquals(2, call.getInt("date_type"));
		assertEquals(monday, call.getString("from"));
		assertEquals(f.format(c.getTime()), call.getString("to"));
		((android.view.ViewGroup) front.findViewById(R.id.seg_period_type)).getChildAt(2).performClick();
		call = awaitCall("99,0");
		c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_MONTH, 1);
		assertEquals(3, call.getInt("date_type"));
		assertEquals(f.format(c.getTime()), call.getString("from"));
		c.add(Calendar.MONTH, 1);
		assertEquals(f.format(c.getTime()), call.getString("to"));
		// the month before; no stepping past this month
		assertEquals(View.INVISIBLE, front.findViewById(R.id.btn_next).getVisibility());
		front.findViewById(R.id.btn_prev).performClick();
		call = awaitCall("99,0");
		c.add(Calendar.MONTH, -2);
		assertEquals(f.format(c.getTime()), call.getString("from"));
		assertEquals(View.VISIBLE, front.findViewById(R.id.btn_next).getVisibility());
	}

	@Test
	public void billsHistoryByDayAndOrderWarningsOpenTheSales() throws Exception {
		MainActivity main = openShop();
		order(1, 0, bread, 1);
		JSONObject waiting = order(0, 7, milk, 1).put("sod_status", 20).put("agr_state", 1);
		waiting.remove("pay_info");
		main.doAction("bills_mngt");
		BillsMngtActivity a = waitFor(BillsMngtActivity.class, 5000);
		JSONObject call = awaitCall("46,1");
		assertEquals(day(-7), call.getString("from"));
		assertEquals(day(1), call.getString("to"));
		assertEquals("查询结果（2条）", ((TextView) a.findViewById(R.id.group_result).findViewById(R.id.tv_title)).getText().toString());
		ListView lv = (ListView) a.findViewById(R.id.listview);
		assertEquals(Arrays.asList(day(-1), day(-3)), texts(lv, R.id.tv_name));
		assertEquals(Arrays.asList("10", "3.5"), texts(lv, R.id.tv_value));
		lv.getAdapter().getView(0, null, lv).performClick();
		Intent i = nextStarted();
		assertEquals(RunActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(day(-1), i.getStringExtra("date"));
		click("订单提醒");
		awaitCall("150,1");
		lv = (ListView) a.findViewById(R.id.lvWaring);
		assertEquals(Arrays.asList("牛奶×1"), texts(lv, R.id.tv_names));
		assertEquals(Arrays.asList("13900000007"), texts(lv, R.id.tv_mber_phone));
		tapRow(lv, 0);
		i = nextStarted();
		assertEquals(RunActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(String.valueOf(waiting.getInt("agr_id")), i.getStringExtra("bill_id"));
	}

	@Test
	public void billsHistoryDatesPickedOnTheCalendarRequery() throws Exception {
		openShop().doAction("bills_mngt");
		BillsMngtActivity a = waitFor(BillsMngtActivity.class, 5000);
		awaitCall("46,1");
		ListView lv = (ListView) a.findViewById(R.id.listview);
		a.findViewById(R.id.group_to).performClick();
		Intent pick = nextStarted();
		assertEquals("date_to", pick.getStringExtra("name"));
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("name", "date_to").putExtra("value", day(-2)));
		assertEquals(day(-1), awaitCall("46,1").getString("to"));
		assertEquals(day(-2), ((TextView) a.findViewById(R.id.group_to).findViewById(R.id.tv_value)).getText().toString());
		assertEquals(Arrays.asList(day(-3)), texts(lv, R.id.tv_name));
		a.findViewById(R.id.group_from).performClick();
		shadowOf(a).receiveResult(nextStarted(), Activity.RESULT_OK, new Intent().putExtra("name", "date_from").putExtra("value", day(-2)));
		assertEquals(day(-2), awaitCall("46,1").getString("from"));
		assertEquals("查询结果（0条）", ((TextView) a.findViewById(R.id.group_result).findViewById(R.id.tv_title)).getText().toString());
	}

	@Test
	public void billsSearchFiltersByDatesStatesAndKeyWords() throws Exception {
		MainActivity main = openShop();
		JSONObject running = order(0, 0, bread, 2).put("agr_state", 1);
		running.remove("pay_info");
		main.doAction("bills_search?mode=sales");
		BillsSearchActivity a = waitFor(BillsSearchActivity.class, 5000);
		JSONObject call = awaitCall("150,1");
		assertEquals(day(-14), call.getString("date_from"));
		assertEquals("", call.getString("states"));
		ListView lv = (ListView) a.findViewById(R.id.lv_search_result);
		assertEquals(Arrays.asList("订单号: NO3", "订单号: NO2", "订单号: NO1"), texts(lv, R.id.tv_bill_no));
		assertEquals("会员: 13900000007", texts(lv, R.id.tv_mber_info).get(1));
		click("进行中");
		assertEquals("1", awaitCall("150,1").getString("states"));
		assertEquals(Arrays.asList("面包×2"), texts(lv, R.id.tv_names));
		click("进行中");
		awaitCall("150,1");
		// the start date picked on the date screen: only the last 2 days
		a.findViewById(R.id.btn_date_from).performClick();
		Intent pick = nextStarted();
		assertEquals("com.pelvorio.kuaima.SelectDateActivity", pick.getComponent().getClassName());
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
				new Intent().putExtra("name", "date_from").putExtra("value", day(-2)));
		assertEquals(day(-2), awaitCall("150,1").getString("date_from"));
		assertEquals(day(-2), ((TextView) a.findViewById(R.id.btn_date_from)).getText().toString());
		assertEquals(Arrays.asList("订单号: NO3", "订单号: NO2"), texts(lv, R.id.tv_bill_no));
		TextView words = (TextView) a.findViewById(R.id.et_keywords);
		words.setText("薯片");
		words.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
		assertEquals("薯片", awaitCall("150,1").getString("key_words"));
		assertEquals(Arrays.asList("订单号: NO2"), texts(lv, R.id.tv_bill_no));
		tapRow(lv, 0);
		Intent i = nextStarted();
		assertEquals(RunActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(shop.table("orders").getJSONObject(1).getString("agr_id"), i.getStringExtra("bill_id"));
	}

	@Test
	public void shareAppBuildsTheShareAndHandsItToWeChat() throws Exception {
		MainActivity main = openShop();
		main.doAction("share_app");
		waitFor(ShareAppActivity.class, 5000);
		assertTrue(text(R.id.tv_license_desc).startsWith("将APP通过微信分享给您的好友"));
		click("马上分享");
		click("分享给微信好友");
		JSONObject call = awaitCall("57,0");
		assertEquals(1, call.getInt("rcmd_cate"));
		assertEquals(1, call.getInt("rcmd_type"));
		// WeChat is not installed here: the app says so once the share and its picture are fetched
		awaitToast("您还没有安装微信！");
		assertEquals(1, shop.table("shares").length());
	}

	@Test
	public void shareMenuSharesThePromotionWithItsPreview() throws Exception {
		newShop();
		shop.table("promotions").put(new JSONObject().put("promt_id", 300).put("promt_name", "新品八折").put("promt_cate", 2)
				.put("promt_params", "{\"share_info\":{\"share_title\":\"新品上架\",\"share_content\":\"全场八折\"}}"));
		enter().doAction("share_menu");
		Activity a = waitFor(com.pelvorio.kuaima.main.share.ShareMenuActivity.class, 5000);
		View preview = a.findViewById(R.id.cell_share_preview);
		assertEquals(View.VISIBLE, preview.getVisibility());
		assertEquals("新品八折", ((TextView) a.findViewById(R.id.cell_promotion).findViewById(R.id.tv_value)).getText().toString());
		assertEquals("新品上架", ((TextView) preview.findViewById(R.id.tv_title)).getText().toString());
		assertEquals("全场八折", ((TextView) preview.findViewById(R.id.tv_info)).getText().toString());
		click("马上分享");
		click("分享到微信朋友圈");
		JSONObject call = awaitCall("57,0");
		assertEquals(2, call.getInt("rcmd_cate"));
		assertEquals(2, call.getInt("rcmd_type"));
		assertEquals(300, call.getInt("param_id"));
		assertEquals("新品上架", shop.table("shares").getJSONObject(0).getString("share_title"));
		awaitToast("您还没有安装微信！");
	}
}
