package com.pelvorio.kuaima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.pelvorio.host.Launcher;
import com.pelvorio.kuaima.main.MainActivity;
import com.pelvorio.kuaima.setup.esales.SalesMngt.SalesMngtActivity;
import com.pelvorio.kuaima.setup.esales.SalesMngt.SalesSetupActivity;
import com.pelvorio.kuaima.setup.esales.promotion.PromotionActivity;
import com.pelvorio.kuaima.setup.esales.promotion.PromotionDiscountActivity;
import com.pelvorio.kuaima.setup.esales.promotion.PromotionsActivity;
import com.pelvorio.kuaima.setup.esales.promotion.ProportionActivity;
import com.renmera.store.ui.ImageViewActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

/** E-sales jobs: the e-sales setup, sales management, promotions and a promotion's pages. */
public class EsalesTest extends ShopTestBase {
	/** The admin of a shop selling online (licence valid) logs in; the shop has these promotions. */
	<T extends Activity> T enter(String action, Class<T> cls, JSONObject... promotions) throws Exception {
		shop = server.state.addShop(server.state.addAccount(PHONE, PASSWORD), "测试店");
		shop.info.put("bsns_cate", 1).put("ecommerce_type", 1);
		server.state.setLicenceValid(shop, true);
		for (JSONObject p : promotions)
			shop.table("promotions").put(p);
		startApp();
		login(PHONE, PASSWORD);
		next(MainActivity.class);
		return open(action, cls);
	}

	static JSONObject promotion(int id, String name, int cate, double rate, String params) throws Exception {
		return new JSONObject().put("promt_id", id).put("promt_name", name).put("promt_cate", cate)
				.put("promt_status", 1).put("promt_discount_rate", rate).put("share_cms_percent", 0).put("promt_params", params);
	}

	JSONObject stored(String name) {
		JSONArray t = shop.table("promotions");
		for (int i = 0; i < t.length(); i++)
			if (t.optJSONObject(i).optString("promt_name").equals(name))
				return t.optJSONObject(i);
		return null;
	}

	void waitUntil(java.util.function.BooleanSupplier done) {
		for (int i = 0; i < 60 && !done.getAsBoolean(); i++)
			Launcher.run(100);
	}

