package com.pelvorio.host;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * The cloud server stand-in's device calls: the self-service screens (104 list, 62,1 unbind, 62,2
 * delete, 62,3 rename; binding, 62,0, is in AccountRpcs) and the commands it relays to a screen (84: door log,
 * Bluetooth devices, pair, connect, disconnect, unpair); the self shop's door display (72 state, 73
 * lock, 74 remove, 83 switches and screens, 86 close the order); vending machines and their tracks,
 * kept as departments (88 save, 89 delete, 90 restock, 91 counts, 97 vend and buy code, 98
 * online); the local server box (110 with its ops); and the web camera page.
 *
 * Rows: shop.table("screens") {id, name, binded, dvc_no, account_id, token} plus "bt", the
 * Bluetooth devices near that screen {address, name, major_class, pin, bonded, connected};
 * shop.table("self_shop") one row, the door display's room {is_locked, is_opened, has_person,
 * io_out[4], io_in[4], screens_closed, logs[]}; shop.table("depts") {dept_id, dept_name, dept_type
 * (10 machine, 11 track), dept_pid}; shop.table("avm_stock") {dept_id, product_id, count};
 * shop.table("avm_devices") the mobile machines on line to the cloud {avm_no, online, vends}. The
 * boxes the cloud knows are State.boxes (dvc_info by dvc_no); a shop's bound box is
 * shop.local_server {app_run_mode, shop_no, shop_name, app_so, dvc_info}, dvc_info holding the
 * box's flat box_info.
 */
public class BoxRpcs {
	/** The box app library the cloud serves to boxes (/box.aspx type 5): its size and time (s). */
	static final long SO_SIZE = 524288, SO_TIME = 1700000000;

