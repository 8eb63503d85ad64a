package com.pelvorio.host;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cloud server stand-in's app and account calls: app check (4,1), token login (4,0) and
 * password login (15,0), with the app info a login reply carries; system variables (31); and the plain pages (licence,
 * privacy, support, the selling page at app_main_path, the crash-log post).
 */
class AccountRpcs {
	static final String HOST = "http://www.shophost.example:90";

	static void register(final CloudServer server) {
		final State st = server.state;
		server.on(4, 1, (c, a) -> new Object[]{0, "OK"});
		server.on(4, 0, (c, a) -> {
			State.Account acc = st.accounts.get(a.optString("account"));
			if (acc == null)
				return new Object[]{10, "账号不存在"};
			if (acc.token == null || !acc.token.equals(a.optString("token")))
				return new Object[]{50, "登录已过期，请重新登录"};
			return login(server, c, acc, a.optInt("space"), a.optInt("role"), a.optString("dvc_no"));
		});
		server.on(15, 0, (c, a) -> {
			State.Account acc = st.accounts.get(a.optString("account"));
			if (acc == null)
				return new Object[]{10, "账号不存在"};
			if (!acc.password.equals(a.optString("password")))
				return new Object[]{30, "密码错误"};
			st.newToken(acc);
			return login(server, c, acc, a.optInt("space"), a.optInt("role"), a.optString("dvc_no"));
		});
		// system variables at a dotted name "a.b.n", as ShopApplication.getSysPath reads them back
		server.on(31, 0, (c, a) -> {
			String[] path = a.getString("name").split("\\.");
			varParent(c.shop.sys_vars, path, true).put(path[path.length - 1], a.opt("value"));
			return new Object[]{0, "OK"};
		});
		server.on(31, 1, (c, a) -> {
			String[] path = a.getString("name").split("\\.");
			JSONObject parent = varParent(c.shop.sys_vars, path, false);
			if (parent != null)
				parent.remove(path[path.length - 1]);
			return new Object[]{0, "OK"};
		});
		server.page("/admin/setJson.aspx", r -> CloudServer.text("OK"));
		server.page("/license.html", r -> CloudServer.text("<html><body><h3>用户协议</h3></body></html>"));
		server.page("/privacy.html", r -> CloudServer.text("<html><body><h3>隐私政策</h3></body></html>"));
		server.page("/support.html", r -> CloudServer.text("<html><body><h3>帮助中心</h3></body></html>"));
		server.page("/app/main.aspx", r -> CloudServer.text("<html><body><h3>收银</h3></body></html>"));
	}

	static JSONObject varParent(JSONObject root, String[] path, boolean create) throws JSONException {
		for (int i = 0; i < path.length - 1 && root != null; i++) {
			JSONObject next = root.optJSONObject(path[i]);
			if (next == null && create)
				root.put(path[i], next = new JSONObject());
			root = next;
		}
		return root;
	}

	/** Logs the connection in to the shop (the account's only one when space is 0). */
	static Object[] login(CloudServer server, CloudServer.Conn c, State.Account acc, int space, int role, String dvc_no)
			throws JSONException {
		if (space == 0 && acc.shops.size() == 1)
			space = acc.shops.get(0);
		State.Shop shop = server.state.shops.get(space);
		if (shop == null || !shop.users.containsKey(acc.user_id))
			return new Object[]{90, "没有可以登录的店铺"};
		c.account = acc;
		c.shop = shop;
		c.role = role;
		c.dvc_no = dvc_no;
		return new Object[]{0, "OK", appInfo(acc, shop)};
	}

	/** What a login reply carries: the user, the shop and the app settings. */
	static JSONObject appInfo(State.Account acc, State.Shop shop) throws JSONException {
		JSONObject user = shop.users.get(acc.user_id);
		boolean admin = user.optBoolean("is_admin");
		JSONObject info = new JSONObject()
				.put("token", acc.token).put("space", shop.space).put("user_id", acc.user_id)
				.put("shop_info", shop.info).put("sys_vars", shop.sys_vars).put("is_admin", admin)
				.put("user_name", user.optString("user_name"))
				.put("app_valid_date", State.format(shop.valid_until))
				.put("sid", acc.token)
				.put("app_main_path", HOST + "/app/main.aspx?sid=" + acc.token)
				.put("app_license_url", HOST + "/license.html")
				.put("app_privacy_url", HOST + "/privacy.html")
				.put("app_support_url", HOST + "/support.html");
		if (admin)
			info.put("users", new JSONArray(shop.users.values()));
		return info;
	}
}
