package com.pelvorio.host;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * The cloud server stand-in's shop setup calls: shop info (28), app info reload (45,1), attestation
 * (100) with photo uploads, the account's shops (85), licence bills (43,1, delete 44), staff (51-53)
 * and share invitations (57), members with their scores, credits, projects and consumes (63-69,
 * 75, 76, 79, 81, 82), and the wallet: balances and incomes (70), refunds (71), payoffs (77) and
 * recharges (120,7); plus the licence buy page and the map page. Rows live in the shop's tables
 * "app_orders", "vouchers", "media", "shares", "members", "scores", "credits", "projects",
 * "consumes", "incomes" and "recharges". Nothing here pays a bill or a recharge.
 */
class ShopRpcs {
	static final double LICENCE_FEE = 360;
	static final String BSNS_CATES = "[[1,\"便利店\"],[10,\"服装店\"],[20,\"餐厅\"],[30,\"快餐店\"],[60,\"美容美发\"],[110,\"农贸批发\"]]";

	static void register(final CloudServer server) {
		final State st = server.state;
		// system variables at a dotted name, as ShopApplication.getSysPath reads them back
		if (!server.rpcs.containsKey("31,0"))
			server.on(31, 0, (c, a) -> {
				String[] path = a.getString("name").split("\\.");
				JSONObject o = c.shop.sys_vars;
				for (int i = 0; i < path.length - 1; i++) {
					if (o.optJSONObject(path[i]) == null)
						o.put(path[i], new JSONObject());
					o = o.getJSONObject(path[i]);
				}
				o.put(path[path.length - 1], a.opt("value"));
				return new Object[]{0, "OK"};
			});
		server.on(28, 0, (c, a) -> {
			String name = a.getString("name");
			if (name.equals("shop_name") && a.optString("value").trim().isEmpty())
				return new Object[]{1, "店铺名称不能为空"};
			c.shop.info.put(name, a.opt("value"));
			return new Object[]{0, "OK"};
		});
		server.on(45, 1, (c, a) -> new Object[]{0, AccountRpcs.appInfo(c.account, c.shop)});
		server.on(100, 1, (c, a) -> {
			if (c.shop.attest_status == 2 || c.shop.attest_status == 10)
				return new Object[]{1, "认证资料已提交，请勿重复提交"};
			JSONObject att = varOf(c.shop, "app.kuaima.attestation");
			for (String f : new String[]{"shop_position_lng_lat", "shop_id_pic", "shop_real_pic", "person_name", "person_id_no",
					"persion_id_card_pic_front", "persion_id_card_pic_back", "person_pic_face_with_id_card"})
				if (att.optString(f).isEmpty())
					return new Object[]{1, "认证信息不完整"};
			c.shop.attest_status = 2;
			c.shop.attest_comment = "";
			return new Object[]{0, "认证资料已提交，审核将在5个工作日内完成。"};
		});
		server.page("/erp/pss/counter_upload.aspx", r -> {
			CloudServer.Conn c = bySession(server, r.getHeader("Cookie"));
			if (c == null)
				return CloudServer.text("[50,\"请先登录\"]");
			synchronized (st) {
				String name = String.format("%s_%d.%s", query(r.getPath(), "type"), st.next_id++, query(r.getPath(), "ext"));
				c.shop.table("media").put(new JSONObject().put("name", name).put("size", r.getBodySize()));
				return CloudServer.text(new JSONArray().put(0).put(name).toString());
			}
		});
		server.page("/baidu_map.html", r -> CloudServer.text("<html><body><div id=\"map\"></div><script>"
				+ "window.android.ok('',true);function show(lng,lat,zoom,known){}"
				+ "document.getElementById('map').onclick=function(e){window.android.onPick('39.9','116.4');};</script></body></html>"));
		server.page("/books/buy.html", r -> CloudServer.text("<html><body><h3>软件服务 " + query(r.getPath(), "total_fee") + "元</h3></body></html>"));
		server.on(85, 0, (c, a) -> {
			JSONArray shops = new JSONArray();
			for (int space : c.account.shops) {
				State.Shop s = st.shops.get(space);
				shops.put(new JSONObject().put("shop_id", space).put("shop_name", s.info.optString("shop_name"))
						.put("app_bind_phone", ownerPhone(st, s)).put("is_current", s == c.shop ? 1 : 0));
			}
			return new Object[]{0, shops};
		});
		server.on(43, 1, (c, a) -> {
			double vouchers = 0;
			JSONArray ids = a.optJSONArray("use_voucher_ids");
			for (int i = 0; ids != null && i < ids.length(); i++) {
				JSONObject v = find(c.shop.table("vouchers"), "vcher_id", ids.getInt(i));
				if (v != null && v.isNull("vcher_use_dt"))
					vouchers += v.getDouble("vcher_value");
			}
			int id = st.next_id++;
			JSONObject bill = new JSONObject().put("bill_id", id).put("bill_no", "L" + id).put("bill_dt", State.format(new Date()))
					.put("bill_status", 10).put("bill_status_name", "待付款").put("bill_type", 1).put("bill_item_count", 1)
					.put("bill_subject", "软件服务一年").put("bill_amount", Math.max(LICENCE_FEE - vouchers, 0.01))
					.put("bill_post_fee", 0).put("bill_use_voucher_amount", vouchers).put("use_voucher_ids", ids)
					.put("bill_create_by", a.getString("pay_method"))
					.put("bill_delete_able", true).put("bill_view_able", true).put("bill_pay_able", true);
			c.shop.table("app_orders").put(bill);
			return new Object[]{0, prepay("L" + id)};
		});
		server.on(44, 0, (c, a) -> {
			JSONArray orders = c.shop.table("app_orders");
			int i = indexOf(orders, "bill_id", a.getInt("sod_id"));
			if (i < 0 || orders.getJSONObject(i).getInt("bill_status") != 10)
				return new Object[]{1, "订单不存在或不可删除"};
			orders.remove(i);
			return new Object[]{0, "OK"};
		});
		registerStaff(server);
		registerMembers(server);
		registerWallet(server);
	}

