package com.pelvorio.host;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.Iterator;

/**
 * The cloud server stand-in's supplier and purchasing calls: the shop's suppliers (120,3 list,
 * 120,4 find by account, 120,5 add; the app deletes one through controller 65 with its cop_id), a
 * supplier's menu (120,1), purchase orders (120,2 place, 120,6 list; 43,0 a device bill) and the WeChat pay parameters
 * of a waiting bill (109); plus the device store (supplier "") whose catalogue the app info carries
 * as buy_product_info, and the Alipay page of device_buy_url_fmt.
 * A supplier is a shop with online sales (ecommerce_type bit 1), found by its owner's account,
 * which is its supplier_no. Links live in the shop's table "suppliers" {cop_id, cop_name,
 * cop_kuaima_no, space}, orders in "app_orders" beside the licence bills. Nothing here pays an
 * order: only a test's own {@link #markPaid} does.
 */
public class SupplierRpcs {
	/** The device store's catalogue: groups of [product id, preselected], products by id, postage. */
	static final String DEVICES = "{\"buy_window_title\":\"选购收银设备\",\"post_fee\":10,\"post_fee_free_limit\":300,"
			+ "\"product_groups\":[{\"title\":\"收银机\",\"products\":[[9001,1],[9002,0]]},"
			+ "{\"title\":\"配件\",\"products\":[[9003,0],[9004,0]]}],"
			+ "\"products\":{\"9001\":{\"name\":\"自助收银机\",\"price\":1280},\"9002\":{\"name\":\"桌面收银机\",\"price\":680},"
			+ "\"9003\":{\"name\":\"扫码枪\",\"price\":120},\"9004\":{\"name\":\"小票打印机\",\"price\":160}}}";

	static void register(final CloudServer server) {
		final State st = server.state;
		server.on(120, 3, (c, a) -> new Object[]{0, c.shop.table("suppliers")});
		server.on(120, 4, (c, a) -> {
			JSONArray found = new JSONArray();
			State.Account acc = st.accounts.get(a.optString("supplier_no"));
			for (int i = 0; acc != null && i < acc.shops.size(); i++) {
				State.Shop s = st.shops.get(acc.shops.get(i));
				if (s != c.shop && selling(s))
					found.put(new JSONObject().put("space", s.space).put("shop_name", s.info.optString("shop_name"))
							.put("supplier_no", acc.phone));
			}
			return new Object[]{0, found};
		});
		server.on(120, 5, (c, a) -> {
			JSONArray links = c.shop.table("suppliers");
			// with the cop_id of a link (the edit screen's save) it renames that link
			JSONObject link = a.has("cop_id") ? ShopRpcs.find(links, "cop_id", a.getInt("cop_id")) : null;
			if (link != null) {
				link.put("cop_name", a.getString("cop_name"));
				return new Object[]{0, links};
			}
			State.Shop s = st.shops.get(a.optInt("space"));
			if (s == null || s == c.shop || !selling(s))
				return new Object[]{1, "供应商账号无效"};
			if (ShopRpcs.find(links, "space", s.space) != null)
				return new Object[]{1, "该供应商已添加"};
			links.put(new JSONObject().put("cop_id", st.next_id++).put("cop_name", s.info.optString("shop_name"))
					.put("cop_kuaima_no", a.getString("supplier_no")).put("space", s.space));
			return new Object[]{0, links};
		});
		// 65 is the members' delete; with the cop_id of a supplier link it drops that link
		final CloudServer.KeyedRpc members = server.keyed.get(65);
		server.onAnyKey(65, (c, id, a) -> {
			int i = ShopRpcs.indexOf(c.shop.table("suppliers"), "cop_id", id);
			if (i >= 0) {
				c.shop.table("suppliers").remove(i);
				return new Object[]{0, "OK"};
			}
			return members != null ? members.call(c, id, a) : new Object[]{1, "记录不存在"};
		});
		server.on(120, 1, (c, a) -> {
			JSONObject menu = menu(st, c.shop, a.optString("supplier_no"));
			if (menu == null)
				return new Object[]{1, "供应商无效"};
			return new Object[]{0, "OK", new JSONObject().put("menu", menu)};
		});
		server.on(120, 2, (c, a) -> order(st, c.shop, a));
		// a device bill (43,0): the device store's products by id, one each, paid on the Alipay page
		server.on(43, 0, (c, a) -> {
			JSONArray ids = a.optJSONArray("products"), items = new JSONArray();
			for (int i = 0; ids != null && i < ids.length(); i++)
				items.put(new JSONObject().put("product_id", ids.getInt(i)).put("buy_count", 1));
			return order(st, c.shop, new JSONObject().put("address", a.opt("address")).put("products", items).put("pay_method", "alipay_app"));
		});
		server.on(120, 6, (c, a) -> {
			String no = a.optString("supplier_no");
			JSONArray list = new JSONArray(), all = c.shop.table("app_orders");
			for (int i = 0; i < all.length(); i++)
				if (no.isEmpty() || no.equals(all.getJSONObject(i).optString("supplier_no")))
					list.put(all.get(i));
			return new Object[]{0, list};
		});
		server.on(109, 0, (c, a) -> {
			JSONObject bill = byNo(c.shop, a.optString("bill_no"));
			if (bill == null || bill.getInt("bill_status") != 10)
				return new Object[]{1, "订单不存在或已支付"};
			return new Object[]{0, ShopRpcs.prepay(bill.getString("bill_no"))};
		});
		server.page("/pay/alipay.html", r -> CloudServer.text("<html><body><h3>支付宝支付 订单" + ShopRpcs.query(r.getPath(), "bill_no")
				+ " 金额" + ShopRpcs.query(r.getPath(), "amount") + "元</h3></body></html>"));
	}

