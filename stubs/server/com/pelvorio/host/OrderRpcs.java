package com.pelvorio.host;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * The cloud server stand-in's sales orders: submit (32), delete one (34), close, clear and the
 * outer-order status (56), the last order (105), the receipt to print (50) and the payment
 * notices the app forwards (121,1).
 *
 * Row layout of shop.table("orders"): one JSONObject per order, as the app's Order.setOrder reads
 * it: {"agr_id", "agr_no", "agr_state" (1 running, 2 closed, 12 paid), "user_id" (who opened it),
 * "start_dt", "pay_dt", "out_trade_no", "sod_status", "amount", "items": {"_columns": ITEMS,
 * "_rows": [[product_id, item_order, pdt_cnt, out_price, pdt_price, wrap_count, options, childs,
 * sent_cnt, attach_type, item_group] ...]}, "pay_info" once paid: {"pay_account_receivable",
 * "pay_method", "pay_value", "pay_cash", "pay_cash_return"}, and "pay_request" {"pay_method",
 * "pay_value", "pay_code"} while a WeChat/Alipay/pay-code payment waits for its money}.
 * shop.table("pay_notices"): {"pay_method", "pay_value", "used", "time"} for each collection
 * notice the shop's phones saw.
 *
 * The stand-in computes totals, change and payment itself. A WeChat or Alipay payment completes
 * only on a matching notice (the money seen arriving) or a test's own confirmPayment call, never
 * on its own.
 */
public class OrderRpcs {
	static final String[] ITEMS = {"product_id", "item_order", "pdt_cnt", "out_price", "pdt_price", "wrap_count",
			"options", "childs", "sent_cnt", "attach_type", "item_group"};

	static void register(final CloudServer server) {
		server.onAnyKey(32, (c, key, a) -> submit(server, c, key, a));
		server.onAnyKey(34, (c, key, a) -> {
			JSONObject o = find(c.shop, key);
			if (o == null || o.getInt("agr_state") != 1)
				return new Object[]{1, "订单不存在或已完成"};
			JSONArray rows = o.getJSONObject("items").getJSONArray("_rows");
			for (int i = rows.length() - 1; i >= 0; i--) {
				JSONArray r = rows.getJSONArray(i);
				if (r.getInt(0) == a.optInt("product_id") && r.getInt(1) == a.optInt("item_order")) {
					double n = r.getDouble(2) - 1;
					if (n <= 0)
						rows.remove(i);
					else
						r.put(2, n);
					o.put("amount", amount(rows));
					return new Object[]{0, "OK", copy(o)};
				}
			}
			return new Object[]{1, "商品不在订单中"};
		});
		server.on(56, 1, (c, a) -> {
			JSONObject o = find(c.shop, a.optInt("agr_id"));
			if (o == null || o.getInt("agr_state") != 1)
				return new Object[]{1, "订单不存在或已完成"};
			o.put("agr_state", a.optInt("agr_state", 2));
			o.remove("pay_request");
			return new Object[]{0, "OK", copy(o)};
		});
		server.on(56, 2, (c, a) -> {
			JSONObject o = find(c.shop, a.optInt("agr_id"));
			if (o == null || o.getInt("agr_state") != 1)
				return new Object[]{1, "订单不存在或已完成"};
			o.getJSONObject("items").put("_rows", new JSONArray());
			o.put("amount", 0);
			return new Object[]{0, "OK", copy(o)};
		});
		server.on(56, 4, (c, a) -> {
			JSONObject o = find(c.shop, a.optInt("agr_id"));
			if (o == null)
				return new Object[]{1, "订单不存在"};
			o.put("sod_status", a.optInt("sod_status"));
			return new Object[]{0, "OK"};
		});
		server.on(105, 0, (c, a) -> {
			JSONArray orders = c.shop.table("orders");
			for (int i = orders.length() - 1; i >= 0; i--)
				if (orders.getJSONObject(i).optInt("user_id") == c.account.user_id)
					return new Object[]{0, copy(orders.getJSONObject(i))};
			return new Object[]{1, "没有上一单"};
		});
		server.on(50, 0, (c, a) -> {
			JSONObject o = find(c.shop, a.optInt("id"));
			if (o == null)
				return new Object[]{1, "订单不存在"};
			return new Object[]{0, receipt(c.shop, o, a.optInt("print_mode"))};
		});
		server.on(121, 1, (c, a) -> {
			notice(server, c.shop, c, a.optInt("pay_method"), a.optDouble("pay_value"));
			return new Object[]{0, "OK"};
		});
	}

