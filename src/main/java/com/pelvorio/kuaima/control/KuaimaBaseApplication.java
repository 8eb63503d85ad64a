/*
 * Abstract Android application base for a shop terminal: it owns the current sales and buy orders,
 * the shop menu and the app-wide settings that the server pushes through setAppInfo. Almost every
 * server operation goes through session.rpc with a numeric command code and a callback. The
 * callback reads content[0] as a status (0, or in a few places non-negative, meaning success),
 * content[1] as the message or payload, and later slots as extra payload or a host revision id.
 * Server-initiated requests arrive in onSessionRequest and are dispatched by their "type" field.
 * Keyboard, scanner and payment-app notifications are routed to the calculator, the sales order or
 * the current activity. The static theOne is set by the constructor and cleared in exit, and most
 * methods reach shared state through it.
 */
package com.pelvorio.kuaima.control;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.provider.Settings;

import com.google.zxing.client.android.BeepManager;
import com.veltatix.jni.DocumentInfo;
import com.pelvorio.comm.app.LocalDevices;
import com.pelvorio.comm.app.NetApp;
import com.pelvorio.comm.app.ServerInfo;
import com.pelvorio.comm.app.ShopAppService;
import com.pelvorio.comm.app.ShopApplication;
import com.pelvorio.comm.app.Speaker;
import com.pelvorio.comm.box.LocalServer;
import com.pelvorio.comm.device.AdapterInfo;
import com.pelvorio.comm.device.InputDeviceListener.KEYBOARD_CMD_TYPE;
import com.pelvorio.comm.device.bluetooth.BlueToothControl;
import com.pelvorio.comm.device.input.InputerControl;
import com.pelvorio.comm.device.printer.PrinterControl;
import com.pelvorio.comm.device.wifi.NetworkControl;
import com.pelvorio.comm.nb.IDo;
import com.pelvorio.comm.service.MainThread;
import com.pelvorio.comm.session.IResponse;
import com.pelvorio.comm.session.IResponseContext;
import com.pelvorio.comm.session.Session;
import com.pelvorio.comm.session.connection.HttpHelper;
import com.pelvorio.comm.ui.activity.BannerView;
import com.pelvorio.comm.ui.activity.BaseActivity;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.ui.activity.StackActivity;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.BarcodeCheck;
import com.pelvorio.comm.utils.Config;
import com.pelvorio.comm.utils.IOF;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.comm.utils.IResult;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.comm.utils.Logger;
import com.pelvorio.comm.utils.Param;
import com.pelvorio.kuaima.activity.login.ServerOfflineActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply the device set, the registered actions and the order-complete hook; everything
 * else here is shared plumbing between devices, the session and the UI.
 */
public abstract class KuaimaBaseApplication extends ShopApplication
{
	/**
	 * Set only by setAppInfo when the pushed info has "app_main_path". Cleared on connection loss,
	 * logout or kick-out, so getSessionCookie rebuilds its cookie from whatever path is current.
	 */
	private String app_main_path = null;
	/**
	 * Holds the "sid" query item taken from app_main_path and is what getSessionId reports to the
	 * base class.
	 */
	private String app_session_id = null;

	/**
	 * Its content is replaced by setMenu from setAppInfo and loadMenu; product option calls patch
	 * single products through updateProductOptions.
	 */
	public ShopMenu menu = new MyShopMenu();

	/**
	 * Receives pushed orders (request type 101), payment pushes (type 103), keyboard commands,
	 * scanned barcodes and payment notifications; onLogout clears it together with the buy order.
	 */
	protected final UserOrder theSalesOrder = new UserOrder();
	private final UserOrder theBuyOrder = new UserOrder();
	/**
	 * Assigned in the constructor and set back to null at the start of exit; instance methods that
	 * go through theOne rather than this depend on it still being set.
	 */
	public static KuaimaBaseApplication theOne = null;
	/**
	 * Stopped and nulled in exit; a null value also stops the background/foreground announcements
	 * and makes the HID banner check report that background scanning is unavailable.
	 */
	static public KuaimaService theService = null;
	/**
	 * Names returned by matchFunctionCommand and used as keys under the scanner function-code
	 * variables; the CASH_* strings are the same ones getCashCodeValue maps to amounts.
	 */
	public class FUNCTION_CODE
	{
		static public final String CANCEL = "cancel";
		static public final String OK = "ok";
		static public final String DBL_OK = "double_ok";
		static public final String PRINT = "print";
		static public final String DELETE = "delete";
		static public final String PAY_CASH = "pay_cash";
		static public final String PAY_CASH_MODE = "pay_cash_mode";
		static public final String CASH_0_5 = "cash_05";
		static public final String CASH_1 = "cash_1";
		static public final String CASH_5 = "cash_5";
		static public final String CASH_10 = "cash_10";
		static public final String CASH_20 = "cash_20";
		static public final String CASH_50 = "cash_50";
		static public final String CASH_100 = "cash_100";
		static public final String PAY_CARD = "pay_card";
		static public final String PAY_WEIXIN = "pay_weixin";
		static public final String PAY_ALIPAY = "pay_alipay";
		static public final String CLOSE		= "close";
		static public final String OPEN_CASH_BOX ="open_cash_box";
		static public final String TEXT 		= "text";
	}

	/**
	 * Snapshot of one screen's room state, filled by update from the reply of refreshScreenInfo.
	 */
	public static class SELF_SHOP_INFO
	{
		public 	String	account = "";
		public 	boolean	installed = false;
		public 	boolean	online = false;
		public 	boolean	door_result = false;
		public 	String	door_error = "";
		public 	boolean	is_locked = false;
		public 	boolean	is_opened = false;
		public 	boolean	has_person = false;
		public 	boolean	io_result = false;
		public 	String	io_error = "";
		public Order userOrder = null;
		/**
		 * Exactly four entries; update copies indexes 0 to 3 from "io_out" into switches and from
		 * "io_in" into signals, so a shorter JSON array raises JSONException partway through the
		 * copy.
		 */
		public boolean[] switches = {false, false, false, false};
		public boolean[] signals = {false, false, false, false};

		/**
		 * Returns false on any missing or mistyped key, but fields written before the failing key
		 * keep their new values. Room details are read only when the shop is online and
		 * "room_info" is present; otherwise the previous door and IO values stay as they were.
		 */
		public boolean update(JSONObject shopInfo)
		{
			try
			{
				this.installed = shopInfo.getBoolean("installed");
				this.online = shopInfo.getBoolean("online");
				JSONObject info = shopInfo.optJSONObject("room_info");
				if (this.online && info != null)
				{
					this.door_result = info.getBoolean("door_result");
					this.door_error = info.getString("door_error");
					this.is_locked = info.getBoolean("is_locked");
					this.is_opened = info.getBoolean("is_opened");
					this.has_person = info.getBoolean("has_person");
					this.io_result = info.getBoolean("io_result");
					this.io_error = info.getString("io_error");
					JSONArray out = info.getJSONArray("io_out");
					JSONArray in = info.getJSONArray("io_in");
					for(int i=0;i<4;i++){
						this.switches[i] = out.getBoolean(i);
						this.signals[i] = in.getBoolean(i);
					}
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				return false;
			}
			return true;
		}
	}

	/**
	 * Compared in onAcceptInvite against the pushed invitation; while it is null, equals never
	 * matches, so every invitation is rejected.
	 */
	public String	invite_code = null;
	public String door_qrcode_fmt_v1 = "%s";

	/**
	 * Maps a notifying app's package name to a four-item array: [voice variable prefix, regex
	 * whose group 1 captures the amount, speech format taking the amount, pay method code].
	 * onAppNotify reads the items by those positions. setAppInfo can replace the whole map from
	 * "listen_packages".
	 */
	public JSONObject listen_packages =JSONHelper.toJsonObject(new Object[][]{
			{ "com.eg.android.AlipayGphone", 	JSONHelper.toJsonArray("alipay", "成功收款((\\d|.)+)元.*", "支付宝到账 %s 元。", 60) },
			{ "com.tencent.mm", 	JSONHelper.toJsonArray("weixin", "微信支付收款((\\d|.)+)元.*", "微信收款 %s 元。", 70) },
	}
	);

	/**
	 * Replaced wholesale by setScreensInfo from the replies to the screen commands and from
	 * setAppInfo.
	 */
	public JSONArray screens = new JSONArray();

	public JSONArray kuaima_bsns_cates = new JSONArray();
	/**
	 * reloadImportableItems refreshes these three by item type (1 options, 2 attachments, 3 menu);
	 * findImportableOption searches importable_options.
	 */
	public JSONArray importable_options = new JSONArray();
	public JSONArray importable_attachments = new JSONArray();
	public boolean has_import_menu = false;
	public JSONObject importable_menu = new JSONObject();

	public String device_buy_url_fmt = null;

	public String image_url_fmt =  String.format("http://%s/images/%%s", Config.SERVER_PORT);

	/**
	 * getBuyProductPrice expects a "products" object keyed by the decimal product id, each with a
	 * "price".
	 */
	public JSONObject buy_product_info = new JSONObject();
	/**
	 * Filled by setAppInfo or by request type 5 with key 1; findAppOrder searches it by "bill_id".
	 */
	public JSONArray app_orders = new JSONArray();

	/**
	 * Dotted variable prefixes passed to getVar/setVar; getShopVar and getAttestationVar spell out
	 * the same strings as shop_var_path and attestation_var_path.
	 */
	final String buyer_var_path = "app.kuaima.buyer";
	final String shop_var_path = "app.kuaima.shop";
	final String payment_var_path = "app.kuaima.payment";
	final String attestation_var_path = "app.kuaima.attestation";
	final String pay_method_var_path = "app.kuaima.payment.pay_methods";
	final String scaner_var_path = "app.kuaima.scaner.function_codes";
	final String keyboard_var_path = "app.kuaima.keyboard.function_codes";
	final String camera_var_path = "app.kuaima.camera";
	final String avm_var_path = "app.kuaima.avm";
	final String voice_var_path = "app.kuaima.voice";
	final String sales_order_var_path = "app.kuaima.sales_order";
	final String sales_share_var_path = "app.kuaima.sales_order.share_info";
	final String kaima_var_path = "app.kuaima";
	final String printer_tpsl_var_path = "app.kuaima.printer_tpsl";
	/**
	 * Host revision id captured when the menu was last loaded; 0 means no load yet, which keeps
	 * isHostMenuInvalidated false.
	 */
	int menu_revise_id = 0;
	public UserCalculator calculator = new UserCalculator(false);

	/**
	 * License acceptance starts false, so isReadIpPermitted is false and getServer skips the
	 * local-server probe until the flag is set elsewhere.
	 */
	public KuaimaBaseApplication(int app_type){
		super(app_type, 0);
		theOne = this;
		app_license_accepted = false;
		app_support_phone = "400-000-0000";
		app_support_url = String.format("http://%s/kuaima/kuaima-support.html", Config.SERVER_PORT);
		app_license_url = String.format("http://%s/kuaima/kuaima-license-statement.html", Config.SERVER_PORT);
		app_privacy_url = String.format("http://%s/kuaima/kuaima-privacy-statement.html", Config.SERVER_PORT);
	}

	@Override
	public Class<?> getOfflineActivity(){
		return ServerOfflineActivity.class;
	}

	@Override
	protected JSONObject getConfig(){
		return getDevices().getConfig();
	}

	@Override
	protected void onLoadConfig(JSONObject config){
		// A null config is ignored, so the devices keep whatever configuration they already hold.
		if(config == null) return;
		getDevices().loadConfig(config);
	}

	public String getAppMainPath(){ return app_main_path; }
	@Override
	public int getServer(ServerInfo info){
		if(isReadIpPermitted() && hasToken()){
			final Param<Boolean> isRightNetwork = new Param<>(false);
			String lip = Api.getLocalIpAddress(isRightNetwork, null);
			if(!Api.isNullOrEmpty(lip) && isRightNetwork.get() && local_server != null && local_server.dvc_info != null){
				if(tryConnectServer(local_server.dvc_info.dvc_lip, info)){
					info.is_local_server = true;
					return 0;
				}
			}
		}
		return super.getServer(info);
	}

	/**
	 * Looks for "<filesDir>/Media/screen_<id>.<ext>" in the order the extensions are given and
	 * returns the first regular file. For example, id 3 with {"dat","mp4"} checks screen_3.dat and
	 * then screen_3.mp4, and returns null if neither exists.
	 */
	public String findScreenMediaFile(int screen_id, String[] extLists){

		File appPath = NetApp.theOne.getFilesDir();
		String mediaDir = String.format(Locale.getDefault(), "%s/Media", appPath.getAbsolutePath());

		for(String ext : extLists){
			String fileName = String.format(Locale.getDefault(), "%s/screen_%d.%s", mediaDir, screen_id, ext);
			File mediaFile = new File(fileName);
			if(mediaFile.isFile()){
				return fileName;
			}
		}
		return null;
	}

