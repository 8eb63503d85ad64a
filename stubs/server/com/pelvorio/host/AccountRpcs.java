package com.pelvorio.host;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.mockwebserver.RecordedRequest;

/**
 * The cloud server stand-in's app and account calls: app check (4,1), token login (4,0) and
 * password login (15,0), with the app info a login reply carries; SMS codes (11), register (13),
 * password reset (16) and change (29), logout (30), account deletion (103), new shop (17), the QR
 * login invite (18,11) and its acceptance (62,0); the local server box (/box.aspx) and the plain
 * pages (licence, privacy, support, the selling page at app_main_path, the crash-log post).
 */
class AccountRpcs {
	static final String HOST = "http://www.shophost.example:90";

	static void register(final CloudServer server) {
		final State st = server.state;
		server.on(4, 1, (c, a) -> {
			Object[] up = upgrade(st, a);
			return up != null ? up : new Object[]{0, "OK"};
		});
		server.on(4, 0, (c, a) -> {
			Object[] up = upgrade(st, a);
			if (up != null)
				return up;
			State.Account acc = st.accounts.get(a.optString("account"));
			if (acc == null)
				return new Object[]{10, "账号不存在"};
			if (acc.token == null || !acc.token.equals(a.optString("token"))) {
				State.Shop shop = st.shops.get(a.optInt("space"));
				JSONObject screen = shop == null ? null : find(shop.table("screens"), "token", a.optString("token"));
				if (screen == null || screen.optInt("account_id") != acc.user_id)
					return new Object[]{50, "登录已过期，请重新登录"};
				screen.put("dvc_no", a.optString("dvc_no"));
				return login(server, c, acc, shop.space, 11, a.optString("dvc_no"));
			}
			return login(server, c, acc, a.optInt("space"), a.optInt("role"), a.optString("dvc_no"));
		});
		server.on(15, 0, (c, a) -> {
			State.Account acc = st.accounts.get(a.optString("account"));
			if (acc == null)
				return new Object[]{10, "账号不存在"};
			if (!acc.password.equals(a.optString("password")))
				return new Object[]{30, "密码错误"};
			st.newToken(acc);
			// the account logged in on another device is put off line
			for (CloudServer.Conn o : server.conns)
				if (o != c && o.account == acc && o.role != 11) {
					o.account = null;
					o.shop = null;
					o.push(6, 0, "");
				}
			return login(server, c, acc, a.optInt("space"), a.optInt("role"), a.optString("dvc_no"));
		});
		server.on(17, 0, (c, a) -> {
			State.Account acc = st.accounts.get(a.optString("account"));
			if (acc == null || acc.token == null || !acc.token.equals(a.optString("token")))
				return new Object[]{50, "登录已过期，请重新登录"};
			State.Shop shop = st.addShop(acc, "新店");
			return new Object[]{0, new JSONObject().put("space", shop.space).put("app", shop.app)};
		});
		for (int type = 0; type <= 3; type++)
			server.on(11, type, (c, a) -> sms(st, a.optString("phone")));
		server.on(13, 1, (c, a) -> {
			String phone = a.optString("bind_phone");
			if (st.accounts.containsKey(phone))
				return new Object[]{20, "该手机号已注册"};
			if (!checkSms(st, phone, a.optString("sms")))
				return new Object[]{40, "短信验证码错误"};
			State.Account acc = st.addAccount(phone, a.optString("password"));
			State.Shop shop = st.addShop(acc, "新店");
			return new Object[]{0, new JSONObject().put("token", st.newToken(acc)).put("space", shop.space)};
		});
		server.on(16, 0, (c, a) -> {
			State.Account acc = st.accounts.get(a.optString("bind_phone"));
			if (acc == null)
				return new Object[]{10, "账号不存在"};
			if (!checkSms(st, acc.phone, a.optString("sms")))
				return new Object[]{40, "短信验证码错误"};
			acc.password = a.optString("password");
			return new Object[]{0, "密码已重置"};
		});
		server.on(29, 0, (c, a) -> {
			if (c.account == null)
				return new Object[]{50, "请先登入"};
			if (!c.account.password.equals(a.optString("old")))
				return new Object[]{30, "老密码错误"};
			c.account.password = a.optString("new");
			return new Object[]{0, "密码修改成功"};
		});
		server.on(30, 0, (c, a) -> {
			if (c.account != null && c.role != 11)
				c.account.token = null;
			c.account = null;
			c.shop = null;
			return new Object[]{0, "OK"};
		});
		server.on(103, 0, (c, a) -> {
			if (c.account == null || !c.account.phone.equals(a.optString("phone")))
				return new Object[]{50, "请先登入"};
			st.newSms(c.account.phone);
			return new Object[]{0, "短信验证码已发送至" + c.account.phone};
		});
		server.on(103, 1, (c, a) -> {
			if (c.account == null || !c.account.phone.equals(a.optString("phone")))
				return new Object[]{50, "请先登入"};
			if (!checkSms(st, c.account.phone, a.optString("sms")))
				return new Object[]{40, "短信验证码错误"};
			st.accounts.remove(c.account.phone);
			for (State.Shop s : st.shops.values())
				s.users.remove(c.account.user_id);
			return new Object[]{0, "账号已注销"};
		});
		server.on(18, 11, (c, a) -> {
			if (a.has("page_id")) // 18,<id> also deletes the menu page <id>
				return server.keyed.get(18).call(c, 11, a);
			// digits: the admin's app takes the code on a number keypad
			String code = String.format("%06d", new java.util.Random().nextInt(1000000));
			st.invites.values().remove(c);
			st.invites.put(code, c);
			return new Object[]{0, code};
		});
		server.on(62, 0, (c, a) -> {
			if (c.shop == null || c.account == null || !c.shop.users.get(c.account.user_id).optBoolean("is_admin"))
				return new Object[]{50, "请先以店主登入"};
			CloudServer.Conn screen_conn = st.invites.remove(a.optString("invite_who"));
			if (screen_conn == null)
				return new Object[]{1, "二维码已失效，请刷新后重新扫描"};
			JSONArray screens = c.shop.table("screens");
			JSONObject screen = find(screens, "id", a.optInt("screen_id"));
			if (screen == null) {
				screen = new JSONObject().put("id", screens.length() + 1).put("name", "收银台" + (screens.length() + 1));
				screens.put(screen);
			}
			String token = UUID.randomUUID().toString().replace("-", "");
			screen.put("binded", true).put("dvc_no", screen_conn.dvc_no).put("account_id", c.account.user_id).put("token", token);
			screen_conn.push(11, 0, new JSONObject().put("invite_code", a.optString("invite_who"))
					.put("invite_to_shop_id", c.shop.space).put("user", c.account.phone)
					.put("account", c.account.phone).put("dvc_role", 11).put("token", token));
			JSONArray list = new JSONArray();
			for (int i = 0; i < screens.length(); i++) {
				JSONObject s = new JSONObject(screens.getJSONObject(i).toString());
				s.remove("token");
				list.put(s);
			}
			return new Object[]{0, "OK", list};
		});
		server.page("/box.aspx", r -> CloudServer.text(box(st, r)));
		server.page("/admin/setJson.aspx", r -> CloudServer.text("OK"));
		server.page("/license.html", r -> CloudServer.text("<html><body><h3>用户协议</h3></body></html>"));
		server.page("/privacy.html", r -> CloudServer.text("<html><body><h3>隐私政策</h3></body></html>"));
		server.page("/kuaima/kuaima-license-statement.html", r -> CloudServer.text("<html><body><h3>用户协议</h3></body></html>"));
		server.page("/kuaima/kuaima-privacy-statement.html", r -> CloudServer.text("<html><body><h3>隐私政策</h3></body></html>"));
		server.page("/support.html", r -> CloudServer.text("<html><body><h3>帮助中心</h3></body></html>"));
		// the selling page of the shop that the session (sid) is logged in to; an unknown sid is refused
		server.page("/app/main.aspx", r -> {
			String sid = ShopRpcs.query(r.getPath(), "sid");
			for (CloudServer.Conn c : server.conns)
				if (c.account != null && c.shop != null && sid.equals(c.account.token))
					return CloudServer.text("<html><body><h3>" + c.shop.info.optString("shop_name") + " 收银</h3></body></html>");
			return CloudServer.text("<html><body><h3>会话无效</h3></body></html>").setResponseCode(403);
		});
	}