	static void register(final CloudServer server) {
		final State st = server.state;
		server.on(104, 0, (c, a) -> new Object[]{0, screens(server, c.shop)});
		server.on(62, 1, (c, a) -> {
			JSONObject screen = AccountRpcs.find(c.shop.table("screens"), "id", a.optInt("screen_id"));
			if (screen == null)
				return new Object[]{1, "收银机不存在"};
			unbind(server, c.shop, screen);
			return new Object[]{0, "OK", screens(server, c.shop)};
		});
		server.on(62, 3, (c, a) -> {
			JSONObject screen = AccountRpcs.find(c.shop.table("screens"), "id", a.optInt("screen_id"));
			if (screen == null)
				return new Object[]{1, "收银机不存在"};
			screen.put("name", a.getString("name"));
			return new Object[]{0, "OK", screens(server, c.shop)};
		});
		server.on(62, 2, (c, a) -> {
			JSONArray rows = c.shop.table("screens");
			for (int i = 0; i < rows.length(); i++)
				if (rows.getJSONObject(i).optInt("id") == a.optInt("screen_id")) {
					unbind(server, c.shop, rows.getJSONObject(i));
					rows.remove(i);
					return new Object[]{0, "OK", screens(server, c.shop)};
				}
			return new Object[]{1, "收银机不存在"};
		});
		// screen_rpc sends the screen as the method and the command as "key"; screen 0 is the door display
		server.onAnyKey(84, (c, screen_id, a) -> {
			JSONObject screen = screen_id == 0 ? display(c.shop) : AccountRpcs.find(c.shop.table("screens"), "id", screen_id);
			if (screen == null || !screen.optBoolean("binded"))
				return new Object[]{1, "收银机不存在"};
			if (connOf(server, c.shop, screen) == null)
				return new Object[]{2, "收银机不在线"};
			JSONObject p = a.optJSONObject("params") == null ? new JSONObject() : a.getJSONObject("params");
			JSONObject dev = p.optJSONObject("device") == null ? null : findBt(screen, p.getJSONObject("device").optString("address"));
			switch (a.optInt("key")) {
				case 1:
					return new Object[]{0, join(room(c.shop).getJSONArray("logs"))};
				case 2:
					return new Object[]{0, new JSONObject().put("bonded_devices", bt(screen, true, 0))};
				case 3:
					return new Object[]{0, new JSONObject().put("bonded_devices", bt(screen, true, p.optInt("major_class")))
							.put("scanned_devices", bt(screen, false, p.optInt("major_class")))};
				case 4:
					if (dev == null)
						return new Object[]{1, "设备不在附近"};
					if (!dev.optString("pin").equals(p.optString("pair_pin")))
						return new Object[]{1, "配对失败，配对码错误"};
					dev.put("bonded", true);
					return new Object[]{0, "OK"};
				case 5:
				case 6:
					if (dev == null || !dev.optBoolean("bonded"))
						return new Object[]{1, "设备未配对"};
					dev.put("connected", a.optInt("key") == 5);
					return new Object[]{0, "OK"};
				case 7:
					if (dev != null)
						dev.put("bonded", false).put("connected", false);
					return new Object[]{0, "OK"};
			}
			return new Object[]{1, "不支持的命令"};
		});

		server.on(72, 0, (c, a) -> new Object[]{0, "OK", selfShop(server, c.shop)});
		server.on(72, 1, (c, a) -> new Object[]{0, "OK", selfShop(server, c.shop)});
		// the app sends the lock state it shows: the display turns it over
		server.onAnyKey(73, (c, locked, a) -> door(server, c.shop, room -> {
			room.put("is_locked", locked == 0);
			return locked == 0 ? "上锁" : "解锁";
		}));
		server.onAnyKey(83, (c, index, a) -> door(server, c.shop, room -> {
			boolean on = a.optInt("value") == 1;
			if (index == 1000) {
				room.put("screens_closed", on);
				return on ? "关闭显示屏" : "打开显示屏";
			}
			room.getJSONArray("io_out").put(index, on);
			return String.format("开关%d%s", index + 1, on ? "打开" : "关闭");
		}));
		server.on(86, 0, (c, a) -> door(server, c.shop, room -> "关闭当前订单"));
		server.on(74, 0, (c, a) -> {
			JSONObject screen = display(c.shop);
			if (screen != null)
				unbind(server, c.shop, screen);
			return new Object[]{0, "OK", selfShop(server, c.shop)};
		});

		server.onAnyKey(88, (c, dept_id, a) -> {
			JSONObject dept = dept_id == 0 ? null : AccountRpcs.find(c.shop.table("depts"), "dept_id", dept_id);
			if (dept_id != 0 && dept == null)
				return new Object[]{1, "部门不存在"};
			if (dept == null) {
				dept = new JSONObject().put("dept_id", ++st.next_id);
				c.shop.table("depts").put(dept);
			}
			dept.put("dept_name", a.optString("dept_name")).put("dept_type", a.optInt("dept_type")).put("dept_pid", a.optInt("dept_pid"));
			return new Object[]{0, "OK", dept.getInt("dept_id")};
		});
		server.onAnyKey(89, (c, dept_id, a) -> {
			JSONArray depts = c.shop.table("depts");
			for (int i = 0; i < depts.length(); i++)
				if (depts.getJSONObject(i).optInt("dept_id") == dept_id) {
					depts.remove(i);
					JSONArray stock = c.shop.table("avm_stock");
					for (int k = stock.length() - 1; k >= 0; k--)
						if (stock.getJSONObject(k).optInt("dept_id") == dept_id)
							stock.remove(k);
					return new Object[]{0, "OK"};
				}
			return new Object[]{1, "部门不存在"};
		});
		server.on(90, 0, (c, a) -> {
			if (AccountRpcs.find(c.shop.table("depts"), "dept_id", a.optInt("dept_id")) == null)
				return new Object[]{1, "货道不存在"};
			JSONObject row = stock(c.shop, a.optInt("dept_id"), a.optInt("product_id"));
			row.put("count", row.optInt("count") + a.optInt("product_count"));
			return new Object[]{0, "OK"};
		});
		server.on(91, 0, (c, a) -> {
			JSONArray depts = a.optJSONArray("dept_ids"), products = a.optJSONArray("product_ids"), counts = new JSONArray();
			for (int i = 0; depts != null && i < depts.length(); i++)
				counts.put(new JSONArray().put(depts.getInt(i)).put(products.getInt(i))
						.put(stock(c.shop, depts.getInt(i), products.getInt(i)).optInt("count")));
			return new Object[]{0, "OK", counts};
		});
		server.on(98, 0, (c, a) -> {
			JSONObject avm = AccountRpcs.find(c.shop.table("avm_devices"), "avm_no", a.optString("avm_no"));
			return new Object[]{0, new JSONObject().put("online", avm != null && avm.optBoolean("online"))};
		});
		server.on(97, 0, (c, a) -> {
			JSONObject avm = AccountRpcs.find(c.shop.table("avm_devices"), "avm_no", a.optString("avm_no"));
			if (avm == null || !avm.optBoolean("online"))
				return new Object[]{1, "售货机不在线"};
			avm.put("vends", avm.optInt("vends") + 1);
			return new Object[]{0, "OK"};
		});
		// the buy code of the shop's n-th machine, as the app lists them
		server.on(97, 2, (c, a) -> {
			int n = a.optInt("avm_id");
			JSONArray depts = c.shop.table("depts");
			for (int i = 0; i < depts.length(); i++)
				if (depts.getJSONObject(i).optInt("dept_type") == 10 && n-- == 0)
					return new Object[]{0, AccountRpcs.HOST + "/avm/buy.aspx?shop=" + c.shop.space + "&dept_id=" + depts.getJSONObject(i).getInt("dept_id")};
			return new Object[]{1, "售货机不存在"};
		});

		server.onAnyKey(110, (c, op, a) -> box(st, c.shop, op, a));
		server.page("/kuaima/ys.html", r -> CloudServer.text("<html><body><div id=\"player\"></div><script>"
				+ "window.live=function(id,rate,token){document.getElementById('player').innerText='live '+id+' '+rate;};"
				+ "window.playback=function(id,rate,token,from,to){document.getElementById('player').innerText='playback '+id+' '+from;};"
				+ "</script></body></html>"));
	}