	/** What the app info of a login or a reload carries for this area. */
	static void appInfo(JSONObject info, State.Account acc, State.Shop shop) throws JSONException {
		info.put("kuaima_bsns_cates", new JSONArray(BSNS_CATES))
				.put("attest_status", shop.attest_status).put("attest_comment", shop.attest_comment)
				.put("app_bind_phone", acc.phone).put("app_uid", String.format("%08d", shop.space))
				.put("app_buy_url", AccountRpcs.HOST + "/books/buy.html?space=" + shop.space + "&total_fee=" + (int) LICENCE_FEE)
				.put("app_buy_desc", String.format("软件服务费：%d元/年", (int) LICENCE_FEE))
				.put("app_pay_methods", new JSONObject().put("weixin", true).put("alipay", true).put("manual", true))
				.put("app_orders", shop.table("app_orders")).put("vouchers", shop.table("vouchers"))
				.put("app_pay_rate", "0.6%").put("app_pay_limit_once", "5000元").put("app_pay_limit_day", "50000元")
				.put("app_payoff_tip", " * 结算款项将在1个工作日内到账。");
	}

	static void registerStaff(CloudServer server) {
		final State st = server.state;
		server.on(52, 0, (c, a) -> new Object[]{0, new JSONArray(c.shop.users.values()), c.shop.rev_id});
		// 51: 0 adds a member of staff (an account to log in with), 100 unbinds WeChat, else edits
		server.onAnyKey(51, (c, id, a) -> {
			JSONObject user = c.shop.users.get(id == 100 ? a.optInt("user_id") : id);
			if (id == 100) {
				if (user == null)
					return new Object[]{1, "店员不存在"};
				user.remove("wek_id");
				return new Object[]{0, "OK"};
			}
			String phone = a.optString("user_phone");
			State.Account acc = st.accounts.get(phone);
			if (id == 0) {
				if (acc != null && c.shop.users.containsKey(acc.user_id))
					return new Object[]{1, "该手机号已是本店店员"};
				if (acc == null)
					acc = st.addAccount(phone, a.optString("user_pswd"));
				acc.shops.add(c.shop.space);
				user = new JSONObject().put("user_id", acc.user_id).put("is_admin", false).put("user_role_name", "收银员");
				c.shop.users.put(acc.user_id, user);
			} else if (user == null)
				return new Object[]{1, "店员不存在"};
			else if (acc != null && acc.user_id != id)
				return new Object[]{1, "该手机号已被其他账号使用"};
			else if (acc == null) {
				acc = account(st, id);
				st.accounts.remove(acc.phone);
				st.accounts.put(acc.phone = phone, acc);
			}
			for (String k : new String[]{"user_code", "user_name", "user_phone", "user_status"})
				if (a.has(k))
					user.put(k, a.get(k));
			user.put("phone", phone);
			if (a.has("user_pswd") && !a.optString("user_pswd").isEmpty())
				acc.password = a.getString("user_pswd");
			c.shop.rev_id++;
			return new Object[]{0, "OK"};
		});
		server.onAnyKey(53, (c, id, a) -> {
			JSONObject user = c.shop.users.get(id);
			if (user == null || user.optBoolean("is_admin"))
				return new Object[]{1, "不能删除该账号"};
			c.shop.users.remove(id);
			account(st, id).shops.remove((Integer) c.shop.space);
			c.shop.rev_id++;
			return new Object[]{0, "OK"};
		});
		// 57: a share (an invite of staff, rcmd_cate 11, or a menu/app share) the app hands to WeChat
		server.on(57, 0, (c, a) -> {
			String guid = "share_" + st.next_id++;
			String title = a.optInt("rcmd_cate") == 11 ? "邀请您成为" + c.shop.info.optString("shop_name") + "的店员"
					: c.shop.info.optString("shop_name");
			JSONObject share = new JSONObject(a.toString()).put("share_guid", guid).put("share_title", title)
					.put("share_url", AccountRpcs.HOST + "/share.html?guid=" + guid).put("share_content", "点击链接，微信登入本店");
			c.shop.table("shares").put(share);
			return new Object[]{0, share};
		});
	}

