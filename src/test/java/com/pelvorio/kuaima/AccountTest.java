package com.pelvorio.kuaima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvorio.comm.app.ShopApplication;
import com.pelvorio.comm.session.WebSocketSession;
import com.pelvorio.comm.ui.activity.StackActivity;
import com.pelvorio.host.CloudServer;
import com.pelvorio.host.Device;
import com.pelvorio.host.Launcher;
import com.pelvorio.host.State;
import com.pelvorio.kuaima.activity.OrderActivity;
import com.pelvorio.kuaima.activity.login.LoginByBarcodeActivity;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;
import com.pelvorio.kuaima.login.ChangePasswordActivity;
import com.pelvorio.kuaima.login.DestroyActivity;
import com.pelvorio.kuaima.login.ForgotActivity;
import com.pelvorio.kuaima.login.LocalServerOfflineActivity;
import com.pelvorio.kuaima.login.LoginActivity;
import com.pelvorio.kuaima.login.LogoutActivity;
import com.pelvorio.kuaima.login.RegistActivity;
import com.pelvorio.kuaima.login.SelectShopActivity;
import com.pelvorio.kuaima.login.ServerSetupActivity;
import com.pelvorio.kuaima.main.MainActivity;
import com.pelvorio.kuaima.main.RunActivity;
import com.pelvorio.kuaima.setup.ShopInfoActivity;
import com.pelvorio.kuaima.setup.app.LicenseActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The account jobs, each from the app's start with the cloud server stand-in behind it. */
public class AccountTest extends AppTest {

	/**
	 * Runs the app's due main-thread tasks for the time, one at a time and none once the app has
	 * exited (on a device its process ends then).
	 */
	void run(long ms) {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + ms;
		do {
			while (KuaimaBaseApplication.theOne != null && !main.getNextScheduledTaskTime().isZero()
					&& main.getNextScheduledTaskTime().toMillis() <= SystemClock.uptimeMillis())
				main.runOneTask();
		} while (System.currentTimeMillis() < end && sleep());
		front = Launcher.current(front);
	}

