package com.pelvorio.host;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The cloud server stand-in's part for the weike device controls (com.pelvorio.weike.control.Device):
 * 2,0 enrolls the device (dvc_no, app, role ...) in the shop's "weike_devices" table and gives it a
 * barcode; 1,0 logs an enrolled device in, answering [0, {dvc_barcode}], or [1, message] when the
 * device is not enrolled for that app and role. The store screens themselves make no calls.
 */
class StoreRpcs {
	static void register(final CloudServer server) {
		server.on(2, 0, (c, a) -> {
			JSONObject d = find(c.shop, a);
			if (d == null) {
				d = new JSONObject(a.toString()).put("dvc_barcode", "WK" + (100001 + c.shop.table("weike_devices").length()));
				c.shop.table("weike_devices").put(d);
			}
			return new Object[]{0, d.getString("dvc_barcode")};
		});
		server.on(1, 0, (c, a) -> {
			JSONObject d = find(c.shop, a);
			if (d == null)
				return new Object[]{1, "设备未登记"};
			return new Object[]{0, new JSONObject().put("dvc_barcode", d.getString("dvc_barcode"))};
		});
	}

	static JSONObject find(State.Shop shop, JSONObject a) throws Exception {
		JSONArray t = shop.table("weike_devices");
		for (int i = 0; i < t.length(); i++) {
			JSONObject d = t.getJSONObject(i);
			if (d.optString("dvc_no").equals(a.optString("dvc_no")) && d.optString("app").equals(a.optString("app"))
					&& d.optString("role").equals(a.optString("role")))
				return d;
		}
		return null;
	}
}
