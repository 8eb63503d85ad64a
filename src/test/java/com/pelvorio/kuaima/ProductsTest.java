package com.pelvorio.kuaima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.pelvorio.host.Launcher;
import com.pelvorio.host.ProductRpcs;
import com.pelvorio.host.State;
import com.pelvorio.kuaima.control.KuaimaShouyinApplication;
import com.pelvorio.kuaima.main.MainActivity;
import com.pelvorio.kuaima.setup.SetupActivity;
import com.pelvorio.kuaima.setup.option.OptionActivity;
import com.pelvorio.kuaima.setup.option.OptionImportableListActivity;
import com.pelvorio.kuaima.setup.option.OptionSelectorActivity;
import com.pelvorio.kuaima.setup.option.OptionsActivity;
import com.pelvorio.kuaima.setup.product.CreateProductActivity;
import com.pelvorio.kuaima.setup.product.PageActivity;
import com.pelvorio.kuaima.setup.product.PageSetupActivity;
import com.pelvorio.kuaima.setup.product.ProductIOActivity;
import com.pelvorio.kuaima.setup.product.ProductInfoActivity;
import com.pelvorio.kuaima.setup.product.ProductOptionActivity;
import com.pelvorio.kuaima.setup.product.ProductOptionsActivity;
import com.pelvorio.kuaima.setup.product.ProductOptionsItemActivity;
import com.pelvorio.kuaima.setup.product.ProductPayCodeActivity;
import com.pelvorio.kuaima.setup.product.ProductSelectActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** A tall screen, so that long lists show all their rows. */
@Config(qualifiers = "w480dp-h1600dp")
public class ProductsTest extends ShopTestBase {

	interface Seed {
		void seed() throws Exception;
	}

	/** The admin of a shop of the category (its catalogue seeded) logs in and opens the setup tab. */
	void setupTab(int bsns_cate, Seed seed) throws Exception {
		State.Account acc = server.state.addAccount(PHONE, PASSWORD);
		shop = server.state.addShop(acc, "测试店");
		shop.info.put("bsns_cate", bsns_cate);
		server.state.setLicenceValid(shop, true);
		if (seed != null)
			seed.seed();
		startApp();
		login(PHONE, PASSWORD);
		next(MainActivity.class);
		front.findViewById(R.id.btn_menu_setup).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
		Launcher.run(300);
	}

	/** From the setup tab, the catalogue. */
	PageActivity catalogue(int bsns_cate, Seed seed) throws Exception {
		setupTab(bsns_cate, seed);
		tap(bsns_cate == 20 ? "菜单目录" : "产品目录");
		return next(PageActivity.class);
	}

	JSONArray product(int page, String name, Object price) throws Exception {
		return ProductRpcs.product(server.state, shop, page, name, price, "个");
	}

	JSONObject page(String name) throws Exception {
		JSONArray pages = shop.table("pages");
		for (int i = 0; i < pages.length(); i++)
			if (pages.getJSONObject(i).getString("name").equals(name))
				return pages.getJSONObject(i);
		return null;
	}

	/** Taps the item of the popup menu in front. */
	void tapMenu(String text) {
		android.view.ViewGroup content = front.findViewById(android.R.id.content);
		View v = find(content.getChildAt(content.getChildCount() - 1), text);
		while (!v.hasOnClickListeners())
			v = (View) v.getParent();
		v.performClick();
		Launcher.run(600);
	}

	/** Taps the folder row showing the text; the list opens it a moment later. */
	void open(String row) {
		tap(row);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
		Launcher.run(200);
	}

	/** The shop's barcode scanner reads the barcode. */
	void scanner(String barcode) {
		KuaimaShouyinApplication.theOne.onBarcodeScanned(null, barcode);
		Launcher.run(1000);
	}

