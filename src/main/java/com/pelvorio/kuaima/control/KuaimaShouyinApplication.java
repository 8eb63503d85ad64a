/*
 * Application object for the cashier app. It registers itself as the static singleton and wires
 * the device layer to application callbacks for barcode scans, Bluetooth PINs and pairing mode.
 * Per-printer settings are kept under system variable paths built from a printer ID. It chooses
 * the screen shown after login, registers the named actions the activity stack can open, and
 * drives WeChat payment and sharing, price-label printing and barcode product lookup. Server calls
 * go through session.rpc with numeric codes; each reply is checked first for the ok flag, then for
 * a status at index 0, with the payload or the error text at index 1.
 */
package com.pelvorio.kuaima.control;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.renmera.store.AddressActivity;
import com.renmera.store.AddressesActivity;
import com.renmera.store.BuyProductWindow;
import com.renmera.store.CommentActivity;
import com.renmera.store.DeliveryActivity;
import com.renmera.store.FavoritesActivity;
import com.renmera.store.HistoryOrdersActivity;
import com.renmera.store.InputActivity;
import com.renmera.store.InputOrSelectActivity;
import com.renmera.store.MineActivity;
import com.renmera.store.ProductDetailsActivity;
import com.renmera.store.ProductListActivity;
import com.renmera.store.ProfileActivity;
import com.renmera.store.SelectActivity;
import com.renmera.store.SliderActivity;
import com.renmera.store.ui.ImageViewActivity;
import com.renmera.store.ui.WebActivity;
import com.pelvorio.comm.app.LocalDevices;
import com.pelvorio.comm.app.NetApp;
import com.pelvorio.comm.device.AdapterInfo;
import com.pelvorio.comm.device.input.InputerControl;
import com.pelvorio.comm.device.printer.PrinterControl;
import com.pelvorio.comm.service.MainThread;
import com.pelvorio.comm.session.IResponse;
import com.pelvorio.comm.session.IResponseContext;
import com.pelvorio.comm.session.IWebSocketSession;
import com.pelvorio.comm.session.connection.HttpHelper;
import com.pelvorio.comm.session.connection.WebSocketSessionConnection;
import com.pelvorio.comm.ui.activity.BaseActivity;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.BarcodeCheck;
import com.pelvorio.comm.utils.Expression;
import com.pelvorio.comm.utils.IOK;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.comm.utils.Logger;
import com.pelvorio.comm.utils.Param;
import com.pelvorio.comm.utils.Waiter;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.SelectDateActivity;
import com.pelvorio.kuaima.activity.OrderActivity;
import com.pelvorio.kuaima.common.SingleSelectionWindow;
import com.pelvorio.kuaima.login.ChangePasswordActivity;
import com.pelvorio.kuaima.login.DestroyActivity;
import com.pelvorio.kuaima.login.ForgotActivity;
import com.pelvorio.kuaima.login.LocalServerOfflineActivity;
import com.pelvorio.kuaima.login.LoginActivity;
import com.pelvorio.kuaima.login.LogoutActivity;
import com.pelvorio.kuaima.login.RegistActivity;
import com.pelvorio.kuaima.login.ServerSetupActivity;
import com.pelvorio.kuaima.main.MainActivity;
import com.pelvorio.kuaima.main.RunActivity;
import com.pelvorio.kuaima.main.bills.BillsMngtActivity;
import com.pelvorio.kuaima.main.bills.BillsSearchActivity;
import com.pelvorio.kuaima.main.share.ShareAppActivity;
import com.pelvorio.kuaima.main.share.ShareMenuActivity;
import com.pelvorio.kuaima.setup.AttestInfoActivity;
import com.pelvorio.kuaima.setup.BaiduMapActivity;
import com.pelvorio.kuaima.setup.CaptureActivity;
import com.pelvorio.kuaima.setup.CommentsActivity;
import com.pelvorio.kuaima.setup.DinnerTablesActivity;
import com.pelvorio.kuaima.setup.SetupActivity;
import com.pelvorio.kuaima.setup.ShopInfoActivity;
import com.pelvorio.kuaima.setup.WebPayActivity;
import com.pelvorio.kuaima.setup.app.AppInfoActivity;
import com.pelvorio.kuaima.setup.app.LicenseActivity;
import com.pelvorio.kuaima.setup.app.SwitchShopsActivity;
import com.pelvorio.kuaima.setup.device.CamerasActivity;
import com.pelvorio.kuaima.setup.device.DeviceInfoActivity;
import com.pelvorio.kuaima.setup.device.DoorlogsActivity;
import com.pelvorio.kuaima.setup.device.FunctionSetupActivity;
import com.pelvorio.kuaima.setup.device.KeyboardActivity;
import com.pelvorio.kuaima.setup.device.PrinterActivity;
import com.pelvorio.kuaima.setup.device.PrintersActivity;
import com.pelvorio.kuaima.setup.device.ScannerActivity;
import com.pelvorio.kuaima.setup.device.ScreenActivity;
import com.pelvorio.kuaima.setup.device.ScreensActivity;
import com.pelvorio.kuaima.setup.device.SelfShopActivity;
import com.pelvorio.kuaima.setup.device.TpslPrinterActivity;
import com.pelvorio.kuaima.setup.device.VendingMachineActivity;
import com.pelvorio.kuaima.setup.device.VendingMachineBuyCodeActivity;
import com.pelvorio.kuaima.setup.device.VendingMachinesActivity;
import com.pelvorio.kuaima.setup.device.VoiceActivity;
import com.pelvorio.kuaima.setup.device.WebCameraActivity;
import com.pelvorio.kuaima.setup.device.local_server.EthernetSetupActivity;
import com.pelvorio.kuaima.setup.device.local_server.LocalServerRemoteSetupActivity;
import com.pelvorio.kuaima.setup.device.local_server.WifiSetupActivity;
import com.pelvorio.kuaima.setup.esales.SalesMngt.SalesMngtActivity;
import com.pelvorio.kuaima.setup.esales.SalesMngt.SalesSetupActivity;
import com.pelvorio.kuaima.setup.esales.promotion.PromotionActivity;
import com.pelvorio.kuaima.setup.esales.promotion.PromotionDiscountActivity;
import com.pelvorio.kuaima.setup.esales.promotion.PromotionsActivity;
import com.pelvorio.kuaima.setup.esales.promotion.ProportionActivity;
import com.pelvorio.kuaima.setup.esales.promotion.layouts.PromotionContentInfo;
import com.pelvorio.kuaima.setup.member.ConsumesActivity;
import com.pelvorio.kuaima.setup.member.CreditsActivity;
import com.pelvorio.kuaima.setup.member.MemberActivity;
import com.pelvorio.kuaima.setup.member.MembersActivity;
import com.pelvorio.kuaima.setup.member.ProjectsActivity;
import com.pelvorio.kuaima.setup.member.ScoresActivity;
import com.pelvorio.kuaima.setup.option.MultiSelectionWindow;
import com.pelvorio.kuaima.setup.option.OptionActivity;
import com.pelvorio.kuaima.setup.option.OptionImportableListActivity;
import com.pelvorio.kuaima.setup.option.OptionSelectorActivity;
import com.pelvorio.kuaima.setup.option.OptionsActivity;
import com.pelvorio.kuaima.setup.payment.IncomesActivity;
import com.pelvorio.kuaima.setup.payment.PayMethodsActivity;
import com.pelvorio.kuaima.setup.payment.PaymentsActivity;
import com.pelvorio.kuaima.setup.payment.PayoffMethodActivity;
import com.pelvorio.kuaima.setup.payment.PayoffSetupActivity;
import com.pelvorio.kuaima.setup.payment.WalletActivity;
import com.pelvorio.kuaima.setup.product.CreateProductActivity;
import com.pelvorio.kuaima.setup.product.PageActivity;
import com.pelvorio.kuaima.setup.product.PageSetupActivity;
import com.pelvorio.kuaima.setup.product.ProductIOActivity;
import com.pelvorio.kuaima.setup.product.ProductIOsActivity;
import com.pelvorio.kuaima.setup.product.ProductInfoActivity;
import com.pelvorio.kuaima.setup.product.ProductOptionActivity;
import com.pelvorio.kuaima.setup.product.ProductOptionsActivity;
import com.pelvorio.kuaima.setup.product.ProductOptionsItemActivity;
import com.pelvorio.kuaima.setup.product.ProductPayCodeActivity;
import com.pelvorio.kuaima.setup.rest.RestSetupActivity;
import com.pelvorio.kuaima.setup.staff.UserActivity;
import com.pelvorio.kuaima.setup.staff.UsersActivity;
import com.pelvorio.kuaima.setup.supplier.AppBillActivity;
import com.pelvorio.kuaima.setup.supplier.AppBillsActivity;
import com.pelvorio.kuaima.setup.supplier.BuyCartActivity;
import com.pelvorio.kuaima.setup.supplier.BuyDeviceWindow;
import com.pelvorio.kuaima.setup.supplier.BuyerAddressActivity;
import com.pelvorio.kuaima.setup.supplier.ConfirmOrderActivity;
import com.pelvorio.kuaima.setup.supplier.SupplierActivity;
import com.pelvorio.kuaima.setup.supplier.SuppliersActivity;
import com.pelvorio.kuaima.setup.supplier.VouchersActivity;
import com.pelvorio.kuaima.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KuaimaShouyinApplication extends KuaimaBaseApplication{

	@Override
	protected String getAppName() {
		return getString(R.string.kuaima);
	}

	public KuaimaShouyinApplication() {
		// Passes 3 to the base constructor. theOne is assigned here so the static reference exists
		// as soon as Android instantiates the application, before onCreate runs.
		super(3);

		theOne = this;
	}
	/**
	 * Shared static reference to the running application, set in the constructor and set back to
	 * null in exit(), so code that runs after exit() sees null here.
	 */
	public static KuaimaShouyinApplication theOne;
	/**
	 * Runs once from onCreate. It evaluates a fixed expression with Expression.run and logs three
	 * things: the value returned, the value written into r, and the string from exp_chines_exp.
	 * With ordinary operator precedence the expression is 1+35-2+4+445 = 483. It then checks a
	 * sample barcode and ignores the result.
	 */
	void test()
	{
		// Holder for a second value that Expression.run writes out; it is only read when run
		// returns a non-null result.
		Param<Double> r = new Param<>();
		Double dv = Expression.run("1+(23+4*(2+1))-2+4+(87+2)*5", r);
		if(dv != null) {
			String dv_exp = Expression.exp_chines_exp("1+(23+4*(2+1))-2+4+(87+2)*5");
			Logger.app_log("r:%f,%f, %s", r.get(), dv, dv_exp);
		}

		BarcodeCheck.isValidBarcode("4891028703907");
	}

	@Override
	public String getImgUrl(String image_name)
	{
		// The image name is inserted into the fixed path as is, with no URL encoding, so "a.png"
		// becomes ".../images/a.png".
		return String.format("http://img-host.example/images/%s", image_name);
	}

	@Override
	public void wrapObject(IWebSocketSession session, JSONObject jQuery)
	{
		// Called for outgoing session queries; a null query object is left alone.
		if(jQuery==null)
			return;

		// locationController stays null until startLocation runs with location permission granted,
		// so queries sent before that carry no "lid" field.
		if(locationController != null){
			try {
				jQuery.put("lid", locationController.getLocationInfo());
			} catch (JSONException e) {
				// A failed put is only printed, and the query is still sent without the location.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends rpc 70 and always calls the waiter exactly once: with null if the request fails or the
	 * status is nonzero (after a toast), otherwise with a filled WalletInfo. Reply layout: r[2] to
	 * r[4] hold the total, Alipay and WeChat balances; r[5] to r[7] hold the available amounts.
	 */
	public void getWalletInfo(Waiter.IWaitListener<WalletInfo> waiter, Context context)
	{
		session.rpc(70, 0, new IResponse() {
			@Override
			public void onResponse(boolean ok, Object[] r) {
				if (!ok || (r == null)) {
					NetApp.toast("请求失败！");
					waiter.onResult(null);
					return;
				}

				int status = ((Integer) r[0]);
				if (status != 0) {
					NetApp.toast(r[1].toString());
					waiter.onResult(null);
					return;
				}

				WalletInfo wi = new WalletInfo();
				wi.balance = Api.getNumber(r[2]);
				wi.ali_balance = Api.getNumber(r[3]);
				wi.wx_balance = Api.getNumber(r[4]);
				// Only replies longer than 5 elements carry the available amounts. A reply of
				// length 5 leaves all three available fields at their 0.0 defaults.
				if(r.length>5) {
					wi.balance_available = Api.getNumber(r[5]);
					wi.ali_available = Api.getNumber(r[6]);
					wi.wx_available = Api.getNumber(r[7]);
				}

				waiter.onResult(wi);
			}
		}, context);
	}
	/**
	 * Inner (non-static) class, so each instance holds a reference to the application. Every field
	 * starts at 0.0, which is what callers see when the server omits a value.
	 */
	public class WalletInfo
	{
		public Double balance_available = 0.0;	//客户可用余额

		public Double balance = 0.0;			//总余额
		public Double ali_balance = 0.0;		//其中支付宝余额
		public Double wx_balance = 0.0;			//其中微信余额

		public Double wx_available = 0.0;		//其中微信可用余额
		public Double ali_available = 0.0;		//其中支付宝可用余额
	}

	public  ShouyinDevices getShouyinDevices(){ return devices; }
	/**
	 * The single device manager for the app. getShouyinDevices, getPhoneDevices and getDevices all
	 * return this same object. The anonymous subclass forwards scan and availability checks to the
	 * application and answers Bluetooth pairing questions from the device info stored for each
	 * name and address.
	 */
	ShouyinDevices devices = new ShouyinDevices(this){

		@Override
		protected boolean onBarcodeScanned(InputerControl ic, String barcode) {
			return KuaimaShouyinApplication.this.onBarcodeScanned(ic, barcode);
		}

		@Override
		public boolean isDeviceAvailable(int adapterType, BluetoothDevice device, UsbDevice usbDevice) {
			return KuaimaShouyinApplication.this.isDeviceAvailable(adapterType, device, usbDevice);
		}

		@Override public String getDevicePin(BluetoothDevice device)
		{
			// The PIN is element 0 of the stored device info array.
			JSONArray jDevice = KuaimaShouyinApplication.this.getDeviceInfo(device.getName(), device.getAddress());
			if(jDevice != null){
				try{
					return jDevice.getString(0);
				}catch(JSONException e){e.printStackTrace();}
			}

			// Fallback when no info is stored for the device or element 0 cannot be read as a
			// string.
			return "0000";
		}

		@Override public boolean isSSPInsecure(BluetoothDevice device)
		{
			// Reads element 2 of the same device info array that getDevicePin uses, but only when
			// the array has more than two entries.
			JSONArray jDevice = KuaimaBaseApplication.theOne.getDeviceInfo(device.getName(), device.getAddress());
			if(jDevice != null){
				try{
					if(jDevice.length() > 2)
						return jDevice.getBoolean(2);
				}catch(JSONException e){e.printStackTrace();}
			}

			// Default when no info is stored or element 2 is missing; for example ["1234", x] has
			// length 2 and so gives true.
			return true;
		}
	};

	@Override
	public LocalDevices getDevices() {
		return getShouyinDevices();
	}

	@Override protected boolean onLoginFailed(){
		// Asks the session to reconnect before showing the offline screen, so the connection keeps
		// retrying while that screen is visible.
		session.reconnect();

		startNewActivity(getOfflineActivity());
		return true;
	}


	@Override
	protected boolean onLoginOK() {
		// Location tracking starts before the base login handling, so wrapObject can attach
		// location data to later queries.
		startLocation();
		return super.onLoginOK();
	}

	@Override
	public Class<?> getOfflineActivity() {
		return LocalServerOfflineActivity.class;
	}

	@Override
	public void startLocation()
	{
		// Does nothing without location permission. The controller is created once and reused, but
		// start() is called on every invocation.
		if(Api.isLocationPermissionGranted(this)) {
			if (locationController == null)
				locationController = new LocationController(this, LocationController.COOR_TYPE.COOR_TYPE_BMAP);

			locationController.start();
		}
	}
	/**
	 * Read by wrapObject and startLocation; null until permission has been granted and
	 * startLocation has run.
	 */
	public LocationController locationController;

	@Override public boolean isNeedKeepAlive(WebSocketSessionConnection connection)
	{
		// Keep-alive is required if the base class requires it, if a service instance exists, or
		// if a scanner or keyboard adapter is configured (adapter type other than NONE). Otherwise
		// it returns false.
		if(super.isNeedKeepAlive(connection))
			return true;

		if(theService != null)
			return true;

		if(theOne.getDevices().scanner.adapter_type != AdapterInfo.ADAPTER_TYPE.NONE)
			return true;
		if(theOne.getDevices().keyboard.adapter_type != AdapterInfo.ADAPTER_TYPE.NONE)
			return true;

		return false;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs the test routine on every application start, after base initialization.
		test();
	}

	public ShouyinDevices getPhoneDevices()
	{
		return devices;
	}

	/**
	 * Deletes the server-side variable for this printer. Only after ok plus status 0 does it
	 * remove the local system path, drop the printer control and post callback.ok to the main
	 * thread. On failure, callback.failed is called directly from the response handler with the
	 * server message when ok is true, or with a network error text otherwise.
	 */
	public void deletePrinterVar(int printer_id, final IOKFAILED callback)
	{
		String printer_name = getPrinterVarPath(printer_id);
		removeSysVar(printer_name, new IResponseContext()
		{
			@Override public void onResponse(boolean ok, Object[] jResult) {
				if (ok && (int) jResult[0] == 0) {
					String printer_var_path = getPrinterVarPath(printer_id);
					// The path removal is passed a null callback, so its own outcome is not
					// reported.
					removeSysPath(printer_var_path, null);
					getPhoneDevices().removePrinterControl(printer_id);

					if(callback != null)
					{
						MainThread.run(getContext(), new Runnable() {
							@Override
							public void run() {
								callback.ok();
							}
						});
					}
				}else{
					if(callback != null){
						if(ok)
							callback.failed(jResult[1].toString());
						else
							callback.failed("网络请求失败!");
					}
				}
			}

			@Override
			public Context getContext() {
				return KuaimaShouyinApplication.this;
			}
		});
	}

	/**
	 * Looks up one named setting under this printer's variable path and passes default_value
	 * through to getVar.
	 */
	public<T> T getPrinterVar(int printer_id, String printer_var_var, T default_value)
	{
		String printer_bluetooth_var_path = getPrinterVarPath(printer_id);
		return getVar(printer_bluetooth_var_path, printer_var_var, default_value);
	}

	String getPrinterVarPath(int printer_id)
	{
		// Builds the variable path for a printer; for example, printer 3 gives
		// "app.kuaima.printer_3".
		return String.format("%s.printer_%d", "app.kuaima", printer_id);
	}

	/**
	 * Probes IDs 0 to 9 with getSysPath and returns, in ascending order, those that have a stored
	 * path. A printer with ID 10 or higher is never listed, and the result is empty when nothing
	 * is stored.
	 */
	public List<Integer> getPrinterIDs()
	{
		List<Integer> printer_ids = new ArrayList<>();
		for(int i=0;i<10;i++){
			Object o = KuaimaShouyinApplication.this.getSysPath(KuaimaShouyinApplication.this.getPrinterVarPath(i), null, false);
			if(o != null)
				printer_ids.add(i);
		}

		return printer_ids;
	}

	@Override
	public Class<?> getLoginActivity() {
		return LoginActivity.class;
	}

	@Override
	public Class<?> getMainActivity()
	{
		// Admin path: block mode 2 with an attest status other than 10 leads to the attest screen.
		// A logged-in shop with business category 0 leads to shop info. Zero or fewer days left
		// leads to the licence screen. Otherwise the main screen opens. Example: admin, block mode
		// 0, logged in, category 5, 0 days left gives LicenseActivity.
		if(KuaimaBaseApplication.theOne.is_admin)
		{
			if(KuaimaBaseApplication.theOne.app_block_mode == 2){
				if (KuaimaBaseApplication.theOne.admin_attest_status != 10)
					return AttestInfoActivity.class;
			}

			if(KuaimaBaseApplication.theOne.hasLogin()) {
				if (KuaimaBaseApplication.theOne.getBussinessCate(0) == 0)
					return ShopInfoActivity.class;
			}

			if(KuaimaBaseApplication.theOne.getDaysOfAppWillExpire() <= 0)
				return getLicenseActivity();
			else
				return MainActivity.class;
		}
		else {
			// Non-admin devices get the same attestation gate; after that, device role 11 opens
			// the order screen and any other role falls through to RunActivity.
			if((KuaimaBaseApplication.theOne.app_block_mode == 2) && (KuaimaBaseApplication.theOne.admin_attest_status != 10))
				return AttestInfoActivity.class;

			if(dvc_role == 11)
				return com.pelvorio.kuaima.activity.OrderActivity.class;
		}

		return RunActivity.class;
	}

	public void showProduct(NavigateActivity activity, JSONObject res)
	{
		try{
			// Builds an action string for the activity stack; product_id 7 gives
			// "product_info?product_id=7&pdt_info=" followed by the URL-encoded JSON. If
			// product_id is missing, a JSONException is thrown and nothing is shown.
			String info = String.format("product_info?product_id=%d&pdt_info=%s", res.getInt("product_id"), Api.toURLEncoded(res.toString()));
			activity.getStack().doAction(info, activity);
		}catch (JSONException e){
			e.printStackTrace();
		}
	}

	@Override
	public void exit() {
		// The static reference is cleared before the base exit runs.
		theOne = null;
        super.exit();
	}

	@Override
	public boolean setAppInfo(JSONObject app_info) {
		// If the base class rejects the app info, no printers are set up and false is returned.
		if(!super.setAppInfo(app_info))
			return false;

		// Recreates a printer control for each stored printer ID from its saved Bluetooth name and
		// IP. Both default to an empty string when not stored.
		List<Integer> ids = getPrinterIDs();
		for(Integer i:ids){
			int printer_id = i;
			final String bluetooth_name = getPrinterVar(printer_id, "bluetooth_name", "");
			final String printer_ip = getPrinterVar(printer_id, "printer_ip", "");
			getPhoneDevices().createPrinterIfNotExists(printer_id, bluetooth_name, printer_ip);
		}

        {
            String adapter_type = KuaimaBaseApplication.theOne.getPrinterTpslVar("adapter_type", "");
            final String bluetooth_name = KuaimaBaseApplication.theOne.getPrinterTpslVar("bluetooth_name", "");
            final String printer_ip = KuaimaBaseApplication.theOne.getPrinterTpslVar("printer_ip", "");
            // The POS printer is created only when the TPSL settings contain an adapter type; the
            // Bluetooth name and IP are passed even when they are empty.
            if(!Api.isNullOrEmpty(adapter_type)){
                getShouyinDevices().createPosPrinter(bluetooth_name, printer_ip);
            }
        }
		return true;
	}

	public boolean showProductByBarcode(String barcode, final int page_id, final NavigateActivity activity)
	{
		// Checks the local menu first and shows the product at once when it is found. Otherwise it
		// asks the server. Both paths return true, even though the server result arrives later
		// through the callback.
		JSONObject jPdt = KuaimaBaseApplication.theOne.menu.findProductByBarcode(barcode);
		if(jPdt != null){
			showProduct(activity, jPdt);
			return true;
		}

		KuaimaBaseApplication.theOne.findProductByBarcode(barcode, new IResponse()
		{
			@Override
			public void onResponse(boolean ok, Object[] jResult) {
				// On a failed request the message is taken from jResult[0] when present, with a
				// generic text otherwise.
				if(!ok) {
					String err_msg = "请求失败";
					if(jResult != null&&(jResult.length>0))
						err_msg = jResult[0].toString();
					activity.toast(err_msg);
					return;
				}

				int status = ((int) jResult[0]);
				if(status != 0){
					NetApp.toast(jResult[1].toString());
					return;
				}

				// On status 0, jResult[1] is an object whose "new_product" entry, when present,
				// pre-fills the create-product screen for the given page.
				JSONObject jRes = (JSONObject)jResult[1];
				JSONObject jPdt = jRes.optJSONObject("new_product");
				// optJSONObject already returns null for a JSON null value; the extra comparison
				// adds a second guard.
				if(jPdt != null && (jPdt != JSONObject.NULL)) {
					KuaimaShouyinApplication.this.importProduct(page_id, jPdt, activity, 0);
					return;
				}

                // When the server knows no product for the barcode, the user may create one. The
                // new product gets the barcode, status 1, category 1 and the page ID.
                activity.confirm("条码未识别，是否手动添加商品?", new IOK() {
                    @Override
                    public void onOK() {
                        try{
                            JSONObject jPdt = new JSONObject();
                            jPdt.put("product_barcode", barcode);
                            jPdt.put("product_status", 1);
                            jPdt.put("product_cate", 1);

                            jPdt.put("page_id", page_id);
                            KuaimaShouyinApplication.this.importProduct(page_id, jPdt, activity, 0);
                        }catch (JSONException e){
                            e.printStackTrace();
                        }

                    }
                });
			}
		}, activity, true);
		return true;
	}

    public void printPriceLabels(int ids_from, int count, final BaseActivity activity){
        // Sends rpc 87 with the starting ID and the count under "id". A successful reply carries a
        // JSON array of PNG URLs to print.
        session.rpc(87, ids_from, new Object[][]{{"id", count}}, new IResponse() {
            @Override public void onResponse(boolean ok, final Object[] jResult)
            {
                if(!ok) {
                    activity.alert("打印失败！");
                    return;
                }

                int status = (int)jResult[0];
                if(status != 0){
                    activity.alert((String) jResult[1]);
                    return;
                }

                final JSONArray png_urls = (JSONArray)jResult[1];

                // Printing runs on a separate thread, so the response callback returns without
                // waiting for the print job. Results are reported through NetApp.toast from that
                // thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
						KuaimaShouyinApplication.this.getShouyinDevices().printer_pos.printRemoteBitmaps(activity, png_urls, new IOKFAILED() {
                            public void ok() {NetApp.toast("打印价签成功！");
                            }
                            public void failed(String error) {
                                NetApp.toast(error);
                            }
                        });
                    }
                }).start();
            }
        }, activity);
    }

	@Override
	public Class<?> getRegistActivity() {
		return RegistActivity.class;
	}

	@Override
	public Class<?> getLicenseActivity() {
		return LicenseActivity.class;
	}

	@Override
	public void onOrderComplete(UserOrder order)
	{
		// For each stored printer whose "auto_print" setting is "on" (default "off"), prints the
		// order's bill with mode 3. Printers that have no control or are not installed are
		// skipped. Errors are toasted and success is silent.
		List<Integer> ids = getPrinterIDs();
		for(Integer i:ids){
			final int printer_id = i;
			String auto_print = getPrinterVar(printer_id, "auto_print", "off");
			if(auto_print.equals("on")){
				PrinterControl printer = KuaimaShouyinApplication.theOne.getPhoneDevices().findPrinterControl(printer_id);
				if((printer!=null)&&printer.hasInstalled())
					printBill(printer, order.getAgr_id(), 3, new IOKFAILED() {
						@Override
						public void failed(String error) {
							NetApp.toast(error);
						}

						@Override
						public void ok() {

						}
					});
			}
		}
	}

	/**
	 * Chooses the payment route from bill_create_by. "alipay_wap" opens a web payment page built
	 * from device_buy_url_fmt, filled with the current time in milliseconds, the bill number, the
	 * subject and the amount. "weixin_app" fetches WeChat pay parameters with rpc 109. Any other
	 * value is toasted and returns false.
	 */
	public boolean payOrder(JSONObject jOrder, final IOKFAILED callback, final NavigateActivity context)
	{
		Bundle b = new Bundle();

		try{
			final String create_by = jOrder.getString("bill_create_by");
			final String bill_no = jOrder.getString("bill_no");
			if(create_by.equals("alipay_wap")) {
				b.putString("url", String.format(KuaimaBaseApplication.theOne.device_buy_url_fmt, (new Date()).getTime(), bill_no, jOrder.getString("bill_subject"), jOrder.getString("bill_amount")));
				context.Goto(WebPayActivity.class, false, b, R.layout.activity_web);
			}
			else if(create_by.equals("weixin_app"))
			{
				session.rpc(109, 0, new Object[][]{{"bill_no", bill_no}}, new IResponse() {
					@Override
					public void onResponse(boolean ok, Object[] jResult) {
						if(!ok || (jResult==null)) {
							callback.failed("请求失败！");
							return;
						}

						int status = ((int) jResult[0]);
						// A nonzero status is only toasted here; callback.failed is used only for
						// a failed request.
						if(status != 0){
							NetApp.toast(jResult[1].toString());
							return;
						}

						final JSONObject payInfo = ((JSONObject) jResult[1]);
						// The WeChat payment is started on the main thread because the rpc reply
						// arrives on the response thread.
						MainThread.run(context, new Runnable() {
							public void run() {
								startWXPay(payInfo, callback, context);
							}
						});
					}
				}, this);
			}
			else{
				toast("invaid order create by:" + create_by);
				return false;
			}
		}catch(JSONException e){e.printStackTrace();}
		return true;
	}

	public void startWXPay(JSONObject payInfo, final IOKFAILED callback, NavigateActivity context)
	{
		// Without QUERY_ALL_PACKAGES the method requests it with request code 19, shows a toast
		// and returns. Payment does not resume on its own, so the caller must start it again after
		// the permission is granted.
		if(!Api.checkSelfPermissions(context, new String[]{"android.permission.QUERY_ALL_PACKAGES"})){
			ActivityCompat.requestPermissions(context, new String[]{"android.permission.QUERY_ALL_PACKAGES"}, 19);
			toast("请先授权微信访问权限");
			return;
		}

		boolean ok = WXPayEntryActivity.wxPay(payInfo, new IResponse()
		{
			@Override public void onResponse(boolean ok, Object[] r) {
				if(!ok){
					callback.failed("支付失败！");
					return;
				}

				// r[0] is the WeChat result code: 0 means paid and calls ok; any other code passes
				// r[1] to failed.
				int errCode = (int)r[0];
				if(errCode == 0)
					callback.ok();
				else if(-2 == errCode)
					callback.failed(r[1].toString());
				else
					callback.failed(r[1].toString());
			}

		});

		// wxPay returning false means the payment request could not be launched at all; the
		// callback is then not invoked.
		if(!ok)
			toast("启动支付失败！");

	}

	public void importProduct(int page_id, JSONObject pdt_info, BaseActivity activity, int code)
	{
		// Serializes the JSON and delegates to the string overload.
		importProduct(page_id, pdt_info.toString(), activity, code);
	}
	public void importProduct(int page_id, String pdt_info_str, BaseActivity activity, int code)
	{
		Bundle b = new Bundle();
		// Product ID "0" opens the create screen for a new product; the page ID is passed as a
		// decimal string and code is passed through to Goto.
		b.putString("product_id", "0");
		b.putString("page_id", String.format("%d", page_id));
		b.putString("pdt_info", pdt_info_str);
		activity.Goto(CreateProductActivity.class, false, b, code);
	}

	public void shareTo(int rcmd_cate, final int rcmd_type, int param_id, final BaseActivity activity)
	{
		// Sends rpc 57 with a flat key/value array. A failed request is dropped without any
		// message.
		session.rpc(57, 0, new Object[]{"rcmd_cate", rcmd_cate, "rcmd_type", rcmd_type, "param_id", param_id}, new IResponse() {
			@Override public void onResponse(boolean ok, Object[] jResult)
			{
				if(!ok)
					return;

				int status = (int)jResult[0];
				if(status != 0){
					NetApp.toast((String)jResult[1]);
					return;
				}

				// Fallback share ID: "share_" followed by a 14-digit timestamp from the current
				// time.
				String def_share_guid = "share_" + Api.datetime.formatDatetime(new Date(), "yyyyMMddHHmmss");
				String def_share_url = "";
				String def_share_title = "";
				String def_share_content = "";
				String def_share_img_url = null;
				try{
					JSONObject jRcmd = (JSONObject)jResult[1];
					String share_guid = jRcmd.has("share_guid") ? jRcmd.optString("share_guid") : def_share_guid;
					final String share_url = jRcmd.has("share_url") ? jRcmd.getString("share_url") : def_share_url;
					final String share_title = jRcmd.has("share_title") ? jRcmd.getString("share_title") : def_share_title;
					final String share_content = jRcmd.has("share_content") ? jRcmd.getString("share_content") : def_share_content;
					// A present share_img_url is turned into a string through Api.ifNull with an
					// empty fallback. An absent one stays null, and doShare treats both null and
					// empty as "no image".
					final String share_img_url = jRcmd.has("share_img_url") ? Api.ifNull(jRcmd.get("share_img_url"), "").toString() : def_share_img_url;
					final String share_guid2 = share_guid;
					doShare(share_guid2, share_url, share_title, share_content, share_img_url, rcmd_type);
				}catch(JSONException e){e.printStackTrace();}
			}
		}, activity);
	}

	void doShare(final String share_guid, final String share_url, final String share_title, final String share_content, final String url, final int rcmd_type)
	{
		final KuaimaShouyinApplication app = theOne;
		// With no image URL the page is shared at once with a null thumbnail, skipping the
		// download.
		if(Api.isNullOrEmpty(url)){ app.shareWeb(share_guid, share_url, share_title, share_content, null, rcmd_type);return; }


		// The image is downloaded off the main thread because Android does not allow network
		// access there. The stream is closed in finally, even if decoding fails.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final InputStream in = HttpHelper.http_download(url, null, null);
				if(in == null){
					NetApp.toast("获取图片失败！");
					return;
				}
				final Bitmap bmp;
				try {
					bmp = BitmapFactory.decodeStream(in);
				} finally {
					try { in.close(); } catch (IOException e) { e.printStackTrace(); }
				}
				// If the download fails or the bytes do not decode to a bitmap, a toast is shown
				// and nothing is shared.
				if(bmp == null){
					NetApp.toast("加载图片失败！");
					return;
				}

				// shareWeb is called back on the main thread with the decoded thumbnail.
				MainThread.run(app, new Runnable() {
					public void run() { app.shareWeb(share_guid, share_url, share_title, share_content, bmp, rcmd_type); }
				});
			}
		}).start();
	}

	//分享网页到微信
	public boolean shareWeb(String share_guid, String share_url, String share_title, String share_content, Bitmap share_img, int rcmd_type)
	{
		//rcmd_type：1---微信好友分享，2--微信朋友圈分享
		String APP_ID="YOUR_WECHAT_APP_ID";
		IWXAPI api = WXAPIFactory.createWXAPI(this, APP_ID);
		// Sharing requires the WeChat app; when it is missing, a toast is shown and false is
		// returned before any message is built.
		if(!api.isWXAppInstalled()){
			toast("您还没有安装微信！");
			return false;
		}

	    WXWebpageObject webpage = new WXWebpageObject();
	    webpage.webpageUrl = share_url;
	    WXMediaMessage msg = new WXMediaMessage(webpage);
	    msg.title = share_title;
	    msg.description = share_content;
	    msg.setThumbImage(share_img);

	    SendMessageToWX.Req req = new SendMessageToWX.Req();
	    // The transaction string identifies this request so that the WeChat reply can be matched
	    // to it.
	    req.transaction = share_guid;
	    req.message = msg;
        // Only types 1 (chat) and 2 (timeline) are accepted; any other value shows a toast and
        // returns false without sending.
        if(rcmd_type == 1)
            req.scene = SendMessageToWX.Req.WXSceneSession;
        else if(rcmd_type ==2)
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        else{
            toast("分享类型无效！");
            return false;
        }

	    // Returns true only if WeChat accepted the request for sending.
	    boolean ok = api.sendReq(req);
	    if(!ok){
            toast("请求分享失败！");
            return false;
        }

	    return true;
	}

	/**
	 * Writes one named setting under this printer's variable path and passes the callback through
	 * to setVar.
	 */
	public void setPrinterVar(int printer_id, String var, String value, IOKFAILED callback)
	{
		String printer_bluetooth_var_path = getPrinterVarPath(printer_id);
		setVar(printer_bluetooth_var_path, var, value, callback);
	}

	@Override
	protected boolean registActions()
	{
		// Popup actions backed by layout resources, registered with the "popup" mode.
		activityStack.registAction("login_method", R.layout.popup_login_method, "popup");
		activityStack.registAction("share_weixin", R.layout.popup_share_weixin, "popup");
		activityStack.registAction("pay_method", R.layout.popup_pay_method, "popup");
		activityStack.registAction("buy_product", BuyProductWindow.class, "popup");
		activityStack.registAction("kuaima_id", R.layout.popup_kuaima_id, "popup");

		// instantiates the popup window classes only when fakeValue() > 2
		if(fakeValue() > 2){
			Object[] windows = new Object[]{
				new BuyDeviceWindow(null, null), new MultiSelectionWindow(null, null), new SingleSelectionWindow(null, null)
			};
		}

		// Each row is a name, a class and an optional mode. Rows with three entries are registered
		// with that mode (such as "popup" or "goback"); rows with two use the default two-argument
		// registration.
		Object[][] av = new Object[][]{
			{"buy_device", BuyDeviceWindow.class, "popup"},
			{"single_select_window", SingleSelectionWindow.class, "popup"},
			{"multi_select_window", MultiSelectionWindow.class, "popup"},
			{"main", RunActivity.class, "goback"},

			{"dinner_tables", DinnerTablesActivity.class},
			{"setup", SetupActivity.class},
			{"promotions", PromotionsActivity.class},
			{"promotion", PromotionActivity.class},
			{"proportion", ProportionActivity.class},
			{"members", MembersActivity.class},
			{"member", MemberActivity.class},
			{"suppliers", SuppliersActivity.class},
			{"supplier", SupplierActivity.class},
			{"projects", ProjectsActivity.class},
			{"credits", CreditsActivity.class},
			{"scores", ScoresActivity.class},
			{"consumes", ConsumesActivity.class},
			{"comments", CommentsActivity.class},
			{"image_view", ImageViewActivity.class},
			{"bills_mngt", BillsMngtActivity.class},
			{"bills_search", BillsSearchActivity.class},
			{"shop_info", ShopInfoActivity.class},
			{"attest_info", AttestInfoActivity.class},
			{"device_info", DeviceInfoActivity.class},
			{"function_setup", FunctionSetupActivity.class},
			{"buyer_address", BuyerAddressActivity.class},
			{"share_menu", ShareMenuActivity.class},
			{"share_app", ShareAppActivity.class},
			{"app_info", AppInfoActivity.class},
			{"app_bills", AppBillsActivity.class},
			{"app_bill", AppBillActivity.class},
			{"date", SelectDateActivity.class},
			{"sales", RunActivity.class},
			{"product_paycode", ProductPayCodeActivity.class},
			{"payments", PaymentsActivity.class},
			{"incomes", IncomesActivity.class},
			{"pay_methods", PayMethodsActivity.class},
			{"payoff_setup", PayoffSetupActivity.class},
			{"payoff", PayoffMethodActivity.class},
			{"buy", com.pelvorio.kuaima.main.RunActivity.class},
			{"web", WebActivity.class},
			{"users", UsersActivity.class},
			{"user", UserActivity.class},
			{"page", PageActivity.class},
			{"page_setup", PageSetupActivity.class},
			{"product", CreateProductActivity.class},
			{"product_info", ProductInfoActivity.class},
			{"product_options", ProductOptionsActivity.class},
			{"product_option", ProductOptionActivity.class},
			{"product_options_item", ProductOptionsItemActivity.class},
			{"product_ios", ProductIOsActivity.class},
			{"product_io", ProductIOActivity.class},
			{"options", OptionsActivity.class},
			{"option", OptionActivity.class},
			{"option_import_list", OptionImportableListActivity.class},
			{"option_selector", OptionSelectorActivity.class},
			{"input_or_select", InputOrSelectActivity.class},

			{"main", com.pelvorio.kuaima.main.RunActivity.class},
			{"loginUser", LoginActivity.class},
			{"regist", RegistActivity.class},
			{"forgot", ForgotActivity.class},
			{"destroy", DestroyActivity.class},
			{"change_password", ChangePasswordActivity.class},
			{"logout", LogoutActivity.class},
			{"license", LicenseActivity.class},
			{"scanner", ScannerActivity.class},
			{"keyboard", KeyboardActivity.class},
			{"screens", ScreensActivity.class},
			{"screen", ScreenActivity.class},
			{"self_shop", SelfShopActivity.class},
			{"printers", PrintersActivity.class},
			{"printer", PrinterActivity.class},
			{"printer_tpsl", TpslPrinterActivity.class},
			{"voice", VoiceActivity.class},

			{"product_list", ProductListActivity.class},
			{"details", ProductDetailsActivity.class},
			{"buy_cart", BuyCartActivity.class},
			{"confirm_order", ConfirmOrderActivity.class},
			{"mine", MineActivity.class},
			{"history_orders", HistoryOrdersActivity.class},
			{"favorites", FavoritesActivity.class},
			{"vouchers", VouchersActivity.class},
			{"profile", ProfileActivity.class},
			{"addresses", AddressesActivity.class},
			{"address", AddressActivity.class},
			{"check", SelectActivity.class},
			{"input", InputActivity.class},
			{"capture", CaptureActivity.class},
			{"slider", SliderActivity.class},
			{"delivery", DeliveryActivity.class},
			{"comment", CommentActivity.class},
			{"wallet", WalletActivity.class},

			{"e-sales", SalesSetupActivity.class},
			{"sales_mngt", SalesMngtActivity.class},
			{"promotions", PromotionsActivity.class},
			{"cameras", CamerasActivity.class},
			{"web_camera", WebCameraActivity.class},
			{"door_logs", DoorlogsActivity.class},
			{"switch_shops", SwitchShopsActivity.class},
            {"vending_machines", VendingMachinesActivity.class},
            {"vending_machine", VendingMachineActivity.class},
            {"vending_machine_buy_code", VendingMachineBuyCodeActivity.class},


			{"baidu_map", BaiduMapActivity.class},
			{"local_server", LocalServerRemoteSetupActivity.class},
			{"server_setup", ServerSetupActivity.class},
			{"wifi_setup", WifiSetupActivity.class},
			{"ethernet_setup", EthernetSetupActivity.class},
			{"rest_setup", RestSetupActivity.class},

			{"promt_content", PromotionContentInfo.class},
			{"promt_discount", PromotionDiscountActivity.class},
		};

		// Dispatches on row length, so a row with any length other than 3 is registered without a
		// mode.
		for(Object[] os:av){
			if(os.length == 3)
				activityStack.registAction((String)os[0], os[1], (String)os[2]);
			else
				activityStack.registAction((String)os[0], os[1]);
		}

		return true;
	}

	@Override
	PrinterControl[] getPrinterControls(){
		List<Integer> ids = getPrinterIDs();
		PrinterControl[] contorls = new PrinterControl[ids.size()];

		int i=0;
		for(Integer pid:ids){
			PrinterControl printer = KuaimaShouyinApplication.theOne.getPhoneDevices().findPrinterControl(pid);
			if (printer != null) {
				contorls[i] = printer;
				i++;
			}
		}

		return contorls;
	}

	@Override
	public void setLocalServer(Object o) {
		// After the base class stores the local server, its box info is passed to the remote box
		// control. Each link in that chain is null-checked, so a missing part just skips the
		// update.
		super.setLocalServer(o);
		if(local_server != null) {
			if(local_server.dvc_info != null) {
				ShouyinDevices devices = getShouyinDevices();
				if(devices != null) {
					if (devices.remote_box_control != null) {
						devices.remote_box_control.setBoxInfo(local_server.dvc_info.box_info);
					}
				}
			}
		}
	}

	public JSONArray getAttachTypes()
	{
		// Converts the name pairs of the product attach types into a JSON array.
		return JSONHelper.toJsonArraysByPairs(Const.PRODUCT_ATTACH_TYPE.names);
	}

	@Override
	public int getStartupLayout()
	{
		// Layout resource used for the startup screen.
		return  R.layout.activity_startup;
	}
}
