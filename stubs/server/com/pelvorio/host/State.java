package com.pelvorio.host;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The cloud server stand-in's own in-memory state: accounts, shops with their users and system
 * variables, SMS codes sent, and each shop's licence. Tables of later areas (products, members,
 * orders ...) live in {@link Shop#tables}.
 */
public class State {
	static final SimpleDateFormat DT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public static class Account {
		public String phone, password, token;
		public int user_id;
		public final List<Integer> shops = new ArrayList<>();
	}

	public static class Shop {
		public int space, app = 5;
		public int owner;
		public JSONObject info = new JSONObject();
		public JSONObject sys_vars = new JSONObject();
		/** user_id of each member of the shop's staff, with {user_id, user_name, phone, is_admin}. */
		public final Map<Integer, JSONObject> users = new LinkedHashMap<>();
		/** The licence runs out at this time; in the past by default, so the shop is expired. */
		public Date valid_until = new Date(System.currentTimeMillis() - 86400000L);
		public final Map<String, JSONArray> tables = new HashMap<>();
		/** Attestation: 0 none, 2 under review, 3 refused (with the comment), 10 certified. */
		public int attest_status;
		public String attest_comment = "";
		/** Revision of the shop's data: raised by each change the app must reload (menu ...). */
		public int rev_id = 1;
		/** The shop's local server box {dvc_info:{dvc_lip, box_info:{running_status, has_checked_out}}}, or null. */
		public JSONObject local_server;

		public JSONArray table(String name) {
			JSONArray t = tables.get(name);
			if (t == null)
				tables.put(name, t = new JSONArray());
			return t;
		}
	}

	public final Map<String, Account> accounts = new LinkedHashMap<>();
	public final Map<Integer, Shop> shops = new LinkedHashMap<>();
	/** The last SMS code sent to each phone; only a test reads it, as the user reads the SMS. */
	public final Map<String, String> sms = new HashMap<>();
	/** The local server boxes the cloud knows (their dvc_info) by dvc_no; a shop's bound one is its local_server. */
	public final Map<String, JSONObject> boxes = new LinkedHashMap<>();
	/** Login invites (QR codes) not yet accepted, with the connection that waits for each. */
	public final Map<String, CloudServer.Conn> invites = new HashMap<>();
	/** A newer app {ver, msg, url, exit} that apps below ver must upgrade to; null when none. */
	public JSONObject upgrade;
	int next_id = 100;

	public synchronized Account addAccount(String phone, String password) {
		Account a = new Account();
		a.phone = phone;
		a.password = password;
		a.user_id = ++next_id;
		accounts.put(phone, a);
		return a;
	}

	/** A new shop owned by the account, with the account as its admin. */
	public synchronized Shop addShop(Account owner, String name) {
		Shop s = new Shop();
		s.space = ++next_id;
		s.owner = owner.user_id;
		try {
			s.info.put("shop_name", name).put("bsns_cate", 0);
			s.users.put(owner.user_id, new JSONObject().put("user_id", owner.user_id)
					.put("user_name", owner.phone).put("phone", owner.phone).put("is_admin", true));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		shops.put(s.space, s);
		owner.shops.add(s.space);
		return s;
	}

	/** A new 6-digit SMS code sent to the phone. */
	public synchronized String newSms(String phone) {
		String code = String.format("%06d", new java.util.Random().nextInt(1000000));
		sms.put(phone, code);
		return code;
	}

	/** The shops the account works in, as owner or staff. */
	public synchronized List<Shop> shopsOf(Account a) {
		List<Shop> l = new ArrayList<>();
		for (Shop s : shops.values())
			if (s.users.containsKey(a.user_id))
				l.add(s);
		return l;
	}

	public synchronized String newToken(Account a) {
		return a.token = UUID.randomUUID().toString().replace("-", "");
	}

	/** Test hook: the shop's licence valid for a year from now, or expired. */
	public synchronized void setLicenceValid(Shop s, boolean valid) {
		s.valid_until = new Date(System.currentTimeMillis() + (valid ? 365 : -1) * 86400000L);
	}

	static String format(Date d) {
		synchronized (DT) {
			return DT.format(d);
		}
	}
}