	@Test
	public void setupTabListsTheFunctionsAndEachOpensItsScreen() throws Exception {
		setupTab(1, null);
		assertTrue(texts(), texts().contains("产品目录|产品选项|订单备注|会员管理|支付方式|店员账号|设备管理|功能设置|软件信息|"));
		String[][] cells = {{"产品选项", "OptionsActivity"}, {"订单备注", "CommentsActivity"}, {"会员管理", "MembersActivity"},
				{"支付方式", "PayMethodsActivity"}, {"店员账号", "UsersActivity"}, {"设备管理", "DeviceInfoActivity"},
				{"功能设置", "FunctionSetupActivity"}, {"软件信息", "AppInfoActivity"}};
		for (String[] cell : cells) {
			tap(cell[0]);
			Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertTrue(cell[0], i.getComponent().getClassName().endsWith("." + cell[1]));
		}
		tap("产品目录");
		next(PageActivity.class);
		assertTrue(texts(), texts().contains("在这里您可添加或导入可供销售的产品"));
	}

	@Test
	public void foldersAreAddedRenamedAndDeleted() throws Exception {
		catalogue(1, null);
		rightMenu();
		tapMenu("添加目录");
		answer("饮料");
		assertEquals("添加成功！", toast());
		assertTrue(texts(), texts().contains("饮料|"));
		longTap("饮料", 0, 2);
		answer("酒水");
		assertEquals("酒水", page("酒水").getString("name"));
		assertTrue(texts(), texts().contains("酒水|") && !texts().contains("饮料|"));
		longTap("酒水", 0, 3);
		assertEquals("您确定要删除[酒水]吗？", dialog());
		answer(null);
		assertEquals("删除成功", toast());
		assertEquals(0, shop.table("pages").length());
		assertTrue(texts(), !texts().contains("酒水|"));
	}

	@Test
	public void productsAreCutPastedAndDeleted() throws Exception {
		int[] folder = new int[1];
		catalogue(1, () -> {
			folder[0] = ProductRpcs.folder(server.state, shop, 0, "零食");
			product(folder[0], "饼干", 8);
			product(0, "薯片", 6);
			product(0, "可乐", 3);
		});
		longTap("零食", 0, 3);
		answer(null);
		assertEquals("目录不为空，请先删除或移走其中的项目", dialog());
		answer(null);
		longTap("薯片", 1, 1);
		assertTrue(texts(), texts().contains("薯片 (剪切中...)|"));
		open("零食");
		assertTrue(texts(), texts().contains("..|") && texts().contains("饼干|"));
		rightMenu();
		tapMenu("粘贴");
		assertEquals("粘贴成功！", toast());
		assertTrue(texts(), texts().contains("薯片|¥：6/个|"));
		assertEquals(folder[0], findRow("薯片").getInt(31));
		open("..");
		longTap("可乐", 1, 3);
		assertEquals("您确定要删除[可乐]吗？", dialog());
		answer(null);
		assertEquals("删除成功", toast());
		assertTrue(texts(), !texts().contains("可乐|") && texts().contains("零食|"));
		assertEquals(null, findRow("可乐"));
	}

	JSONArray findRow(String name) throws Exception {
		JSONArray rows = shop.table("products");
		for (int i = 0; i < rows.length(); i++)
			if (rows.getJSONArray(i).getString(1).equals(name))
				return rows.getJSONArray(i);
		return null;
	}

	@Test
	public void pageSetupSavesNameOrderAndStatus() throws Exception {
		catalogue(1, () -> ProductRpcs.folder(server.state, shop, 0, "零食"));
		longTap("零食", 0, 4);
		next(PageSetupActivity.class);
		type("页面名称:", "小吃");
		type("显示顺序:", "2");
		pick("销售状态:", "2");
		rightMenu();
		assertEquals("修改成功", toast());
		next(PageActivity.class);
		assertEquals("小吃", page("小吃").getString("name"));
		assertEquals(2, page("小吃").getInt("order"));
		assertEquals(2, page("小吃").getInt("status"));
		assertTrue(texts(), texts().contains("小吃|"));
	}

