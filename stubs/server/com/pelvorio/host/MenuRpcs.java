package com.pelvorio.host;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cloud server stand-in's menu calls: the menu (8), the barcode lookup (33) and the app info
 * reload (45,2), which carries the menu as a login reply does.
 *
 * Row layout of the shop's tables:
 * - shop.table("pages"): one JSONObject per menu folder, {"id", "name", "type", "pid"}, pid being
 *   the id of the parent folder (0 = the menu's root), in display order.
 * - shop.table("products"): one JSONArray per product, in the 31 columns of the app's
 *   MyShopMenu.getColumnsMap (0 product_id, 1 product_name, 2 product_unit, 3 product_price,
 *   4 product_attach_type, 5 product_image, 6 product_status, 7 product_code, 8 product_spec,
 *   9 product_brand, 10 product_barcode, 11 sales_count, 12 stock_count, 13 stock_price,
 *   14 product_pid, 15 set_items, 16 product_options, 17 product_cate, 18 product_exp_days,
 *   19 product_cms_formula, 20 product_params, 21 product_orgin_count, 22 product_orgin_in_price,
 *   23 warning_type, 24 exp_date, 25 will_exp_value, 26 product_sales_wrap_unit,
 *   27 product_attachments, 28 pdt_order, 29 product_limit_count, 30 product_options_items),
 *   then one more item, 31: the id of the folder (page) it sits in, 0 for the root. Empty fields
 *   hold "" (the app tells empty from set by Api.isNullOrEmpty). The menu reply sends the first 31.
 * Whoever changes these tables raises shop.rev_id, which the app compares with its menu's.
 */
public class MenuRpcs {
	static final int COLUMNS = 31, PAGE = 31;

	static void register(final CloudServer server) {
		server.on(8, 0, (c, a) -> new Object[]{0, menu(c.shop), c.shop.rev_id});
		server.on(33, 0, (c, a) -> {
			JSONObject found = null;
			for (State.Shop s : server.state.shops.values()) {
				JSONArray p = findByBarcode(s, a.optString("barcode"));
				if (p != null) {
					found = new JSONObject();
					for (int i : new int[]{1, 2, 3, 7, 8, 9, 10, 17})
						found.put(COLUMN_NAMES[i], p.get(i));
					break;
				}
			}
			return new Object[]{0, new JSONObject().put("new_product", found == null ? JSONObject.NULL : found)};
		});
		// a cash register screen (role 11) is logged in with its admin's account but works as staff
		server.on(45, 2, (c, a) -> new Object[]{0, "OK", AccountRpcs.appInfo(c.account, c.shop,
				c.role != 11 && c.shop.users.get(c.account.user_id).optBoolean("is_admin"))});
	}

	/** The login reply's app info carries the menu, as KuaimaBaseApplication.setAppInfo reads it. */
	static void appInfo(JSONObject info, State.Shop shop) throws JSONException {
		info.put("menu", menu(shop).put("frame_revise_id", shop.rev_id));
	}

	static final String[] COLUMN_NAMES = {"product_id", "product_name", "product_unit", "product_price",
			"product_attach_type", "product_image", "product_status", "product_code", "product_spec",
			"product_brand", "product_barcode", "sales_count", "stock_count", "stock_price", "product_pid",
			"set_items", "product_options", "product_cate", "product_exp_days", "product_cms_formula",
			"product_params", "product_orgin_count", "product_orgin_in_price", "warning_type", "exp_date",
			"will_exp_value", "product_sales_wrap_unit", "product_attachments", "pdt_order",
			"product_limit_count", "product_options_items"};

	/** The menu as the app reads it: the root {id 0, pages, products}, each page nesting its own. */
	static JSONObject menu(State.Shop shop) throws JSONException {
		return page(shop, new JSONObject().put("id", 0).put("name", "").put("type", 0));
	}

	static JSONObject page(State.Shop shop, JSONObject page) throws JSONException {
		int id = page.getInt("id");
		JSONArray pages = new JSONArray(), products = new JSONArray();
		JSONArray pt = shop.table("pages");
		for (int i = 0; i < pt.length(); i++) {
			JSONObject p = pt.getJSONObject(i);
			if (p.optInt("pid") == id)
				pages.put(page(shop, new JSONObject().put("id", p.getInt("id")).put("name", p.optString("name"))
						.put("type", p.optInt("type"))
						.put("order", p.opt("order")).put("status", p.opt("status"))));
		}
		JSONArray rows = shop.table("products");
		for (int i = 0; i < rows.length(); i++) {
			JSONArray r = rows.getJSONArray(i);
			if (r.optInt(PAGE) == id) {
				JSONArray out = new JSONArray();
				for (int k = 0; k < COLUMNS; k++)
					out.put(r.get(k));
				products.put(out);
			}
		}
		return page.put("pages", pages).put("products", products);
	}

	static JSONArray findProduct(State.Shop shop, int product_id) throws JSONException {
		JSONArray rows = shop.table("products");
		for (int i = 0; i < rows.length(); i++)
			if (rows.getJSONArray(i).getInt(0) == product_id)
				return rows.getJSONArray(i);
		return null;
	}

	static JSONArray findByBarcode(State.Shop shop, String barcode) throws JSONException {
		JSONArray rows = shop.table("products");
		for (int i = 0; i < rows.length(); i++) {
			String bc = rows.getJSONArray(i).optString(10);
			if (!bc.isEmpty() && (bc.equals(barcode) || bc.equals("0" + barcode) || barcode.equals("0" + bc)))
				return rows.getJSONArray(i);
		}
		return null;
	}

	/** A new product row on the page, with its price, unit, barcode and stock ("" for none). */
	public static JSONArray addProduct(CloudServer server, State.Shop shop, int page_id, String name, double price,
			String unit, String barcode, Object stock_count) throws JSONException {
		JSONArray r = new JSONArray();
		for (int k = 0; k < COLUMNS; k++)
			r.put("");
		synchronized (server.state) {
			r.put(0, ++server.state.next_id);
		}
		r.put(1, name).put(2, unit).put(3, price).put(4, 0).put(6, 1).put(10, barcode).put(12, stock_count)
				.put(15, new JSONArray()).put(17, 1).put(PAGE, page_id);
		shop.table("products").put(r);
		shop.rev_id++;
		return r;
	}
}
