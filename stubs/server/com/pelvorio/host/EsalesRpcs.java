package com.pelvorio.host;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cloud server stand-in's e-sales calls: saving a promotion (94) into shop.table("promotions")
 * (listed by 92, deleted by 95 in ProductRpcs, shared by 57 in StockRpcs) and a promotion's share
 * statistics (122). The shares WeChat users made of a promotion's link, and what they sold through
 * it, live in shop.table("promt_shares"): {promt_id, sharer, share_dt "yyyy-MM-dd HH:mm:ss", sales}.
 */
class EsalesRpcs {
	static void register(final CloudServer server) {
		server.on(94, 0, (c, a) -> {
			if (a.optString("promt_name").trim().isEmpty())
				return new Object[]{1, "方案名称不能为空"};
			JSONArray t = c.shop.table("promotions");
			JSONObject p = StockRpcs.find(t, "promt_id", a.optInt("promt_id"));
			if (p == null && a.optInt("promt_id") != 0)
				return new Object[]{1, "促销方案不存在"};
			if (p == null)
				t.put(p = new JSONObject().put("promt_id", ++server.state.next_id));
			for (Iterator<String> k = a.keys(); k.hasNext(); ) {
				String key = k.next();
				if (!key.equals("promt_id"))
					p.put(key, a.get(key));
			}
			c.shop.rev_id++;
			return new Object[]{0, "OK", p.getInt("promt_id")};
		});
		server.on(122, 0, (c, a) -> stats(c.shop, a));
	}

	/**
	 * 122: [0, rows, {share_counts, sales_amounts}]; a row per sharer in the range [promt_id, sharer,
	 * first share date, shares, sales, commission, the shop's income], the commission being the
	 * promotion's share_cms_percent of the sales; the chart points are [day of month | week | month, value].
	 */
	static Object[] stats(State.Shop shop, JSONObject a) throws JSONException {
		JSONObject p = StockRpcs.find(shop.table("promotions"), "promt_id", a.optInt("promt_id"));
		if (p == null)
			return new Object[]{1, "促销方案不存在"};
		String params = p.optString("promt_params");
		JSONObject share_info = params.isEmpty() ? null : new JSONObject(params).optJSONObject("share_info");
		double percent = share_info != null && share_info.has("share_cms_percent")
				? share_info.optDouble("share_cms_percent", 0) : p.optDouble("share_cms_percent", 0);
		Date from = StockRpcs.day(a.optString("from")), to = StockRpcs.day(a.optString("to"));
		int field = a.optInt("date_type", 1) == 1 ? Calendar.DAY_OF_MONTH
				: a.optInt("date_type") == 2 ? Calendar.WEEK_OF_YEAR : Calendar.MONTH;
		Map<String, JSONArray> rows = new LinkedHashMap<>();
		Map<Integer, double[]> points = new LinkedHashMap<>();
		JSONArray shares = shop.table("promt_shares");
		for (int i = 0; i < shares.length(); i++) {
			JSONObject s = shares.getJSONObject(i);
			Date dt = StockRpcs.time(s.getString("share_dt"));
			if (s.getInt("promt_id") != p.getInt("promt_id") || from != null && dt.before(from)
					|| to != null && !dt.before(new Date(to.getTime() + StockRpcs.DAY)))
				continue;
			double sales = s.optDouble("sales", 0), cms = Math.round(sales * percent) / 100.0;
			JSONArray r = rows.get(s.getString("sharer"));
			if (r == null)
				rows.put(s.getString("sharer"), r = new JSONArray().put(p.getInt("promt_id")).put(s.getString("sharer"))
						.put(s.getString("share_dt").substring(0, 10)).put(0).put(0.0).put(0.0).put(0.0));
			r.put(3, r.getInt(3) + 1).put(4, r.getDouble(4) + sales).put(5, r.getDouble(5) + cms)
					.put(6, r.getDouble(6) + sales - cms);
			Calendar cal = Calendar.getInstance();
			cal.setFirstDayOfWeek(Calendar.MONDAY);
			cal.setTime(dt);
			int x = cal.get(field) + (field == Calendar.MONTH ? 1 : 0);
			double[] v = points.get(x);
			if (v == null)
				points.put(x, v = new double[2]);
			v[0]++;
			v[1] += sales;
		}
		JSONArray list = new JSONArray(), counts = new JSONArray(), amounts = new JSONArray();
		for (JSONArray r : rows.values())
			list.put(r.put(4, new StockRpcs.Money(r.getDouble(4))).put(5, new StockRpcs.Money(r.getDouble(5)))
					.put(6, new StockRpcs.Money(r.getDouble(6))));
		for (Map.Entry<Integer, double[]> e : points.entrySet()) {
			counts.put(new JSONArray().put(e.getKey()).put(new StockRpcs.Money(e.getValue()[0])));
			amounts.put(new JSONArray().put(e.getKey()).put(new StockRpcs.Money(e.getValue()[1])));
		}
		return new Object[]{0, list, new JSONObject().put("share_counts", counts).put("sales_amounts", amounts)};
	}
}