	/** What the app info of a login or a reload carries for this area. */
	static void appInfo(JSONObject info) throws JSONException {
		info.put("buy_product_info", new JSONObject(DEVICES))
				.put("device_buy_url_fmt", AccountRpcs.HOST + "/pay/alipay.html?t=%d&bill_no=%s&subject=%s&amount=%s");
	}

	static boolean selling(State.Shop s) {
		return (s.info.optInt("ecommerce_type") & 1) != 0;
	}

	/** The menu of a linked supplier, the device store's for "", or null. */
	static JSONObject menu(State st, State.Shop shop, String no) throws JSONException {
		if (no.isEmpty()) {
			JSONObject devices = new JSONObject(DEVICES).getJSONObject("products");
			JSONArray products = new JSONArray();
			for (Iterator<String> it = devices.keys(); it.hasNext(); ) {
				String id = it.next();
				JSONArray r = new JSONArray();
				for (int k = 0; k < MenuRpcs.COLUMNS; k++)
					r.put("");
				products.put(r.put(0, Integer.parseInt(id)).put(1, devices.getJSONObject(id).getString("name")).put(2, "台")
						.put(3, devices.getJSONObject(id).getDouble("price")).put(6, 1).put(15, new JSONArray()));
			}
			return new JSONObject().put("id", 0).put("name", "").put("type", 0).put("pages", new JSONArray()).put("products", products);
		}
		JSONObject link = find(shop.table("suppliers"), "cop_kuaima_no", no);
		return link == null ? null : MenuRpcs.menu(st.shops.get(link.getInt("space")));
	}

	/** 120,2: a purchase order waiting for its payment, priced from the supplier's own menu. */
	static Object[] order(State st, State.Shop shop, JSONObject a) throws JSONException {
		JSONObject address = a.optJSONObject("address");
		JSONArray items = a.optJSONArray("products");
		String method = a.optString("pay_method"), no = a.optString("supplier_no");
		if (address == null || address.optString("buyer").isEmpty() || address.optString("phone").isEmpty()
				|| address.optString("address").isEmpty())
			return new Object[]{-1, "收货人信息不完整"};
		if (items == null || items.length() == 0)
			return new Object[]{-1, "请选购商品"};
		if (!method.equals("kuaima_pay") && !method.equals("alipay_app") && !method.equals("weixin_app"))
			return new Object[]{-1, "不支持的支付方式"};
		JSONObject menu = menu(st, shop, no);
		if (menu == null)
			return new Object[]{-1, "供应商无效"};
		JSONArray lines = new JSONArray();
		double amount = 0, count = 0;
		for (int i = 0; i < items.length(); i++) {
			int id = items.getJSONObject(i).getInt("product_id");
			double n = items.getJSONObject(i).getDouble("buy_count");
			JSONArray p = product(menu, id);
			if (p == null || n <= 0)
				return new Object[]{-1, "商品已下架"};
			lines.put(new JSONObject().put("product_id", id).put("item_name", p.getString(1)).put("item_price", p.getDouble(3))
					.put("item_count", n));
			amount += p.getDouble(3) * n;
			count += n;
		}
		JSONObject devices = new JSONObject(DEVICES);
		double post = no.isEmpty() && amount > 0 && amount < devices.getDouble("post_fee_free_limit") ? devices.getDouble("post_fee") : 0;
		amount = Math.round((amount + post) * 100) / 100.0;
		if (method.equals("kuaima_pay") && !(ShopRpcs.balance(shop, true) + ShopRpcs.balance(shop, false) > amount))
			return new Object[]{-1, "余额不足"};
		int id = st.next_id++;
		String by = method.equals("alipay_app") ? "alipay_wap" : method;
		JSONObject bill = new JSONObject().put("bill_id", id).put("bill_no", "P" + id).put("bill_dt", State.format(new Date()))
				.put("bill_type", 2).put("bill_status", 10).put("bill_status_name", "待付款").put("bill_closed", false)
				.put("bill_subject", lines.getJSONObject(0).getString("item_name") + (lines.length() > 1 ? "等" : ""))
				.put("bill_item_count", (int) Math.round(count)).put("bill_amount", amount).put("bill_post_fee", post)
				.put("items", lines).put("address", address).put("supplier_no", no).put("bill_create_by", by)
				.put("bill_delete_able", true).put("bill_view_able", true)
				.put("bill_pay_able", !by.equals("kuaima_pay"));
		shop.table("app_orders").put(bill);
		return new Object[]{0, "OK", by.equals("weixin_app") ? ShopRpcs.prepay("P" + id) : JSONObject.NULL};
	}

