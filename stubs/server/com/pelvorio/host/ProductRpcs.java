package com.pelvorio.host;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

/**
 * The cloud server stand-in's product catalogue: products (15 save, 19 delete, 119 set items,
 * 117 attachments, 40 spec variants, 96 pay code, 87 price labels), menu folders (16 save,
 * 17 move, 18 delete, 118 import), options (35-39, 42, 54), the importable catalogue (41), stock
 * records (59, 106-108), a product's sales (99, from the statistics of StockRpcs), its promotions
 * (92, 95: shop.table("promotions"), {promt_id, promt_name, promt_cate, promt_target_cate,
 * promt_target_id, ...}) and the photo upload page. It works on MenuRpcs' "pages" and "products"
 * tables (see there), so the menu (8) shows every change. Pages also keep "order" and "status".
 * Product columns it fills: 15 set_items ([item_id, product_id, count] of a set; the variant rows
 * of a product with spec variants, each variant also a product with 14 product_pid = the main
 * one), 16 product_options ([[opt_id, default item_id, [{opt_id, item_id, item_available,
 * price_type, price_value}]]]), 27 product_attachments (ids), 30 product_options_items
 * ([{opt_item_ids, item_default, item_available, item_price_type, item_price_value, ...}]).
 * Other tables:
 * - shop.table("options"): {opt_id, opt_name, opt_order, items: [{opt_id, item_id, item_name,
 *   item_status, item_order}]}.
 * - shop.table("stock_ios"): {io_id, product_id, io_dt, io_type (20 purchase, 150 loss, 110 sale),
 *   io_count (negative going out), io_price, exp_date}; a record changes the product's
 *   12 stock_count by its count, a purchase sets 13 stock_price to the average cost.
 * - shop.table("media"): {name, data (Base64)}; shop.table("paycodes"): {code, product_id}.
 */