	static State.Account account(State st, int user_id) {
		for (State.Account acc : st.accounts.values())
			if (acc.user_id == user_id)
				return acc;
		return null;
	}

	static void registerMembers(CloudServer server) {
		final State st = server.state;
		server.on(64, 0, (c, a) -> {
			JSONArray list = new JSONArray();
			for (int i = 0; i < c.shop.table("members").length(); i++)
				list.put(member(c.shop, c.shop.table("members").getJSONObject(i)));
			return new Object[]{0, list, c.shop.rev_id};
		});
		server.onAnyKey(63, (c, id, a) -> {
			JSONArray members = c.shop.table("members");
			String phone = a.optString("mber_phone");
			for (int i = 0; i < members.length(); i++)
				if (!phone.isEmpty() && phone.equals(members.getJSONObject(i).optString("mber_phone"))
						&& members.getJSONObject(i).getInt("mber_id") != id)
					return new Object[]{1, "该手机号已是会员"};
			JSONObject m = id == 0 ? new JSONObject().put("mber_id", st.next_id++).put("mber_create_dt", State.format(new Date()))
					: find(members, "mber_id", id);
			if (m == null)
				return new Object[]{1, "会员不存在"};
			for (String k : new String[]{"mber_name", "mber_phone", "mber_status", "mber_discount_rate", "mber_score_rate"})
				if (a.has(k))
					m.put(k, a.get(k) instanceof String && k.endsWith("_rate") ? Double.valueOf(a.getString(k)) : a.get(k));
			if (id == 0)
				members.put(m);
			c.shop.rev_id++;
			return new Object[]{0, "OK", m.getInt("mber_id")};
		});
		server.onAnyKey(65, (c, id, a) -> {
			int i = indexOf(c.shop.table("members"), "mber_id", id);
			if (i < 0)
				return new Object[]{1, "会员不存在"};
			c.shop.table("members").remove(i);
			c.shop.rev_id++;
			return new Object[]{0, "OK"};
		});
		server.onAnyKey(67, (c, id, a) -> {
			JSONObject m = find(c.shop.table("members"), "mber_id", id);
			if (m == null)
				return new Object[]{1, "会员不存在"};
			return new Object[]{0, member(c.shop, m).put("scores", rows(c.shop, "scores", "mber_id", id))};
		});
		// 69: redeems score points of the member
		server.onAnyKey(69, (c, id, a) -> {
			JSONObject m = find(c.shop.table("members"), "mber_id", id);
			double value = a.optDouble("consume_value", 0);
			if (m == null || value <= 0)
				return new Object[]{1, "请输入有效的积分"};
			if (value > member(c.shop, m).getDouble("mber_score"))
				return new Object[]{1, "积分不足"};
			c.shop.table("scores").put(new JSONObject().put("score_id", st.next_id++).put("mber_id", id).put("score_cate", 2)
					.put("score_value", -value).put("score_create_dt", State.format(new Date())));
			return new Object[]{0, "OK"};
		});
		server.onAnyKey(68, (c, id, a) -> {
			int i = indexOf(c.shop.table("scores"), "score_id", id);
			if (i < 0 || c.shop.table("scores").getJSONObject(i).getInt("score_cate") == 1)
				return new Object[]{1, "仅消兑记录可被删除"};
			c.shop.table("scores").remove(i);
			return new Object[]{0, "OK"};
		});
		// 75: the member's unpaid credit sales; 76 pays them off
		server.onAnyKey(75, (c, id, a) -> {
			JSONArray open = new JSONArray();
			JSONArray all = rows(c.shop, "credits", "mber_id", id);
			for (int i = 0; i < all.length(); i++)
				if (all.getJSONObject(i).isNull("pp_paid_dt"))
					open.put(all.getJSONObject(i));
			return new Object[]{0, open, c.shop.rev_id};
		});
		server.onAnyKey(76, (c, id, a) -> {
			JSONArray ids = a.getJSONArray("pp_ids");
			for (int i = 0; i < ids.length(); i++) {
				JSONObject pp = find(c.shop.table("credits"), "pp_id", ids.getInt(i));
				if (pp == null || pp.getInt("mber_id") != id || !pp.isNull("pp_paid_dt"))
					return new Object[]{1, "欠款记录无效"};
			}
			for (int i = 0; i < ids.length(); i++)
				find(c.shop.table("credits"), "pp_id", ids.getInt(i)).put("pp_paid_dt", State.format(new Date()))
						.put("pay_method", a.getInt("pay_method"));
			c.shop.rev_id++;
			return new Object[]{0, "OK"};
		});
		// 79: the member's projects, 0 those with times left, 1 the used up ones
		server.onAnyKey(79, (c, type, a) -> {
			JSONArray list = new JSONArray();
			JSONArray all = rows(c.shop, "projects", "mber_id", a.getInt("mber_id"));
			for (int i = 0; i < all.length(); i++)
				if ((all.getJSONObject(i).getInt("remain_number_of_times") > 0) == (type == 0))
					list.put(all.getJSONObject(i));
			return new Object[]{0, list};
		});
		server.on(81, 0, (c, a) -> {
			JSONArray list = new JSONArray();
			JSONArray all = rows(c.shop, "consumes", "agr_id", a.getInt("agr_id"));
			for (int i = 0; i < all.length(); i++)
				if (all.getJSONObject(i).getInt("product_id") == a.getInt("product_id"))
					list.put(all.getJSONObject(i));
			return new Object[]{0, list};
		});
		// 82: deletes a consume record, giving its times back to the project
		server.onAnyKey(82, (c, id, a) -> {
			int i = indexOf(c.shop.table("consumes"), "csum_id", id);
			if (i < 0)
				return new Object[]{1, "记录不存在"};
			JSONObject csum = (JSONObject) c.shop.table("consumes").remove(i);
			JSONObject agr = find(c.shop.table("projects"), "agr_id", csum.getInt("agr_id"));
			if (agr != null)
				agr.put("remain_number_of_times", agr.getInt("remain_number_of_times") + csum.getInt("csum_number_of_times"));
			return new Object[]{0, "OK"};
		});
	}

