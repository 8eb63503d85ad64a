package com.pelvorio.kuaima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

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

	JSONObject stored(String name) throws Exception {
		JSONArray t = shop.table("promotions");
		for (int i = 0; i < t.length(); i++)
			if (t.getJSONObject(i).optString("promt_name").equals(name))
				return t.getJSONObject(i);
		return null;
	}

	void waitUntil(java.util.function.BooleanSupplier done) {
		for (int i = 0; i < 60 && !done.getAsBoolean(); i++)
			Launcher.run(100);
	}

	/** The user picks a picture for the screen's request. */
	void pickPicture(String name) throws Exception {
		File photo = new File(front.getCacheDir(), name);
		Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9});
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
}