	/** [3, msg, url, must exit] when a newer app is out that this app's version must upgrade to. */
	static Object[] upgrade(State st, JSONObject a) {
		JSONObject up = st.upgrade;
		if (up == null || a.optInt("app_ver") >= up.optInt("ver"))
			return null;
		return new Object[]{3, up.optString("msg"), up.optString("url"), up.optBoolean("exit")};
	}

	static Object[] sms(State st, String phone) {
		if (phone.length() != 11)
			return new Object[]{1, "手机号无效"};
		st.newSms(phone);
		return new Object[]{0, "短信验证码已发送，请注意查收", 60};
	}

	/** The code matches the last one sent to the phone; a code is good for one use. */
	static boolean checkSms(State st, String phone, String code) {
		return code.length() > 0 && code.equals(st.sms.get(phone)) && st.sms.remove(phone) != null;
	}

	static JSONObject find(JSONArray rows, String key, Object value) throws JSONException {
		for (int i = 0; i < rows.length(); i++)
			if (String.valueOf(value).equals(rows.getJSONObject(i).optString(key)))
				return rows.getJSONObject(i);
		return null;
	}

	/** Logs the connection in to the shop (the account's only one when space is 0). */
	static Object[] login(CloudServer server, CloudServer.Conn c, State.Account acc, int space, int role, String dvc_no)
			throws JSONException {
		List<State.Shop> mine = server.state.shopsOf(acc);
		if (space == 0 && mine.size() > 1) {
			// the lobby: the user picks one of the shops
			JSONArray shops = new JSONArray();
			for (State.Shop s : mine)
				shops.put(new JSONObject().put("shop_id", s.space).put("shop_name", s.info.optString("shop_name"))
						.put("app_bind_phone", s.users.get(s.owner).optString("phone")));
			return new Object[]{2, "请选择要登入的店铺",
					new JSONObject().put("token", acc.token).put("user_id", acc.user_id).put("shops", shops)};
		}
		if (space == 0 && mine.size() == 1)
			space = mine.get(0).space;
		State.Shop shop = server.state.shops.get(space);
		if (shop == null || !shop.users.containsKey(acc.user_id))
			return new Object[]{90, "没有可以登录的店铺"};
		// an employee whose login permission is 禁止 (user_status 0) is refused, as a failed check
		if (shop.users.get(acc.user_id).optInt("user_status", 1) == 0)
			return new Object[]{70, "您已被禁止登入本店，请联系店主"};
		JSONObject box = shop.local_server;
		if (box != null && box.getJSONObject("dvc_info").getJSONObject("box_info").optBoolean("has_checked_out"))
			// with the session its /box.aspx takes for the shop, which the app's box calls send
			return new Object[]{111, "店铺已签出到本地服务器", new JSONObject(box.toString()).put("session", acc.token)};
		c.account = acc;
		c.shop = shop;
		c.role = role;
		c.dvc_no = dvc_no;
		boolean admin = role != 11 && shop.users.get(acc.user_id).optBoolean("is_admin");
		JSONObject info = appInfo(acc, shop, admin);
		// staff can't work in a shop whose licence ran out (the admin's app sends its admin to buy one)
		if (!admin && shop.valid_until.getTime() < System.currentTimeMillis())
			return new Object[]{120, "店铺的软件使用期已到，请联系店主续费", info};
		return new Object[]{0, "OK", info};
	}