	/** The member row with its score, debt and projects worked out from the tables. */
	static JSONObject member(State.Shop shop, JSONObject m) throws JSONException {
		int id = m.getInt("mber_id");
		double score = 0, credit = 0;
		int projects = 0, times = 0;
		JSONArray r = rows(shop, "scores", "mber_id", id);
		for (int i = 0; i < r.length(); i++)
			score += r.getJSONObject(i).getDouble("score_value");
		r = rows(shop, "credits", "mber_id", id);
		for (int i = 0; i < r.length(); i++)
			if (r.getJSONObject(i).isNull("pp_paid_dt"))
				credit += r.getJSONObject(i).getDouble("pp_value");
		r = rows(shop, "projects", "mber_id", id);
		for (int i = 0; i < r.length(); i++)
			if (r.getJSONObject(i).getInt("remain_number_of_times") > 0) {
				projects++;
				times += r.getJSONObject(i).getInt("remain_number_of_times");
			}
		return new JSONObject(m.toString()).put("mber_score", score).put("mber_credit_value", credit)
				.put("remain_product_count", projects).put("remain_number_of_times", projects > 0 ? times : JSONObject.NULL);
	}

	/** Incomes: sbi_type 1/11 Alipay/WeChat receipts, 3/13 their refunds, 10/20 payoffs, 41 recharges. */
	static void registerWallet(CloudServer server) {
		final State st = server.state;
		server.on(70, 0, (c, a) -> {
			double ali = balance(c.shop, true), wx = balance(c.shop, false);
			return new Object[]{0, "OK", ali + wx, ali, wx, ali + wx, ali, wx};
		});
		for (int m = 1; m <= 2; m++)
			server.on(70, m, (c, a) -> {
				JSONArray list = new JSONArray(), all = c.shop.table("incomes");
				for (int i = all.length() - 1; i >= 0; i--) {
					JSONObject sbi = new JSONObject(all.get(i).toString());
					list.put(sbi.put("sbi_value", new StockRpcs.Money(sbi.getDouble("sbi_value"))));
				}
				return new Object[]{0, "OK", list};
			});
		server.on(71, 0, (c, a) -> {
			JSONObject sbi = find(c.shop.table("incomes"), "sbi_id", a.getInt("sbi_id"));
			double value = a.getDouble("refund_value");
			if (sbi == null || sbi.getInt("sbi_type") % 10 != 1)
				return new Object[]{1, "仅收款记录可退款"};
			double left = sbi.getDouble("sbi_value") - sbi.optDouble("sbi_refunded", 0);
			if (value <= 0 || value > left + 0.001)
				return new Object[]{1, String.format("退款金额不应超过%.2f", left)};
			sbi.put("sbi_refunded", sbi.optDouble("sbi_refunded", 0) + value);
			income(st, c.shop, sbi.getInt("sbi_type") + 2, "退款", sbi.optString("sbi_subject"), -value);
			return new Object[]{0, "OK"};
		});
		// 77: pays the balance off to the Alipay (1) or WeChat (2) account of the payment vars
		server.onAnyKey(77, (c, method, a) -> {
			if (method != 1 && method != 2)
				return new Object[]{1, "不支持的结算方式"};
			double value = a.getDouble("payoff_value");
			String account = varOf(c.shop, "app.kuaima.payment").optString(method == 1 ? "ali_payoff_account" : "wx_payoff_account");
			if (account.isEmpty())
				return new Object[]{1, "请先设定结算账号"};
			if (value <= 0 || value > balance(c.shop, true) + balance(c.shop, false) + 0.001)
				return new Object[]{1, "可用余额不足"};
			income(st, c.shop, method * 10, "提现", account, -value);
			return new Object[]{0, "OK"};
		});
		server.on(120, 7, (c, a) -> {
			double value = a.optDouble("recharge_value", 0);
			if (value <= 0)
				return new Object[]{-1, "请输入有效的充值金额"};
			int id = st.next_id++;
			c.shop.table("recharges").put(new JSONObject().put("id", id).put("value", value).put("paid", false)
					.put("dt", State.format(new Date())));
			return new Object[]{0, "OK", prepay("R" + id)};
		});
	}