	/** The user picks a picture for the screen's request. */
	void pickPicture(String name) throws Exception {
		File photo = new File(front.getCacheDir(), name);
		try (java.io.OutputStream os = Files.newOutputStream(photo.toPath())) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
		}
		ShadowActivity.IntentForResult r = picker();
		shadowOf(front).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(photo)));
	}

	@Test
	public void eSalesSetup() throws Exception {
		grant("android.permission.READ_MEDIA_IMAGES");
		enter("e-sales", SalesSetupActivity.class);
		assertTrue(texts(), texts().contains("店内促销|添加店内促销方案|线上邮费/配送费|配送费:|满免金额:|线上销售链接|分享图标|分享标题|测试店|分享内容|点击下单，送货到家！|微信营销|添加微信促销方案|"));
		pick("满免金额:", "99");
		assertEquals("99", shop.sys_vars.getJSONObject("app").getJSONObject("kuaima").getJSONObject("sales_order").getString("post_free_limit"));
		pick("分享标题", "好邻居到家");
		assertTrue(texts(), texts().contains("分享标题|好邻居到家|"));
		pick("配送费:", "6");
		waitUntil(() -> texts().contains("配送费:|6|"));
		assertTrue(texts(), texts().contains("配送费:|6|"));
		tap("分享图标");
		tap("上传图标");
		pickPicture("logo.jpg");
		waitUntil(() -> shop.sys_vars.toString().contains("share_logo"));
		assertTrue(shop.sys_vars.toString(), shop.sys_vars.toString().contains("SHOP_LOGO0_"));
		tap("添加店内促销方案");
		next(PromotionActivity.class);
		type("方案名称:", "周末九折");
		pick("消费折扣率:", "0.9");
		rightMenu();
		next(SalesSetupActivity.class);
		assertEquals(0.9, stored("周末九折").getDouble("promt_discount_rate"), 0.001);
		assertTrue(texts(), texts().contains("周末九折|折扣：0.9|启用|添加店内促销方案|"));
		menuOn("周末九折", 3);
		assertEquals("您确定要删除[周末九折]吗？", dialog());
		answer(null);
		assertEquals(0, shop.table("promotions").length());
		assertTrue(texts(), !texts().contains("周末九折"));
	}

	@Test
	public void salesManagement() throws Exception {
		enter("sales_mngt", SalesMngtActivity.class, promotion(501, "店内九折", 1, 0.9, ""));
		assertTrue(texts(), texts().contains("微信营销|添加微信促销方案|"));
		tap("店内促销");
		assertTrue(texts(), texts().contains("店内促销|店内九折|折扣：0.9|启用|添加店内促销方案|"));
		tap("其它设置");
		pick("满免金额:", "88");
		assertEquals("88", shop.sys_vars.getJSONObject("app").getJSONObject("kuaima").getJSONObject("sales_order").getString("post_free_limit"));
		assertTrue(texts(), texts().contains("满免金额:|88|"));
		tap("网络营销");
		tap("添加微信促销方案");
		next(PromotionActivity.class);
		type("方案名称:", "朋友圈八折");
		pick("消费折扣率:", "0.8");
		rightMenu();
		next(SalesMngtActivity.class);
		assertEquals(2, stored("朋友圈八折").getInt("promt_cate"));
		assertTrue(texts(), texts().contains("朋友圈八折|折扣：0.8|启用|添加微信促销方案|"));
	}

	/** The list of one kind: edit and delete act on the row pressed, whatever other kinds come before it. */
	@Test
	public void promotionsOfOneKind() throws Exception {
		enter("promotions?cate=2", PromotionsActivity.class, promotion(501, "店内九折", 1, 0.9, ""),
				promotion(502, "朋友圈八折", 2, 0.8, ""));
		assertTrue(texts(), texts().contains("朋友圈八折|类别：微信营销|折扣：0.8|提成：0.00%|状态：启用|") && !texts().contains("店内九折|类别"));
		menuOn("朋友圈八折", 2);
		next(PromotionActivity.class);
		assertTrue(texts(), texts().contains("方案名称:|朋友圈八折|"));
		front.finish();
		next(PromotionsActivity.class);
		menuOn("朋友圈八折", 3);
		assertEquals("您确定要删除[朋友圈八折]吗？", dialog());
		answer(null);
		assertEquals(null, stored("朋友圈八折"));
		assertTrue(stored("店内九折") != null);
		assertTrue(texts(), !texts().contains("朋友圈八折"));
		rightMenu();
		next(PromotionActivity.class);
		rightMenu();
		assertEquals("方案名称不能为空！", toast());
		type("方案名称:", "扫码立减");
		rightMenu();
		next(PromotionsActivity.class);
		assertEquals(2, stored("扫码立减").getInt("promt_cate"));
		assertTrue(texts(), texts().contains("扫码立减|类别：微信营销|"));
	}

	static final String SHARE = "{\"share_info\":{\"share_logo\":\"logo.png\",\"share_title\":\"好店\",\"share_content\":\"快来\",\"share_cms_percent\":10}}";

	@Test
	public void promotionPagesAndStatistics() throws Exception {
		grant("android.permission.READ_MEDIA_IMAGES");
		String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
		enter("promotion?promt_id=502", PromotionActivity.class, promotion(502, "朋友圈八折", 2, 0.8, SHARE));
		for (String[] s : new String[][]{{"小王", "60"}, {"小王", "40"}, {"小李", "0"}})
			shop.table("promt_shares").put(new JSONObject().put("promt_id", 502).put("sharer", s[0])
					.put("share_dt", today + " 10:00:00").put("sales", Double.parseDouble(s[1])));
		assertTrue(texts(), texts().contains("方案名称:|朋友圈八折|销售对象:|全部|方案状态:|启用|折扣与分润|折扣|0.8|分享链接|分享图标|分享标题|好店|分享副标题|快来|"));
		tap("分享统计");
		waitUntil(() -> texts().contains("分享者：小李"));
		assertTrue(texts(), texts().contains("分享者：小王|分享数：2|销售：¥100|分享日期：" + today + "|分佣：¥10|收益：¥90|"));
		tap("分享内容");
		assertTrue(texts(), texts().contains("内容模板|单品图文横滚模版|图片|添加图片|"));
		tap("添加图片");
		pickPicture("p1.jpg");
		waitUntil(() -> stored("朋友圈八折").optString("promt_params").contains("promotion_photos"));
		String params = stored("朋友圈八折").getString("promt_params");
		assertTrue(params, new JSONObject(params).getJSONObject("share_info_temp").getJSONArray("promotion_photos").getString(0).startsWith("PRMT502_"));
		assertTrue(texts(), texts().contains("图片1:|添加图片|"));
		rightMenu();
		tap("分享预览");
		waitUntil(() -> shop.table("shares").length() > 0);
		assertEquals("好店", shop.table("shares").getJSONObject(0).getString("share_title"));
		assertEquals(3, server.lastCall(57, 0).getInt("rcmd_cate"));
		rightMenu();
		tap("提交修改");
		answer(null);
		waitUntil(() -> !stored("朋友圈八折").optString("promt_params").contains("share_info_temp"));
		assertEquals(1, new JSONObject(stored("朋友圈八折").getString("promt_params")).getJSONObject("share_info").getJSONArray("promotion_photos").length());
	}

	@Test
	public void promotionPictureOpensTheViewer() throws Exception {
		enter("promotion?promt_id=502", PromotionActivity.class, promotion(502, "朋友圈八折", 2, 0.8,
				"{\"share_info\":{\"promotion_photos\":[\"p1.jpg\"]}}"));
		tap("分享内容");
		tap("图片1:");
		tap("查看图片");
		next(ImageViewActivity.class);
		assertTrue(texts(), texts().contains("查看图片"));
		assertTrue(front.getIntent().getStringExtra("src").endsWith("p1.jpg"));
	}

	@Test
	public void discountAndProportion() throws Exception {
		enter("promotion?promt_id=502", PromotionActivity.class, promotion(502, "朋友圈八折", 2, 0.8, SHARE));
		tap("折扣");
		next(PromotionDiscountActivity.class);
		assertTrue(texts(), texts().contains("消费折扣率:|0.8|") && texts().contains("分享者总提成%:") && texts().contains("所有分享者"));
		pick("分享者总提成%:", "12");
		tap("提成分配比例:");
		next(ProportionActivity.class);
		assertTrue(texts(), texts().contains("分享者：1|1|分享者：若干|各1|"));
		tap("各1");
		answer("合8");
		assertTrue(texts(), texts().contains("分享者：若干|合8|"));
		rightMenu();
		next(PromotionDiscountActivity.class);
		assertTrue(texts(), texts().contains("1/...8"));
		rightMenu();
		next(PromotionActivity.class);
		JSONObject info = new JSONObject(stored("朋友圈八折").getString("promt_params")).getJSONObject("share_info");
		assertEquals("1/...8", info.getString("share_cms_proportion"));
		assertEquals("12", info.getString("share_cms_percent"));
	}

	/** Proportion rules: add and multiply need a sharer before them, the slot takes 各/加/乘/合 only and stays. */
	@Test
	public void proportionRules() throws Exception {
		enter("promotion?promt_id=502", PromotionActivity.class, promotion(502, "朋友圈八折", 2, 0.8, SHARE));
		tap("折扣");
		next(PromotionDiscountActivity.class);
		tap("提成分配比例:");
		next(ProportionActivity.class);
		tap("1");
		answer("加1");
		assertEquals("不能在首位上执行加或乘！", dialog());
		answer(null);
		tap("1");
		answer("2");
		tap("各2");
		answer("x");
		assertTrue(dialog(), dialog().startsWith("若干分享者配比无效"));
		answer(null);
		tap("各2");
		answer("加1");
		assertTrue(texts(), texts().contains("分享者：1|2|分享者：若干|加1|"));
		menuOn("加1", 4);
		assertEquals("若干项不能删除！", dialog());
		answer(null);
		menuOn("加1", 3);
		answer("乘2");
		assertTrue(texts(), texts().contains("分享者：1|2|分享者：若干|加1|分享者：-1|*2|"));
		rightMenu();
		next(PromotionDiscountActivity.class);
		assertTrue(texts(), texts().contains("2/+1.../*2"));
	}
}