	static JSONObject appInfo(State.Account acc, State.Shop shop) throws JSONException {
		return appInfo(acc, shop, shop.users.get(acc.user_id).optBoolean("is_admin"));
	}

	/** What a login reply carries: the user, the shop and the app settings. */
	static JSONObject appInfo(State.Account acc, State.Shop shop, boolean admin) throws JSONException {
		JSONObject user = shop.users.get(acc.user_id);
		JSONObject info = new JSONObject()
				.put("token", acc.token).put("space", shop.space).put("user_id", acc.user_id)
				.put("shop_info", shop.info).put("sys_vars", shop.sys_vars).put("is_admin", admin)
				.put("user_name", user.optString("user_name"))
				.put("app_valid_date", State.format(shop.valid_until))
				.put("sid", acc.token)
				.put("app_main_path", "/app/main.aspx?sid=" + acc.token)
				.put("app_license_url", HOST + "/license.html")
				.put("app_privacy_url", HOST + "/privacy.html")
				.put("app_support_url", HOST + "/support.html");
		if (admin)
			info.put("users", new JSONArray(shop.users.values()));
		ShopRpcs.appInfo(info, acc, shop);
		ProductRpcs.appInfo(info, shop);
		MenuRpcs.appInfo(info, shop);
		StockRpcs.appInfo(info, shop);
		SupplierRpcs.appInfo(info);
		return info;
	}

	/**
	 * The shop's local server box, called with form fields type, key, obj and the session cookie:
	 * 2 box info, 3 start the service, 4 stop it, 5 the box app library's {size, time}, 7 check the
	 * shop back in to the cloud, 8 check it out to the box. Replies [err, data|message].
	 */
	static String box(State st, RecordedRequest r) throws Exception {
		Map<String, String> form = new HashMap<>();
		String query = r.getPath().contains("?") ? r.getPath().substring(r.getPath().indexOf('?') + 1) : "";
		for (String kv : (query + "&" + r.getBody().readUtf8()).split("&"))
			if (kv.contains("="))
				form.put(kv.substring(0, kv.indexOf('=')), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), "UTF-8"));
		String cookie = String.valueOf(r.getHeader("Cookie"));
		synchronized (st) {
			State.Shop shop = null;
			for (State.Account acc : st.accounts.values())
				if (acc.token != null && cookie.contains("session=" + acc.token))
					for (State.Shop s : st.shopsOf(acc))
						if (s.local_server != null)
							shop = s;
			if (shop == null)
				return new JSONArray().put(1).put("没有本地服务器").toString();
			JSONObject box = shop.local_server.getJSONObject("dvc_info").getJSONObject("box_info");
			switch (String.valueOf(form.get("type"))) {
				case "2":
					return new JSONArray().put(0).put(shop.local_server).toString();
				case "5":
					return new JSONArray().put(0).put(shop.local_server.getJSONObject("app_so")).toString();
				case "3":
				case "4":
					box.put("running_status", form.get("type").equals("3") ? 2 : 0);
					break;
				case "7":
				case "8":
					box.put("has_checked_out", form.get("type").equals("8")).put("running_status", 0);
					shop.local_server.put("app_run_mode", form.get("type").equals("8") ? 1 : 2);
					break;
				default:
					return new JSONArray().put(1).put("不支持的操作").toString();
			}
			return new JSONArray().put(0).put("OK").toString();
		}
	}
}