	/** The Alipay or the WeChat part of the wallet (recharges count as WeChat). */
	static double balance(State.Shop shop, boolean ali) throws JSONException {
		double sum = 0;
		JSONArray all = shop.table("incomes");
		for (int i = 0; i < all.length(); i++) {
			int type = all.getJSONObject(i).getInt("sbi_type");
			if ((type < 10 || type == 10) == ali)
				sum += all.getJSONObject(i).getDouble("sbi_value");
		}
		return Math.round(sum * 100) / 100.0;
	}

	/** Adds a wallet record; a test adds receipts this way, as paid orders would. */
	static JSONObject income(State st, State.Shop shop, int type, String title, String subject, double value) throws JSONException {
		JSONObject sbi = new JSONObject().put("sbi_id", st.next_id++).put("sbi_type", type).put("sbi_title", title)
				.put("sbi_subject", subject).put("sbi_value", value).put("sbi_date", State.format(new Date()));
		shop.table("incomes").put(sbi);
		return sbi;
	}

	static JSONArray rows(State.Shop shop, String table, String key, int id) throws JSONException {
		JSONArray list = new JSONArray(), all = shop.table(table);
		for (int i = 0; i < all.length(); i++)
			if (all.getJSONObject(i).optInt(key) == id)
				list.put(all.getJSONObject(i));
		return list;
	}