public class ProductRpcs {
	static final int PAGE = MenuRpcs.PAGE;
	/** Columns the app may set with a save (15); the others are the server's own. */
	static final int[] EDITABLE = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 17, 18, 19, 20, 26, 28, 29};
	/** Columns holding numbers. */
	static final List<Integer> NUMERIC = List.of(3, 4, 6, 17, 18, 28, 29);

	static void register(final CloudServer server) {
		final State st = server.state;
		// 15,0 is also the password login: a call with a password goes on to it
		final CloudServer.Rpc login = server.rpcs.get("15,0");
		server.on(15, 0, (c, a) -> c.shop == null || a.has("password") ? login.call(c, a) : save(st, c.shop, 0, a));
		server.onAnyKey(15, (c, key, a) -> save(st, c.shop, key, a));
		// 16,0 is also the password reset: a call with a bind_phone goes on to it
		final CloudServer.Rpc reset = server.rpcs.get("16,0");
		server.on(16, 0, (c, a) -> a.has("bind_phone") ? reset.call(c, a) : savePage(st, c.shop, a));
		server.onAnyKey(17, (c, type, a) -> {
			JSONObject p = type == 1 ? findPage(c.shop, a.optInt("id")) : null;
			JSONArray r = type == 2 ? MenuRpcs.findProduct(c.shop, a.optInt("id")) : null;
			if (p == null && r == null)
				return new Object[]{1, "项目不存在"};
			if (p != null) {
				for (int to = a.optInt("to"); to != 0; to = findPage(c.shop, to).optInt("pid"))
					if (to == p.getInt("id"))
						return new Object[]{1, "不能移到自己的下级目录"};
				p.put("pid", a.optInt("to"));
			} else
				r.put(PAGE, a.optInt("to"));
			return new Object[]{0, "OK", ++c.shop.rev_id};
		});
		server.onAnyKey(18, (c, id, a) -> {
			JSONObject p = findPage(c.shop, id);
			if (p == null || p.optInt("type") == 100)
				return new Object[]{1, p == null ? "目录不存在" : "系统目录不能删除"};
			if (MenuRpcs.page(c.shop, new JSONObject().put("id", id)).getJSONArray("pages").length()
					+ MenuRpcs.page(c.shop, new JSONObject().put("id", id)).getJSONArray("products").length() > 0)
				return new Object[]{1, "目录不为空，请先删除或移走其中的项目"};
			remove(c.shop.table("pages"), p);
			return new Object[]{0, "OK", ++c.shop.rev_id};
		});
		server.onAnyKey(19, (c, id, a) -> {
			JSONArray r = MenuRpcs.findProduct(c.shop, id);
			if (r == null)
				return new Object[]{1, "商品不存在"};
			remove(c.shop.table("products"), r);
			if (r.optInt(14) != 0)
				syncVariants(c.shop, r.optInt(14));
			return new Object[]{0, "OK", ++c.shop.rev_id};
		});
		server.on(119, 0, (c, a) -> {
			JSONArray r = MenuRpcs.findProduct(c.shop, a.optInt("product_id"));
			if (r == null || r.optInt(17) != 3)
				return new Object[]{1, "套餐不存在"};
			JSONArray items = r.getJSONArray(15);
			if (a.has("item_product_id")) {
				if (MenuRpcs.findProduct(c.shop, a.getInt("item_product_id")) == null)
					return new Object[]{1, "商品不存在"};
				items.put(new JSONArray().put(++st.next_id).put(a.getInt("item_product_id")).put(a.optInt("item_count", 1)));
			} else {
				for (int i = 0; i < items.length(); i++)
					if (items.getJSONArray(i).getInt(0) == a.optInt("item_id")) {
						if (a.optInt("item_count") <= 0)
							items.remove(i);
						else
							items.getJSONArray(i).put(2, a.optInt("item_count"));
					}
			}
			return new Object[]{0, "OK", ++c.shop.rev_id};
		});
		server.on(117, 0, (c, a) -> {
			JSONArray r = MenuRpcs.findProduct(c.shop, a.optInt("product_id"));
			if (r == null)
				return new Object[]{1, "商品不存在"};
			JSONArray ids = a.optJSONArray("attachment_ids");
			r.put(27, ids == null ? new JSONArray() : ids);
			c.shop.rev_id++;
			return new Object[]{0, "OK", r.get(27)};
		});
		server.onAnyKey(40, (c, id, a) -> addVariants(st, c.shop, id, a.optJSONArray("add_options")));
		server.onAnyKey(96, (c, key, a) -> {
			JSONArray r = MenuRpcs.findProduct(c.shop, a.optInt("product_id"));
			if (r == null)
				return new Object[]{1, "商品不存在"};
			JSONArray codes = c.shop.table("paycodes");
			for (int i = 0; i < codes.length(); i++)
				if (codes.getJSONObject(i).getInt("product_id") == r.getInt(0))
					return new Object[]{0, url(codes.getJSONObject(i).getString("code"))};
			String code = Long.toString(c.shop.space * 100000L + r.getInt(0), 36);
			codes.put(new JSONObject().put("code", code).put("product_id", r.getInt(0)));
			return new Object[]{0, url(code)};
		});
		server.onAnyKey(87, (c, type, a) -> {
			JSONArray urls = new JSONArray();
			JSONArray rows = c.shop.table("products");
			for (int i = 0; i < rows.length(); i++) {
				JSONArray r = rows.getJSONArray(i);
				if (type == 2 ? r.getInt(0) == a.optInt("id") : within(c.shop, r.optInt(PAGE), a.optInt("id")))
					urls.put("/price_label.aspx?product_id=" + r.getInt(0));
			}
			return urls.length() == 0 ? new Object[]{1, "没有可打印的商品"} : new Object[]{0, urls};
		});
		// a product's own sales (99 with product_id): the statistics of its lines in the paid orders
		final CloudServer.Rpc stats = server.rpcs.get("99,0");
		if (stats != null)
			server.on(99, 0, (c, a) -> {
				if (!a.has("product_id"))
					return stats.call(c, a);
				CloudServer.Conn view = server.new Conn();
				view.account = c.account;
				view.shop = new State.Shop();
				view.shop.tables.putAll(c.shop.tables);
				view.shop.users.putAll(c.shop.users);
				JSONArray orders = c.shop.table("orders"), mine = new JSONArray();
				for (int i = 0; i < orders.length(); i++) {
					JSONObject o = copy(orders.getJSONObject(i));
					JSONArray rows = o.getJSONObject("items").getJSONArray("_rows"), kept = new JSONArray();
					double amount = 0;
					for (int j = 0; j < rows.length(); j++)
						if (rows.getJSONArray(j).getInt(0) == a.getInt("product_id")) {
							kept.put(rows.getJSONArray(j));
							amount += rows.getJSONArray(j).getDouble(2) * rows.getJSONArray(j).getDouble(3);
						}
					if (kept.length() > 0)
						mine.put(o.put("amount", amount).put("items", o.getJSONObject("items").put("_rows", kept)));
				}
				view.shop.tables.put("orders", mine);
				return stats.call(view, a);
			});
		// the shop's promotions, unless the e-sales calls keep them
		if (!server.rpcs.containsKey("92,0"))
			server.on(92, 0, (c, a) -> new Object[]{0, c.shop.table("promotions"), c.shop.rev_id});
		server.onAnyKey(95, (c, id, a) -> {
			JSONArray t = c.shop.table("promotions");
			for (int i = 0; i < t.length(); i++)
				if (t.getJSONObject(i).getInt("promt_id") == id) {
					t.remove(i);
					return new Object[]{0, "OK"};
				}
			return new Object[]{1, "促销方案不存在"};
		});
		registerOptions(server);
		registerStock(server);
		server.onAnyKey(41, (c, type, a) -> new Object[]{0, type == 1 ? IMPORTABLE_OPTIONS() : type == 2
				? IMPORTABLE_ATTACHMENTS() : IMPORTABLE_MENU()});
		server.on(118, 0, (c, a) -> {
			JSONArray nodes = a.optJSONArray("products");
			for (int i = 0; nodes != null && i < nodes.length(); i++) {
				JSONObject at = nodes.getJSONObject(i).getJSONObject("attributes");
				int page = 0;
				for (String name : at.optString("path").split("/"))
					if (!name.isEmpty())
						page = pageNamed(st, c.shop, page, name);
				JSONArray r = newRow(st, page);
				r.put(1, at.optString("name")).put(8, at.optString("spec")).put(2, at.optString("unit"))
						.put(3, num(at.opt("price"))).put(17, 1);
				c.shop.table("products").put(r);
			}
			return new Object[]{0, "OK", nodes == null ? 0 : nodes.length(), ++c.shop.rev_id};
		});
		server.page("/public_upload.aspx", r -> {
			String name = r.getRequestUrl().queryParameter("doc_type") + r.getRequestUrl().queryParameter("doc_id")
					+ "_" + (++st.next_id) + "." + r.getRequestUrl().queryParameter("ext");
			JSONObject m = new JSONObject().put("name", name)
					.put("data", Base64.getEncoder().encodeToString(r.getBody().readByteArray()));
			synchronized (st) {
				for (State.Shop s : st.shops.values())
					if (s.space == shopOf(st, r.getHeader("Cookie")))
						s.table("media").put(m);
			}
			return CloudServer.text(new JSONArray().put(0).put(name).toString());
		});
		server.page("/media.aspx", r -> {
			String f = r.getRequestUrl().queryParameter("f");
			synchronized (st) {
				for (State.Shop s : st.shops.values())
					for (int i = 0; i < s.table("media").length(); i++)
						if (s.table("media").getJSONObject(i).getString("name").equals(f))
							return new MockResponse().setHeader("Content-Type", "image/" + f.substring(f.lastIndexOf('.') + 1))
									.setBody(new Buffer().write(Base64.getDecoder().decode(s.table("media").getJSONObject(i).getString("data"))));
			}
			return new MockResponse().setResponseCode(404);
		});
	}

	/** What the login reply adds for the catalogue: options, the importable lists, media addresses. */
	static void appInfo(JSONObject info, State.Shop shop) throws JSONException {
		info.put("options", shop.table("options")).put("has_import_menu", true)
				.put("importable_options", IMPORTABLE_OPTIONS())
				.put("importable_attachments", new JSONArray().put(IMPORTABLE_ATTACHMENTS_ROWS()).put(ATTACHMENT_COLUMNS()));
		if (!info.has("promotions"))
			info.put("promotions", shop.table("promotions"));
		if (!info.has("shop_media_url_fmt_v1"))
			info.put("shop_media_url_fmt_v1", AccountRpcs.HOST + "/media.aspx?f=%s");
		systemPages(shop);
	}

	/** A restaurant's menu has the system folder of attachments (type 100). */
	static void systemPages(State.Shop shop) throws JSONException {
		int cate = shop.info.optInt("bsns_cate");
		JSONArray pages = shop.table("pages");
		for (int i = 0; i < pages.length(); i++)
			if (pages.getJSONObject(i).optInt("type") == 100)
				return;
		if (cate == 20 || cate == 30)
			pages.put(new JSONObject().put("id", shop.space * 1000).put("name", "附加项目").put("type", 100).put("pid", 0));
	}

	static int shopOf(State st, String cookie) {
		for (State.Account acc : st.accounts.values())
			if (acc.token != null && String.valueOf(cookie).contains(acc.token))
				for (State.Shop s : st.shopsOf(acc))
					return s.space;
		return 0;
	}

	static String url(String code) {
		return AccountRpcs.HOST + "/pay/product.aspx?code=" + code;
	}

	/** Test hook: a shop's product (category 1, on sale) on the page, as the app saves one. */
	public static JSONArray product(State st, State.Shop shop, int page, String name, Object price, String unit)
			throws JSONException {
		JSONArray r = newRow(st, page).put(1, name).put(2, unit).put(3, num(price)).put(17, 1);
		shop.table("products").put(r);
		return r;
	}

	/** Test hook: a folder of the shop's menu in the folder pid. */
	public static int folder(State st, State.Shop shop, int pid, String name) throws JSONException {
		return pageNamed(st, shop, pid, name);
	}

	/** Test hook: a shop's option with its items, all open. */
	public static JSONObject option(State st, State.Shop shop, String name, String... items) throws JSONException {
		JSONObject o = new JSONObject().put("opt_id", ++st.next_id).put("opt_name", name).put("items", new JSONArray());
		for (String item : items)
			o.getJSONArray("items").put(new JSONObject().put("opt_id", o.getInt("opt_id")).put("item_id", ++st.next_id)
					.put("item_name", item).put("item_status", 1));
		shop.table("options").put(o);
		return o;
	}

	/** A number from the app's text ("12.5" → 12.5, "3" → 3), "" for none. */
	static Object num(Object v) {
		if (v == null || v == JSONObject.NULL || v.toString().trim().isEmpty())
			return "";
		try {
			double d = Double.parseDouble(v.toString().trim());
			return d == Math.rint(d) && Math.abs(d) < 1e9 ? (Object) (int) d : (Object) d;
		} catch (NumberFormatException e) {
			return v;
		}
	}

	static double dbl(Object v) {
		Object n = num(v);
		return n instanceof Number ? ((Number) n).doubleValue() : 0;
	}

	static void remove(JSONArray table, Object item) {
		for (int i = table.length() - 1; i >= 0; i--)
			if (table.opt(i) == item)
				table.remove(i);
	}

	static JSONObject findPage(State.Shop shop, int id) throws JSONException {
		JSONArray pages = shop.table("pages");
		for (int i = 0; i < pages.length(); i++)
			if (pages.getJSONObject(i).getInt("id") == id)
				return pages.getJSONObject(i);
		return null;
	}

	/** Whether the page is the folder or sits somewhere below it. */
	static boolean within(State.Shop shop, int page, int folder) throws JSONException {
		for (; page != 0; page = findPage(shop, page).optInt("pid"))
			if (page == folder)
				return true;
		return folder == 0;
	}

	static int pageNamed(State st, State.Shop shop, int pid, String name) throws JSONException {
		JSONArray pages = shop.table("pages");
		for (int i = 0; i < pages.length(); i++)
			if (pages.getJSONObject(i).optInt("pid") == pid && pages.getJSONObject(i).optString("name").equals(name))
				return pages.getJSONObject(i).getInt("id");
		pages.put(new JSONObject().put("id", ++st.next_id).put("name", name).put("type", 0).put("pid", pid));
		return st.next_id;
	}

	static JSONArray newRow(State st, int page) throws JSONException {
		JSONArray r = new JSONArray();
		for (int k = 0; k < MenuRpcs.COLUMNS; k++)
			r.put("");
		return r.put(0, ++st.next_id).put(6, 1).put(4, 0).put(15, new JSONArray()).put(16, new JSONArray())
				.put(27, new JSONArray()).put(30, new JSONArray()).put(PAGE, page);
	}

	/** Adds (id 0) or changes a product from the fields the app sends, by their column names. */
	static Object[] save(State st, State.Shop shop, int id, JSONObject a) throws JSONException {
		JSONArray r = id == 0 ? null : MenuRpcs.findProduct(shop, id);
		if (id != 0 && r == null)
			return new Object[]{1, "商品不存在"};
		if (r == null) {
			if (a.optString("product_name").trim().isEmpty())
				return new Object[]{1, "名称不能为空"};
			int page = a.optInt("page_id");
			if (page == 0 && a.optInt("product_attach_type") != 0) {
				JSONArray pages = shop.table("pages");
				for (int i = 0; i < pages.length(); i++)
					if (pages.getJSONObject(i).optInt("type") == 100)
						page = pages.getJSONObject(i).getInt("id");
			}
			r = newRow(st, page);
			shop.table("products").put(r);
		}
		for (int k : EDITABLE)
			if (a.has(MenuRpcs.COLUMN_NAMES[k]))
				r.put(k, NUMERIC.contains(k) ? num(a.opt(MenuRpcs.COLUMN_NAMES[k])) : a.isNull(MenuRpcs.COLUMN_NAMES[k])
						? "" : a.get(MenuRpcs.COLUMN_NAMES[k]).toString());
		if (id == 0 && dbl(a.opt("product_orgin_count")) != 0) {
			r.put(21, num(a.opt("product_orgin_count"))).put(22, num(a.opt("product_orgin_in_price")));
			addIO(st, shop, r, new JSONObject().put("io_type", 20).put("io_count", a.opt("product_orgin_count"))
					.put("io_price", a.opt("product_orgin_in_price")).put("exp_date", a.optString("product_orgin_exp_date")));
		}
		if (r.optInt(14) != 0)
			syncVariants(shop, r.optInt(14));
		return new Object[]{0, "OK", r.getInt(0), ++shop.rev_id};
	}

	/** Adds (page_id 0) or changes a folder: the folder's keys or the whole menu page. */
	static Object[] savePage(State st, State.Shop shop, JSONObject a) throws JSONException {
		int id = a.has("page_id") ? a.optInt("page_id") : a.optInt("id");
		String name = a.has("page_name") ? a.optString("page_name") : a.optString("name");
		if (name.trim().isEmpty())
			return new Object[]{1, "名称不能为空"};
		JSONObject p = id == 0 ? null : findPage(shop, id);
		if (id != 0 && p == null)
			return new Object[]{1, "目录不存在"};
		if (p == null) {
			p = new JSONObject().put("id", ++st.next_id).put("type", 0).put("pid", a.optInt("page_pid")).put("status", 3);
			shop.table("pages").put(p);
		}
		p.put("name", name);
		if (a.has("order"))
			p.put("order", num(a.opt("order")));
		if (a.has("status"))
			p.put("status", num(a.opt("status")));
		return new Object[]{0, "OK", p.getInt("id"), ++shop.rev_id};
	}

	/** The main product's variants: one product for each pick of one item from every option. */
	static Object[] addVariants(State st, State.Shop shop, int id, JSONArray add) throws JSONException {
		JSONArray main = MenuRpcs.findProduct(shop, id);
		if (main == null)
			return new Object[]{-1, "商品不存在"};
		if (add == null || add.length() == 0)
			return new Object[]{-1, "请选择选项"};
		List<String> specs = new ArrayList<>();
		specs.add("");
		for (int i = 0; i < add.length(); i++) {
			JSONArray items = add.getJSONObject(i).getJSONArray("items");
			List<String> next = new ArrayList<>();
			for (String s : specs)
				for (int j = 0; j < items.length(); j++)
					next.add(s.isEmpty() ? items.getString(j) : s + "/" + items.getString(j));
			specs = next;
		}
		for (String spec : specs) {
			JSONArray v = newRow(st, main.optInt(PAGE));
			for (int k : new int[]{1, 2, 3, 17})
				v.put(k, main.get(k));
			shop.table("products").put(v.put(8, spec).put(14, id));
		}
		syncVariants(shop, id);
		return new Object[]{0, "OK", ++shop.rev_id};
	}

	static void syncVariants(State.Shop shop, int main_id) throws JSONException {
		JSONArray main = MenuRpcs.findProduct(shop, main_id), rows = shop.table("products"), v = new JSONArray();
		if (main == null)
			return;
		for (int i = 0; i < rows.length(); i++)
			if (rows.getJSONArray(i).optInt(14) == main_id) {
				JSONArray copy = new JSONArray();
				for (int k = 0; k < MenuRpcs.COLUMNS; k++)
					copy.put(rows.getJSONArray(i).get(k));
				v.put(copy);
			}
		main.put(15, v);
	}

	// ---------------------------------------------------------------- options

	static void registerOptions(final CloudServer server) {
		final State st = server.state;
		server.on(36, 0, (c, a) -> new Object[]{0, c.shop.table("options"), c.shop.rev_id});
		server.onAnyKey(35, (c, id, a) -> {
			JSONObject o = id == 0 ? null : option(c.shop, id);
			if (id != 0 && o == null)
				return new Object[]{1, "选项不存在"};
			if (o == null) {
				if (a.optString("opt_name").trim().isEmpty())
					return new Object[]{1, "名称不能为空"};
				c.shop.table("options").put(o = new JSONObject().put("opt_id", ++st.next_id).put("items", new JSONArray()));
			}
			if (a.has("opt_name"))
				o.put("opt_name", a.getString("opt_name"));
			if (a.has("opt_order"))
				o.put("opt_order", a.getInt("opt_order"));
			return new Object[]{0, "OK", o.getInt("opt_id")};
		});
		server.onAnyKey(37, (c, id, a) -> {
			JSONObject o = option(c.shop, id);
			if (o == null)
				return new Object[]{1, "选项不存在"};
			remove(c.shop.table("options"), o);
			JSONArray rows = c.shop.table("products");
			for (int i = 0; i < rows.length(); i++) {
				JSONArray po = rows.getJSONArray(i).optJSONArray(16);
				for (int j = po == null ? -1 : po.length() - 1; j >= 0; j--)
					if (po.getJSONArray(j).getInt(0) == id)
						po.remove(j);
			}
			c.shop.rev_id++;
			return new Object[]{0, "OK"};
		});
		server.onAnyKey(38, (c, id, a) -> {
			JSONObject o = option(c.shop, id);
			if (o == null)
				return new Object[]{1, "选项不存在"};
			JSONObject item = a.optInt("item_id") == 0 ? null : item(o, a.optInt("item_id"));
			if (item == null) {
				if (a.optString("item_name").trim().isEmpty())
					return new Object[]{1, "名称不能为空"};
				o.getJSONArray("items").put(item = new JSONObject().put("opt_id", id).put("item_id", ++st.next_id).put("item_status", 1));
			}
			for (String k : new String[]{"item_name", "item_order", "item_status"})
				if (a.has(k))
					item.put(k, k.equals("item_name") ? a.get(k) : num(a.get(k)));
			return new Object[]{0, "OK", item.getInt("item_id")};
		});
		server.onAnyKey(39, (c, id, a) -> {
			JSONObject o = option(c.shop, id);
			JSONObject item = o == null ? null : item(o, a.optInt("item_id"));
			if (item == null)
				return new Object[]{1, "选项不存在"};
			remove(o.getJSONArray("items"), item);
			return new Object[]{0, "OK"};
		});
		server.on(42, 0, (c, a) -> {
			JSONArray names = a.optJSONArray("items");
			if (a.optString("opt_name").isEmpty() || names == null || names.length() == 0)
				return new Object[]{1, "请选择要导入的选项"};
			JSONObject o = null;
			for (int i = 0; i < c.shop.table("options").length(); i++)
				if (c.shop.table("options").getJSONObject(i).optString("opt_name").equals(a.getString("opt_name")))
					o = c.shop.table("options").getJSONObject(i);
			if (o == null)
				c.shop.table("options").put(o = new JSONObject().put("opt_id", ++st.next_id).put("opt_name", a.getString("opt_name"))
						.put("items", new JSONArray()));
			next:
			for (int i = 0; i < names.length(); i++) {
				for (int j = 0; j < o.getJSONArray("items").length(); j++)
					if (o.getJSONArray("items").getJSONObject(j).optString("item_name").equals(names.getString(i)))
						continue next;
				o.getJSONArray("items").put(new JSONObject().put("opt_id", o.getInt("opt_id")).put("item_id", ++st.next_id)
						.put("item_name", names.getString(i)).put("item_status", 1));
			}
			return new Object[]{0, "OK"};
		});
		// a product's options: 0 which, 1 the default item, 2 an item's state or surcharge, 3 a combination
		server.onAnyKey(54, (c, key, a) -> {
			JSONArray r = MenuRpcs.findProduct(c.shop, a.optInt("product_id"));
			if (r == null)
				return new Object[]{1, "商品不存在"};
			JSONArray po = r.getJSONArray(16);
			if (key == 0) {
				JSONArray ids = a.optJSONArray("opt_ids"), now = new JSONArray();
				for (int i = 0; ids != null && i < ids.length(); i++) {
					JSONArray e = productOption(po, ids.getInt(i));
					now.put(e != null ? e : new JSONArray().put(ids.getInt(i)).put(0).put(new JSONArray()));
				}
				r.put(16, po = now);
			} else if (key == 1 || key == 2) {
				JSONArray e = productOption(po, a.optInt("opt_id"));
				if (e == null)
					return new Object[]{1, "商品没有该选项"};
				if (key == 1)
					e.put(1, a.optInt("item_id"));
				else {
					JSONObject item = null;
					for (int i = 0; i < e.getJSONArray(2).length(); i++)
						if (e.getJSONArray(2).getJSONObject(i).getInt("item_id") == a.optInt("item_id"))
							item = e.getJSONArray(2).getJSONObject(i);
					if (item == null)
						e.getJSONArray(2).put(item = new JSONObject().put("opt_id", e.getInt(0)).put("item_id", a.optInt("item_id")).put("item_available", 1));
					for (String k : new String[]{"item_available", "price_type", "price_value"})
						if (a.has(k))
							item.put(k, a.isNull(k) ? JSONObject.NULL : num(a.get(k)));
				}
			} else if (key == 3) {
				JSONObject info = new JSONObject(a.getString("item_info"));
				if (!info.has("item_available"))
					info.put("item_available", 1);
				JSONArray items = r.getJSONArray(30);
				for (int i = items.length() - 1; i >= 0; i--)
					if (items.getJSONObject(i).optString("opt_item_ids").equals(info.optString("opt_item_ids")))
						items.remove(i);
				items.put(info);
				if (info.optInt("item_default") == 1)
					for (String pair : info.optString("opt_item_ids").split(",")) {
						JSONArray e = productOption(po, Integer.parseInt(pair.split(":")[0]));
						if (e != null)
							e.put(1, Integer.parseInt(pair.split(":")[1]));
					}
			}
			c.shop.rev_id++;
			return new Object[]{0, "OK", po, r.get(30)};
		});
	}

	static JSONObject option(State.Shop shop, int id) throws JSONException {
		JSONArray t = shop.table("options");
		for (int i = 0; i < t.length(); i++)
			if (t.getJSONObject(i).getInt("opt_id") == id)
				return t.getJSONObject(i);
		return null;
	}

	static JSONObject item(JSONObject option, int item_id) throws JSONException {
		JSONArray items = option.getJSONArray("items");
		for (int i = 0; i < items.length(); i++)
			if (items.getJSONObject(i).getInt("item_id") == item_id)
				return items.getJSONObject(i);
		return null;
	}

	static JSONArray productOption(JSONArray po, int opt_id) throws JSONException {
		for (int i = 0; i < po.length(); i++)
			if (po.getJSONArray(i).getInt(0) == opt_id)
				return po.getJSONArray(i);
		return null;
	}

	// ---------------------------------------------------------------- stock records

	static void registerStock(final CloudServer server) {
		final State st = server.state;
		server.onAnyKey(59, (c, key, a) -> {
			JSONArray r = MenuRpcs.findProduct(c.shop, a.optInt("product_id", key));
			if (r == null)
				return new Object[]{1, "商品不存在"};
			int include = a.optInt("include_type", 3), limit = a.optInt("limit", 100);
			List<JSONObject> ios = ios(c.shop, r.getInt(0));
			double[] left = leftovers(r, ios);
			JSONArray rows = new JSONArray();
			double balance = 0;
			String today = State.format(new Date()).substring(0, 10);
			List<JSONArray> all = new ArrayList<>();
			for (int i = 0; i < ios.size(); i++) {
				JSONObject io = ios.get(i);
				balance += io.getDouble("io_count");
				boolean in = io.getInt("io_type") == 20;
				String exp = expiry(r, io);
				all.add(new JSONArray().put(io.getInt("io_id")).put(r.getInt(0)).put(io.getString("io_dt"))
						.put(io.getInt("io_type")).put(io.getDouble("io_count")).put("").put(io.opt("io_price"))
						.put(in ? left[i] : balance).put(io.optString("exp_date"))
						.put(in && !exp.isEmpty() && exp.compareTo(today) < 0 ? left[i] : 0)
						.put(io.optString("exp_date").isEmpty() ? exp : ""));
			}
			for (int i = all.size() - 1; i >= 0 && rows.length() < limit; i--) {
				boolean in = all.get(i).getInt(3) == 20;
				if ((include & (in ? 1 : 2)) != 0)
					rows.put(all.get(i));
			}
			return new Object[]{0, rows};
		});
		server.on(106, 0, (c, a) -> {
			JSONArray r = MenuRpcs.findProduct(c.shop, a.optInt("product_id"));
			if (r == null)
				return new Object[]{1, "商品不存在"};
			JSONObject info = a.optInt("io_id") == 0 ? new JSONObject().put("io_id", 0).put("io_type", a.optInt("io_type", 20))
					.put("io_dt", State.format(new Date()).substring(0, 10))
					.put("io_price", a.optInt("io_type", 20) == 150 ? r.get(13) : "") : copy(io(c.shop, a.optInt("io_id")));
			if (info == null || info.optInt("product_id", r.getInt(0)) != r.getInt(0))
				return new Object[]{1, "记录不存在"};
			if (info.optInt("io_type") == 150 && info.has("io_count"))
				info.put("io_count", Math.abs(info.optDouble("io_count")));
			for (int k : new int[]{0, 1, 2, 8, 9, 18})
				info.put(MenuRpcs.COLUMN_NAMES[k], r.get(k));
			// the record's fields as the form shows them: text
			for (java.util.Iterator<String> k = info.keys(); k.hasNext(); ) {
				String n = k.next();
				info.put(n, String.valueOf(info.get(n)));
			}
			return new Object[]{0, info};
		});
		server.onAnyKey(107, (c, key, a) -> {
			JSONArray r = MenuRpcs.findProduct(c.shop, a.optInt("product_id"));
			if (r == null)
				return new Object[]{1, "商品不存在"};
			if (key == 0 && a.optInt("io_id") == 0) {
				if (dbl(a.opt("io_count")) == 0)
					return new Object[]{1, "数量不能为0"};
				JSONObject io = addIO(st, c.shop, r, a);
				return new Object[]{0, "OK", io.getInt("io_id"), ++c.shop.rev_id};
			}
			JSONObject io = io(c.shop, a.optInt("io_id"));
			if (io == null || io.getInt("product_id") != r.getInt(0) || io.getInt("io_type") == 110)
				return new Object[]{1, "记录不存在"};
			for (String k : new String[]{"io_dt", "io_price", "io_count", "exp_date"})
				if (a.has(k)) {
					Object v = k.equals("io_price") || k.equals("io_count") ? num(a.get(k)) : a.getString(k);
					if (k.equals("io_count")) {
						v = io.getInt("io_type") == 150 ? -Math.abs(dbl(v)) : dbl(v);
						r.put(12, dbl(r.opt(12)) + (Double) v - io.getDouble("io_count"));
					}
					io.put(k, v);
				}
			stock(c.shop, r);
			return new Object[]{0, "OK", io.getInt("io_id"), ++c.shop.rev_id};
		});
		server.on(108, 0, (c, a) -> {
			JSONObject io = io(c.shop, a.optInt("io_id"));
			JSONArray r = MenuRpcs.findProduct(c.shop, a.optInt("product_id"));
			if (io == null || r == null || io.getInt("product_id") != r.getInt(0) || io.getInt("io_type") == 110)
				return new Object[]{1, "记录不存在"};
			remove(c.shop.table("stock_ios"), io);
			r.put(12, dbl(r.opt(12)) - io.getDouble("io_count"));
			stock(c.shop, r);
			return new Object[]{0, "OK", ++c.shop.rev_id};
		});
	}

	static JSONObject copy(JSONObject o) throws JSONException {
		return o == null ? null : new JSONObject(o.toString());
	}

	static JSONObject io(State.Shop shop, int io_id) throws JSONException {
		JSONArray t = shop.table("stock_ios");
		for (int i = 0; i < t.length(); i++)
			if (t.getJSONObject(i).getInt("io_id") == io_id)
				return t.getJSONObject(i);
		return null;
	}

	/** The product's records, oldest first. */
	static List<JSONObject> ios(State.Shop shop, int product_id) throws JSONException {
		List<JSONObject> l = new ArrayList<>();
		JSONArray t = shop.table("stock_ios");
		for (int i = 0; i < t.length(); i++)
			if (t.getJSONObject(i).getInt("product_id") == product_id)
				l.add(t.getJSONObject(i));
		l.sort((x, y) -> x.optString("io_dt").compareTo(y.optString("io_dt")) != 0
				? x.optString("io_dt").compareTo(y.optString("io_dt")) : x.optInt("io_id") - y.optInt("io_id"));
		return l;
	}

	/** A new record (count negative for a loss) and the product's stock after it. */
	static JSONObject addIO(State st, State.Shop shop, JSONArray r, JSONObject a) throws JSONException {
		int type = a.optInt("io_type", 20);
		double count = type == 150 ? -Math.abs(dbl(a.opt("io_count"))) : dbl(a.opt("io_count"));
		double stock = dbl(r.opt(12)), price = dbl(a.opt("io_price"));
		JSONObject io = new JSONObject().put("io_id", ++st.next_id).put("product_id", r.getInt(0)).put("io_type", type)
				.put("io_dt", a.optString("io_dt").isEmpty() ? State.format(new Date()) : a.getString("io_dt"))
				.put("io_count", count).put("io_price", num(a.opt("io_price"))).put("exp_date", a.optString("exp_date"));
		shop.table("stock_ios").put(io);
		if (type == 20)
			r.put(13, num(stock > 0 && !r.optString(13).isEmpty() ? (stock * dbl(r.opt(13)) + count * price) / (stock + count) : price));
		r.put(12, num(stock + count));
		stock(shop, r);
		return io;
	}

	/** The expiry of a purchase: its own date, else the purchase day plus the product's shelf life. */
	static String expiry(JSONArray r, JSONObject io) throws JSONException {
		if (!io.optString("exp_date").isEmpty() || io.getInt("io_type") != 20 || dbl(r.opt(18)) <= 0)
			return io.optString("exp_date");
		try {
			Date d = State.DT.parse((io.getString("io_dt") + " 00:00:00").substring(0, 19));
			return State.format(new Date(d.getTime() + (long) dbl(r.opt(18)) * 86400000L)).substring(0, 10);
		} catch (java.text.ParseException e) {
			return "";
		}
	}

	/** What is left of each purchase: the stock in hand is the latest purchases (first in, first out). */
	static double[] leftovers(JSONArray r, List<JSONObject> ios) throws JSONException {
		double[] left = new double[ios.size()];
		double stock = dbl(r.opt(12));
		for (int i = ios.size() - 1; i >= 0 && stock > 0; i--)
			if (ios.get(i).getInt("io_type") == 20) {
				left[i] = Math.min(stock, ios.get(i).getDouble("io_count"));
				stock -= left[i];
			}
		return left;
	}

	/** The product's nearest expiry (24) among the purchases still in stock, "<date" when from its shelf life. */
	static void stock(State.Shop shop, JSONArray r) throws JSONException {
		List<JSONObject> ios = ios(shop, r.getInt(0));
		double[] left = leftovers(r, ios);
		String first = "";
		for (int i = 0; i < ios.size(); i++) {
			String exp = expiry(r, ios.get(i));
			if (left[i] > 0 && !exp.isEmpty() && (first.isEmpty() || exp.compareTo(first.replace("<", "")) < 0))
				first = ios.get(i).optString("exp_date").isEmpty() ? "<" + exp : exp;
		}
		r.put(12, num(r.opt(12))).put(24, first);
		if (r.optInt(14) != 0)
			syncVariants(shop, r.optInt(14));
	}

	// ---------------------------------------------------------------- the importable catalogue

	static JSONArray IMPORTABLE_OPTIONS() throws JSONException {
		return new JSONArray().put(new JSONObject().put("cate_name", "餐饮").put("options", new JSONArray()
				.put(new JSONObject().put("opt_name", "口味").put("items", new JSONArray().put("微辣").put("中辣").put("特辣")))
				.put(new JSONObject().put("opt_name", "温度").put("items", new JSONArray().put("常温").put("加冰").put("热")))));
	}

	static JSONArray ATTACHMENT_COLUMNS() {
		return new JSONArray().put("product_name").put("product_price").put("product_unit").put("product_attach_type").put("product_cate");
	}

	static JSONArray IMPORTABLE_ATTACHMENTS_ROWS() {
		return new JSONArray().put(new JSONArray().put("打包盒").put(1).put("个").put(25).put(2))
				.put(new JSONArray().put("餐具").put(1).put("套").put(40).put(2));
	}

	static JSONArray IMPORTABLE_ATTACHMENTS() throws JSONException {
		JSONArray l = new JSONArray(), rows = IMPORTABLE_ATTACHMENTS_ROWS(), cols = ATTACHMENT_COLUMNS();
		for (int i = 0; i < rows.length(); i++) {
			JSONObject o = new JSONObject();
			for (int k = 0; k < cols.length(); k++)
				o.put(cols.getString(k), rows.getJSONArray(i).get(k));
			l.put(o);
		}
		return l;
	}

	static JSONObject node(String tag, String name, JSONObject... childs) throws JSONException {
		JSONArray c = new JSONArray();
		for (JSONObject o : childs)
			c.put(o);
		return new JSONObject().put("tag", tag).put("attributes", new JSONObject().put("name", name)).put("childs", c);
	}

	static JSONObject product(String name, String price, String unit) throws JSONException {
		return new JSONObject().put("tag", "product").put("attributes", new JSONObject().put("name", name)
				.put("spec", "").put("price", price).put("unit", unit));
	}

	static JSONObject IMPORTABLE_MENU() throws JSONException {
		return node("cate", "菜单库", node("menu", "家常菜",
				node("page", "凉菜", product("拍黄瓜", "12", "份"), product("皮蛋豆腐", "15", "份")),
				node("page", "热菜", product("鱼香肉丝", "28", "份"))));
	}
}