	@Test
	public void priceLabelsOfAFolderAreAskedFor() throws Exception {
		catalogue(1, () -> {
			int f = ProductRpcs.folder(server.state, shop, 0, "零食");
			product(f, "薯片", 6);
			product(0, "可乐", 3);
		});
		longTap("零食", 0, 5);
		for (int i = 0; i < 50 && server.lastCall(87, 1) == null; i++)
			Launcher.run(100);
		assertEquals(page("零食").getInt("id"), server.lastCall(87, 1).getInt("id"));
	}

	@Test
	public void aMenuIsImported() throws Exception {
		catalogue(1, null);
		rightMenu();
		tapMenu("导入产品");
		assertTrue(texts(), texts().contains("请选择您需要导入的产品|家常菜|"));
		open("家常菜");
		View row = find(front.getWindow().getDecorView(), "凉菜");
		while (row.findViewById(R.id.svg_view) == null)
			row = (View) row.getParent();
		row.findViewById(R.id.svg_view).performClick();
		assertTrue(texts(), texts().contains("凉菜|2/2|"));
		tap("确定");
		assertEquals("您确定要导入选定的产品吗？", dialog());
		answer(null);
		assertEquals("导入成功！", toast());
		assertEquals(page("凉菜").getInt("id"), findRow("拍黄瓜").getInt(31));
		assertEquals(15, findRow("皮蛋豆腐").getInt(3));
		assertTrue(texts(), texts().contains("凉菜|"));
	}

	@Test
	public void aProductIsAddedByItsBarcode() throws Exception {
		catalogue(1, () -> {
			State.Shop other = server.state.addShop(server.state.addAccount("13900000000", "x"), "别店");
			ProductRpcs.product(server.state, other, 0, "矿泉水", 2, "瓶").put(10, "6901234567892");
		});
		scanner("6901234567892");
		next(CreateProductActivity.class);
		assertTrue(texts(), texts().contains("矿泉水") && texts().contains("瓶|"));
		rightMenu();
		assertEquals("添加成功！", toast());
		next(PageActivity.class);
		assertEquals("6901234567892", findRow("矿泉水").getString(10));
		assertTrue(texts(), texts().contains("矿泉水|"));
		scanner("6901234567892");
		next(ProductInfoActivity.class);
	}

	@Test
	public void aProductIsCreatedWithItsInitialStock() throws Exception {
		catalogue(1, null);
		rightMenu();
		tapMenu("添加产品");
		next(CreateProductActivity.class);
		pick("单位:", "盒");
		type("名称:", "牛奶");
		type("价格:", "5.5");
		type("保质期(天):", "30");
		type("进价(¥):", "100/8");
		type("库存数量:", "8");
		tap("保质期(至):");
		ShadowActivity.IntentForResult date = picker();
		String in30 = com.pelvorio.comm.utils.Api.datetime.formatDate(com.pelvorio.comm.utils.Api.datetime.nextDays(new java.util.Date(), 30));
		assertEquals(in30, date.intent.getStringExtra("value"));
		shadowOf(front).receiveResult(date.intent, Activity.RESULT_OK, new Intent().putExtra("name", "product_orgin_exp_date").putExtra("value", in30));
		rightMenu();
		assertEquals("添加成功！", toast());
		next(PageActivity.class);
		JSONArray r = findRow("牛奶");
		assertEquals(5.5, r.getDouble(3), 0);
		assertEquals("盒", r.getString(2));
		assertEquals(8, r.getInt(12));
		assertEquals(12.5, r.getDouble(13), 0);
		assertEquals(in30, shop.table("stock_ios").getJSONObject(0).getString("exp_date"));
		assertTrue(texts(), texts().contains("牛奶|¥：5.5/盒|在售:|-|库存:|8|保质期:|" + in30 + "|"));
	}

