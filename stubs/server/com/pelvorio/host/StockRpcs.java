package com.pelvorio.host;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The cloud server stand-in's stock, statistics and bills calls: stock warnings (102, kinds 1 low
 * stock, 2 unsold for 30 days, 3 expiring within 30 days or expired), the product search by phone
 * keys (27,0, the keys as text "2,6"), statistics (99,0), the sales by day (46,1), order lists
 * (150: the search with its filters, else the warnings of kind 1 to accept, 2 to send, 3 refund
 * requests), and the menu, app and promotion shares (57,0, rcmd_cate 1, 2 and 3) with the share picture. It reads
 * the shop's "products" and "pages" (see MenuRpcs), "orders" (see OrderRpcs; an order may carry
 * "mber_id" of a row of "members" {mber_id, mber_name, mber_phone}, and "refunded_value"),
 * "promotions" {promt_id, promt_name, promt_params (text with share_info)} and the shop's users.
 */
class StockRpcs {
	static final long DAY = 86400000L;
	static final int WINDOW_DAYS = 30;

	static void register(final CloudServer server) {
		for (int k = 1; k <= 3; k++) {
			final int kind = k;
			server.on(102, k, (c, a) -> warnings(c.shop, kind, a.optInt("order_by")));
			server.on(150, k, (c, a) -> bills(c.shop, kind, a));
		}
		server.on(27, 0, (c, a) -> search(c.shop, a.optString("obj")));
		server.on(99, 0, (c, a) -> stats(c.shop, a));
		server.on(46, 1, (c, a) -> {
			Date from = day(a.optString("from")), to = day(a.optString("to"));
			Map<String, Double> days = new TreeMap<>();
			for (JSONObject o : paid(c.shop, from, to)) {
				String d = o.getString("pay_dt").substring(0, 10);
				days.put(d, (days.containsKey(d) ? days.get(d) : 0) + o.getDouble("amount"));
			}
			JSONArray list = new JSONArray();
			for (String d : ((TreeMap<String, Double>) days).descendingKeySet())
				list.put(new JSONObject().put("date", d).put("amount", new Money(days.get(d))));
			return new Object[]{0, list};
		});
		final CloudServer.Rpc shares = server.rpcs.get("57,0");
		server.on(57, 0, (c, a) -> {
			int cate = a.optInt("rcmd_cate");
			if (cate != 1 && cate != 2 && cate != 3 && shares != null)
				return shares.call(c, a);
			JSONObject share = new JSONObject(a.toString()).put("share_guid", "share_" + server.state.next_id++)
					.put("share_img_url", AccountRpcs.HOST + "/share/logo.png");
			share.put("share_url", AccountRpcs.HOST + "/share.html?guid=" + share.getString("share_guid"));
			if (cate == 1)
				share.put("share_title", "手机收银机").put("share_content", "推荐您使用这款好用的手机收银机，注册即送¥10抵用券！");
			else {
				JSONObject p = find(c.shop.table("promotions"), "promt_id", a.optInt("param_id"));
				if (p == null)
					return new Object[]{1, "营销方案不存在"};
				JSONObject info = new JSONObject(p.optString("promt_params", "{}")).optJSONObject("share_info");
				share.put("share_title", info != null && info.has("share_title") ? info.getString("share_title")
						: c.shop.info.optString("shop_name"));
				share.put("share_content", info != null && info.has("share_content") ? info.getString("share_content")
						: p.optString("promt_name"));
			}
			c.shop.table("shares").put(share);
			return new Object[]{0, share};
		});
		server.page("/share/logo.png", r -> {
			java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_RGB);
			java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
			javax.imageio.ImageIO.write(img, "png", png);
			return new okhttp3.mockwebserver.MockResponse().setHeader("Content-Type", "image/png")
					.setBody(new okio.Buffer().write(png.toByteArray()));
		});
	}

	/** The login reply carries the shop's promotions, as KuaimaBaseApplication.setAppInfo reads them. */
	static void appInfo(JSONObject info, State.Shop shop) throws JSONException {
		if (shop.tables.containsKey("promotions"))
			info.put("promotions", shop.table("promotions"));
	}

	/** 102: [product_id, warning_info, product_name, remain_count, remain_value, text_color, exp_date, will_exp_value]. */
	static Object[] warnings(State.Shop shop, int kind, int order_by) throws JSONException {
		Date now = new Date(), soon = new Date(now.getTime() + WINDOW_DAYS * DAY);
		List<Integer> sold = new ArrayList<>();
		for (JSONObject o : paid(shop, new Date(now.getTime() - WINDOW_DAYS * DAY), null))
			for (JSONArray it : items(o))
				sold.add(it.getInt(0));
		List<JSONArray> rows = new ArrayList<>();
		JSONArray products = shop.table("products");
		for (int i = 0; i < products.length(); i++) {
			JSONArray p = products.getJSONArray(i);
			if (p.optInt(17) != 1 || !(p.opt(12) instanceof Number))
				continue;
			double count = p.getDouble(12), value = count > 0 && p.opt(13) instanceof Number ? count * p.getDouble(13) : 0;
			Date exp = day(p.optString(24));
			String info = null, color = "#444444";
			if (kind == 1 && count <= (p.opt(29) instanceof Number ? p.getDouble(29) : 0))
				info = count <= 0 ? "缺货" : "库存不足";
			else if (kind == 2 && count > 0 && !sold.contains(p.getInt(0)))
				info = WINDOW_DAYS + "天未售出";
			else if (kind == 3 && count > 0 && exp != null && exp.before(soon)) {
				info = exp.before(now) ? "已过期" : "临期";
				color = exp.before(now) ? "#E70000" : "#E68A00";
			}
			if (info == null)
				continue;
			String name = p.optString(1) + (p.optString(8).isEmpty() ? "" : " " + p.optString(8));
			rows.add(new JSONArray().put(p.getInt(0)).put(info).put(name).put(p.get(12)).put(new Money(value))
					.put(color).put(p.optString(24)).put(new Money(p.opt(25) instanceof Number ? p.getDouble(25) : 0)));
		}
		// columns 品名/规格, 库存量, 成本, 保质期, 库压% (expiring value over stock value)
		sort(rows, order_by, new int[]{0, 2, 3, 4, 6, -1});
		return new Object[]{0, new JSONArray(rows)};
	}

	/** 27: next_counts[1..9] (matches if that key came next) and total_keys (the matching product ids). */
	static Object[] search(State.Shop shop, String keys) throws JSONException {
		String typed = keys.replace(",", "");
		JSONArray products = shop.table("products");
		int[] next = new int[10];
		JSONArray ids = new JSONArray();
		for (int i = 0; i < products.length(); i++) {
			JSONArray p = products.getJSONArray(i);
			String[] codes = {t9(initials(p.optString(1))), t9(p.optString(7)), t9(p.optString(10))};
			boolean match = false;
			boolean[] seen = new boolean[10];
			for (String code : codes) {
				if (!code.startsWith(typed))
					continue;
				match = true;
				if (code.length() > typed.length())
					seen[code.charAt(typed.length()) - '0'] = true;
			}
			if (match)
				ids.put(p.getInt(0));
			for (int k = 1; k < 10; k++)
				next[k] += seen[k] ? 1 : 0;
		}
		return new Object[]{0, new JSONObject().put("next_counts", new JSONArray(next)).put("total_keys", ids)};
	}

	/** Letters on their phone keys (2 ABC ... 9 WXYZ), digits 0 and 1 on key 1, other digits on their own key. */
	static String t9(String text) {
		StringBuilder sb = new StringBuilder();
		for (char ch : text.toUpperCase().toCharArray()) {
			int k = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(ch);
			if (k >= 0)
				sb.append("22233344455566677778889999".charAt(k));
			else if (ch >= '0' && ch <= '9')
				sb.append(ch == '0' ? '1' : ch);
			else
				break;
		}
		return sb.toString();
	}

	static final Charset GB2312 = Charset.forName("GB2312");
	/** The first GB2312 code of each initial's run (its level-1 characters go in pinyin order). */
	static final int[] SPELL = {1601, 1637, 1833, 2078, 2274, 2302, 2433, 2594, 2787, 3106, 3212, 3472, 3635, 3722,
			3730, 3858, 4027, 4086, 4390, 4558, 4684, 4925, 5249, 5590};

	/** The pinyin initials of a name ("可乐" → "KL"); letters and digits as they are. */
	static String initials(String name) {
		StringBuilder sb = new StringBuilder();
		for (char ch : name.toCharArray()) {
			byte[] b = String.valueOf(ch).getBytes(GB2312);
			if (ch < 0x80 || b.length != 2) {
				sb.append(ch);
				continue;
			}
			int code = ((b[0] & 0xff) - 160) * 100 + (b[1] & 0xff) - 160;
			for (int i = 0; i < SPELL.length - 1; i++)
				if (code >= SPELL[i] && code < SPELL[i + 1])
					sb.append("ABCDEFGHJKLMNOPQRSTWXYZ".charAt(i));
		}
		return sb.toString();
	}

	/** 99: [0, "OK", totals, {incomes, profits} per period of the chart, rows by target]. */
	static Object[] stats(State.Shop shop, JSONObject a) throws JSONException {
		Date to = day(a.optString("to")), from = day(a.optString("from"));
		if (from == null)
			from = new Date(to.getTime() - DAY);
		int date_type = a.optInt("date_type", 1), target = a.optInt("target_type");
		// the chart shows the days of the month, the weeks or the months of the year around "from"
		Calendar cal = Calendar.getInstance();
		cal.setFirstDayOfWeek(Calendar.MONDAY);
		cal.setTime(from);
		int field = date_type == 1 ? Calendar.DAY_OF_MONTH : date_type == 2 ? Calendar.WEEK_OF_YEAR : Calendar.MONTH;
		double[] incomes = new double[cal.getActualMaximum(field) + (field == Calendar.MONTH ? 1 : 0)];
		double[] profits = new double[incomes.length];
		double income = 0, profit = 0;
		Map<Object, JSONArray> rows = new LinkedHashMap<>();
		for (JSONObject o : paid(shop, null, null)) {
			Date dt = time(o.getString("pay_dt"));
			Calendar oc = Calendar.getInstance();
			oc.setFirstDayOfWeek(Calendar.MONDAY);
			oc.setTime(dt);
			double amount = o.getDouble("amount"), gain = 0, count = 0;
			for (JSONArray it : items(o)) {
				JSONArray p = MenuRpcs.findProduct(shop, it.getInt(0));
				double cost = p != null && p.opt(13) instanceof Number ? p.getDouble(13) : 0;
				double n = it.getDouble(2), g = n * (it.getDouble(3) - cost);
				gain += g;
				count += n;
				if (target == 0 && in(dt, from, to))
					add(rows, it.getInt(0), p == null ? "" : (p.optString(1) + " " + p.optString(8)).trim(), n, n * it.getDouble(3), g);
			}
			if (oc.get(Calendar.YEAR) == cal.get(Calendar.YEAR) && (field != Calendar.DAY_OF_MONTH
					|| oc.get(Calendar.MONTH) == cal.get(Calendar.MONTH))) {
				int k = oc.get(field) - (field == Calendar.MONTH ? 0 : 1);
				if (k < incomes.length) {
					incomes[k] += amount;
					profits[k] += gain;
				}
			}
			if (!in(dt, from, to))
				continue;
			income += amount;
			profit += gain;
			JSONObject m = find(shop.table("members"), "mber_id", o.optInt("mber_id"));
			String member = m == null ? "" : m.optString("mber_name") + "/" + m.optString("mber_phone");
			if (target == 1) {
				JSONObject u = shop.users.get(o.optInt("user_id"));
				add(rows, o.optInt("user_id"), o.optInt("user_id") + "/" + (u == null ? "" : u.optString("user_name")), count, amount, gain);
			} else if (target == 2 && m != null)
				add(rows, m.getInt("mber_id"), member, count, amount, gain);
			else if (target == 3)
				rows.put(o.getInt("agr_id"), new JSONArray().put(o.getInt("agr_id")).put(o.getString("start_dt"))
						.put(member).put(count).put(new Money(amount)));
		}
		JSONObject chart = new JSONObject().put("incomes", series(incomes)).put("profits", series(profits));
		List<JSONArray> list = new ArrayList<>(rows.values());
		sort(list, a.optInt("order_by"), new int[]{0, 1, 2, 3, 4});
		return new Object[]{0, "OK", new JSONObject().put("income_amount", new Money(income)).put("profit_amount", new Money(profit)),
				chart, new JSONArray(list)};
	}

	static void add(Map<Object, JSONArray> rows, int id, String name, double count, double amount, double gain)
			throws JSONException {
		JSONArray r = rows.get(id);
		if (r == null)
			rows.put(id, r = new JSONArray().put(id).put(name).put(0.0).put(new Money(0)).put(new Money(0)));
		r.put(2, r.getDouble(2) + count).put(3, new Money(r.getDouble(3) + amount)).put(4, new Money(r.getDouble(4) + gain));
	}

	static JSONArray series(double[] values) throws JSONException {
		JSONArray s = new JSONArray();
		for (int i = 0; i < values.length; i++)
			s.put(new JSONArray().put(new Money(values[i])).put(i + 1));
		return s;
	}

	/**
	 * 150: with date_from the order search (dates, cates 1 online/2 at the counter, states 1 running/
	 * 12 paid/13 failed/14 refunded, key words), rows [agr_id, agr_no, products, amount, mber_name,
	 * mber_phone, agr_state, sod_status, bill_status_name, refunded_value]; else the warnings of the
	 * kind, rows [agr_id, agr_no, products, amount, mber_phone, agr_state].
	 */
	static Object[] bills(State.Shop shop, int kind, JSONObject a) throws JSONException {
		boolean search = a.has("date_from");
		Date from = day(a.optString("date_from")), to = day(a.optString("date_to"));
		List<String> cates = split(a.optString("cates")), states = split(a.optString("states"));
		String words = a.optString("key_words").trim();
		List<JSONArray> rows = new ArrayList<>();
		JSONArray orders = shop.table("orders");
		for (int i = orders.length() - 1; i >= 0; i--) {
			JSONObject o = orders.getJSONObject(i);
			int state = o.getInt("agr_state"), sod = o.optInt("sod_status");
			double refunded = o.optDouble("refunded_value", 0);
			StringBuilder products = new StringBuilder();
			for (JSONArray it : items(o)) {
				JSONArray p = MenuRpcs.findProduct(shop, it.getInt(0));
				products.append(products.length() > 0 ? ", " : "").append(p == null ? "?" : p.optString(1))
						.append("×").append(OrderRpcs.num(it.getDouble(2)));
			}
			JSONObject m = find(shop.table("members"), "mber_id", o.optInt("mber_id"));
			String name = m == null ? "" : m.optString("mber_name"), phone = m == null ? "" : m.optString("mber_phone");
			String status = refunded != 0 ? "退货退款" : state == 1 ? "进行中" : state == 12 ? "已成功" : "交易失败";
			if (search) {
				String cate = sod > 0 ? "1" : "2";
				String st = refunded != 0 ? "14" : state == 1 ? "1" : state == 12 ? "12" : "13";
				if (!in(time(o.getString("start_dt")), from, to) || !cates.isEmpty() && !cates.contains(cate)
						|| !states.isEmpty() && !states.contains(st) || !words.isEmpty() && !(o.optString("agr_no")
						+ products + name + phone).contains(words))
					continue;
				rows.add(new JSONArray().put(o.getInt("agr_id")).put(o.optString("agr_no")).put(products.toString())
						.put(new Money(o.getDouble("amount"))).put(name).put(phone).put(state).put(sod).put(status)
						.put(new Money(refunded)));
			} else if (kind == 1 ? sod == 20 : kind == 2 ? sod == 30 : sod == 25)
				rows.add(new JSONArray().put(o.getInt("agr_id")).put(o.optString("agr_no")).put(products.toString())
						.put(new Money(o.getDouble("amount"))).put(phone).put(state));
		}
		// columns 订单号, 产品摘要, 金额, 会员, 状态
		sort(rows, a.optInt("order_by"), search ? new int[]{0, 1, 2, 3, 5, 6} : new int[]{0, 1, 2, 3, 4, 5});
		return new Object[]{0, new JSONArray(rows)};
	}

	/**
	 * Sorts the rows by the column order_by names (negative: descending), the column being the row
	 * item at index columns[|order_by|]; -1 is the expiring share of warnings. 0 keeps the order.
	 */
	static void sort(List<JSONArray> rows, final int order_by, final int[] columns) {
		if (order_by == 0 || Math.abs(order_by) >= columns.length)
			return;
		final int col = columns[Math.abs(order_by)];
		rows.sort((x, y) -> {
			Object l = key(x, col), r = key(y, col);
			int c = l instanceof Double && r instanceof Double ? Double.compare((Double) l, (Double) r)
					: String.valueOf(l).compareTo(String.valueOf(r));
			return order_by < 0 ? -c : c;
		});
	}

	static Object key(JSONArray row, int col) {
		if (col < 0) {
			double value = row.optDouble(4, 0);
			return value == 0 ? 0.0 : row.optDouble(7, 0) / value;
		}
		Object v = row.opt(col);
		return v instanceof Number ? (Object) ((Number) v).doubleValue() : v;
	}

	/** The paid orders (paid from inclusive to to exclusive; null for no bound), oldest first. */
	static List<JSONObject> paid(State.Shop shop, Date from, Date to) throws JSONException {
		List<JSONObject> l = new ArrayList<>();
		JSONArray orders = shop.table("orders");
		for (int i = 0; i < orders.length(); i++) {
			JSONObject o = orders.getJSONObject(i);
			if (o.has("pay_info") && in(time(o.getString("pay_dt")), from, to))
				l.add(o);
		}
		return l;
	}

	static List<JSONArray> items(JSONObject o) throws JSONException {
		List<JSONArray> l = new ArrayList<>();
		JSONArray rows = o.getJSONObject("items").getJSONArray("_rows");
		for (int i = 0; i < rows.length(); i++)
			l.add(rows.getJSONArray(i));
		return l;
	}

	static boolean in(Date d, Date from, Date to) {
		return (from == null || !d.before(from)) && (to == null || d.before(to));
	}

	/** A "yyyy-MM-dd..." text as that day's midnight; null for none. */
	static Date day(String text) {
		return text == null || text.length() < 10 ? null : time(text.substring(0, 10) + " 00:00:00");
	}

	/** A "yyyy-MM-dd HH:mm:ss" text as a date; null if it is none. */
	static Date time(String text) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	static List<String> split(String list) {
		List<String> l = new ArrayList<>();
		for (String s : list.split(","))
			if (!s.trim().isEmpty())
				l.add(s.trim());
		return l;
	}

	static JSONObject find(JSONArray table, String key, int id) throws JSONException {
		for (int i = 0; i < table.length(); i++)
			if (table.getJSONObject(i).optInt(key, -1) == id)
				return table.getJSONObject(i);
		return null;
	}

	/**
	 * A money value that goes into the reply text with its two decimals ("12.00"), as the server
	 * writes amounts: org.json would write a whole 12.0 as "12", which the app reads back as an
	 * Integer where it casts amounts to Double.
	 */
	static final class Money extends Number {
		final double value;

		Money(double value) {
			this.value = Math.round(value * 100) / 100.0;
		}

		@Override
		public double doubleValue() {
			return value;
		}

		@Override
		public float floatValue() {
			return (float) value;
		}

		@Override
		public int intValue() {
			return (int) value;
		}

		/** Never equal to the value, so org.json writes toString() and not the whole number. */
		@Override
		public long longValue() {
			return Long.MIN_VALUE;
		}

		@Override
		public String toString() {
			return String.format(java.util.Locale.ROOT, "%.2f", value);
		}
	}
}
