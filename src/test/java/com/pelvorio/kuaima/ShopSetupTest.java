package com.pelvorio.kuaima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvorio.kuaima.login.LoginActivity;
import com.pelvorio.kuaima.login.SelectShopActivity;
import com.pelvorio.kuaima.main.MainActivity;
import com.pelvorio.kuaima.setup.AttestInfoActivity;
import com.pelvorio.kuaima.setup.ShopInfoActivity;
import com.pelvorio.kuaima.setup.app.AppInfoActivity;
import com.pelvorio.kuaima.setup.app.LicenseActivity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.ImageView;

import com.pelvorio.host.Launcher;
import com.pelvorio.host.State;
import com.pelvorio.kuaima.control.KuaimaShouyinApplication;
import com.pelvorio.kuaima.setup.BaiduMapActivity;
import com.pelvorio.kuaima.setup.CaptureActivity;
import com.pelvorio.kuaima.setup.CommentsActivity;
import com.pelvorio.kuaima.setup.WebPayActivity;
import com.pelvorio.kuaima.setup.app.KuaimaIDWindow;
import com.pelvorio.kuaima.setup.app.SwitchShopsActivity;
import com.pelvorio.kuaima.setup.staff.UserActivity;
import com.pelvorio.kuaima.setup.staff.UsersActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.junit.Test;

public class ShopSetupTest extends ShopTestBase {

	@Test
	public void shopInfoComesFirstWhileTheCategoryIsUnset() throws Exception {
		loginShop(0, false);
		next(ShopInfoActivity.class);
		assertShows("店铺名称|测试店|");
		assertShows("店铺类型|请选择店铺类型|");
		rightMenu();
		assertEquals("请设定您的店铺类型!", toast());
		pick("测试店", "快码小店");
		assertEquals("请输入正确的店铺名称", toast());
		assertEquals("测试店", shop.info.getString("shop_name"));
		pick("测试店", "好邻居");
		pick("请选择店铺类型", "1");
		pick("线上交易", "3");
		assertEquals("好邻居", shop.info.getString("shop_name"));
		assertEquals("1", shop.info.getString("bsns_cate"));
		assertShows("店铺名称|好邻居|", "店铺类型|便利店|", "线上销售和采购|");
		rightMenu();
		// the category is set: the licence check comes next, and the licence is expired
		next(LicenseActivity.class);
	}

	@Test
	public void attestationIsFilledInAndSubmitted() throws Exception {
		grant("android.permission.ACCESS_FINE_LOCATION");
		loginShop(1, true);
		next(MainActivity.class);
		open("app_info", AppInfoActivity.class);
		assertShows("店铺认证|未认证|");
		tap("店铺认证");
		next(AttestInfoActivity.class);
		assertShows("账号|13800138000|", " * 提交后认证审核将在5个工作日内完成。|");
		tap("提交认证");
		assertEquals("信息不完整，请设置您的店铺地址！", dialog());
		answer(null);
		pick("店铺地址", "人民路1号");
		pick("店铺定位", "116.400000,39.900000");
		pick("企业/店铺营业执照照片", "pic_1.jpg");
		pick("企业/店铺场地照片", "pic_2.jpg");
		pick("负责人姓名", "张三");
		pick("身份证号", "110101199001011234");
		pick("身份证照片-正面", "pic_3.jpg");
		pick("身份证照片-反面", "pic_4.jpg");
		tap("提交认证");
		assertEquals("信息不完整，请拍摄上传责任人本人手持身份证照片！", dialog());
		answer(null);
		pick("本人持证照片", "pic_5.jpg");
		JSONObject att = shop.sys_vars.getJSONObject("app").getJSONObject("kuaima").getJSONObject("attestation");
		assertEquals("张三", att.getString("person_name"));
		assertEquals("人民路1号", shop.info.getString("shop_address"));
		tap("提交认证");
		assertEquals("您确定要提交认证吗？", dialog());
		answer(null);
		assertEquals("认证资料已提交，审核将在5个工作日内完成。", dialog());
		answer(null);
		// back on the app info; opened again, it shows the attestation under review
		next(AppInfoActivity.class);
		open("app_info", AppInfoActivity.class);
		assertShows("店铺认证|认证中|");
		assertEquals(2, shop.attest_status);
	}