	/** The sys var object at the dotted path, empty when unset. */
	static JSONObject varOf(State.Shop shop, String path) {
		JSONObject o = shop.sys_vars;
		for (String p : path.split("\\."))
			o = o == null ? null : o.optJSONObject(p);
		return o == null ? new JSONObject() : o;
	}

	static String ownerPhone(State st, State.Shop s) {
		for (State.Account acc : st.accounts.values())
			if (acc.user_id == s.owner)
				return acc.phone;
		return "";
	}

	static CloudServer.Conn bySession(CloudServer server, String cookie) {
		for (CloudServer.Conn c : server.conns)
			if (c.account != null && cookie != null && cookie.contains("session=" + c.account.token + ";"))
				return c;
		return null;
	}

	static String query(String path, String key) {
		for (String kv : path.substring(path.indexOf('?') + 1).split("&"))
			if (kv.startsWith(key + "="))
				return kv.substring(key.length() + 1);
		return "";
	}

	/** WeChat pay parameters for the bill; no WeChat app completes them here. */
	static JSONObject prepay(String bill_no) throws JSONException {
		long ts = System.currentTimeMillis() / 1000;
		return new JSONObject().put("partnerid", "1900000109").put("prepayid", "wx" + bill_no + ts)
				.put("package", "Sign=WXPay").put("noncestr", Long.toHexString(ts * 31 + bill_no.hashCode()))
				.put("timestamp", String.valueOf(ts)).put("sign", Integer.toHexString((bill_no + ts).hashCode()).toUpperCase());
	}

	static int indexOf(JSONArray rows, String key, int id) throws JSONException {
		for (int i = 0; i < rows.length(); i++)
			if (rows.getJSONObject(i).optInt(key) == id)
				return i;
		return -1;
	}

	static JSONObject find(JSONArray rows, String key, int id) throws JSONException {
		int i = indexOf(rows, key, id);
		return i < 0 ? null : rows.getJSONObject(i);
	}
}