	@Test
	public void aNewProductNeedsItsNamePriceUnitAndBothInitialStockFields() throws Exception {
		catalogue(1, null);
		rightMenu();
		tapMenu("添加产品");
		next(CreateProductActivity.class);
		rightMenu();
		assertEquals("名称不能为空！", toast());
		type("名称:", "牛奶");
		rightMenu();
		assertEquals("价格不能为空！", toast());
		type("价格:", "5");
		rightMenu();
		assertEquals("单位不能为空！", toast());
		ShadowActivity.IntentForResult unit = picker();
		shadowOf(front).receiveResult(unit.intent, Activity.RESULT_OK, new Intent().putExtra("name", "product_unit").putExtra("value", "盒"));
		Launcher.run(300);
		type("库存数量:", "8");
		rightMenu();
		assertEquals("初始库存和初始价格必须一起填写！", toast());
		type("进价(¥):", "90/6");
		View price = find(front.getWindow().getDecorView(), "90/6");
		price.requestFocus();
		price.clearFocus();
		assertEquals("15", ((android.widget.TextView) price).getText().toString());
		tap("更多信息");
		type("商品条码:", "6901234567890");
		rightMenu();
		assertEquals("条码校验失败,请核对是否输入错误？", dialog());
		assertEquals(0, shop.table("products").length());
		answer(null);
		assertEquals("添加成功！", toast());
		assertEquals("6901234567890", findRow("牛奶").getString(10));
		assertEquals(15, findRow("牛奶").getInt(13));
	}

	@Test
	public void anExistingProductIsEditedAndSaved() throws Exception {
		int[] id = new int[1];
		catalogue(1, () -> id[0] = product(0, "牛奶", 5).getInt(0));
		open("product?product_id=" + id[0], CreateProductActivity.class);
		assertTrue(texts(), texts().contains("牛奶"));
		type("价格:", "6");
		rightMenu();
		assertEquals("保存成功！", toast());
		assertEquals(6, findRow("牛奶").getDouble(3), 0);
	}

	/** From the catalogue, the product's info at the segment. */
	void info(String product, String segment) {
		tap(product);
		next(ProductInfoActivity.class);
		if (segment != null)
			tap(segment);
	}

	@Test
	public void basicFieldsAreSavedOnEdit() throws Exception {
		catalogue(1, () -> product(0, "薯片", 6));
		info("薯片", null);
		assertTrue(texts(), texts().contains("名称:|薯片|") && texts().contains("状态:|在售|"));
		pick("名称:", "原味薯片");
		pick("状态:", "0");
		pick("价格(¥):", "6.5");
		JSONArray r = findRow("原味薯片");
		assertEquals(0, r.getInt(6));
		assertEquals(6.5, r.getDouble(3), 0);
		assertTrue(texts(), texts().contains("名称:|原味薯片|") && texts().contains("状态:|停售|") && texts().contains("价格(¥):|6.5|"));
	}

	@Test
	public void setItemsAreAddedCountedAndRemoved() throws Exception {
		catalogue(1, () -> {
			product(0, "可乐", 3);
			product(0, "套餐A", 8).put(17, 3);
		});
		info("套餐A", null);
		tap("添加项目");
		next(ProductSelectActivity.class);
		tap("可乐");
		next(ProductInfoActivity.class);
		Launcher.run(500);
		JSONArray items = findRow("套餐A").getJSONArray(15);
		assertEquals(findRow("可乐").getInt(0), items.getJSONArray(0).getInt(1));
		assertTrue(texts(), texts().contains("可乐|¥：3.0 / 1个|"));
		pick("可乐", "2");
		assertEquals(2, items.getJSONArray(0).getInt(2));
		assertTrue(texts(), texts().contains("可乐|¥：6.0 / 2个|"));
		pick("可乐", "0");
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
		for (int i = 0; i < 20 && dialog() == null; i++)
			Launcher.run(100);
		assertEquals("确定要从套餐中删除该项目吗?", dialog());
		answer(null);
		assertEquals(0, items.length());
	}