	static boolean sleep() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			return false;
		}
		return true;
	}

	/** Taps the view showing the text (the clickable one first), or the clickable view around it. */
	void tap(String text) {
		List<View> found = new ArrayList<>();
		all(front.getWindow().getDecorView(), text, found);
		assertFalse("no view shows " + text + " on " + front.getClass().getSimpleName(), found.isEmpty());
		View v = found.stream().filter(View::isClickable).findFirst().orElse(found.get(0));
		while (!v.isClickable() && v.getParent() instanceof View)
			v = (View) v.getParent();
		v.performClick();
		run(100);
	}

	static void all(View v, String text, List<View> found) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
			found.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				all(((ViewGroup) v).getChildAt(i), text, found);
	}

	void type(int id, String text) {
		((TextView) front.findViewById(id)).setText(text);
	}

	/** Waits for a dialog whose message holds the text and taps its button. */
	void answer(String message, String button) {
		until("a dialog: " + message, () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && String.valueOf(shadowOf(d).getMessage()).contains(message);
		});
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		for (int b : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE})
			if (button.contentEquals(d.getButton(b).getText())) {
				d.getButton(b).performClick();
				run(100);
				return;
			}
		fail("no button " + button);
	}

	void toast(String text) {
		until("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Delivers the result the finished child set to the activity that started it. */
	Activity back(Activity child, Activity parent) {
		until(child.getClass().getSimpleName() + " to finish", child::isFinishing);
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		run(100);
		return front = parent;
	}

	/** The server closes the app's connections; the app reconnects and logs in again. */
	void dropConnections() {
		for (CloudServer.Conn c : server.conns)
			c.ws.close(1000, "bye");
	}

	State.Account account() {
		return server.state.accounts.get(PHONE);
	}

	/** The admin's shop, set up (business category chosen) and with a valid licence. */
	State.Shop shop(String password) throws Exception {
		State.Shop shop = server.state.addShop(server.state.addAccount(PHONE, password), "测试店");
		shop.info.put("bsns_cate", 1);
		server.state.setLicenceValid(shop, true);
		return shop;
	}

	@Test
	public void registerWithSmsCodeThenLoggedIn() throws Exception {
		startApp();
		waitFor(LoginActivity.class, 10000);
		tap("同意");
		tap("注册新用户");
		waitFor(RegistActivity.class, 5000);
		type(R.id.et_phone, PHONE);
		type(R.id.et_password1, PASSWORD);
		type(R.id.et_password2, PASSWORD);
		tap("我已阅读并同意");
		tap("获取短信");
		answer("短信验证码已发送", "确定");
		until("the countdown", () -> ((TextView) front.findViewById(R.id.btn_get_sms)).getText().toString().matches("\\d+s"));
		assertFalse(front.findViewById(R.id.et_phone).isEnabled());
		type(R.id.et_sms_code, server.state.sms.get(PHONE));
		tap("注册并登入");
		// the new account's new shop has no business category yet: its info comes first
		waitFor(ShopInfoActivity.class, 10000);
		assertEquals(PASSWORD, account().password);
		assertEquals(account().token, KuaimaBaseApplication.theOne.getToken());
	}

	@Test
	public void passwordLoginSavesTheTokenAndReconnectLogsInWithIt() throws Exception {
		assertEquals(MainActivity.class, loginAsAdmin(true).getClass());
		JSONObject saved = new JSONObject(new String(java.nio.file.Files.readAllBytes(
				new java.io.File(front.getFilesDir(), "app.dat").toPath())));
		assertEquals(account().token, saved.getString("token"));
		assertEquals(PHONE, saved.getString("account"));
		dropConnections();
		until("a token login", () -> server.lastCall(4, 0) != null);
		assertEquals(account().token, server.lastCall(4, 0).optString("token"));
		until("logged in again", () -> !server.conns.isEmpty() && server.conns.get(0).account != null);
		assertEquals(MainActivity.class, front.getClass());
	}

	@Test
	public void lobbyPicksOneOfTwoShops() throws Exception {
		State.Account acc = server.state.addAccount(PHONE, PASSWORD);
		server.state.addShop(acc, "一号店");
		State.Shop second = server.state.addShop(acc, "二号店");
		second.info.put("bsns_cate", 1);
		server.state.setLicenceValid(second, true);
		startApp();
		login(PHONE, PASSWORD);
		waitFor(SelectShopActivity.class, 10000);
		until("the shop list", () -> find(front.getWindow().getDecorView(), "二号店 (" + PHONE + ")") != null);
		tap("二号店 (" + PHONE + ")");
		waitFor(MainActivity.class, 10000);
		assertEquals(second.space, server.lastCall(4, 0).optInt("space"));
		assertEquals("二号店", KuaimaBaseApplication.theOne.space_name);
	}

	@Test
	public void lobbyNewShop() throws Exception {
		State.Account acc = server.state.addAccount(PHONE, PASSWORD);
		server.state.addShop(acc, "一号店");
		server.state.addShop(acc, "二号店");
		startApp();
		login(PHONE, PASSWORD);
		waitFor(SelectShopActivity.class, 10000);
		tap("新店");
		answer("您确定要创建新的店铺吗", "我是店主，要建新店");
		answer("您确定要为自己创建一家新店吗", "确定");
		waitFor(ShopInfoActivity.class, 10000);
		assertEquals(3, server.state.shopsOf(acc).size());
		assertEquals(server.state.shopsOf(acc).get(2).space, KuaimaBaseApplication.theOne.space);
	}

	@Test
	public void forgotPasswordResetsItAndLogsIn() throws Exception {
		shop("old111");
		startApp();
		waitFor(LoginActivity.class, 10000);
		tap("同意");
		tap("忘记密码");
		waitFor(ForgotActivity.class, 5000);
		type(R.id.et_phone, PHONE);
		type(R.id.et_password1, PASSWORD);
		type(R.id.et_password2, PASSWORD);
		tap("获取短信");
		answer("短信验证码已发送", "确定");
		type(R.id.et_sms_code, server.state.sms.get(PHONE));
		tap("重置密码并登入");
		waitFor(MainActivity.class, 10000);
		assertEquals(PASSWORD, account().password);
	}

	@Test
	public void changePassword() throws Exception {
		loginAsAdmin(true);
		((StackActivity) front).doAction("change_password");
		waitFor(ChangePasswordActivity.class, 5000);
		type(R.id.et_password, PASSWORD);
		type(R.id.et_password1, "new222");
		type(R.id.et_password2, "new222");
		tap("修改密码");
		answer("密码修改成功", "确定");
		until("the form to close", front::isFinishing);
		assertEquals("new222", account().password);
	}

	@Test
	public void logoutClearsTheTokenAndExits() throws Exception {
		loginAsAdmin(true);
		((StackActivity) front).doAction("logout");
		waitFor(LogoutActivity.class, 5000);
		tap("退出登入");
		answer("您确定要退出登入吗", "是");
		until("the app to close", front::isFinishing);
		assertNull(account().token);
		assertNotNull(server.lastCall(30, 0));
		assertNull(KuaimaBaseApplication.theOne);
	}

	@Test
	public void destroyAccount() throws Exception {
		loginAsAdmin(true);
		((StackActivity) front).doAction("logout");
		waitFor(LogoutActivity.class, 5000);
		tap("注销账号");
		waitFor(DestroyActivity.class, 5000);
		assertEquals(PHONE, ((TextView) front.findViewById(R.id.et_phone)).getText().toString());
		tap("获取短信");
		answer("短信验证码已发送至" + PHONE, "确定");
		type(R.id.et_sms_code, server.state.sms.get(PHONE));
		tap("注销账号");
		answer("您确定要注销本账号吗", "确定注销");
		answer("账号已注销", "确定");
		until("the app to close", front::isFinishing);
		assertNull(account());
		assertNull(KuaimaBaseApplication.theOne);
	}

	@Test
	public void qrLoginAcceptedByTheAdminOpensTheOrderScreen() throws Exception {
		State.Shop shop = shop(PASSWORD);
		startApp();
		waitFor(LoginActivity.class, 10000);
		tap("同意");
		tap("扫码登入");
		waitFor(LoginByBarcodeActivity.class, 5000);
		until("the invite code", () -> KuaimaBaseApplication.theOne.invite_code != null);
		assertNotNull(((android.widget.ImageView) front.findViewById(R.id.iv_barcode)).getDrawable());
		// the admin's phone scans the code
		Device phone = new Device();
		assertEquals(0, phone.rpc(15, 0, new JSONObject().put("account", PHONE).put("password", PASSWORD).put("role", 10)).getInt(0));
		JSONArray r = phone.rpc(62, 0, new JSONObject().put("invite_who", KuaimaBaseApplication.theOne.invite_code).put("screen_id", 0));
		phone.close();
		assertEquals(0, r.getInt(0));
		waitFor(OrderActivity.class, 10000);
		assertEquals(11, server.lastCall(4, 0).optInt("role"));
		assertEquals(1, shop.table("screens").length());
	}

	/** The shop was checked out to its local server box, whose service is stopped. */
	LocalServerOfflineActivity offline() throws Exception {
		loginAsAdmin(true);
		checkOut(server.state.shopsOf(account()).get(0));
		dropConnections();
		return waitFor(LocalServerOfflineActivity.class, 10000);
	}

	/** The shop checked out to its local server box, whose service is stopped. */
	static void checkOut(State.Shop shop) throws Exception {
		shop.local_server = new JSONObject().put("app_run_mode", 1).put("dvc_info", new JSONObject()
				.put("dvc_lip", "192.168.1.20").put("box_info", new JSONObject().put("running_status", 0).put("has_checked_out", true)));
	}

	@Test
	public void offlineAtTheStartStartsTheBox() throws Exception {
		State.Shop shop = shop(PASSWORD);
		checkOut(shop);
		startApp();
		login(PHONE, PASSWORD);
		waitFor(LocalServerOfflineActivity.class, 10000);
		until("the box state", () -> "服务中断".contentEquals(front.getTitle()));
		tap("启 动");
		answer("确定要启动吗", "是");
		until("the box running", () -> "服务运行中".contentEquals(front.getTitle()));
		assertEquals(2, shop.local_server.getJSONObject("dvc_info").getJSONObject("box_info").getInt("running_status"));
	}

	@Test
	public void offlineScreenStartsTheBoxAndChecksTheShopBackIn() throws Exception {
		offline();
		until("the box state", () -> "服务中断".contentEquals(front.getTitle()));
		tap("启 动");
		answer("确定要启动吗", "是");
		until("the box running", () -> "服务运行中".contentEquals(front.getTitle()));
		assertNotNull(find(front.getWindow().getDecorView(), "停 止"));
		front.findViewById(R.id.header_right).performClick();
		tap("签入云服务器");
		answer("您确定要将数据和服务迁入到云服务器中吗", "是");
		until("the shop back in the cloud", () -> "服务器掉线".contentEquals(front.getTitle()));
		assertFalse(server.state.shopsOf(account()).get(0).local_server.getJSONObject("dvc_info")
				.getJSONObject("box_info").getBoolean("has_checked_out"));
		tap("重 试");
		waitFor(MainActivity.class, 10000);
	}

	@Test
	public void serverSetupEditsTheBoxAddress() throws Exception {
		offline();
		((StackActivity) front).doAction("server_setup");
		Activity setup = waitFor(ServerSetupActivity.class, 5000);
		tap("192.168.1.20");
		Activity input = waitFor(com.renmera.store.InputActivity.class, 5000);
		type(com.renmera.store.R.id.edit_text, "192.168.1.30");
		front.findViewById(R.id.header_right).performClick();
		back(input, setup);
		until("the new address", () -> find(front.getWindow().getDecorView(), "192.168.1.30") != null);
		tap("确定");
		assertEquals("192.168.1.30", KuaimaBaseApplication.theOne.getLocalServer().dvc_info.dvc_lip);
	}

	@Test
	public void kickedOutWhenTheAccountLogsInElsewhere() throws Exception {
		loginAsAdmin(true);
		Device other = new Device();
		other.rpc(15, 0, new JSONObject().put("account", PHONE).put("password", PASSWORD).put("role", 10));
		other.close();
		answer("登入冲突", "确定");
		until("the app to close", front::isFinishing);
	}

	@Test
	public void aCallPendingWhenTheAppClosesItsConnectionFailsAtOnce() throws Exception {
		loginAsAdmin(true);
		// the server answers only after the app has closed its connection
		server.on(99, 0, (c, a) -> {
			Thread.sleep(500);
			return new Object[]{0};
		});
		String[] answer = new String[1];
		KuaimaBaseApplication.theOne.session.rpc(99, 0, "", (ok, objs) -> answer[0] = ok ? "ok" : String.valueOf(objs[0]), null);
		((WebSocketSession) KuaimaBaseApplication.theOne.session).connection.close();
		until("the call to end", () -> answer[0] != null);
		assertEquals("请求关闭！", answer[0]);
	}

	@Test
	public void kickedOutAppStaysOffWhenTheServerClosesItsConnection() throws Exception {
		loginAsAdmin(true);
		Device other = new Device();
		other.rpc(15, 0, new JSONObject().put("account", PHONE).put("password", PASSWORD).put("role", 10));
		other.close();
		until("the kick-out", () -> KuaimaBaseApplication.theOne.getLoginStatus() == ShopApplication.LOGIN_STATUS.KICKED_OUT);
		dropConnections();
		run(2000);
		assertTrue(server.conns.isEmpty());
	}

	@Test
	public void upgradePushPrompts() throws Exception {
		loginAsAdmin(true);
		server.push(4, 0, new JSONArray().put(2).put("新版本已发布").put("http://www.server.example:90/app.apk").put(false));
		answer("新版本已发布", "取消");
		assertFalse(front.isFinishing());
	}

	@Test
	public void loginFormChecks() throws Exception {
		startApp();
		waitFor(LoginActivity.class, 10000);
		tap("登 入");
		toast("请阅读并同意《用户协议与隐私条款》");
		tap("同意");
		type(R.id.et_phone, "1380013800");
		tap("登 入");
		toast("请输入11位手机号！");
		type(R.id.et_phone, "23800138000");
		tap("登 入");
		toast("请输入准确有效的手机号码！");
		type(R.id.et_phone, PHONE);
		tap("登 入");
		toast("密码不能为空！");
		assertNull(server.lastCall(15, 0));
	}

	@Test
	public void wrongPasswordAndUnknownAccountStayOnTheLoginScreen() throws Exception {
		server.state.addShop(server.state.addAccount(PHONE, PASSWORD), "测试店");
		startApp();
		login(PHONE, "wrong1");
		toast("密码错误");
		login("13900139000", PASSWORD);
		toast("账号不存在");
		assertTrue(front instanceof LoginActivity);
		assertTrue(find(front.getWindow().getDecorView(), "登 入").isEnabled());
	}

	@Test
	public void expiredTokenSendsBackToTheLoginScreen() throws Exception {
		loginAsAdmin(true);
		server.state.newToken(account());
		dropConnections();
		answer("账号无效，您需要重新验证", "确定");
		waitFor(LoginActivity.class, 10000);
		assertEquals("", KuaimaBaseApplication.theOne.getToken());
	}

	@Test
	public void adminWithAnExpiredLicenceGetsTheLicenceScreen() throws Exception {
		assertEquals(LicenseActivity.class, loginAsAdmin(false).getClass());
	}

	/** A staff member of the admin's shop, with the login permission (1 许可, 0 禁止). */
	void staffLogin(boolean licenceValid, int user_status) throws Exception {
		State.Shop shop = shop(PASSWORD);
		server.state.setLicenceValid(shop, licenceValid);
		State.Account staff = server.state.addAccount("13900139000", PASSWORD);
		shop.users.put(staff.user_id, new JSONObject().put("user_id", staff.user_id).put("user_name", "店员")
				.put("phone", staff.phone).put("is_admin", false).put("user_status", user_status));
		startApp();
		login(staff.phone, PASSWORD);
	}

	@Test
	public void staffLogsInToTheRunScreen() throws Exception {
		staffLogin(true, 1);
		waitFor(RunActivity.class, 10000);
		assertEquals(RunActivity.class, front.getClass());
	}

	@Test
	public void staffOfAShopWithAnExpiredLicenceGetsTheLicenceScreen() throws Exception {
		staffLogin(false, 1);
		waitFor(LicenseActivity.class, 10000);
	}

	@Test
	public void staffForbiddenToLogInStaysOnTheLoginScreen() throws Exception {
		staffLogin(true, 0);
		toast("您已被禁止登入本店，请联系店主");
		assertTrue(front instanceof LoginActivity);
		assertTrue(server.conns.stream().allMatch(c -> c.shop == null));
	}

	@Test
	public void outdatedAppIsAskedToUpgradeAtTheStart() throws Exception {
		server.state.upgrade = new JSONObject().put("ver", 1).put("msg", "请升级到新版本")
				.put("url", "http://www.server.example:90/app.apk").put("exit", true);
		startApp();
		answer("请升级到新版本", "取消");
		until("the app to close", () -> KuaimaBaseApplication.theOne == null);
	}
}