	/** The shop's screens as the app lists them: {id, name, binded, online}. */
	static JSONArray screens(CloudServer server, State.Shop shop) throws JSONException {
		JSONArray list = new JSONArray(), rows = shop.table("screens");
		for (int i = 0; i < rows.length(); i++) {
			JSONObject s = rows.getJSONObject(i);
			list.put(new JSONObject().put("id", s.getInt("id")).put("name", s.optString("name"))
					.put("binded", s.optBoolean("binded")).put("online", connOf(server, shop, s) != null));
		}
		return list;
	}

	/** The connection of the bound screen (logged in with its token, role 11), or null when off line. */
	static CloudServer.Conn connOf(CloudServer server, State.Shop shop, JSONObject screen) {
		if (!screen.optBoolean("binded"))
			return null;
		for (CloudServer.Conn c : server.conns)
			if (c.shop == shop && c.role == 11 && c.account != null && screen.optString("dvc_no").equals(c.dvc_no))
				return c;
		return null;
	}

	/** Unbinds the screen: it forgets its token, and its app, when on line, is logged out. */
	static void unbind(CloudServer server, State.Shop shop, JSONObject screen) {
		CloudServer.Conn c = connOf(server, shop, screen);
		if (c != null)
			c.push(11, 1, "");
		screen.remove("token");
		screen.remove("account_id");
		screen.remove("dvc_no");
		try {
			screen.put("binded", false);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The self shop's door display: the shop's first bound screen. */
	static JSONObject display(State.Shop shop) throws JSONException {
		JSONArray rows = shop.table("screens");
		for (int i = 0; i < rows.length(); i++)
			if (rows.getJSONObject(i).optBoolean("binded"))
				return rows.getJSONObject(i);
		return null;
	}

	/** Test hook: a Bluetooth device near the screen (pairing code pin). */
	public static void nearScreen(State.Shop shop, int screen_id, String address, String name, int major_class, String pin)
			throws JSONException {
		JSONObject screen = AccountRpcs.find(shop.table("screens"), "id", screen_id);
		if (screen.optJSONArray("bt") == null)
			screen.put("bt", new JSONArray());
		screen.getJSONArray("bt").put(new JSONObject().put("address", address).put("name", name)
				.put("major_class", major_class).put("pin", pin).put("bonded", false).put("connected", false));
	}

	static JSONObject findBt(JSONObject screen, String address) throws JSONException {
		return screen.optJSONArray("bt") == null ? null : AccountRpcs.find(screen.getJSONArray("bt"), "address", address);
	}

	/** The screen's bonded (or only scanned) devices of the major class (0 for all), as the screen reports them. */
	static JSONArray bt(JSONObject screen, boolean bonded, int major_class) throws JSONException {
		JSONArray list = new JSONArray(), devs = screen.optJSONArray("bt");
		for (int i = 0; devs != null && i < devs.length(); i++) {
			JSONObject d = devs.getJSONObject(i);
			if (d.optBoolean("bonded") == bonded && (major_class == 0 || d.optInt("major_class") == major_class))
				list.put(new JSONObject().put("address", d.getString("address")).put("name", d.getString("name"))
						.put("major_class", d.getInt("major_class")).put("is_connected", d.optBoolean("connected")));
		}
		return list;
	}

	/** The self shop's room, as its door display keeps it. */
	static JSONObject room(State.Shop shop) throws JSONException {
		JSONArray t = shop.table("self_shop");
		if (t.length() == 0)
			t.put(new JSONObject().put("is_locked", true).put("is_opened", false).put("has_person", false)
					.put("io_out", new JSONArray("[false,false,false,false]")).put("io_in", new JSONArray("[false,false,false,false]"))
					.put("screens_closed", false).put("logs", new JSONArray()));
		return t.getJSONObject(0);
	}

	/** The self shop's state as SELF_SHOP_INFO.update reads it. */
	static JSONObject selfShop(CloudServer server, State.Shop shop) throws JSONException {
		JSONObject screen = display(shop), room = room(shop);
		JSONObject info = new JSONObject().put("installed", screen != null)
				.put("online", screen != null && connOf(server, shop, screen) != null);
		return info.put("room_info", new JSONObject().put("door_result", true).put("door_error", "")
				.put("is_locked", room.getBoolean("is_locked")).put("is_opened", room.getBoolean("is_opened"))
				.put("has_person", room.getBoolean("has_person")).put("io_result", true).put("io_error", "")
				.put("io_out", room.getJSONArray("io_out")).put("io_in", room.getJSONArray("io_in")));
	}

	interface RoomChange {
		String apply(JSONObject room) throws JSONException;
	}

	/** A command the door display carries out while on line; it logs what it did. */
	static Object[] door(CloudServer server, State.Shop shop, RoomChange change) throws JSONException {
		JSONObject screen = display(shop);
		if (screen == null || connOf(server, shop, screen) == null)
			return new Object[]{1, "屏显不在线"};
		JSONObject room = room(shop);
		room.getJSONArray("logs").put(State.format(new Date()) + " " + change.apply(room));
		return new Object[]{0, "OK", selfShop(server, shop)};
	}

	static String join(JSONArray lines) throws JSONException {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < lines.length(); i++)
			b.append(i > 0 ? "\n" : "").append(lines.getString(i));
		return b.toString();
	}

	static JSONObject stock(State.Shop shop, int dept_id, int product_id) throws JSONException {
		JSONArray t = shop.table("avm_stock");
		for (int i = 0; i < t.length(); i++)
			if (t.getJSONObject(i).optInt("dept_id") == dept_id && t.getJSONObject(i).optInt("product_id") == product_id)
				return t.getJSONObject(i);
		JSONObject row = new JSONObject().put("dept_id", dept_id).put("product_id", product_id).put("count", 0);
		t.put(row);
		return row;
	}

	/**
	 * Test hook: a box the cloud knows (it has been on line), not yet bound to a shop, with its
	 * app stopped and the cloud's app library installed; the Wi-Fi networks it sees are the
	 * ssids given. Returns its dvc_info.
	 */
	public static JSONObject addBox(State st, String dvc_no, String bt_addr, String... ssids) throws JSONException {
		JSONArray networks = new JSONArray();
		for (int i = 0; i < ssids.length; i++)
			networks.put(new JSONArray().put(-1).put(String.format("00:00:00:00:01:%02x", i + 1)).put(ssids[i])
					.put("[WPA2-PSK-CCMP]").put(0).put(""));
		JSONObject box = new JSONObject().put("runMode", 2).put("running_status", 0).put("has_checked_out", false)
				.put("apk_version", "1.0.0").put("apk_build", 1).put("so_size", SO_SIZE).put("so_time", SO_TIME * 1000)
				.put("wlan_mode", "hotspot").put("wlan_hotspot_name", "快码收银").put("wlan_hotspot_password", "kuaimashouyin")
				.put("wifi_state", 3).put("wifi_ap_enabled", true).put("etho_ip_address", "127.0.0.1")
				.put("networks", networks);
		JSONObject dvc = new JSONObject().put("dvc_no", dvc_no).put("dvc_lip", "127.0.0.1").put("dvc_bt_addr", bt_addr)
				.put("box_info", box).put("log", new JSONArray());
		synchronized (st) {
			st.boxes.put(dvc_no, dvc);
		}
		return dvc;
	}

	/** The box's local server ops (110): each changes the box's own info, as the box reports it back. */
	static Object[] box(State st, State.Shop shop, int op, JSONObject a) throws JSONException {
		if (op == 15) {
			JSONObject dvc = st.boxes.get(a.optString("dvc_no"));
			if (dvc == null)
				return new Object[]{1, "设备编号无效"};
			for (State.Shop s : st.shops.values())
				if (s.local_server != null && s.local_server.getJSONObject("dvc_info") == dvc)
					return new Object[]{1, "该设备已被绑定"};
			shop.local_server = new JSONObject().put("app_run_mode", dvc.getJSONObject("box_info").getInt("runMode"))
					.put("shop_no", String.valueOf(shop.space)).put("shop_name", shop.info.optString("shop_name"))
					.put("app_so", new JSONObject().put("size", SO_SIZE).put("time", SO_TIME)).put("dvc_info", dvc);
			return new Object[]{0, "OK"};
		}
		if (op == 0)
			return new Object[]{0, shop.local_server};
		if (shop.local_server == null)
			return new Object[]{1, "尚未添置本地服务器"};
		if (op == 14) {
			shop.local_server = null;
			return new Object[]{0, "OK"};
		}
		String err = op(shop.local_server, op == 5 ? 0 : op == 6 ? 1 : op == 7 ? 2 : -op, a.optString("wlan_hotspot_name"),
				a.optString("wlan_hotspot_password"), a.optString("wlan_join_bssid"), op == 7 ? a.optString("etho_static_ip")
						: a.optString("wlan_ip_address"), a.optBoolean("enabled"));
		return err == null ? new Object[]{0, "OK"} : new Object[]{1, err};
	}

	/**
	 * What the box does for one op, on the shop's local_server: network config 0 hotspot (name,
	 * password), 1 join Wi-Fi (bssid, ip), 2 Ethernet (ip), 3/4 Wi-Fi on/off; app ops as -op of
	 * 110: 1 start, 2 stop, 11 check in, 12 check out, 16 reboot, 19 Wi-Fi on/off (enabled). The
	 * box logs each. Returns null, or why it refused.
	 */
	static String op(JSONObject ls, int op, String name, String password, String bssid, String ip, boolean enabled)
			throws JSONException {
		JSONObject dvc = ls.getJSONObject("dvc_info"), box = dvc.getJSONObject("box_info");
		String done;
		switch (op) {
			case 0:
				box.put("wlan_mode", "hotspot").put("wlan_hotspot_name", name).put("wlan_hotspot_password", password)
						.put("wifi_ap_enabled", true);
				done = "热点 " + name;
				break;
			case 1: {
				JSONArray nets = box.getJSONArray("networks");
				JSONArray joined = null;
				for (int i = 0; i < nets.length(); i++) {
					JSONArray n = nets.getJSONArray(i);
					n.put(4, 0);
					if (n.getString(1).equals(bssid))
						joined = n;
				}
				if (joined == null)
					return "Wifi网络不存在";
				joined.put(0, 1).put(4, 2).put(5, ip);
				box.put("wlan_mode", "join").put("wlan_join_bssid", bssid).put("wlan_join_ssid", joined.getString(2))
						.put("wlan_static_ip", ip).put("wlan_ip_address", ip.isEmpty() ? dvc.getString("dvc_lip") : ip)
						.put("wifi_ap_enabled", false);
				done = "加入Wifi " + joined.getString(2);
				break;
			}
			case 2:
				box.put("etho_static_ip", ip).put("etho_ip_address", ip.isEmpty() ? dvc.getString("dvc_lip") : ip);
				done = "网口 " + (ip.isEmpty() ? "DHCP" : ip);
				break;
			case 3:
			case 4:
			case -19:
				enabled = op == 3 || (op == -19 && enabled);
				box.put("wifi_state", enabled ? 3 : 1);
				done = enabled ? "开启Wifi" : "关闭Wifi";
				break;
			case -1:
			case -2:
				box.put("running_status", op == -1 ? 2 : 0);
				done = op == -1 ? "启动服务" : "停止服务";
				break;
			case -11:
			case -12:
				box.put("has_checked_out", op == -12).put("runMode", op == -12 ? 1 : 2).put("running_status", 0);
				ls.put("app_run_mode", op == -12 ? 1 : 2);
				done = op == -12 ? "签出" : "签入";
				break;
			case -16:
				done = "重启";
				break;
			default:
				return "不支持的操作";
		}
		dvc.getJSONArray("log").put(State.format(new Date()) + " " + done);
		return null;
	}
}