	static Object[] submit(CloudServer server, CloudServer.Conn c, int agr_id, JSONObject a) throws JSONException {
		JSONObject o;
		if (agr_id == 0) {
			JSONArray orders = c.shop.table("orders");
			o = new JSONObject().put("agr_id", ++server.state.next_id)
					.put("agr_no", String.format("%s-%04d", State.format(new Date()).substring(0, 10).replace("-", ""),
							orders.length() + 1))
					.put("agr_state", 1).put("user_id", c.account.user_id).put("start_dt", State.format(new Date()))
					.put("out_trade_no", "").put("sod_status", 0).put("amount", 0)
					.put("items", new JSONObject().put("_columns", new JSONArray(ITEMS)).put("_rows", new JSONArray()));
			orders.put(o);
		} else if ((o = find(c.shop, agr_id)) == null)
			return new Object[]{1, "订单不存在"};
		int method = a.optInt("pay_method");
		JSONObject paid = o.optJSONObject("pay_info");
		// the same payment again (its money may have come in through a notice first)
		if (paid != null && paid.optInt("pay_method") == method && same(paid.optDouble("pay_value"), a.optDouble("pay_value")))
			return new Object[]{0, "OK", copy(o)};
		if (o.getInt("agr_state") != 1)
			return new Object[]{1, "订单已完成"};
		JSONArray rows = o.getJSONObject("items").getJSONArray("_rows");
		JSONArray items = a.optJSONArray("items");
		for (int i = 0; items != null && i < items.length(); i++) {
			JSONArray it = items.getJSONArray(i);
			JSONArray p = MenuRpcs.findProduct(c.shop, it.getInt(0));
			if (p == null)
				return new Object[]{1, "商品不存在：" + it.getInt(0)};
			JSONArray r = new JSONArray();
			for (int k = 0; k < ITEMS.length; k++)
				r.put(k < it.length() && !it.isNull(k) ? it.get(k) : "");
			r.put(3, p.get(3)).put(4, p.get(3));
			if (!(r.get(7) instanceof JSONArray))
				r.put(7, new JSONArray());
			rows.put(r);
		}
		double amount = amount(rows);
		o.put("amount", amount);
		if (method == 0)
			return new Object[]{0, "OK", copy(o)};
		if (rows.length() == 0)
			return new Object[]{1, "空单，不能支付"};
		double value = a.optDouble("pay_value");
		if (method == 1) {
			double cash = a.optDouble("pay_cash_value");
			if (!(cash >= amount - 0.005))
				return new Object[]{1, "现金不足"};
			pay(c.shop, o, method, amount, cash, round(cash - amount));
		} else if (!same(value, amount))
			return new Object[]{1, "金额不符"};
		else if (method == 60 || method == 70) {
			if (!useNotice(c.shop, method, amount)) {
				o.put("pay_request", new JSONObject().put("pay_method", method).put("pay_value", amount));
				return new Object[]{2, "等待顾客付款"};
			}
			pay(c.shop, o, method, amount, null, null);
		} else if (method == 2 || method == 65 || method == 75) {
			o.put("pay_request", new JSONObject().put("pay_method", method).put("pay_value", amount)
					.put("pay_code", a.optString("pay_code")));
			return new Object[]{2, "等待顾客付款"};
		} else
			pay(c.shop, o, method, amount, null, null);
		return new Object[]{0, "OK", copy(o)};
	}

	/** A collection notice of a shop's phone: pays the order waiting for it, else tells the shop's other devices. */
	static void notice(CloudServer server, State.Shop shop, CloudServer.Conn from, int method, double value)
			throws JSONException {
		shop.table("pay_notices").put(new JSONObject().put("pay_method", method).put("pay_value", value)
				.put("used", false).put("time", State.format(new Date())));
		JSONArray orders = shop.table("orders");
		for (int i = orders.length() - 1; i >= 0; i--) {
			JSONObject o = orders.getJSONObject(i), r = o.optJSONObject("pay_request");
			if (r != null && r.optInt("pay_method") == method && same(r.optDouble("pay_value"), value)
					&& useNotice(shop, method, value)) {
				pay(shop, o, method, value, null, null);
				for (CloudServer.Conn k : server.conns)
					if (k.shop == shop)
						k.push(101, 1, copy(o));
				return;
			}
		}
		for (CloudServer.Conn k : server.conns)
			if (k.shop == shop && k != from)
				k.push(103, 0, new JSONObject().put("pay_method", method).put("pay_value", value));
	}

	/** Test hook: the payment provider confirms the order's waiting payment (a pay code charged ...). */
	public static void confirmPayment(CloudServer server, State.Shop shop, int agr_id) throws JSONException {
		synchronized (server.state) {
			JSONObject o = find(shop, agr_id), r = o.getJSONObject("pay_request");
			pay(shop, o, r.getInt("pay_method"), r.getDouble("pay_value"), null, null);
			for (CloudServer.Conn k : server.conns)
				if (k.shop == shop)
					k.push(101, 1, copy(o));
		}
	}