	@Test
	public void aDecimalSetItemCountIsIgnored() throws Exception {
		catalogue(1, () -> {
			int cola = product(0, "可乐", 3).getInt(0);
			product(0, "套餐A", 8).put(17, 3).getJSONArray(15).put(new JSONArray().put(1).put(cola).put(1));
		});
		info("套餐A (含1项)", null);
		pick("可乐", "1.5");
		assertEquals(1, findRow("套餐A").getJSONArray(15).getJSONArray(0).getInt(2));
		assertTrue(texts(), texts().contains("可乐|¥：3.0 / 1个|"));
	}

	@Test
	public void stockRecordsAreAddedEditedAndDeleted() throws Exception {
		catalogue(1, () -> product(0, "牛奶", 5));
		info("牛奶", "库存流水");
		tap("采购");
		next(ProductIOActivity.class);
		type("采购价格(¥):", "3");
		type("采购数量:", "10");
		tap("确定");
		next(ProductInfoActivity.class);
		assertEquals(10, findRow("牛奶").getInt(12));
		assertTrue(texts(), texts().contains("采购:|+10|"));
		tap("报损");
		next(ProductIOActivity.class);
		assertTrue(texts(), texts().contains("当前库存:|10|"));
		type("报损数量:", "2");
		tap("确定");
		next(ProductInfoActivity.class);
		assertEquals(8, findRow("牛奶").getInt(12));
		assertTrue(texts(), texts().contains("报损:|-2|") && texts().contains("采购:|+10|"));
		tap("采购:");
		next(ProductIOActivity.class);
		pick("采购数量:", "12");
		assertEquals(10, findRow("牛奶").getInt(12));
		front.finish();
		next(ProductInfoActivity.class);
		longTap("采购:", 1, 3);
		assertTrue(dialog(), dialog().endsWith("的采购记录吗？"));
		answer(null);
		assertEquals(-2, findRow("牛奶").getInt(12));
		assertEquals(1, shop.table("stock_ios").length());
		assertTrue(texts(), !texts().contains("采购:|"));
	}

	/** A paid order of today with lines [product, count, price]. */
	void order(int agr_id, Object[]... lines) throws Exception {
		JSONArray rows = new JSONArray();
		double amount = 0;
		for (Object[] l : lines) {
			rows.put(new JSONArray().put(((JSONArray) l[0]).getInt(0)).put(rows.length()).put(l[1]).put(l[2]).put(l[2]));
			amount += ((Number) l[1]).doubleValue() * ((Number) l[2]).doubleValue();
		}
		String now = com.pelvorio.comm.utils.Api.datetime.formatDatetime(new java.util.Date());
		shop.table("orders").put(new JSONObject().put("agr_id", agr_id).put("agr_state", 12).put("start_dt", now)
				.put("pay_dt", now).put("amount", amount).put("pay_info", new JSONObject().put("pay_value", amount))
				.put("items", new JSONObject().put("_rows", rows)));
	}

	@Test
	public void salesStatisticsShowTheProductsOwnSales() throws Exception {
		catalogue(1, () -> {
			JSONArray milk = product(0, "牛奶", 5).put(13, 3), cola = product(0, "可乐", 3);
			order(501, new Object[]{milk, 2, 5}, new Object[]{cola, 1, 3});
			order(502, new Object[]{cola, 4, 3});
		});
		info("牛奶", "销售统计");
		Launcher.run(500);
		assertEquals(findRow("牛奶").getInt(0), server.lastCall(99, 0).getInt("product_id"));
		assertTrue(texts(), texts().contains("营收：|¥ 10.0|毛利：|¥ 4.0|"));
		assertTrue(texts(), texts().contains("|2|10|") && !texts().contains("|4|12|"));
	}

	/** Taps the last view showing the text (a row below a section titled the same). */
	void tapLast(String text) {
		View last = null;
		for (View v = find(front.getWindow().getDecorView(), text); v != null; ) {
			last = v;
			v.setVisibility(View.INVISIBLE);
			v = find(front.getWindow().getDecorView(), text);
		}
		last.setVisibility(View.VISIBLE);
		for (View v = find(front.getWindow().getDecorView(), text); v != last; v = find(front.getWindow().getDecorView(), text))
			v.setVisibility(View.INVISIBLE);
		tap(text);
	}