	/**
	 * Chooses the transport from the stored machine entry. A non-empty "avm_ip" drives the machine
	 * directly on a new thread, so iof runs on that thread. Otherwise a non-empty "avm_no" asks
	 * the server (command 97) to vend. If both are empty, nothing is sent and neither callback
	 * runs, yet true is returned. False comes only when avm_id is not in the list, after
	 * iof.failed.
	 */
	public boolean startVendingProduct(final int avm_id, final int track_id, final IOKFAILED iof){
		try{
			JSONObject avm_object = theOne.getVendingMachines().getJSONObject(avm_id);
			String avm_no = avm_object.optString("avm_no");
			final String avm_ip = avm_object.optString("avm_ip");
			if(!Api.isNullOrEmpty(avm_ip)){
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The controller takes a one-based machine number, while avm_id indexes
						// the stored list from 0. The track id is narrowed to a byte, so 200
						// becomes -56.
						AVMController ctrl = new AVMController(avm_id + 1, avm_ip);
						Param<String> err_msg = new Param<>("");
						if(!ctrl.vending_product((byte) track_id, err_msg)){
							iof.failed(err_msg.get());
							return;
						}
						iof.ok();
					}
				}).start();
			}else if(!Api.isNullOrEmpty(avm_no)){
				session.rpc(97, 0, new Object[][]{
						{ "avm_no", avm_no}
				}, new IResponse() {
					@Override
					public void onResponse(boolean ok, Object[] content) {
						if (!ok){
							iof.failed("请求失败！");
							return;
						}
						// Status 0 means the vend was accepted; any other status carries its
						// message in content[1].
						if(((Integer)content[0]) != 0){
							iof.failed(content[1].toString());
							return;
						}
						iof.ok();
					}
				}, this);
			}
			return true;
		} catch (JSONException e){e.printStackTrace(); iof.failed("售货机不存在！");}
		return false;
	}

	@Override
	public void onCreate()
	{
		// Actions are registered and the devices created before the base onCreate runs, so the
		// devices already exist by the time base initialisation starts.
		registActions();
		getDevices().create();
		super.onCreate();
	}

	@Override
	public void close(){
		// Devices are closed after the base close; getDevices may return null here, hence the
		// check.
		super.close();
		LocalDevices devices = getDevices();
		if(devices != null) devices.closeAll();
	}

    abstract protected void onOrderComplete(UserOrder order);
	public abstract LocalDevices getDevices();

	/**
	 * Sends the bill to every installed printer from getPrinterControls, skipping null or
	 * uninstalled ones. iof can therefore be called once per printer. True only means at least one
	 * printer entry existed; with no entries it speaks a prompt and returns false.
	 */
	public boolean printBill(int BillID, int receiptID, final IOKFAILED iof){
		PrinterControl[] printers = getPrinterControls();
		if(printers == null || printers.length == 0) {
			speak("未设置打印机!");
			return false;
		}
		for (PrinterControl pc : printers) {
			if (pc == null || !pc.hasInstalled()) continue;
			printBill(pc, BillID, receiptID, iof);
		}
		return true;
	}

	/**
	 * Command 50 asks the server to render the bill for this printer in the given print mode. On
	 * success content[1] is the job (a JSONArray) handed to pc.printJob. Each outcome goes to iof,
	 * or to a toast when iof is null. True only means the request was sent.
	 */
	public boolean printBill(final PrinterControl pc, int BillID, int receiptID, final IOKFAILED iof){
		if(pc == null) {
			speak("未设置打印机!");
			return false;
		}
		ShopApplication.theOne.session.rpc(50, 0, new Object[][]{
						{ "id", BillID},
						{"printer_id", pc.printer_id},
						{"print_mode", receiptID}
				},
				new IResponse()
				{
					@Override
					public void onResponse(boolean ok, Object[] content)
					{
						if (!ok)
						{
							String err = "请求失败";
							// On a transport failure the first content item, when present,
							// replaces the generic message.
							if(content != null && content.length > 0){
								err = content[0].toString();
							}
							if(iof != null){
								iof.failed(err);
							}else {
								NetApp.toast(err);
							}
							return;
						}
						if(((Integer)content[0]) != 0){
							if(iof != null){
								iof.failed(content[1].toString());
							}else {
								NetApp.toast(content[1].toString());
							}
							return;
						}
						JSONArray print_content = (JSONArray)content[1];
						pc.printJob(print_content, new IOKFAILED() {
							@Override
							public void ok() {
								if(iof != null){
									iof.ok();
								}else {
									NetApp.toast("小票打印成功！");
								}
							}

							@Override
							public void failed(String msg) {
								if(iof != null){
									iof.failed(msg);
								}else {
									NetApp.toast(msg);
								}
							}
						});
					}
				}, NetApp.theOne);
		return true;
	}

	/**
	 * Defaults the volume argument to 0.
	 */
	@Override
	public boolean speak(String content){	int volumn = 0; return speak(content, volumn);  }
	public boolean beep(Activity activity){	new BeepManager(activity).playBeepSound();  return true;  }
	@Override
	public boolean speak(String content, int volumn)
	{
		if(content.equals(".")){
			content = "点";
		}else if(content.equals("-")){
			content = "减";
		}else if(content.equals("/")){
			content = "除以";
		}else if(content.equals("*")){
			content = "乘";
		}
		LocalDevices devices = getDevices();
		if(devices == null || devices.speaker == null) return false;
		Api.wakeUp(this);	Logger.app_log("%s",content);	return	devices.speaker.addTask(content, volumn);
	}

	protected abstract boolean registActions();

	@Override
	public void exit()
	{
		theOne = null;
		if(theService!= null) {
			boolean stop_ok = stopService(new Intent(this, KuaimaService.class));
			if(!stop_ok) Logger.app_log("stop service failed");
			theService = null;
		}
		super.exit();
	}

	@Override
	public int getDaysOfAppWillExpire(){
		// Without a session the very large day count keeps expiry warnings from triggering.
		if(ShopApplication.theOne.session == null) return 1000000;
		return super.getDaysOfAppWillExpire();
	}

	@Override
	protected Class<?> getServiceClass(){
		return KuaimaService.class;
	}
	public void removeBleScanner(){
		save();
	}
	/**
	 * Stores the device on the scanner and persists the whole app state with save.
	 */
	public void setBleScanner(String mac, String name){
		getDevices().scanner.setBleDevice(mac, name);
		save();
	}
	/**
	 * Reads the host revision id from a reply at var_idx; RPC replies put it at index 2 or 3
	 * depending on the command. A short array or a non-Integer value shows a toast and returns
	 * false without changing the stored id.
	 */
	public boolean setHostReviseID(Object[] content, int var_idx){
		if(content.length <= var_idx) {
			NetApp.toast("set revise id failed!");
			return false;
		}
		Object objID = content[var_idx];
		if(!(objID instanceof Integer)){
			NetApp.toast("set revise id failed!");
			return false;
		}
		int hostReviseID =((Integer)objID).intValue();
		setHostReviseID(hostReviseID);
		return true;
	}

	public String getImgUrl(String src){
		return String.format(image_url_fmt, src);
	}

	public String getMediaUrl(String src){
		return String.format(shop_media_url_fmt_v1, src);
	}

	/**
	 * With no "share_logo" setting the default logo file name is formatted into
	 * app_share_logo_fmt; otherwise the setting is a media path resolved by getMediaUrl.
	 */
	public String getShareLogUrl(){
		String shareLogo = theOne.getSalesShareVar("share_logo", "");
		if(Api.isNullOrEmpty(shareLogo)){
			return String.format(this.app_share_logo_fmt,"share_menu_logo.png");
		}
		return	getMediaUrl(shareLogo);
	}

	@Override
	public void setLoginStatus(LOGIN_STATUS new_status){
		super.setLoginStatus(new_status);
		if(new_status == LOGIN_STATUS.NO_ACCOUNT || new_status == LOGIN_STATUS.NOT_REGIST || new_status == LOGIN_STATUS.LOGIN_EXPIRED || new_status == LOGIN_STATUS.KICKED_OUT){
			clearToken();
			if(new_status == LOGIN_STATUS.KICKED_OUT){
				app_main_path = null;
				((Session) session).setKickout(true);
			}
		}else if(new_status == LOGIN_STATUS.CONNECTION_INTERRUPT || new_status == LOGIN_STATUS.CONNECTION_CLOSED || new_status == LOGIN_STATUS.LOGOUT || new_status == LOGIN_STATUS.KICKED_OUT){
			app_main_path = null;
		}
	}

	@Override
	public boolean isReadIpPermitted(){	return app_license_accepted; }

	@Override
	protected String getSessionId(){	return app_session_id;	}

	@Override
	public boolean onSessionRequest(final Session.Request request)
	{
		if(super.onSessionRequest(request)) return true;
		try
		{
			JSONObject content = new JSONObject(request.content);
			int cmdType = content.getInt("type");
			final int key = content.getInt("key");
			String obj = content.getString("obj");
			// A pushed "rev_id" updates the host revision before dispatch, so
			// isHostMenuInvalidated reflects it even when the type itself is ignored.
			if(content.has("rev_id")) setHostReviseID(content.optInt("rev_id"));
			switch(cmdType){
				case 1:
					// Only key 1 reloads the app info, on a worker thread because the load is an
					// RPC; failures are toasted and success is silent.
					if(key == 1) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								loadKuaimaAppInfo(new IOKFAILED() {
									@Override
									public void failed(String msg) {
										NetApp.toast(msg);
									}

									@Override
									public void ok() {

									}
								}, KuaimaBaseApplication.this);
							}
						}).start();
					}
					break;
				case 3:
				case 7:
					// Types 3 and 7 both reload menu page 0 in the background without a callback.
					new Thread(new Runnable() {
						@Override
						public void run() {
							theOne.loadMenu(0, null, KuaimaBaseApplication.this);
						}
					}).start();
					break;
				case 4:
				{
					// obj is a JSON array whose items 1 to 3 become the upgrade message,
					// URL-or-version text and forced flag passed to setUpgradeInfo; item 0 is not
					// read.
					JSONArray upgrade_info = new JSONArray(obj);
					ShopApplication.theOne.setUpgradeInfo("升级提醒", upgrade_info.getString(1), upgrade_info.getString(2), upgrade_info.getBoolean(3));
					theOne.setLoginStatus(LOGIN_STATUS.APP_NEED_UPGRADE);
					break;
				}
				case 5:
				{
					// Key 0 carries new app info and key 1 the app order list, each as item 0 of
					// the obj array; any other key just refreshes the screen.
					if(key == 0){
						JSONArray app_info = new JSONArray(obj);
						theOne.setAppInfo(app_info.getJSONObject(0));
					}else if(key == 1){
						JSONArray orders_info = new JSONArray(obj);
						theOne.app_orders = orders_info.getJSONArray(0);
					}
					BaseActivity.refreshCurrentActivity();
					break;
				}
				case 6:
					theOne.setLoginStatus(LOGIN_STATUS.KICKED_OUT);
					break;
				case 10:
					BaseActivity.refreshCurrentActivity();
					break;
				case 50:
				{
					JSONObject info = new JSONObject(obj);
					// Returns at most "max_len" latest log records (0 when missing) as the
					// response body and reports the request as handled.
					int max_records = info.optInt("max_len");
					String log_content = Logger.getLatestLog(theOne, max_records);
					request.responseEnd(log_content);
					return true;
				}
				case 11:
					// Key 0 accepts an invitation: credentials are saved first, then login runs on
					// a worker thread, and the reply is sent later from the login callback. For
					// that reason the method returns true without answering here.
					if(key == 0){
						if(!onAcceptInvite(obj)) return request.responseEnd("FAILED");
						new Thread(new Runnable() {
							@Override
							public void run() {
								loginUser(new IOKFAILED() {
									@Override
									public void ok() {
										NetApp.toast("登录成功！");
										request.responseEnd("OK");
									}

									@Override
									public void failed(String msg) {
										NetApp.toast(msg);
										request.responseEnd("FAILED");
									}
								}, KuaimaBaseApplication.this, false);
							}
						}).start();

						return true;
					}
					if (key == 1)
					{
						// Key 1 logs out locally, then opens the login activity on the main
						// thread; any other key answers "FAIL".
						onLogout();
						MainThread.run(BaseActivity.getTheCurrentActivity(), new Runnable()
						{
							@Override
							public void run()
							{
								startNewActivity(getLoginActivity());
							}
						});
						return request.responseEnd("OK");
					}
					return request.responseEnd("FAIL");
				case 101:
				{
					JSONObject order_info;
					try {
						order_info = new JSONObject(obj);
					} catch (JSONException e) {
						e.printStackTrace();
						return request.responseEnd("FAIL");
					}
					// The pushed order replaces the current sales order. Key 4 speaks a fixed
					// announcement and marks the order paid; other keys let the order announce
					// itself.
					UserOrder salesOrder = getSalesOrder();
					salesOrder.setOrder(order_info);
					if(key == 4){
						speak("您有新的外卖订单，请及时处理");
						salesOrder.onOrderPaid();
					}else salesOrder.speak(true);
					BaseActivity.refreshCurrentActivity();
					return request.responseEnd("OK");
				}
				case 103:
				{
					JSONObject pay_info;
					try {
						pay_info = new JSONObject(obj);
					} catch (JSONException e) {
						e.printStackTrace();
						return request.responseEnd("FAIL");
					}
					UserOrder salesOrder = getSalesOrder();
					int pay_method = pay_info.optInt("pay_method");
					// Exact double comparison: a pushed 10.0 against an order amount of 10.0 pays
					// off, 9.99 does not. A missing "pay_value" gives NaN, which never matches.
					if(pay_info.optDouble("pay_value") == salesOrder.getAmount()){
						salesOrder.payOff(pay_method);
						return request.responseEnd("OK");
					}
					theOne.speak("金额不匹配");
					return request.responseEnd("FAIL");
				}
				default:
				{
					BaseActivity theCurrentActivity = BaseActivity.getTheCurrentActivity();
					if(theCurrentActivity != null){
						// Unknown types go to the current activity; a null or empty answer leaves
						// the request unanswered here and returns false.
						String response = theCurrentActivity.onSessionRequest(cmdType, key, obj);
						if(!Api.isNullOrEmpty(response)) return request.responseEnd(response);
					}
					return false;
				}
			}
		} catch(JSONException e){e.printStackTrace(); return request.responseEnd("ERROR"); }
		return request.responseEnd("OK");
	}
	/**
	 * The invitation's code must equal the locally issued invite_code; on a match the shop id,
	 * user, account, device role and token are taken over and persisted. A save failure or a
	 * malformed invitation returns false so the caller answers "FAIL".
	 */
	protected boolean onAcceptInvite(String content){
		try {
			JSONObject invition = new JSONObject(content);
			String invite_code = invition.getString("invite_code");
			if(invite_code.equals(this.invite_code)){
				space = invition.getInt("invite_to_shop_id");
				this.user = invition.optString("user");
				this.account = invition.optString("account");
				this.dvc_role = invition.optInt("dvc_role");
				this.token = invition.getString("token");
				if(!save()) return false;
			}else{
				NetApp.toast("邀请码错误！");
				return false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	protected void onLogout(){
		// Clears both orders after the base logout has run.
		super.onLogout();
		theSalesOrder.clear();
		theBuyOrder.clear();
	}

	/**
	 * The list is stored as a JSON string under the camera "list" variable; an empty or unparsable
	 * value yields a new empty array, so callers can iterate or append without a null check.
	 */
	public JSONArray getCameraList(){
		String list = getCameraVar("list", "");
		if(list.isEmpty()) return new JSONArray();
		try {
			return new JSONArray(list);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new JSONArray();
	}

	public void loadLastOrder(final IOF iof, Context context){
			// Command 105 fetches the last order. A negative status is an error, a positive status
			// means there is nothing to load and returns silently, and 0 loads content[1] into the
			// sales order. Without iof, errors are spoken and success refreshes the current
			// activity.
			session.rpc(105, 0, new IResponse() {
						@Override
						public void onResponse(boolean ok, Object[] content) {
							if (!ok){
								if(iof != null){
									iof.onFailed("请求失败!");
								}else speak("请求失败!");
								return;
							}
							if((Integer)content[0] < 0) {
								if(iof != null){
									iof.onFailed("请求订单失败!");
								}else speak("请求订单失败!");
								return;
							}
							if((Integer)content[0] > 0) {
								return;
							}
							if(!theSalesOrder.setOrder((JSONObject) content[1])){
								if(iof != null){
									iof.onFailed("加载订单失败!");
								}else speak("加载订单失败！");
								return;
							}
							if(iof != null){
								iof.onOK();
							}else BaseActivity.refreshCurrentActivity();
						}
					}, context);
	}

	public void deleteCamera(int index, IOKFAILED iof){
		JSONArray cameras = getCameraList();
		// JSONArray.remove exists only from API 19, so on older systems the unchanged list is
		// written back.
		if(Build.VERSION.SDK_INT >= 19)	cameras.remove(index);
		setCameraVar("list", cameras.toString(), iof);
	}
	/**
	 * Index -1 appends a new camera entry; any other index edits that entry in place. The whole
	 * list is then rewritten as one string. An index outside the list throws JSONException, which
	 * is swallowed, and iof is not called.
	 */
	public void setCamera(final int camera_idx, String camera_name, String camera_id, final IOKFAILED iof){
		JSONArray cameras = getCameraList();
		try {
			JSONObject camera = null;
			if(camera_idx == -1){
				camera = new JSONObject();
				cameras.put(camera);
			}else{
				camera = cameras.getJSONObject(camera_idx);
			}
			camera.put("cmr_name", camera_name);
			camera.put("cmr_device_id", camera_id);
			setCameraVar("list", cameras.toString(), iof);
		} catch (JSONException e){e.printStackTrace();}
	}

	public JSONArray getVendingMachines(){
		String list = getAVMVar("list", "");
		if(list.isEmpty()) return new JSONArray();
		try {
			return new JSONArray(list);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new JSONArray();
	}
	/**
	 * The machine is registered as a server department (type 10 under parent 1) via command 88,
	 * keyed by its existing dept_id or 0 for a new one. The department name is avm_no, or avm_ip
	 * when avm_no is empty. Only after success are the number, IP and returned dept id
	 * (content[2]) written and the list saved. On transport failure no callback runs.
	 */
	public void setVendingMachine(final int avm_idx, final String avm_no, final String avm_ip, final IOKFAILED iof){
		try{
			final JSONArray avm_list = getVendingMachines();
			Integer avm_dept_id = 0;
			if(avm_idx >= 0) {
				avm_dept_id = avm_list.getJSONObject(avm_idx).optInt("dept_id");
			}
			session.rpc(88, avm_dept_id, new Object[][]{
					{ "dept_name", Api.ifNullOrEmpty(avm_no, avm_ip)},
					{ "dept_type", 10},
					{ "dept_pid", 1},
			}, new IResponseContext() {
				@Override
				public Context getContext() { return null; }
				@Override
				public void onResponse(boolean ok, Object[] content) {
					if (!ok || content == null){
						return;
					}
					if((Integer)content[0] != 0) {
						iof.failed(content[1].toString());
						return;
					}
					Integer avm_dept_id2 = (Integer)content[2];
					JSONObject avmInfo = new JSONObject();
					try {
						if(avm_idx >= 0) avmInfo = avm_list.getJSONObject(avm_idx);
						avmInfo.put("avm_no", avm_no);
						avmInfo.put("avm_ip", avm_ip);
						avmInfo.put("dept_id", avm_dept_id2);
					} catch (JSONException e) { e.printStackTrace(); }

					// The list was read before the RPC, so what is saved is that snapshot plus
					// this change.
					if(avm_idx < 0) avm_list.put(avmInfo);
					setAVMVar("list", avm_list.toString(), iof);
				}
			}, this);
		}catch (JSONException e){e.printStackTrace();}
	}
	/**
	 * Command 89 deletes the machine's department first; the local list is re-read and the index
	 * removed only after the server agrees. A JSONException is dropped without calling iof.
	 */
	public void deleteAVM(final int id, final IOKFAILED iof){
		try{
			JSONArray avmList = getVendingMachines();
			Integer avm_dept_id = 0;
			if(id >= 0){
				avm_dept_id = avmList.getJSONObject(id).optInt("dept_id");
			}
			session.rpc(89, avm_dept_id, new IResponse(){
				@Override
				public void onResponse(boolean ok, Object[] content){
					if (!ok) {
						iof.failed("请求失败！");
						return;
					}
					if((Integer)content[0] != 0) {
						iof.failed(content[1].toString());
						return;
					}
					JSONArray avmList = getVendingMachines();
					if(Build.VERSION.SDK_INT >= 19)	avmList.remove(id);
					setAVMVar("list", avmList.toString(), iof);
				}
			}, this);
		}catch (JSONException e){}
	}

	/**
	 * Returns null when the index is outside the list or the machine has no "tracks".
	 */
	public JSONArray getAVMTracks(int avm_id){
		try{
			JSONArray avm_list = getVendingMachines();
			JSONObject avm =avm_list.getJSONObject(avm_id);
			JSONArray tracks = avm.optJSONArray("tracks");
			return tracks;
		}catch (JSONException e){e.printStackTrace();}
		return null;
	}

	/**
	 * Command 90 moves product_count units of the track's product into it, identified by the
	 * track's dept_id; the track entry must hold both "dept_id" and "product_id".
	 */
	public void moveProduct2Track(int avm_id, int track_id, int product_count, final IOKFAILED iof){
		try{
			JSONArray avm_list = getVendingMachines();
			JSONObject avm =avm_list.getJSONObject(avm_id);
			JSONArray tracks = avm.optJSONArray("tracks");
			JSONObject track = tracks.getJSONObject(track_id);
			int track_dept_id = track.getInt("dept_id");
			session.rpc(90, 0, new Object[][]{
					{ "dept_id", track_dept_id},
					{ "product_id", track.get("product_id")},
					{ "product_count", product_count},
			}, new IResponseContext() {

				@Override
				public void onResponse(boolean ok, Object[] content) {
					if (!ok || content == null){
						iof.failed("请求失败！");
						return;
					}
					if((Integer)content[0] != 0) {
						iof.failed(content[1].toString());
						return;
					}
					iof.ok();
				}

				@Override
				public Context getContext() { return null; }
			}, this);
		}catch (JSONException e){e.printStackTrace();}
	}

	/**
	 * Command 119 sets one item of a product set. The server gets set_id as "item_id" and item_id
	 * as "pdt_item_id".
	 */
	public void setProductSetItem(int product_id, int set_id, int item_id, int count, String comment, final IOKFAILED iof){
		session.rpc(119, 0, new Object[][]{
				{ "product_id", product_id},
				{"item_id", set_id},
				{ "pdt_item_id", item_id},
				{ "pdt_item_id", item_id},
				{ "item_count", count},
				{ "item_comment", comment},
		}, new IResponseContext() {

			@Override
			public void onResponse(boolean ok, Object[] content) {
				if (!ok || content == null){
					iof.failed("请求失败！");
					return;
				}
				if((Integer)content[0] != 0) {
					iof.failed(content[1].toString());
					return;
				}
				iof.ok();
			}

			@Override
			public Context getContext() { return null; }
		}, this);
	}

	/**
	 * Tracks are departments of type 11 under the machine's department. A negative track_id
	 * creates one named by the next one-based number, so with two existing tracks the new one gets
	 * number 3; an existing track is named track_id + 1.
	 */
	public void setVendingMachineTrack(int avm_id, final int track_id, final Integer capacity_count, final Integer product_id, final IOKFAILED iof){
		try{
			JSONArray avm_list = getVendingMachines();
			final JSONObject avm =avm_list.getJSONObject(avm_id);
			Integer avm_dept_id = avm.getInt("dept_id");
			JSONArray tracks = avm.optJSONArray("tracks");
			String track_name = "";
			Integer track_dept_id = 0;
			if(track_id >= 0){
				track_dept_id = tracks.getJSONObject(track_id).getInt("dept_id");
				track_name = String.format(Locale.getDefault(), "货道%d", track_id + 1);
			}else{
				if(tracks == null){
					track_name = "货道1";
				}else{
					track_name = String.format(Locale.getDefault(), "货道%d", tracks.length() + 1);
				}
			}
			session.rpc(88, track_dept_id, new Object[][]{
					{ "dept_name", track_name},
					{ "dept_type", 11},
					{ "dept_pid", avm_dept_id},
			}, new IResponseContext() {
				@Override
				public Context getContext() { return null; }
				@Override
				public void onResponse(boolean ok, Object[] content) {
					if (!ok || content == null){
						iof.failed("请求失败！");
						return;
					}
					if((Integer)content[0] != 0) {
						iof.failed(content[1].toString());
						return;
					}
					// The reply's dept id is always recorded; capacity and product are written
					// only when the caller passed non-null values, so null leaves the stored ones
					// untouched.
					try {
						JSONArray tracks = avm.optJSONArray("tracks");
						if (tracks == null){
							tracks = new JSONArray();
							avm.put("tracks", tracks);
						}
						Integer track_dept_id2 = (Integer) content[2];
						JSONObject trackInfo = null;
						if (track_id < 0) {
							trackInfo = new JSONObject();
							tracks.put(trackInfo);
						} else {
							trackInfo = tracks.getJSONObject(track_id);
						}
						trackInfo.put("dept_id", track_dept_id2);
						if (capacity_count != null)
							trackInfo.put("capacity_count", capacity_count);
						if (product_id != null)
							trackInfo.put("product_id", product_id);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					setAVMVar("list", avm_list.toString(), iof);
				} }, this);
		}catch (JSONException e){e.printStackTrace();}
	}

	/**
	 * Returns false when the machine has no tracks; otherwise true once the delete is sent. The
	 * track is removed from the captured array and the whole list saved only after command 89
	 * succeeds.
	 */
	public boolean deleteVendingMachineTrack(int avm_id, final int track_id, final IOKFAILED iof){
		try{
			final JSONArray avm_list = getVendingMachines();
			JSONObject avm = avm_list.getJSONObject(avm_id);
			JSONArray tracks = avm.optJSONArray("tracks");
			if(tracks == null) return false;
			JSONObject track = tracks.getJSONObject(track_id);
			if(track== null) return false;
			int track_dept_id = track.optInt("dept_id");
			session.rpc(89, track_dept_id, new IResponse(){
				@Override
				public void onResponse(boolean ok, Object[] content){
					if (!ok) {
						iof.failed("请求失败！");
						return;
					}
					if((Integer)content[0] != 0) {
						iof.failed(content[1].toString());
						return;
					}
					if(Build.VERSION.SDK_INT >= 19)	tracks.remove(track_id);
					setAVMVar("list", avm_list.toString(), iof);
				}
			}, this);
		}catch (JSONException e){e.printStackTrace();}
		return true;
	}

	/**
	 * Command 62 handles screens by subcommand (0 invite an account to a screen, 1 log a screen
	 * out, 2 delete it, 3 set orientation); each success replaces the local screens list with
	 * content[2].
	 */
	public void acceptScreen(String account, final int screen_id, final IOKFAILED iof, Context context){
		session.rpc(62, 0, new Object[][]{
				{ "invite_who", account},
				{ "screen_id", screen_id},
		}, new IResponse() {
			@Override
			public void onResponse(boolean ok, Object[] content) {
				if (!ok) {
					iof.failed("提交失败");
					return;
				}
				if((Integer)content[0] != 0){
					iof.failed(content[1].toString());
					return;
				}
				setScreensInfo((JSONArray)content[2]);
				iof.ok();
			}
		}, context);
	}
	public void logoutScreen(final int screen_id, final IOKFAILED iof){
		session.rpc(62, 1, new Object[][]{
				{ "screen_id", screen_id},
		}, new IResponse() {
			@Override
			public void onResponse(boolean ok, Object[] content) {
				if (!ok) {
					iof.failed("请求失败！");
					return;
				}
				if((Integer)content[0] != 0){
					iof.failed(content[1].toString());
					return;
				}
				setScreensInfo((JSONArray)content[2]);
				iof.ok();
			}
		}, this);
	}
	public void deleteScreen(final int screen_id, final IOKFAILED iof){
		session.rpc(62, 2, new Object[][]{
				{ "screen_id", screen_id},
		}, new IResponse() {
			@Override
			public void onResponse(boolean ok, Object[] content) {
				if (!ok) {
					iof.failed("请求失败！");
					return;
				}
				if((Integer)content[0] != 0){
					iof.failed(content[1].toString());
					return;
				}
				setScreensInfo((JSONArray)content[2]);
				iof.ok();
			}
		}, this);
	}

	/**
	 * Wipes the shop id and all credentials and persists them immediately.
	 */
	public void clearAccountInfo(){
		space = 0;
		account = "";
		user = "";
		token = "";
		pin = "";
		this.save();
	}

	public int getLocalServerRunningStatus(){
		// -1 covers both a dead connection and no known local server; otherwise the server's own
		// status is returned.
		if (!session.isConnectionAlive()) return -1;
		LocalServer localServer = getLocalServer();
		if (localServer == null) return -1;
		return localServer.getRunningStatus();
	}

	public String getMenuLabel(){
		// Business categories 20 and 30 (those isRestaurant accepts) get one label, 10 another,
		// and all others the default; getBussinessCate(0) sends a missing category to the default.
		int bussiness_cate = getBussinessCate(0);
		if (bussiness_cate == 20 || bussiness_cate == 30) return "菜单";
		if (bussiness_cate == 10) return "商品";
		return "产品";
	}
	public String getProductLabel(){
		int bussiness_cate = getBussinessCate(0);
		if (bussiness_cate == 20 || bussiness_cate == 30) return "菜品";
		if (bussiness_cate == 10) return "商品";
		return "产品";
	}

	/**
	 * Wraps the parameters as {"key": screen_id, "params": {...}} and sends command 84 with cmd as
	 * the subcommand; false means the wrapper could not be built or the rpc call reported failure.
	 */
	public boolean screen_rpc(int cmd, int screen_id, Object[][] paramList, IResponse iof, Context context){
		try {
			JSONObject rpc_param = new JSONObject();
			rpc_param.put("key", screen_id);
			rpc_param.put("params", JSONHelper.toJsonObject(paramList));
			return	ShopApplication.theOne.session.rpc(84, cmd, rpc_param, iof, context);

		} catch (JSONException e) {e.printStackTrace();}
		return false;
	}

	public void uploadPrivateFile(Activity context, File file, String fileType, IResult<String> iof){
		// The extension comes from the file name and falls back to "dat"; the session resolves the
		// relative upload path into an absolute URL.
		String ext = Api.getExtName(file.getName(), "dat");
		String url = ShopApplication.theOne.session.getAbsoluteUrl(String.format("/erp/pss/counter_upload.aspx?type=%s&ext=%s", fileType, ext));
		uploadFile(context, file, url, iof);
	}

	public void uploadPublicFile(Context context, File file, String fileType, String doc_type, int doc_id, IResult<String> iof){
		String ext = Api.getExtName(file.getName(), "dat");
		String url = ShopApplication.theOne.session.getAbsoluteUrl(String.format("/public_upload.aspx?type=%s&ext=%s&doc_type=%s&doc_id=%d", fileType, ext, doc_type, doc_id));
		uploadFile(context, file, url, iof);
	}

	public void uploadPublicFile(Context context, byte[] buffer, String ext, String fileType, String doc_type, int doc_id, IResult<String> iof){
		String url = ShopApplication.theOne.session.getAbsoluteUrl(String.format("/public_upload.aspx?type=%s&ext=%s&doc_type=%s&doc_id=%d", fileType, ext, doc_type, doc_id));
		uploadFile(context, buffer, url, iof);
	}

	/**
	 * With picSize > 0 an image is downscaled only when a side exceeds picSize, and stays PNG only
	 * if the file was .png and the scaled bitmap is at most 1048576 bytes. A 1024x683 bitmap at 4
	 * bytes per pixel reports 2,797,568, so it is sent as JPEG. With picSize <= 0 only files over
	 * 1 MiB are recompressed to JPEG. False only when the bitmap cannot be loaded.
	 */
	public boolean uploadShopMedia(Context context, String fileName, String doc_type, int doc_id, int picSize, IResult<String> iof){
		File file = new File(fileName);
		if(picSize > 0){
			final Bitmap srcBitmap = Api.loadBitmap(file);
			if(srcBitmap == null) {
				toast("加载图片失败！");
				return false;
			}
			if (srcBitmap.getWidth() > picSize || srcBitmap.getHeight() > picSize) {
				Bitmap dstBitmap = Api.adjustBitmap(srcBitmap, picSize);
				String ext_name = Api.getExtName(fileName, "").toLowerCase();
				boolean isPNG =  ext_name.equals("png");
				if (dstBitmap.getByteCount() > 1048576) isPNG = false;
				byte[] data = Api.createUploadData(dstBitmap, isPNG, 1048576).toByteArray();
				uploadPublicFile(context, data, isPNG ? "png" : "jpg", "shop_media", doc_type, doc_id, iof);
				return true;
			}
		}else{
			long max_size = 1048576;
			if (file.length() > max_size) {
				final Bitmap srcBitmap = Api.loadBitmap(file);
				if(srcBitmap == null) {
					toast("加载图片失败！");
					return false;
				}
				byte[] data = Api.createUploadData(srcBitmap, false, max_size).toByteArray();
				uploadPublicFile(context, data, "jpg", "shop_media", doc_type, doc_id, iof);
				return true;
			}
		}
		// Reached when no resizing or recompression was needed, and the original file is uploaded
		// as is.
		uploadPublicFile(context, file, "shop_media", doc_type, doc_id, iof);

		return true;
	}

	/**
	 * The reply is handled on the main thread so the dialog can be dismissed and iof can touch UI.
	 * results[0] is a JSON array string [status, value]: nonzero status fails with the message, 0
	 * succeeds with the value, and an unparsable body becomes the failure text.
	 */
	public void uploadFile(final Context context, File file, String url, final IResult<String> iof){
		final ProgressDialog dlg = new ProgressDialog(context);
		final IResponse response = new IResponse() {
			@Override
			public void onResponse(final boolean ok, final Object[] results) {
				MainThread.run(context, new Runnable() {
					@Override
					public void run() {
						dlg.dismiss();
						if(ok){
							String result_id = results[0].toString();
							try {
								JSONArray result = new JSONArray(result_id);
								if(result.getInt(0) != 0) {
									iof.failed(result.getString(1));
									return;
								}
								iof.ok(result.optString(1));
							} catch (JSONException e) { e.printStackTrace(); iof.failed(result_id); }
						}else iof.failed(results[0].toString());
					}
				});
			}
		};
		// The session cookie is attached so the upload runs as the logged-in session.
		HttpHelper.http_upload(url, file, "", theOne.getSessionCookie(), response);
		dlg.show();
	}
	/**
	 * Same reply handling as the file variant, for an in-memory buffer.
	 */
	public void uploadFile(final Context context, byte[] data, String url, final IResult<String> iof){
		final ProgressDialog dlg = new ProgressDialog(context);
		final IResponse response = new IResponse() {
			@Override
			public void onResponse(final boolean ok, final Object[] results) {
				MainThread.run(context, new Runnable() {
					@Override
					public void run() {
						dlg.dismiss();
						if(ok){
							String result_id = results[0].toString();
							try {
								JSONArray result = new JSONArray(result_id);
								if(result.getInt(0) != 0) {
									iof.failed(result.getString(1));
									return;
								}
								iof.ok(result.optString(1));
							} catch (JSONException e) { e.printStackTrace(); iof.failed(result_id); }
						}else iof.failed(results[0].toString());
					}
				});
			}
		};
		HttpHelper.http_upload(url, data, "", theOne.getSessionCookie(), response);
		dlg.show();
	}

	/**
	 * Keeps promotions whose "promt_cate" equals the argument (a missing field counts as 0) and
	 * converts each one to a map; a malformed entry is skipped.
	 */
	public List<Map<String, Object>> getPromotions(int promt_cate){
		List<Map<String, Object>> promotionsList = new ArrayList<>();
		for(int i = 0; i < promotions.length(); i++){
			try {
				JSONObject promotion = promotions.getJSONObject(i);
				if(promotion.optInt("promt_cate") == promt_cate){
					promotionsList.add(JSONHelper.object(promotion).toMap());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return promotionsList;
	}


public BannerView.BANNER_TYPE getBannerForMainActivity(Activity activity, Param<String> msg){
	// Reports the first problem found, scanner before keyboard, and sets msg to the banner text.
	// Each device is checked in order for Wi-Fi sleep policy, then background-scan availability
	// (device role 10 with an HID adapter needs the accessibility service on and running), then
	// connection state.
	final AdapterInfo scanner = getDevices().scanner;
	if(scanner.adapter_type != AdapterInfo.ADAPTER_TYPE.NONE){
		if(scanner.adapter_type != AdapterInfo.ADAPTER_TYPE.NONE && !NetworkControl.isWifiNeverDormancy(this)){
			msg.set("请将Wifi设置成永不关闭");
			return BannerView.BANNER_TYPE.WIFI_NEED_SET_AS_NEVER_CLOSE;
		}
		if(dvc_role == 10 && scanner.adapter_type == AdapterInfo.ADAPTER_TYPE.HID &&
				(!ShopAppService.isAccessibilitySettingsOn(this, KuaimaService.class) || theService == null)
				){
			msg.set(String.format("后台扫码不可用 - 点击设置"));
			return BannerView.BANNER_TYPE.BLIND_SCAN_NOT_VALID;
		}
		if(scanner.connection_state != AdapterInfo.CONNECTION_STATUS.CONNECT_OK){
			msg.set(String.format("扫码枪不可用 - %s", scanner.getStateString()));
			return BannerView.BANNER_TYPE.DEVICE_OFFLINE;
		}
	}
	final AdapterInfo keyboard = getDevices().keyboard;
	if(keyboard.adapter_type != AdapterInfo.ADAPTER_TYPE.NONE){
		if(keyboard.adapter_type != AdapterInfo.ADAPTER_TYPE.NONE && !NetworkControl.isWifiNeverDormancy(this)){
			msg.set("请将Wifi设置成永不关闭");
			return BannerView.BANNER_TYPE.WIFI_NEED_SET_AS_NEVER_CLOSE;
		}
		if(dvc_role == 10 && keyboard.adapter_type == AdapterInfo.ADAPTER_TYPE.HID &&
				(!ShopAppService.isAccessibilitySettingsOn(this, KuaimaService.class) || theService == null)
				){
			msg.set(String.format("后台扫码不可用 - 点击设置"));
			return BannerView.BANNER_TYPE.BLIND_SCAN_NOT_VALID;
		}
		// The keyboard connection check applies only from API 18. It also switches Bluetooth on
		// and requests 30 seconds of discoverability so the keyboard can reconnect.
		if(Build.VERSION.SDK_INT >= 18 && keyboard.connection_state != AdapterInfo.CONNECTION_STATUS.CONNECT_OK){
			if(!BlueToothControl.isBluetoothEnabled()) BlueToothControl.enableBluetoothAdapter(true);
			if(!BlueToothControl.isConnectableAndDiscoverable()) BlueToothControl.setDiscoverable(30, activity);
			msg.set(String.format("键盘不可用 - %s", keyboard.getStateString()));
			return BannerView.BANNER_TYPE.DEVICE_OFFLINE;
		}
	}
	return BannerView.BANNER_TYPE.NONE;
}
	/**
	 * Offline devices open the scanner action when the scanner is the one down, otherwise the
	 * system Bluetooth settings. The background-scan banner opens the accessibility settings.
	 * False means this banner type is not handled here.
	 */
	public boolean onTapBanner(final StackActivity activity, BannerView.BANNER_TYPE bannerType){
		if(bannerType == BannerView.BANNER_TYPE.DEVICE_OFFLINE){
			final AdapterInfo scanner = getDevices().scanner;
			if(scanner.adapter_type != AdapterInfo.ADAPTER_TYPE.NONE && scanner.connection_state != AdapterInfo.CONNECTION_STATUS.CONNECT_OK){
				activity.doAction("scanner");
				return true;
			}
			final AdapterInfo keyboard = getDevices().keyboard;
			if(keyboard.adapter_type != AdapterInfo.ADAPTER_TYPE.NONE && keyboard.connection_state != AdapterInfo.CONNECTION_STATUS.CONNECT_OK){
				try{
					activity.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
				} catch (ActivityNotFoundException ex) {
					toast("无法设置蓝牙选项");
				}
				return true;
			}
			return true;
		}else if(bannerType == BannerView.BANNER_TYPE.BLIND_SCAN_NOT_VALID){
			try{
				activity.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
			}catch (ActivityNotFoundException ex) {
				toast("无法设置辅助选项");
			}
			return true;
		}
		return false;
	}

	public void reloadPromotions(final IOF iof, Activity activity){
		// Command 92 replaces the whole promotions list and records the host revision from index
		// 2.
		session.rpc(92, 0, new IResponse() {
			@Override
			public void onResponse(boolean ok, Object[] content) {
				if (!ok || content == null){
					iof.onFailed("请求失败");
					return;
				}
				if((Integer)content[0] != 0){
					iof.onFailed(content[1].toString());
					return;
				}
				promotions = (JSONArray)content[1];
				setHostReviseID(content, 2);
				iof.onOK();
			}
		}, activity);
	}
	public void deletePromotion(int promotion_id, final IOF iof){
		// Command 95 deletes on the server only; the local promotions list keeps the entry until
		// the next reload.
		session.rpc(95, promotion_id, new IResponse() {
			@Override
			public void onResponse(boolean ok, Object[] content) {
				if (!ok) {
					iof.onFailed("请求失败！");
					return;
				}
				if ((Integer) content[0] != 0) {
					iof.onFailed((String) content[1]);
					return;
				}
				NetApp.toast("删除成功");
				iof.onOK();
			}
		}, this);
	}
	public void setScreensInfo(JSONArray screens){
		this.screens = screens;
	}
	public void refreshScreensInfo(final IOKFAILED iof, Context context){
		// Command 104 fetches the screens of the current account; iof is optional.
		session.rpc(104, 0, new Object[][]{
				{ "account", account},
		}, new IResponse() {
			@Override
			public void onResponse(boolean ok, Object[] content) {
				if (!ok || content == null){
					if(iof != null) iof.failed("请求失败！");
					return;
				}
				if((Integer)content[0] != 0) {
					if(iof != null) iof.failed(content[1].toString());
					return;
				}
				setScreensInfo((JSONArray)content[1]);
				if(iof != null) iof.ok();
			} }, context);
	}

	public void refreshScreenInfo(String account, int screen_id, final SELF_SHOP_INFO info, final IOKFAILED iof, Context context){
		// Command 72 returns the room state in content[2], which is written into the caller's info
		// object; the result of update is not checked.
		session.rpc(72, screen_id, new Object[][]{
				{ "account", account},
		}, new IResponse() {
			@Override
			public void onResponse(boolean ok, Object[] content) {
				if (!ok || content == null){
					if(iof != null) iof.failed("请求失败！");
					return;
				}
				if((Integer)content[0] != 0) {
					if(iof != null) iof.failed(content[1].toString());
					return;
				}
				info.update((JSONObject)content[2]);
				if(iof != null) iof.ok();
			} }, context);
	}
	@Override
	public boolean setAppInfo(JSONObject app_info){
		super.setAppInfo(app_info);
		if(app_info.has("app_main_path")){
			app_main_path = app_info.optString("app_main_path");
			app_session_id = Api.getQueryItem(app_main_path, "sid");
		}
		if(app_info.has("door_qrcode_fmt_v1")){
			door_qrcode_fmt_v1 = app_info.optString("door_qrcode_fmt_v1");
		}
		if(app_info.has("device_buy_url_fmt")){
			device_buy_url_fmt = app_info.optString("device_buy_url_fmt");
		}
		if(app_info.has("image_url_fmt")){
			image_url_fmt = app_info.optString("image_url_fmt");
		}

		if(app_info.has("kuaima_bsns_cates")){
			kuaima_bsns_cates = app_info.optJSONArray("kuaima_bsns_cates");
		}

		if(app_info.has("menu")){
			menu.setMenu(app_info.optJSONObject("menu"));
			setHostReviseID(app_info.optJSONObject("menu").optInt("frame_revise_id"));
		}
		if(app_info.has("options")){
			menu.setOptions(app_info.optJSONArray("options"));
		}
		if(app_info.has("promotions")){
			promotions = app_info.optJSONArray("promotions");
		}
		if(app_info.has("screens")){
			setScreensInfo(app_info.optJSONArray("screens"));
		}
		if(app_info.has("importable_options")){
			importable_options = app_info.optJSONArray("importable_options");
		}
		if(app_info.has("importable_attachments")){
			try {
				importable_attachments = JSONHelper.table(app_info.getJSONArray("importable_attachments")).toJSONObjects();
			} catch (JSONException e) { e.printStackTrace(); }
		}
		if(app_info.has("has_import_menu")){
			try {
				has_import_menu = app_info.getBoolean("has_import_menu");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if(app_info.has("buy_product_info")){
			buy_product_info = app_info.optJSONObject("buy_product_info");
		}

		if(app_info.has("app_orders")){
			try {
				app_orders = app_info.getJSONArray("app_orders");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if(app_info.has("listen_packages")){
			try {
				listen_packages = app_info.getJSONObject("listen_packages");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if(app_info.has("vouchers")){
			try {
				vouchers = app_info.getJSONArray("vouchers");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// With a shop selected, the default scanner function codes are seeded; admins also start a
		// media sync whose failures are only logged.
		if(space > 0){
			initFunctionCodes(0);
			if(is_admin){
				syncScreenMedias(new IOKFAILED() {
					@Override
					public void failed(String msg) {
						Logger.app_log(msg);
					}

					@Override
					public void ok() { }
				});
			}
		}
		return true;
	}

	/**
	 * Command 60 returns an object keyed by media file name, each with "size" and "mtime". Local
	 * files for screens 1, 2, 3, 4 and 10 that the server no longer lists are deleted, then each
	 * listed file is checked and downloaded if needed.
	 */
	void syncScreenMedias(final IOKFAILED iof){
		session.rpc(60, 0, new IResponse() {
			@Override
			public void onResponse(boolean ok, Object[] content) {
				if (!ok || (Integer)content[0] != 0){
					if(iof != null) iof.failed("同步失败！");
					return;
				}
				if (!ok || (Integer)content[0] != 0){
					if(iof != null) iof.failed("同步失败！");
					return;
				}
				Integer[] screen_ids = {1,2,3,4,10};
				JSONObject filesList = (JSONObject)content[1];
				for(Integer screen_id : screen_ids){
					String mediaFile = findScreenMediaFile(screen_id, new String[]{"dat", "mp4"});
					if(!Api.isNullOrEmpty(mediaFile) && !filesList.has(new File(mediaFile).getName())){
						File file = new File(mediaFile);
						file.delete();
					}
				}

				Iterator<String> iterfiles = filesList.keys();
				while (iterfiles.hasNext()){
					String fileName = iterfiles.next();
					try {
						JSONObject fileInfo = filesList.getJSONObject(fileName);
						long file_size = fileInfo.getLong("size");
						double mtime = fileInfo.optDouble("mtime");
						syncScreenMedia(fileName, file_size, (long)mtime);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if(iof != null) iof.ok();
			} }, null);
	};

	/**
	 * Canonical paths resolve ".." and symbolic links. The trailing separator keeps a sibling such
	 * as "Media2/x" from passing as inside "Media". Any IO error counts as outside.
	 */
	private static boolean isInsideDir(File dir, File file){
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	// Downloads the media file in the background unless a local copy with the same size and mtime exists
	boolean syncScreenMedia(String fileName, final long file_size, final long mtime){
		File appPath = NetApp.theOne.getFilesDir();
		final String mediaDir = String.format(Locale.getDefault(), "%s/Media", appPath.getAbsolutePath());
		// The server-supplied name is joined under Media and refused if it resolves outside that
		// directory.
		final String filePath = String.format(Locale.getDefault(), "%s/%s", mediaDir, fileName);
		File localFile = new File(filePath);
		if(!isInsideDir(new File(mediaDir), localFile)) return false;
		if(localFile.exists()){
			long local_size = localFile.length();
			long local_mtime = localFile.lastModified();
			// lastModified is in milliseconds and the server mtime in seconds. A local 5500 ms
			// becomes 5, against a server value of 6 the difference is 1, which is under 2, so
			// with equal sizes the download is skipped.
			if(local_size == file_size && Math.abs(local_mtime / 1000L - mtime) < 2L) return false;
		}
		// The cookie is built on the calling thread before the download thread starts.
		final String cookie = getSessionCookie();
		final String url = String.format(Locale.getDefault(), "/erp/pss/getFile.aspx?type=50&key1=%s", fileName);
		new Thread(new Runnable() {
			@Override
			public void run() {
				File dir = new File(mediaDir);
				// Creates only the Media directory itself and gives up if it still does not exist.
				if(!dir.isDirectory() && !dir.exists()){
					dir.mkdir();
					if(!dir.exists()) return;
				}
				// Writing to "<name>.tmp" and renaming afterwards means the real file name only
				// appears once dumpToFile has produced a file.
				File tmpFile = Api.dumpToFile(HttpHelper.http_download(session.getAbsoluteUrl(url), cookie, null),
						String.format(Locale.getDefault(), "%s.tmp", filePath), file_size, mtime);
				if(tmpFile != null) tmpFile.renameTo(new File(filePath));
			}
		}).start();
		return false;
	}

	public void loadMenu(final int cmd, final IOKFAILED iof, Context context){
		// Command 8 loads the given menu page. On success the menu is replaced and the host
		// revision from index 2 is copied into menu_revise_id, which clears isHostMenuInvalidated
		// until a newer revision arrives. A transport failure calls nothing.
		session.rpc(8, 0, new Object[][]{
				{"page_id", cmd},
		}, new IResponse() {
			@Override
			public void onResponse(boolean ok, Object[] content) {
				if (!ok){
					return;
				}
				if((Integer)content[0] != 0) {
					if(iof != null) iof.failed((String)content[1]);
					return;
				}
				menu.setMenu((JSONObject)content[1]);
				setHostReviseID(content, 2);
				menu_revise_id =  getHostReviseID();
				if(iof != null) iof.ok();
			}
		}, context);
	}

	public void loadUsers(final IOKFAILED iof, Context context){
		// Command 52 replaces the user list and records the host revision; transport failures are
		// silent.
		session.rpc(52, 0, new IResponse() {
					@Override
					public void onResponse(boolean ok, Object[] content) {
						if (!ok){
							return;
						}
						if((Integer)content[0] != 0) {
							if(iof != null) iof.failed((String)content[1]);
							return;
						}
						setUsers((JSONArray) content[1]);
						setHostReviseID(content, 2);
						if(iof != null) iof.ok();
					}
				}, context);
	}

	public void loadOptions(final IOKFAILED iof, Context context){
		// Command 36 replaces the menu's options and records the host revision; transport failures
		// are silent.
		session.rpc(36, 0, new IResponse() {
			@Override
			public void onResponse(boolean ok, Object[] content) {
				if (!ok){
					return;
				}
				if((Integer)content[0] != 0) {
					if(iof != null) iof.failed((String)content[1]);
					return;
				}
				menu.setOptions((JSONArray)content[1]);
				setHostReviseID(content, 2);
				if(iof != null) iof.ok();
			}
		}, context);
	}

	public void reloadImportableItems(final int item_type, final IOKFAILED iof, Context context){
		session.rpc(41, item_type, new IResponse() {
			@Override
			public void onResponse(boolean ok, Object[] content) {
				if (!ok){
					return;
				}
				if((Integer)content[0] != 0) {
					if(iof != null) iof.failed((String)content[1]);
					return;
				}
				// Other item types succeed without storing anything.
				if(item_type == 1){
					importable_options = (JSONArray)content[1];
				}else if(item_type == 2) {
					importable_attachments = (JSONArray) content[1];
				}else if(item_type == 3){
					importable_menu = (JSONObject)content[1];
				}
				if(iof != null) iof.ok();
			}
		}, context);
	}
	public void importOption(final String opt_name, List<String> items, final IOKFAILED iof, Context context){
		// Command 42 imports an option group with the given item names; no local state changes.
		session.rpc(42, 0, new Object[][]{
				{ "opt_name", opt_name},
				{ "items", JSONHelper.toJsonArray(items)},
		}, new IResponse() {
			@Override
			public void onResponse(boolean ok, Object[] content) {
				if (!ok){
					return;
				}
				if((Integer)content[0] != 0) {
					if(iof != null) iof.failed((String)content[1]);
					return;
				}
				if(iof != null) iof.ok();
			}
		}, context);
	}
	public void updateProductInfo(int product_id, JSONObject product_info, final IOKFAILED iof, final NavigateActivity activity){
		// Command 15 updates the product. On success the revision from index 3 is recorded and the
		// menu reloaded with the same iof, so the caller hears the reload's outcome.
		session.rpc(15, product_id, product_info, new IResponse() {
					@Override
					public void onResponse(boolean ok, Object[] content) {
						if (!ok){
							iof.failed("请求失败！");
							return;
						}
						if((Integer)content[0] != 0) {
							iof.failed(content[1].toString());
							return;
						}
						theOne.setHostReviseID(content, 3);
						theOne.loadMenu(0, iof, activity);
					}}, activity);
	}

	public void importProducts(JSONArray products_info, final IOF iof, final Context context){
		// Command 118 imports products, then reloads the menu and adapts its IOKFAILED result to
		// the caller's IOF.
		session.rpc(118, 0, new Object[][]{
				{ "products", products_info},
		}, new IResponse() {
			@Override
			public void onResponse(boolean ok, Object[] content) {
				if (!ok) {
					return;
				}
				if ((Integer) content[0] != 0) {
					if(iof != null) iof.onFailed(content[1].toString());
					return;
				}
				theOne.setHostReviseID(content, 3);
				theOne.loadMenu(0, new IOKFAILED(){
					@Override
					public void ok() {
						if(iof != null) iof.onOK();
					}

					@Override
					public void failed(String msg) {
						iof.onFailed(msg);
					}
				}, context);
			}
		}, context);
	}

	public void removeScreenMedia(final int screen_id, final IOKFAILED iof, Context context){
		// Command 61 removes a screen's media on the server; local files are cleaned up by the
		// next media sync.
		session.rpc(61, screen_id, new IResponse() {
			@Override
			public void onResponse(boolean ok, Object[] content) {
				if (!ok){
					if(iof != null) iof.failed("请求失败！");
					return;
				}
				if((Integer)content[0] != 0) {
					if(iof != null) iof.failed((String)content[1]);
					return;
				}
				if(iof != null) iof.ok();
			}
		}, context);
	}
	/**
	 * The regex only rejects names that are not "cash" followed by digits, underscores or '|'; the
	 * table then decides. "cash_05" gives 0.5, "cash_2" passes the regex but gives null, and
	 * "cashier" fails the regex.
	 */
	Double getCashCodeValue(String script_name)
	{
		Pattern p = Pattern.compile("^cash[_|\\d]+$");
		Matcher m = p.matcher(script_name);
		if(!m.find()) return null;
		for(Object[] code: new Object[][]{ {"cash_05", 0.5}, {"cash_1", 1.0}, {"cash_5", 5.0}, {"cash_10", 10.0}, {"cash_20", 20.0}, {"cash_50", 50.0}, {"cash_100", 100.0} }) {
			if(code[0].toString().equals(script_name)) return (Double)code[1];
		}
		return null;
	}

	@Override
	public boolean onKeyboardExpression(KEYBOARD_CMD_TYPE key_type, String expression){
		if(Api.wakeUp(this)) Logger.app_log("wake up ok");
        KEYBOARD_CMD_TYPE cmd_type = key_type;
        if (cmd_type == KEYBOARD_CMD_TYPE.CHAR) return calculator.onPress(expression.charAt(0));
        if (cmd_type == KEYBOARD_CMD_TYPE.NUM_LOCK_ON) {
            calculator.turnOff(); ShopApplication.theOne.speak("收银模式"); return true; }
        if (cmd_type == KEYBOARD_CMD_TYPE.NUM_LOCK_OFF) { calculator.turnOn();ShopApplication.theOne.speak("计算模式");  return true; }
        if (cmd_type == KEYBOARD_CMD_TYPE.ESCAPE) { calculator.reset();ShopApplication.theOne.speak("归零", -1); return true; }
		if (cmd_type == KEYBOARD_CMD_TYPE.DELETE) { calculator.delete(); return true; }
		return calculator.onEnter(expression, cmd_type == KEYBOARD_CMD_TYPE.DOUBLE_ENTER);
	}

	/**
	 * Keyboard commands bypass the calculator and go straight to the sales order.
	 */
	public boolean onKeyboardCommand(KEYBOARD_CMD_TYPE key_type, String command){
		if(Api.wakeUp(this)) Logger.app_log("wake up ok");
		return this.theSalesOrder.onKeyboardCommand(key_type, command);
	}


	/**
	 * True means a reconnect was just started, so the caller should not act on the input yet.
	 */
	boolean connectServerWhenNeed(){
		if(session.isConnectionAlive()) return false;
		session.start();
		return true;
	}

	@Override
	protected void onBackgroundModeChanged(){
		super.onBackgroundModeChanged();
		// On going to the background, the state is checked again after 2000 ms and announced only
		// if still in the background, so quick switches are only logged. On return, the
		// announcement plays only if the last pause was more than 2000 ms ago.
		if(isInBackgroundMode()){
			if(theService != null) {
				MainThread.runDelay(this, new Runnable() {
					@Override
					public void run() {
						if (isInBackgroundMode()) speak("退至后台");
						else Logger.app_log("退至后台,又回到前台");
					}
				}, 2000);
			}
		}else{
			if(theService != null) {
				if(new Date().getTime() - gLastPauseTime > 2000) speak("返回前台");
				else Logger.app_log("刚退至后台,又回到前台");
			}
		}
	}
	public boolean isDoubleClickEnable(){
		// With the calculator on, a double click is allowed only while no expression is pending;
		// otherwise only while the sales order is not running.
		if(calculator.isTurnOn()){
			return calculator.getTempExp().isEmpty();
		}else {
			return !getSalesOrder().isRunning();
		}
	}
	public boolean onBarcodeScanned(InputerControl scanner, String bar_code){
		// In the foreground the current activity may consume the scan first. After that the device
		// is woken, and if a reconnect had to be started the scan is consumed with a wait prompt;
		// only then does the sales order get it.
		if(!ShopApplication.isInBackgroundMode()){
			if(BaseActivity.getTheCurrentActivity() != null && BaseActivity.getTheCurrentActivity().onBarcodeScanned(scanner, bar_code)) return true;
		}
		Api.wakeUp(this);
		if(connectServerWhenNeed()){
			speak("等待中，请稍后重试！");
			return true;
		}
		return this.theSalesOrder.onBarcodeScan(bar_code);
	}

	/**
	 * Returns the items of the first option named opt_name across all importable groups, or null.
	 * A malformed group is skipped whole because the catch sits outside the inner loop.
	 */
	public JSONArray findImportableOption(String opt_name){
		for(int i=0; i < importable_options.length();i++){
			try {
				JSONArray optionList = importable_options.getJSONObject(i).getJSONArray("options");
				for(int j = 0;j < optionList.length();j++){
					JSONObject option = optionList.getJSONObject(j);
					if(!opt_name.equals(option.getString("opt_name"))) continue;
					return option.getJSONArray("items");
				}
			} catch (JSONException e) { e.printStackTrace(); }
		}
		return null;
	}

	/**
	 * Returns the first app order with a matching "bill_id", or null; entries that lack it are
	 * skipped through the catch.
	 */
	public JSONObject findAppOrder(Integer bill_id){
		for(int i=0; i < app_orders.length();i++){
			try {
				JSONObject app_order = app_orders.getJSONObject(i);
				if(app_order.getInt("bill_id") != bill_id) continue;
				return app_order;
			} catch (JSONException e) { e.printStackTrace(); }
		}
		return null;
	}

	public boolean isHostMenuInvalidated(){
		// True only after a menu load and a newer host revision: loaded at 5 with a pushed rev_id
		// of 6 gives true.
		return menu_revise_id > 0 && getHostReviseID() > menu_revise_id;
	}

	@Override
	public  boolean isScannerDeviceValid(int device_id, String device_name){
		LocalDevices devices = getDevices();
		if(devices == null) return false;
		InputerControl scanner = devices.scanner;
		if(scanner == null) return false;
		if(scanner.adapter_type == AdapterInfo.ADAPTER_TYPE.USB){
			return scanner.getInputDeviceId() == device_id || scanner.getInputDeviceName().equals(device_name);
		}else if(scanner.adapter_type == AdapterInfo.ADAPTER_TYPE.HID){
			return	scanner.getHidDeviceName().equals(device_name);
		}else if(scanner.adapter_type == AdapterInfo.ADAPTER_TYPE.BLE) {
			return	scanner.getBleDeviceName().equals(device_name);
		}else return false;
	}


	@Override
	public  boolean isKeyboardDeviceValid(int device_id, String device_name){
		LocalDevices devices = getDevices();
		if(devices == null) return false;
		InputerControl keyboard = devices.keyboard;
		if(keyboard == null) return false;
		if(keyboard.adapter_type == AdapterInfo.ADAPTER_TYPE.USB){
			return keyboard.getInputDeviceId() == device_id || keyboard.getInputDeviceName().equals(device_name);
		}else if(keyboard.adapter_type == AdapterInfo.ADAPTER_TYPE.HID){
			return	keyboard.getHidDeviceName().equals(device_name);
		}else if(keyboard.adapter_type == AdapterInfo.ADAPTER_TYPE.BLE) {
			return	keyboard.getBleDeviceName().equals(device_name);
		}else return false;
	}
	/**
	 * Role 1 checks printers, 2 the scanner and 3 the keyboard; other roles give false. A USB
	 * device needs API 21 for its manufacturer name, which is trimmed and used as the device name.
	 * Bluetooth devices use their own name and id -1.
	 */
	public boolean isDeviceAvailable(int device_role, BluetoothDevice device, UsbDevice usbDevice){
		String device_name = "";
		if(usbDevice != null){
			if(Build.VERSION.SDK_INT < 21) return false;
			if(usbDevice.getManufacturerName() != null) device_name = usbDevice.getManufacturerName().trim();
		}
		if(device_role == 1){
			if(device != null) return isPrinterAvailable(device.getName(), device.getAddress());
			else if(usbDevice != null)
			{
				if(!isPrinterAvailable(device_name, "")) return false;
				return true;
			}
		}
		else if(device_role == 2){
			if(device != null) return isScannerDeviceValid(-1, device.getName());
			else if(usbDevice != null)
			{
				if(!isScannerDeviceValid(usbDevice.getDeviceId(), device_name)) return false;
				return true;
			}
		}
		else if(device_role == 3){
			if(device != null) return isKeyboardDeviceValid(-1, device.getName());
			else if(usbDevice != null)
			{
				if(!isKeyboardDeviceValid(usbDevice.getDeviceId(), device_name)) return false;
				return true;
			}
		}
		return false;
	}


	public UserOrder getSalesOrder(){
		return theSalesOrder; }
	public UserOrder getBuyOrder(){ return theBuyOrder; }
	public ArrayList<String> getSuggestUnits(){
		// Every default unit is seeded with a count of 0 so it appears even if unused. For
		// example, defaults {"a","b"} with products using "b" twice and "c" once give [b, c, a];
		// units with equal counts keep the HashMap's iteration order.
		final HashMap<String, Integer> unit_used_count = new HashMap<>();
		for(String unit : default_units) unit_used_count.put(unit, 0);
		menu.foreachProduct(new IDo<JSONArray>() {
			@Override
			public void doWhat(JSONArray product, Object param) {
				String unit = menu.optProductStringValue(product, "product_unit");
				if (unit_used_count.containsKey(unit)) {
					unit_used_count.put(unit, unit_used_count.get(unit) + 1);
				}else unit_used_count.put(unit,  1);
			}
		}, null, null);
		Set<String> units = unit_used_count.keySet();
		TreeSet<String> sortedUnit = new TreeSet<>(new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				return unit_used_count.get(o2).compareTo(unit_used_count.get(o1));
			}
		});
		ArrayList<String> sortedUnit2 = new ArrayList<String>(units);
		// most used units first
		Collections.sort(sortedUnit2, new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				return unit_used_count.get(o2).compareTo(unit_used_count.get(o1));
			}
		});
		return sortedUnit2;
	}

	/**
	 * Accepts an operator followed only by digits and dots and returns the whole match: "+12.5"
	 * gives "+12.5", "12" gives null. The character class also admits '|'.
	 */
	public String matchExpression(String expression){
		Pattern p = Pattern.compile("^[+|\\-|\\*|/](\\d|\\.)*?$");
		Matcher m = p.matcher(expression);
		if(m.find() && m.groupCount() > 0) return m.group();
		return null;
	}

	public Double getBuyProductPrice(int product_id){
		// Each missing level ("products", the product id key, or "price") throws JSONException and
		// yields 0.0.
		try {
			JSONObject buy_products = theOne.buy_product_info.getJSONObject("products");
			if(buy_products == null) return 0.0;
			JSONObject buy_product =  buy_products.getJSONObject(String.format(Locale.getDefault(),"%d", product_id));
			if(buy_product == null) return 0.0;
			return buy_product.getDouble("price");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 0.0;
	}

	public boolean isBeauty(){
		return getBussinessCate(0) == 60;
	}
	public boolean isAgritrade(){
		return getBussinessCate(0) == 110;
	}

	public boolean isRestaurant(){
		int bsnsCate = getBussinessCate(0);
		return bsnsCate == 20 || bsnsCate == 30;
	}

	public boolean hasProductOption(){
		return isRestaurant() || isAgritrade();
	}
	/**
	 * The category may be stored as a string or an integer; an empty value returns empty_value. A
	 * non-numeric string throws NumberFormatException, which this catch does not handle.
	 */
	public int getBussinessCate(int empty_value){
		try {
			if(shop_info != null && shop_info.has("bsns_cate")){
				Object cate = shop_info.get("bsns_cate");
				if(Api.isNullOrEmpty(cate)) return empty_value;
				if(cate instanceof String) return Integer.parseInt((String)cate);
				return (Integer)cate;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return empty_value;
	}

	/**
	 * Same parsing rules as getBussinessCate, for "ecommerce_type".
	 */
	public int getECommerceType(int empty_value){
		try {
			if (shop_info != null && shop_info.has("ecommerce_type")) {
				Object type = shop_info.get("ecommerce_type");
				if(Api.isNullOrEmpty(type)) return empty_value;
				if(type instanceof String) return Integer.parseInt((String)type);
				return (Integer)type;
			}
		}catch (JSONException e){e.printStackTrace();}
		return  empty_value;
	}

	public void setProductOptions(final int product_id, Integer[] option_ids, final IOKFAILED iof, Context context){
		// Command 54 subcommand 0 replaces a product's option set; content[2] holds the product's
		// new options, which are patched into the menu.
		session.rpc(54, 0, new Object[][]{
				{"opt_ids", option_ids},
				{"product_id", product_id},
		}, new IResponse() {
			@Override
			public void onResponse(boolean ok, Object[] content) {
				if (!ok || content == null){
					iof.failed("请求失败！");
					return;
				}
				if((Integer)content[0] != 0) {
					iof.failed(content[1].toString());
					return;
				}
				menu.updateProductOptions(product_id, content[2]);
				iof.ok();
			}
		}, context);
	}

	public void setProductOption(int product_id, String opt_name, String item_name, IOKFAILED iof, Context context){
		// Resolves the names to ids within the first option whose name matches, then stops
		// searching. An unknown option fails. An unknown item leaves item_id at 0 and is still
		// sent.
		JSONArray options = menu.getOptions();
		int opt_id = 0;
		int item_id = 0;
		String sub_item_name = item_name;
		for(int i=0;i< options.length();i++){
			try {
				JSONObject option = options.getJSONObject(i);
				if(!option.getString("opt_name").equals(opt_name)) continue;
				opt_id = option.getInt("opt_id");
				JSONArray items = option.getJSONArray("items");
				for(int j=0;j < items.length();j++){
					JSONObject item = items.getJSONObject(j);
					if(!item.getString("item_name").equals(sub_item_name)) continue;
					sub_item_name = item.getString("item_name");
					item_id = item.getInt("item_id");
				}
				break;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if(opt_id == 0){
			iof.failed("选项不存在！");
			return;
		}
		setProductOption(product_id, opt_id, item_id, iof, context);

	}
	public void setProductOptionItem(final int product_id, int opt_id, int item_id, Object[][] options, final IOKFAILED iof, Context context){
		// Puts the three fixed pairs in front of the caller's extra pairs, so two extras give a
		// five-entry parameter list for subcommand 2.
		Object[][] new_options = new Object[3+options.length][];
		int i = 0;
		new_options[i++] = new Object[]{"product_id", product_id};
		new_options[i++] = new Object[]{"opt_id", opt_id};
		new_options[i++] = new Object[]{"item_id", item_id};
		for (Object[] option : options) new_options[i++] = option;

		session.rpc(54, 2, new_options, new IResponse() {
			@Override
			public void onResponse(boolean ok, Object[] content) {
				if (!ok || content == null){
					iof.failed("请求失败！");
					return;
				}
				if((Integer)content[0] != 0) {
					iof.failed(content[1].toString());
					return;
				}
				menu.updateProductOptions(product_id, content[2]);
				iof.ok();
			}
		}, context);
	}
	public void setProductOptionsItemsInfo(final int product_id, String info, final IOKFAILED iof, Context context){
		// Subcommand 3 returns the product's options in content[2] and their items in content[3];
		// both are patched into the menu.
		session.rpc(54, 3, new Object[][]{
				{"product_id", product_id},
				{"item_info", info},
		}, new IResponse() {
			@Override
			public void onResponse(boolean ok, Object[] content) {
				if (!ok || content == null){
					iof.failed("请求失败！");
					return;
				}
				if((Integer)content[0] != 0) {
					iof.failed(content[1].toString());
					return;
				}
				menu.updateProductOptions(product_id, content[2]);
				menu.updateProductOptionsItems(product_id, content[3]);
				iof.ok();
			}
		}, context);
	}
	public void setProductOption(final int product_id, final int opt_id, final int item_id, final IOKFAILED iof, Context context){
		// Subcommand 1 sets one item of one option on the product.
		session.rpc(54, 1, new Object[][]{
				{	"product_id", product_id},
				{ "opt_id", opt_id},
				{ "item_id", item_id},
		}, new IResponse() {
			@Override
			public void onResponse(boolean ok, Object[] content) {
				if (!ok || content == null){
					iof.failed("请求失败！");
					return;
				}
				if((Integer)content[0] != 0) {
					iof.failed(content[1].toString());
					return;
				}
				menu.updateProductOptions(product_id, content[2]);
				iof.ok();
			}
		}, context);
	}
	public void deleteProductOption(final int product_id, final int opt_id, final IOKFAILED iof, Context context){
		// Command 55 removes an option from the product, keyed by product id.
		session.rpc(55, product_id, new Object[][]{
				{	"opt_id", opt_id},
		}, new IResponse() {
			@Override
			public void onResponse(boolean ok, Object[] content) {
				if (!ok || content == null){
					iof.failed("请求失败！");
					return;
				}
				if((Integer)content[0] != 0) {
					iof.failed(content[1].toString());
					return;
				}
				menu.updateProductOptions(product_id, content[2]);
				iof.ok();
			}
		}, context);
	}

	public void setProductAttachments(final int product_id, Integer[] attachment_ids, final IOKFAILED iof, Context context){
		// Command 117 replaces the product's attachments and patches content[2] into the menu.
		session.rpc(117, 0, new Object[][]{
				{ "attachment_ids", attachment_ids},
				{ "product_id", product_id},
		}, new IResponse() {
			@Override
			public void onResponse(boolean ok, Object[] content) {
				if (!ok || content == null){
					iof.failed("请求失败！");
					return;
				}
				if((Integer)content[0] != 0) {
					iof.failed(content[1].toString());
					return;
				}
				menu.updateProductAttachments(product_id, content[2]);
				iof.ok();
			}
		}, context);
	}

	public double getValidVoucherAmount(){
		// A voucher counts when its use date is empty and its validity date is empty or not yet
		// past; values are summed. Unused vouchers of 5 and 10 plus an expired one give 15.0. An
		// entry missing either date key throws and is skipped.
		double amount = 0.0;
		for(int i=0;i < theOne.vouchers.length();i++){
			try {
				JSONObject voucher = theOne.vouchers.getJSONObject(i);
				if(Api.isNullOrEmpty(voucher.get("vcher_use_dt"))){
					if(!Api.isNullOrEmpty(voucher.get("vcher_valid_dt"))){
						Date vcher_valid_dt = Api.datetime.parseDatetime(voucher.optString("vcher_valid_dt"));
						if(vcher_valid_dt.before(new Date())) continue;
					}
					double vcher_value = voucher.optDouble("vcher_value");
					amount += vcher_value;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return amount;
	}
	/**
	 * Same filter as getValidVoucherAmount, collecting "vcher_id" read through optDouble.
	 */
	public JSONArray getValidVoucherIds(){
		JSONArray ids = new JSONArray();
		for(int i=0;i < theOne.vouchers.length();i++){
			try {
				JSONObject voucher = theOne.vouchers.getJSONObject(i);
				if(Api.isNullOrEmpty(voucher.get("vcher_use_dt"))){
					if(!Api.isNullOrEmpty(voucher.get("vcher_valid_dt"))){
						Date vcher_valid_dt = Api.datetime.parseDatetime(voucher.optString("vcher_valid_dt"));
						if(vcher_valid_dt.before(new Date())) continue;
					}
					ids.put(voucher.optDouble("vcher_id"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return ids;
	}


	public String getSessionCookie(){
		// Builds "session=<sid>; domain=<domain>" from the absolute main path, taking sid from its
		// query and the domain from getDomainByUrl.
		String appMainPath = theOne.getAppMainPath();
		String absPath = session.getAbsoluteUrl(appMainPath);
		String domain = Api.getDomainByUrl(absPath);
		String sid = Api.getQueryItem(absPath, "sid");
		return String.format(Locale.getDefault(), "session=%s; domain=%s", sid, domain);
	}

	void initFunctionCodes(int index){
		// Seeds the four pay-related scanner codes one at a time. Existing non-empty values are
		// left alone. Each default is written before moving on, and the next index runs only from
		// the write's ok callback, so a failure stops the chain with a toast.
		String codes[]={
				FUNCTION_CODE.PAY_CASH_MODE,	"00",
				FUNCTION_CODE.PAY_CASH,			"01",
				FUNCTION_CODE.PAY_WEIXIN,		"02",
				FUNCTION_CODE.PAY_ALIPAY,		"03",
		};
		int array_size = codes.length/2;
		if(index >= array_size) return;
		String key = codes[index*2];
		String initial = codes[index*2+1];
		String value = getScannerVar(key, "");
		if(!value.equals("")) {
			initFunctionCodes(index+1);
		}else {
			setScannerVar(key, initial, new IOKFAILED() {
				@Override
				public void ok() {
					initFunctionCodes(index+1);
				}

				@Override
				public void failed(String msg) {
					NetApp.toast(msg);
				}
			});
		}
	}
	/**
	 * Looks up which scanner function-code variable holds this bar code and returns its name, or
	 * null.
	 */
	public String matchFunctionBarcode(String bar_code){
		final String value = findVarByValue(scaner_var_path, bar_code, true);
		if(value!= null) return value;
		return null;
	}

	public String matchFunctionCommand(KEYBOARD_CMD_TYPE keyType, String expression){
		// Enter, double enter, escape and delete map directly. Other input is looked up among
		// keyboard function codes, and unmatched text becomes TEXT.
		if (keyType == KEYBOARD_CMD_TYPE.ENTER) return FUNCTION_CODE.OK;
		if (keyType == KEYBOARD_CMD_TYPE.DOUBLE_ENTER) return FUNCTION_CODE.DBL_OK;
		if (keyType == KEYBOARD_CMD_TYPE.ESCAPE) return FUNCTION_CODE.CANCEL;
		if (keyType == KEYBOARD_CMD_TYPE.DELETE) return FUNCTION_CODE.DELETE;
		final String value = findVarByValue(keyboard_var_path, expression, false);
		if(!Api.isNullOrEmpty(value)) return value;
		return	FUNCTION_CODE.TEXT;
	}

	public void findProductByBarcode(String src_barcode, IResponse iof, Context context, boolean match){
		// The barcode is normalised by fixProductBarcode before command 33; the raw reply goes to
		// the caller's IResponse.
		String barcode = BarcodeCheck.fixProductBarcode(0, src_barcode, '6');
		session.rpc(33, 0, new String[][]{
				{ "barcode", barcode },
		}, iof, context);
	}
	public void setCameraVar(String field_name, String value, IOKFAILED iof) { setVar(camera_var_path, field_name, value, iof); }
	public void setAVMVar(String field_name, String value, IOKFAILED iof) { setVar(avm_var_path, field_name, value, iof); }
	public void setPrinterTpslVar(String field_name, String value, IOKFAILED iof) { setVar(printer_tpsl_var_path, field_name, value, iof); }
	public void setScannerVar(String field_name, String value, IOKFAILED iof) { setVar(scaner_var_path, field_name, value, iof); }
	public void setPayMethodVar(String field_name, String value, IOKFAILED iof) { setVar(pay_method_var_path, field_name, value, iof); }
	public void setPaymentVar(String field_name, String value, IOKFAILED iof) { setVar(payment_var_path, field_name, value, iof); }
	/**
	 * Admins write the shared attestation variable. Others send command 101 with the full dotted
	 * path and their account, then cache the value in wek_attestation on success, which
	 * getAttestationVar reads back for non-admins.
	 */
	public void setAttestationVar(final String field_name, final String value, final IOKFAILED iof, Context context) {
		if(is_admin){
			setVar(attestation_var_path, field_name, value, iof);
		}else {
			final String field_path = String.format(Locale.getDefault(), "%s.%s", attestation_var_path, field_name);
			session.rpc(101, 0, new Object[][] {
					{"name", field_path}, {"value", value},
					{"wek_phone", account}
			}, new IResponse() {
				@Override
				public void onResponse(boolean ok, Object[] content){
					if (!ok) {
						iof.failed("请求失败！");
						return;
					}
					if ((Integer) content[0] != 0) {
						iof.failed(content[1].toString());
						return;
					}
					try {
						wek_attestation.put(field_name, value);
						iof.ok();
					} catch (JSONException e) { e.printStackTrace(); }
				}
			}, this);
		}
	}
	public void setKeyboardVar(String field_name, String value, IOKFAILED iof) { setVar(keyboard_var_path, field_name, value, iof); }
	public void setSalesOrderVar(String field_name, Object value, IOKFAILED iof) { setVar(sales_order_var_path, field_name, value, iof); }
	public void setSalesShareVar(String field_name, String value, IOKFAILED iof) { setVar(sales_share_var_path, field_name, value, iof); }
	public void setVoiceVar(String field_name, String value, IOKFAILED iof) { setVar(voice_var_path, field_name, value, iof); }

	/**
	 * Screen 0 uses "app.kuaima.screen.<field>"; others use "app.kuaima.screen_<id>" with
	 * ".<field>" appended when given. For example, (3, "speaker") gives
	 * "app.kuaima.screen_3.speaker".
	 */
	String getScreenVarPath(int screen_id, String field_path){
		String var_path = String.format("%s.screen_%d", kaima_var_path, screen_id);
		if(screen_id == 0) var_path = String.format("%s.screen.%s", kaima_var_path, field_path);
		else if(!Api.isNullOrEmpty(field_path)) var_path = String.format("%s.screen_%d.%s", kaima_var_path, screen_id, field_path);
		return var_path;
	}
	public <T> T getVarOfScreen(int id, String field_path, T defaultValue){return getVar(getScreenVarPath(id, ""), field_path, defaultValue); }
	public void setVarOfScreen(int id, String field_path, Object value, IOKFAILED iof) { setVar(getScreenVarPath(id, ""), field_path, value, iof); }
	public <T> T getSpeakerVarOfScreen(int id, String field_path, T defaultValue){	return getVar(getScreenVarPath(id, "speaker"), field_path, defaultValue); }
	public void setSpeakerVarOfScreen(int id, String field_path, String value, IOKFAILED iof) {	setVar(getScreenVarPath(id, "speaker"), field_path, value, iof); }
	public <T> T getScannerVarOfScreen(int id, String field_path, T defaultValue){return getVar(getScreenVarPath(id, "scanner"), field_path, defaultValue); }
	public void setScannerVarOfScreen(int id, String field_path, String value, IOKFAILED iof) { setVar(getScreenVarPath(id, "scanner"), field_path, value, iof); }
	public <T> T getKeyboardVarOfScreen(int id, String field_path, T defaultValue){return getVar(getScreenVarPath(id, "keyboard"), field_path, defaultValue); }
	public void setKeyboardVarOfScreen(int id, String field_path, String value, IOKFAILED iof) { setVar(getScreenVarPath(id, "keyboard"), field_path, value, iof); }
	public <T> T getPrinterVarOfScreen(int id, String field_path, T defaultValue){return getVar(getScreenVarPath(id, "printer_1"), field_path, defaultValue);	}
	public boolean setPrinterVarOfScreen(int id, String field_path, Object value, IOKFAILED iof) { return	setVar(getScreenVarPath(id, "printer_1"), field_path, value, iof);	}
	/**
	 * Uses the user id as the screen id; a missing setting defaults to landscape.
	 */
	public boolean isScreenOrientationPortrait(){	return isScreenOrientationPortrait(user_id);}
	public boolean isScreenOrientationPortrait(int id){	return getVar(getScreenVarPath(id,"screen"), "screen_orientation", "landscape").equals("portrait");}
	public boolean setScreenVarOfScreen(int id, String field_path, Object value, IOKFAILED iof) {return	setVar(getScreenVarPath(id,"screen"), field_path, value, iof);	}

	public String getCameraVar(String field_name, String defaltValue) { return getVar(camera_var_path, field_name, defaltValue); }
	public String getAVMVar(String field_name, String defaltValue) { return getVar(avm_var_path, field_name, defaltValue); }
	public String getPrinterTpslVar(String field_name, String defaltValue) { return getVar(printer_tpsl_var_path, field_name, defaltValue); }

	public void setShopVar(String field_name, String value, IOKFAILED iof) { setVar(shop_var_path, field_name, value, iof); }
	public void setBuyerVar(String field_name, String value, IOKFAILED iof) { setVar(buyer_var_path, field_name, value, iof); }
	public String getBuyerVar(String field_name, String defaltValue) { return getVar(buyer_var_path, field_name, defaltValue); }

	public String getScannerVar(String field_name, String defaltValue) { return getVar(scaner_var_path, field_name, defaltValue); }
	public String getKeyboardVar(String field_name, String defaltValue) { return getVar(keyboard_var_path, field_name, defaltValue); }
	public <T> T getSalesOrderVar(String field_name, T defaltValue) { return getVar(sales_order_var_path, field_name, defaltValue); }
	public String getSalesShareVar(String field_name, String defaltValue) { return getVar(sales_share_var_path, field_name, defaltValue); }
	public String getVoiceVar(String field_name, String defaltValue) { return getVar(voice_var_path, field_name, defaltValue); }
	public String getPayMethodVar(String field_name, String selected) { return	getVar(pay_method_var_path, field_name, selected); }
	public String getPaymentVar(String field_name, String defaltValue) { return getVar(payment_var_path, field_name, defaltValue); }
	public String getShopVar(String field_name, String defaltValue){
		final String var_path = "app.kuaima.shop";
		return getVar(var_path, field_name, defaltValue);
	}
	/**
	 * Admins read the shared variable; others read the cached copy filled by setAttestationVar.
	 */
	public String getAttestationVar(String field_name, String defaltValue){
		if(theOne.is_admin) {
			final String var_path = "app.kuaima.attestation";
			return getVar(var_path, field_name, defaltValue);
		}else {
			if(!wek_attestation.has(field_name)) return defaltValue;
			return wek_attestation.optString(field_name);
		}
	}




	/**
	 * Returns group 1 of the first match across the notices in order. Patterns need at least two
	 * groups; those in listen_packages have two, nested, with group 1 being the outer amount.
	 */
	String matchPayValue(List<CharSequence> contents, String regex){
		Pattern p = Pattern.compile(regex);
		for(CharSequence content : contents){
			Matcher m = p.matcher(content);
			while(m.find()){
				if(m.groupCount() > 1) {
					return m.group(1);
				}
			}
		}
		return null;
	}

	public void addProductOptions(final int product_id, JSONArray options, final IOKFAILED iof){
		// Command 40 adds options to a product; only a negative status is treated as failure, and
		// no local menu state changes.
		session.rpc(40, product_id, new Object[][]{
				{ "product_id", product_id},
				{"add_options", options},
		}, new IResponse() {
			@Override
			public void onResponse(boolean ok, Object[] content) {
				if (!ok) {
					iof.failed("提交失败");
					return;
				}
				if((Integer)content[0] < 0){
					iof.failed(content[1].toString());
					return;
				}
				iof.ok();
			}
		}, null);
	}

	public void addBuyDeviceBill(JSONObject address, JSONArray order_items, final IOKFAILED iof, Context context){
		// Command 43 places a device purchase order; only a negative status fails.
		session.rpc(43, 0, new Object[][]{
				{ "address", address},
				{"products", order_items},
		}, new IResponse() {
			@Override
			public void onResponse(boolean ok, Object[] content) {
				if (!ok) {
					iof.failed("提交失败");
					return;
				}
				if((Integer)content[0] < 0){
					iof.failed(content[1].toString());
					return;
				}
				iof.ok();
			}
		}, context);
	}

	public void loadOutAppInfo(final IOKFAILED iof, Context context){
		loadOutAppInfo("", iof, context);
	}

	/**
	 * Subcommand 1 of command 45 takes a flat name/value array and returns the app info in
	 * content[1], which is applied through setAppInfo.
	 */
	public void loadOutAppInfo(String from_app_url, final IOKFAILED iof, Context context){
		session.rpc(45, 1, new Object[]{"supplier_no", from_app_url}, new IResponse() {
			@Override
			public void onResponse(boolean ok, Object[] content) {
				if (!ok) {
					iof.failed("提交失败");
					return;
				}
				if((Integer)content[0] < 0){
					iof.failed(content[1].toString());
					return;
				}
				setAppInfo((JSONObject)content[1]);
				iof.ok();
			}
		}, context);
	}

	/**
	 * Subcommand 2 returns the app info in content[2] instead.
	 */
	public void loadKuaimaAppInfo(final IOKFAILED iof, Context context){
		session.rpc(45, 2, new IResponse() {
			@Override
			public void onResponse(boolean ok, Object[] content) {
				if (!ok) {
					iof.failed("提交失败");
					return;
				}
				if((Integer)content[0] < 0){
					iof.failed(content[1].toString());
					return;
				}
				setAppInfo((JSONObject)content[2]);
				iof.ok();
			}
		}, context);
	}

	public void deleteBuyDeviceBill(int bill_id, final IOKFAILED iof){
		// Command 44 marks the purchase order deleted; only a negative status fails.
		session.rpc(44, 0, new Object[][]{
				{"sod_id", bill_id},
				{"out_trade_deleted", 1 },
		}, new IResponse() {
			@Override
			public void onResponse(boolean ok, Object[] content) {
				if (!ok) {
					iof.failed("提交失败");
					return;
				}
				if((Integer)content[0] < 0){
					iof.failed(content[1].toString());
					return;
				}
				iof.ok();
			}
		}, null);
	}

	private boolean onPayNotify(int pay_method, String pay_value){
		// The amount must parse as a double; otherwise a prompt is spoken and false is returned.
		// The server is told via command 121 with the original string. Locally the foreground
		// activity gets the value; in the background, only a sales order in its ordering state is
		// offered it. Any parsable amount returns true.
		Double value = 0.00;
		try {
			value = Double.parseDouble(pay_value);
		} catch (NumberFormatException e){
			speak("金额无效!");
			return false;
		}
		session.rpc(121, 1, new Object[][]{
				{ "pay_method", pay_method},
				{ "pay_value", pay_value}
		}, new IResponse() {
			@Override
			public void onResponse(boolean ok, Object[] content)
			{
				if (!ok){
					speak("请求失败！");
					return;
				}
				if((Integer)content[0] != 0) {
					speak(content[1].toString());
					return;
				}
				Logger.app_log("通知收款成功！");
			}
		}, this);
		if(!ShopApplication.isInBackgroundMode() && BaseActivity.getTheCurrentActivity() != null){
			BaseActivity.getTheCurrentActivity().onPayValue(pay_value, pay_method);
		}else{
			if(this.theSalesOrder.isOrdering()){
				this.theSalesOrder.isEmpty();
				if(this.theSalesOrder.onPayValue(pay_method, value)) return true;
			}
		}
		return true;
	}


	public void onAppNotify(List<CharSequence> notices, String package_name){
		// Packages not in listen_packages and empty notice lists are ignored. The announcement
		// plays when the voice variable "<prefix>_speak_out" is "on", which is the default. The
		// amount is passed through trimFloat for speaking but sent unchanged to onPayNotify.
		if(!this.listen_packages.has(package_name)) return;
		if(notices == null || notices.isEmpty()) return;
		try {
			JSONArray payInfo = this.listen_packages.getJSONArray(package_name);
			String var_name = payInfo.getString(0);
			String pay_value_regex = payInfo.getString(1);
			int pay_method = payInfo.getInt(3);
			String pay_value = matchPayValue(notices, pay_value_regex);
			if(pay_value == null){
				Logger.app_log("金额未识别: %s", notices);
				return;
			}

			if(theOne.getVoiceVar(String.format(Locale.getDefault(), "%s_speak_out", var_name), "on").equals("on")) speak(String.format(payInfo.getString(2), Api.trimFloat(pay_value)));
			else{ speak("", 5000);}
			onPayNotify(pay_method, pay_value);
		} catch (JSONException e) {
			e.printStackTrace();
			speak("处理通知异常：" + notices, 5000);
			return;
		}
	}

	public void setSpeakVolume(int value, String dvc_id){	Speaker.setVolume(value, dvc_id);	}

	/**
	 * Maps status codes 0, 2, 3 and 10 to their labels; any other code gives an empty string.
	 */
	public static String getAttestStatusString(int attestation_status){
		if(attestation_status == 0) return "未认证";
		if(attestation_status == 2) return "认证中";
		if(attestation_status == 3) return "认证未通过";
		if(attestation_status == 10) return "已认证";
		return "";
	}

	@Override
	public boolean checkPin(String inputPin){
		return true;
	}

	@Override
	public boolean updatePin(String pin, IResponseContext context){
		return false;
	}

	protected int fakeValue() {
		return 1;
	}

	@Override
	protected DocumentInfo getDocInfo(Context context) {
		return null;
	}

	@Override
	public int getNotifyIcon() {
		return 0;
	}

	@Override
	public boolean isForegroundService() {
		return false;
	}

	/**
	 * Subcommand 3 of command 62 sends the orientation under "name" and replaces the local screens
	 * list on success.
	 */
	public void setScreen(int screen_id, String orientation, final IOKFAILED iof) {
		session.rpc(62, 3, new Object[][]{
				{ "screen_id", screen_id},
				{ "name", orientation},
		}, new IResponse() {
			@Override
			public void onResponse(boolean ok, Object[] content) {
				if (!ok) {
					iof.failed("请求失败！");
					return;
				}
				if((Integer)content[0] != 0){
					iof.failed(content[1].toString());
					return;
				}
				setScreensInfo((JSONArray)content[2]);
				iof.ok();
			}
		}, this);
	}

	/**
	 * As written this returns null, so the printer-list printBill speaks its no-printer prompt and
	 * returns false.
	 */
	PrinterControl[] getPrinterControls(){
		return null;
	}
}