	static boolean useNotice(State.Shop shop, int method, double value) throws JSONException {
		JSONArray ns = shop.table("pay_notices");
		for (int i = 0; i < ns.length(); i++) {
			JSONObject n = ns.getJSONObject(i);
			if (!n.optBoolean("used") && n.optInt("pay_method") == method && same(n.optDouble("pay_value"), value)) {
				n.put("used", true);
				return true;
			}
		}
		return false;
	}

	/** Marks the order paid; the sold counts leave the stock. */
	static void pay(State.Shop shop, JSONObject o, int method, double value, Double cash, Double change)
			throws JSONException {
		JSONObject info = new JSONObject().put("pay_account_receivable", o.getDouble("amount"))
				.put("pay_method", method).put("pay_value", value);
		if (cash != null)
			info.put("pay_cash", cash).put("pay_cash_return", change);
		o.put("pay_info", info).put("agr_state", 12).put("pay_dt", State.format(new Date()));
		o.remove("pay_request");
		JSONArray rows = o.getJSONObject("items").getJSONArray("_rows");
		for (int i = 0; i < rows.length(); i++) {
			JSONArray p = MenuRpcs.findProduct(shop, rows.getJSONArray(i).getInt(0));
			double n = rows.getJSONArray(i).getDouble(2);
			if (p == null)
				continue;
			p.put(11, (p.opt(11) instanceof Number ? p.getDouble(11) : 0) + n);
			if (p.opt(12) instanceof Number)
				p.put(12, p.getDouble(12) - n);
		}
		shop.rev_id++;
	}

	/** The print job (PrinterControl.printJob lines) of the order: 1 items, 2 kitchen works, 3 bill. */
	static JSONArray receipt(State.Shop shop, JSONObject o, int mode) throws JSONException {
		JSONArray job = new JSONArray();
		StringBuilder sb = new StringBuilder();
		sb.append(mode == 2 ? "制作单" : mode == 1 ? "商品清单" : shop.info.optString("shop_name")).append('\n');
		sb.append("单号: ").append(o.optString("agr_no")).append('\n');
		JSONArray rows = o.getJSONObject("items").getJSONArray("_rows");
		for (int i = 0; i < rows.length(); i++) {
			JSONArray r = rows.getJSONArray(i);
			JSONArray p = MenuRpcs.findProduct(shop, r.getInt(0));
			sb.append(p == null ? "?" : p.optString(1)).append(" x").append(num(r.getDouble(2)));
			if (mode != 2)
				sb.append("  ¥").append(num(r.getDouble(2) * r.getDouble(3)));
			sb.append('\n');
		}
		if (mode == 3) {
			sb.append("合计: ¥").append(num(o.getDouble("amount"))).append('\n');
			JSONObject pi = o.optJSONObject("pay_info");
			if (pi != null && pi.has("pay_cash"))
				sb.append("现金: ¥").append(num(pi.getDouble("pay_cash"))).append("  找零: ¥")
						.append(num(pi.getDouble("pay_cash_return"))).append('\n');
			else if (pi != null)
				sb.append("已付: ¥").append(num(pi.getDouble("pay_value"))).append('\n');
			sb.append("谢谢光临！\n");
		}
		job.put(new JSONArray().put("text").put(sb.toString()));
		job.put(new JSONArray().put("cut").put(""));
		return job;
	}

	static JSONObject find(State.Shop shop, int agr_id) throws JSONException {
		JSONArray orders = shop.table("orders");
		for (int i = 0; i < orders.length(); i++)
			if (orders.getJSONObject(i).getInt("agr_id") == agr_id)
				return orders.getJSONObject(i);
		return null;
	}

	/** Σ count × sales price over the rows and their attached child rows. */
	static double amount(JSONArray rows) throws JSONException {
		double sum = 0;
		for (int i = 0; rows != null && i < rows.length(); i++) {
			JSONArray r = rows.getJSONArray(i);
			sum += r.optDouble(2, 0) * r.optDouble(3, 0) + amount(r.optJSONArray(7));
		}
		return round(sum);
	}

	static double round(double v) {
		return Math.round(v * 100) / 100.0;
	}

	static boolean same(double a, double b) {
		return Math.abs(a - b) < 0.005;
	}

	static String num(double v) {
		return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(round(v));
	}

	static JSONObject copy(JSONObject o) throws JSONException {
		return new JSONObject(o.toString());
	}
}