	JSONObject option(String name, String... items) throws Exception {
		return ProductRpcs.option(server.state, shop, name, items);
	}

	@Test
	public void attachmentsOptionsAndTheirCombinationsAreSet() throws Exception {
		catalogue(20, () -> {
			product(0, "宫保鸡丁", 28);
			option("辣度", "微辣", "特辣");
			option("份量", "小份");
		});
		open("附加项目");
		rightMenu();
		tapMenu("导入\n常用项");
		tap("打包盒");
		tap("确定");
		assertEquals("导入成功", toast());
		assertTrue(texts(), texts().contains("打包盒|"));
		open("..");
		info("宫保鸡丁", "更多");
		tapLast("附加项");
		tap("打包盒");
		tap("确定");
		assertEquals(findRow("打包盒").getInt(0), findRow("宫保鸡丁").getJSONArray(27).getInt(0));
		assertTrue(texts(), texts().contains("附加项|打包盒|"));
		tap("可选项");
		tap("辣度");
		tap("份量");
		tap("确定");
		assertEquals(2, findRow("宫保鸡丁").getJSONArray(16).length());
		assertTrue(texts(), texts().contains("可选项|辣度,份量|微辣,小份|特辣,小份|"));
		tap("特辣,小份");
		next(ProductOptionsItemActivity.class);
		pick("默认选项:", "1");
		pick("价格类型:", "2");
		pick("加价金额:", "3");
		rightMenu();
		next(ProductInfoActivity.class);
		JSONObject item = findRow("宫保鸡丁").getJSONArray(30).getJSONObject(0);
		assertEquals(3, item.getInt("item_price_value"));
		assertTrue(texts(), texts().contains("微辣,小份|特辣,小份(默认)|¥: +3|"));
	}