	@Test
	public void photoIsTakenAndUploadedToTheServer() throws Exception {
		grant("android.permission.ACCESS_FINE_LOCATION", "android.permission.CAMERA",
				"android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO");
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "Camera";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		loginShop(1, true);
		next(MainActivity.class);
		open("attest_info", AttestInfoActivity.class);
		tap("企业/店铺营业执照照片");
		next(CaptureActivity.class);
		tap("拍摄");
		// the camera app writes its photo where the app asked it to
		ShadowActivity.IntentForResult shot = picker();
		File[] files = front.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
		try (OutputStream os = new FileOutputStream(files[files.length - 1])) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
		}
		shadowOf(front).receiveResult(shot.intent, Activity.RESULT_OK, null);
		next(AttestInfoActivity.class);
		Launcher.run(500);
		JSONObject media = shop.table("media").getJSONObject(0);
		assertTrue(media.getLong("size") > 0);
		assertEquals(media.getString("name"), shop.sys_vars.getJSONObject("app").getJSONObject("kuaima")
				.getJSONObject("attestation").getString("shop_id_pic"));
		assertShows("企业/店铺营业执照照片|点击查看|");
	}

	@Test
	public void shopPositionIsPickedOnTheMapPage() throws Exception {
		grant("android.permission.ACCESS_FINE_LOCATION");
		loginShop(1, true);
		next(MainActivity.class);
		open("attest_info", AttestInfoActivity.class);
		tap("店铺定位");
		BaiduMapActivity map = next(BaiduMapActivity.class);
		WebView web = (WebView) map.findViewById(com.renmera.store.R.id.webbiew);
		assertEquals("http://www.shop-pos.example/baidu_map.html", shadowOf(web).getLastLoadedUrl());
		rightMenu();
		assertEquals("请在地图上点击标记您的位置！", dialog());
		answer(null);
		// the page reports the tapped point through its "android" bridge: latitude first
		Object bridge = shadowOf(web).getJavascriptInterface("android");
		Method onPick = bridge.getClass().getMethod("onPick", String.class, String.class);
		onPick.setAccessible(true);
		onPick.invoke(bridge, "39.915", "116.404");
		rightMenu();
		next(AttestInfoActivity.class);
		Launcher.run(300);
		assertEquals("116.404000,39.915000", shop.sys_vars.getJSONObject("app").getJSONObject("kuaima")
				.getJSONObject("attestation").getString("shop_position_lng_lat"));
	}

	@Test
	public void orderCommentsAreAddedEditedAndDeleted() throws Exception {
		loginShop(1, true);
		next(MainActivity.class);
		open("comments", CommentsActivity.class);
		assertShows("设置一些订单常用备注，以供下单时选择。|");
		rightMenu();
		answer("  ");
		answer("少辣");
		assertEquals("[\"少辣\"]", comments());
		tap("少辣");
		answer("不要辣");
		rightMenu();
		answer("打包");
		assertEquals("[\"不要辣\",\"打包\"]", comments());
		assertShows("不要辣|打包|");
		menuOn("不要辣", 3);
		assertEquals("[\"打包\"]", comments());
	}

	String comments() throws Exception {
		return shop.sys_vars.getJSONObject("app").getJSONObject("kuaima").getJSONObject("sales_order").getString("comments");
	}

	@Test
	public void appInfoShowsTheShopAndItsKuaimaId() throws Exception {
		loginShop(1, true);
		next(MainActivity.class);
		open("app_info", AppInfoActivity.class);
		assertShows("绑定手机号|13800138000|", "店铺设置|便利店|",
				"软件有效期|" + new SimpleDateFormat("yyyy-MM-dd").format(shop.valid_until) + "|");
		tap("查看ID二维码");
		KuaimaIDWindow id = (KuaimaIDWindow) popup();
		ImageView qr = (ImageView) id.getContentView().findViewById(R.id.iv_barcode);
		assertTrue(qr.getDrawable() instanceof BitmapDrawable);
		assertEquals(String.format("%08d", shop.space), KuaimaShouyinApplication.theOne.app_uid);
		id.dismiss();
		tap("店铺设置");
		next(ShopInfoActivity.class);
	}

	@Test
	public void switchingShopsLogsInToTheOtherShop() throws Exception {
		loginShop(1, true);
		next(MainActivity.class);
		State.Shop other = server.state.addShop(server.state.accounts.get(PHONE), "分店");
		open("switch_shops", SwitchShopsActivity.class);
		Launcher.run(1000);
		assertShows("测试店 (13800138000)|分店 (13800138000)|");
		tap("分店 (13800138000)");
		// logging out clears the token: the user logs in again and picks the other shop
		next(LoginActivity.class);
		login(PHONE, PASSWORD);
		next(SelectShopActivity.class);
		tap("分店 (13800138000)");
		// the other shop has no business category yet: its shop info comes first
		next(ShopInfoActivity.class);
		assertShows("店铺名称|分店|");
		assertEquals(other.space, server.lastCall(4, 0).getInt("space"));
	}

	@Test
	public void licenceIsPaidByWeChatOrAlipayAndStaysExpiredUntilPaid() throws Exception {
		loginShop(1, false);
		synchronized (server.state) {
			shop.table("vouchers").put(new JSONObject().put("vcher_id", 7).put("vcher_value", 50)
					.put("vcher_valid_dt", JSONObject.NULL).put("vcher_use_dt", JSONObject.NULL));
		}
		next(LicenseActivity.class);
		assertShows("软件有效期: " + new SimpleDateFormat("yyyy-MM-dd").format(shop.valid_until) + "|",
				"软件服务费：360元/年|", "  使用抵用券¥50.0元|");
		tap("购买服务");
		tap("微信支付");
		assertEquals("请先授权微信访问权限", toast());
		grant("android.permission.QUERY_ALL_PACKAGES");
		tap("购买服务");
		tap("微信支付");
		// a bill waits for the payment, which WeChat (not installed here) never makes
		assertEquals("启动支付失败！", toast());
		assertEquals(7, server.lastCall(43, 1).getJSONArray("use_voucher_ids").getInt(0));
		JSONObject bill = shop.table("app_orders").getJSONObject(0);
		assertEquals(310, bill.getDouble("bill_amount"), 0.001);
		tap("购买服务");
		tap("支付宝支付");
		WebPayActivity pay = next(WebPayActivity.class);
		String url = shadowOf((WebView) pay.findViewById(com.renmera.store.R.id.webbiew)).getLastLoadedUrl();
		assertTrue(url, url.contains("total_fee=310&use_voucher_ids=%5B7"));
		// the licence screen again: the bill waits, no new one can be started, the licence is expired
		open("license", LicenseActivity.class);
		assertShows("待付款|", "您有待支付的订单");
		assertTrue(texts(), !texts().contains("购买服务|"));
		assertTrue(KuaimaShouyinApplication.theOne.getDaysOfAppWillExpire() <= 0);
		tap("删除订单");
		answer(null);
		assertEquals(0, shop.table("app_orders").length());
		assertShows("购买服务|");
	}

	@Test
	public void staffIsAddedInvitedEditedAndDeleted() throws Exception {
		loginShop(1, true);
		next(MainActivity.class);
		open("users", UsersActivity.class);
		assertShows("如果店铺拥有多名收银员");
		rightMenu();
		next(UserActivity.class);
		rightMenu();
		assertEquals("工号不能为空！", toast());
		type("工    号:", "002");
		type("姓    名:", "李四");
		type("登入账号(手机号):", "1391234");
		rightMenu();
		assertEquals("请输入11位手机号！", toast());
		type("登入账号(手机号):", "13912345678");
		type("初始密码:", "pw1234");
		rightMenu();
		assertEquals("添加成功！", toast());
		next(UsersActivity.class);
		assertShows("002|13912345678|李四|");
		assertEquals("pw1234", server.state.accounts.get("13912345678").password);
		int id = server.state.accounts.get("13912345678").user_id;
		tap("002");
		next(UserActivity.class);
		tap("发送邀请链接");
		assertEquals("您还没有安装微信！", toast());
		assertEquals(id, server.lastCall(57, 0).getInt("param_id"));
		pick("李四", "李小四");
		assertEquals("李小四", shop.users.get(id).getString("user_name"));
		front.onBackPressed();
		next(UsersActivity.class);
		menuOn("002", 3);
		assertEquals("您确定要删除[李小四]吗？", dialog());
		answer(null);
		assertEquals("删除成功", toast());
		assertTrue(texts(), !texts().contains("002|") && !shop.users.containsKey(id));
	}

	@Test
	public void attestationNeedsThreeMonthsOfLicenceLeft() throws Exception {
		grant("android.permission.ACCESS_FINE_LOCATION");
		newShop(1, true).valid_until = new Date(System.currentTimeMillis() + 60 * 86400000L);
		login();
		next(MainActivity.class);
		open("attest_info", AttestInfoActivity.class);
		tap("提交认证");
		assertEquals("软件有效期不足3个月，无法进行店铺实名认证！", dialog());
	}

	@Test
	public void shopNameIsLockedWhileTheAttestationIsUnderReview() throws Exception {
		newShop(1, true).attest_status = 2;
		login();
		next(MainActivity.class);
		open("shop_info", ShopInfoActivity.class);
		tap("测试店");
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		tap("店铺类型");
		picker();
	}
}