	static JSONArray product(JSONObject page, int id) throws JSONException {
		JSONArray products = page.getJSONArray("products"), pages = page.getJSONArray("pages");
		for (int i = 0; i < products.length(); i++)
			if (products.getJSONArray(i).getInt(0) == id)
				return products.getJSONArray(i);
		for (int i = 0; i < pages.length(); i++) {
			JSONArray p = product(pages.getJSONObject(i), id);
			if (p != null)
				return p;
		}
		return null;
	}

	static JSONObject byNo(State.Shop shop, String bill_no) throws JSONException {
		JSONArray all = shop.table("app_orders");
		for (int i = 0; i < all.length(); i++)
			if (bill_no.equals(all.getJSONObject(i).optString("bill_no")))
				return all.getJSONObject(i);
		return null;
	}

	static JSONObject find(JSONArray rows, String key, String value) throws JSONException {
		for (int i = 0; i < rows.length(); i++)
			if (value.equals(rows.getJSONObject(i).optString(key)))
				return rows.getJSONObject(i);
		return null;
	}

	/** Test hook: a shop with online sales owned by a new account, the supplier_no a buyer types. */
	public static State.Shop addSupplier(CloudServer server, String phone, String name) throws JSONException {
		State.Shop s = server.state.addShop(server.state.addAccount(phone, "sup123"), name);
		s.info.put("ecommerce_type", 1);
		return s;
	}

	/** Test hook: an order placed as the app places it (120,2), for one product; returns the bill. */
	public static JSONObject placeOrder(CloudServer server, State.Shop shop, String supplier_no, String pay_method,
			int product_id, double count) throws JSONException {
		JSONObject a = new JSONObject().put("supplier_no", supplier_no).put("pay_method", pay_method)
				.put("address", new JSONObject().put("buyer", "李四").put("phone", "13700000000").put("address", "人民路1号"))
				.put("products", new JSONArray().put(new JSONObject().put("product_id", product_id).put("buy_count", count)));
		synchronized (server.state) {
			Object[] r = order(server.state, shop, a);
			if (!r[0].equals(0))
				throw new IllegalStateException(r[1].toString());
			JSONArray all = shop.table("app_orders");
			return all.getJSONObject(all.length() - 1);
		}
	}

	/** Test hook: a voucher of the shop; valid_dt and use_dt null for none. */
	public static JSONObject addVoucher(CloudServer server, State.Shop shop, double value, String valid_dt, String use_dt)
			throws JSONException {
		JSONObject v = new JSONObject().put("vcher_id", server.state.next_id++).put("vcher_value", value)
				.put("vcher_create_dt", State.format(new Date())).put("vcher_create_for_desc", "分享奖励")
				.put("vcher_valid_dt", valid_dt == null ? JSONObject.NULL : valid_dt)
				.put("vcher_use_dt", use_dt == null ? JSONObject.NULL : use_dt);
		shop.table("vouchers").put(v);
		return v;
	}

	/** Test hook: the payment of the waiting bill arrived, as the pay service would report it. */
	public static void markPaid(CloudServer server, State.Shop shop, String bill_no) throws JSONException {
		synchronized (server.state) {
			byNo(shop, bill_no).put("bill_status", 30).put("bill_status_name", "已付款").put("bill_closed", true)
					.put("bill_pay_able", false).put("bill_delete_able", false);
		}
	}
}