	@Test
	public void photosAndPromotionsOfTheProduct() throws Exception {
		grant("android.permission.READ_MEDIA_IMAGES");
		catalogue(20, () -> {
			int id = product(0, "宫保鸡丁", 28).getInt(0);
			shop.table("promotions").put(new JSONObject().put("promt_id", 901).put("promt_name", "午市特惠").put("promt_cate", 1)
					.put("promt_target_cate", 3).put("promt_target_id", id).put("promt_discount_rate", 0.9).put("promt_status", 1));
		});
		info("宫保鸡丁", "更多");
		assertTrue(texts(), texts().contains("午市特惠|类别：店内促销|折扣率：0.9|"));
		java.io.File photo = new java.io.File(front.getCacheDir(), "dish.jpg");
		java.nio.file.Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9});
		tap("添加图片");
		ShadowActivity.IntentForResult r = picker();
		shadowOf(front).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(photo)));
		for (int i = 0; i < 50 && !findRow("宫保鸡丁").getString(20).contains("product_photos"); i++)
			Launcher.run(100);
		String name = new JSONObject(findRow("宫保鸡丁").getString(20)).getJSONArray("product_photos").getString(0);
		assertEquals(7, java.util.Base64.getDecoder().decode(shop.table("media").getJSONObject(0).getString("data")).length);
		assertEquals(name, shop.table("media").getJSONObject(0).getString("name"));
		assertTrue(texts(), texts().contains("产品图片|图片1:|添加图片|"));
		longTap("午市特惠", 2, 1);
		assertEquals("您确定要删除[午市特惠]吗？", dialog());
		answer(null);
		assertEquals(0, shop.table("promotions").length());
		assertTrue(texts(), !texts().contains("午市特惠"));
	}

	JSONObject option(String name) throws Exception {
		for (int i = 0; i < shop.table("options").length(); i++)
			if (shop.table("options").getJSONObject(i).getString("opt_name").equals(name))
				return shop.table("options").getJSONObject(i);
		return null;
	}

	/** Adds an option by name on the options screen of the setup tab. */
	void addOption(String name) throws Exception {
		setupTab(1, null);
		tap("产品选项");
		next(OptionsActivity.class);
		rightMenu();
		tapMenu("添加选项");
		answer(name);
	}

	@Test
	public void optionsAndTheirItemsAreKept() throws Exception {
		addOption("颜色");
		assertTrue(texts(), texts().contains("颜色|"));
		tap("颜色");
		next(OptionActivity.class);
		rightMenu();
		tapMenu("添加颜色");
		answer("红");
		rightMenu();
		tapMenu("添加颜色");
		answer("蓝");
		longTap("蓝", 1, 2);
		answer("黑");
		longTap("黑", 1, 4);
		assertTrue(texts(), texts().contains("红|黑(已关闭)|"));
		longTap("红", 1, 3);
		answer(null);
		JSONArray items = option("颜色").getJSONArray("items");
		assertEquals(1, items.length());
		assertEquals(0, items.getJSONObject(0).getInt("item_status"));
		front.finish();
		next(OptionsActivity.class);
		longTap("颜色", 1, 2);
		answer("色彩");
		assertTrue(texts(), texts().contains("色彩|"));
		longTap("色彩", 1, 3);
		answer(null);
		assertEquals(0, shop.table("options").length());
		assertTrue(texts(), texts().contains("产品选项为销售时为客户提供的多种选择"));
	}

	@Test
	public void aFractionalOptionOrderIsNotSent() throws Exception {
		addOption("颜色");
		longTap("颜色", 1, 1);
		answer("1.5");
		assertTrue(texts(), texts().contains("颜色|"));
		assertTrue(option("颜色").isNull("opt_order"));
	}

	@Test
	public void optionsAreImportedFromTheCatalogue() throws Exception {
		setupTab(1, null);
		tap("产品选项");
		next(OptionsActivity.class);
		rightMenu();
		tapMenu("导入选项");
		next(OptionImportableListActivity.class);
		tap("口味");
		tap("微辣");
		tap("中辣");
		tap("确定");
		next(OptionsActivity.class);
		assertTrue(texts(), texts().contains("口味|微辣,中辣|"));
		tap("口味");
		next(OptionActivity.class);
		rightMenu();
		tapMenu("导入口味");
		tap("特辣");
		tap("确定");
		assertEquals(3, option("口味").getJSONArray("items").length());
		assertTrue(texts(), texts().contains("微辣|中辣|特辣|"));
	}

	@Test
	public void specVariantsAreMadeFromOptionsAndEdited() throws Exception {
		int[] id = new int[1];
		catalogue(1, () -> {
			id[0] = product(0, "T恤", 50).getInt(0);
			option("颜色", "红", "蓝");
			option("尺码", "L");
		});
		info("T恤", null);
		open("product_options?product_pid=" + id[0], ProductOptionsActivity.class);
		rightMenu();
		next(OptionSelectorActivity.class);
		assertTrue(texts(), texts().contains("颜色|红|蓝|") && texts().contains("尺码|L|"));
		tap("红");
		tap("蓝");
		tap("L");
		rightMenu();
		assertEquals("添加成功！", toast());
		next(ProductOptionsActivity.class);
		JSONArray variants = findRow("T恤").getJSONArray(15);
		assertEquals(2, variants.length());
		assertTrue(texts(), texts().contains("红/L|") && texts().contains("蓝/L|"));
		longTap("蓝/L", 1, 2);
		answer("蓝/XL");
		assertTrue(texts(), texts().contains("蓝/XL|"));
		longTap("红/L", 1, 3);
		assertEquals("您确定要删除[红/L]吗？", dialog());
		answer(null);
		assertEquals(1, findRow("T恤").getJSONArray(15).length());
		tap("蓝/XL");
		next(ProductOptionActivity.class);
		type("单价(¥):", "55");
		type("商品条码:", "6901234567892");
		rightMenu();
		next(ProductOptionsActivity.class);
		JSONArray v = findRow("T恤").getJSONArray(15).getJSONArray(0);
		assertEquals(55, v.getInt(3));
		assertEquals("6901234567892", v.getString(10));
		assertTrue(texts(), texts().contains("6901234567892|¥：55/个|蓝/XL|"));
	}

	@Test
	public void thePayCodeOfAProductShowsAsAQrCode() throws Exception {
		int[] id = new int[1];
		catalogue(1, () -> id[0] = product(0, "牛奶", 5).getInt(0));
		info("牛奶", null);
		open("product_paycode?product_id=" + id[0], ProductPayCodeActivity.class);
		stack.get(stack.size() - 1).windowFocusChanged(true);
		Launcher.run(500);
		assertEquals(id[0], shop.table("paycodes").getJSONObject(0).getInt("product_id"));
		assertTrue(((android.widget.ImageView) front.findViewById(R.id.iv_barcode)).getDrawable() != null);
	}

	@Test
	public void theSetupListFollowsTheCategoryTheOnlineTradeAndTheRole() throws Exception {
		setupTab(20, () -> shop.info.put("ecommerce_type", 3));
		assertTrue(texts(), texts().contains("菜单目录|制作选项|订单备注|会员管理|支付方式|销售管理|云供应链|我的钱包|店员账号|"));
		KuaimaShouyinApplication.theOne.shop_info.put("bsns_cate", 10).put("ecommerce_type", 2);
		open("setup", SetupActivity.class);
		assertTrue(texts(), texts().contains("商品目录|会员管理|支付方式|云供应链|我的钱包|店员账号|") && !texts().contains("订单备注"));
		KuaimaShouyinApplication.theOne.is_admin = false;
		open("setup", SetupActivity.class);
		assertTrue(texts(), texts().contains("系统设置|设备管理|软件信息|") && !texts().contains("商品目录"));
	}

	@Test
	public void productCellsShowLossPricesEmptyStockAndExpiryInRed() throws Exception {
		catalogue(1, () -> {
			product(0, "临期奶", 10).put(13, 12).put(12, 0).put(24, "2020-01-01").put(23, 4);
			product(0, "鲜奶", 10).put(13, 6).put(12, 5).put(24, "2099-01-01");
		});
		int red = android.graphics.Color.rgb(231, 0, 0), gray = front.getResources().getColor(R.color.darkGray);
		for (String[] row : new String[][]{{"临期奶", "¥：10/个", "0", "2020-01-01"}, {"鲜奶", "¥：10/个", "5", "2099-01-01"}}) {
			View v = find(front.getWindow().getDecorView(), row[0]);
			while (v.findViewById(R.id.tv_value3) == null)
				v = (View) v.getParent();
			int want = row[0].equals("临期奶") ? red : gray;
			for (int id : new int[]{R.id.tv_price, R.id.tv_value2, R.id.tv_value3})
				assertEquals(row[0], want, ((android.widget.TextView) v.findViewById(id)).getCurrentTextColor());
			assertEquals(row[3], ((android.widget.TextView) v.findViewById(R.id.tv_value3)).getText().toString());
		}
	}

	@Test
	public void combinationsAreEveryPickOfOneOpenItemPerOption() throws Exception {
		catalogue(20, () -> {
			JSONObject size = option("份量", "小份", "大份"), hot = option("辣度", "微辣", "特辣", "变态辣");
			hot.getJSONArray("items").getJSONObject(2).put("item_status", 0);
			product(0, "水煮鱼", 58).put(16, new JSONArray().put(new JSONArray().put(hot.getInt("opt_id")).put(0).put(new JSONArray()))
					.put(new JSONArray().put(size.getInt("opt_id")).put(0).put(new JSONArray())));
		});
		info("水煮鱼", "更多");
		assertTrue(texts(), texts().contains("可选项|份量,辣度|小份,微辣|小份,特辣|大份,微辣|大份,特辣|") && !texts().contains("变态辣"));
	}
}
