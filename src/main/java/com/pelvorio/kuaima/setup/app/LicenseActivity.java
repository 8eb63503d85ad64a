/*
 * Shows the software-service screen: the license expiry date, any unpaid service bills, an
 * optional voucher discount, and a pay-method popup that starts either a WeChat app payment or a
 * web payment page. All displayed state comes from the shared KuaimaBaseApplication.theOne.
 * refresh(true) asks it to reload app info and then calls refresh(false), which only copies the
 * cached orders, voucher amount and valid date into the views. Payment, deletion and data-change
 * callbacks all end in refresh(true), so the screen follows the server. The exit menu logs out and
 * closes every activity.
 */
package com.pelvorio.kuaima.setup.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvorio.comm.app.MyDialog;
import com.pelvorio.comm.app.NetApp;
import com.pelvorio.comm.service.MainThread;
import com.pelvorio.comm.session.IResponse;
import com.pelvorio.comm.session.IResponseContext;
import com.pelvorio.comm.ui.activity.BannerView;
import com.pelvorio.comm.ui.activity.BaseActivity;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.ui.window.BasePopupWindow;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IOK;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;
import com.pelvorio.kuaima.control.KuaimaShouyinApplication;
import com.pelvorio.kuaima.setup.WebPayActivity;
import com.pelvorio.kuaima.setup.adapter.BillAdapter;
import com.pelvorio.kuaima.wxapi.WXPayEntryActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LicenseActivity extends NavigateActivity {
	
	boolean mLoaded = false;
	boolean mTimeout = false;
	
	TextView license = null;
    BaseAdapter adapter = null;
    /**
     * Holds only the orders waiting for payment, and refresh(false) swaps in a new array on every
     * pass; the adapter still shows the new array because its getBills returns the field's current
     * value.
     */
    JSONArray wait_pay_bills = new JSONArray();

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView (R.layout.activity_license);
		license = (TextView) findViewById(R.id.license);
		
		setTitle("软件服务");
        set(R.id.tv_license_desc, KuaimaBaseApplication.theOne.app_buy_desc);
        
        adapter = new BillAdapter(this) {
			@Override
			public JSONArray getBills() {
				return wait_pay_bills;
			}
        };
        ((ListView)findViewById(R.id.listview)).setAdapter(adapter);
		
		// Forces a reload of app info on creation; onStart then renders whatever is already
		// cached, and the reload's ok callback renders again once fresh data arrives.
		refresh(true);
	}
	
	void addPayOrder(String pay_method) {
		// 申请权限
		if(!Api.checkSelfPermissions(this, new String[]{"android.permission.QUERY_ALL_PACKAGES"})) {
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.QUERY_ALL_PACKAGES"}, 19);
			toast("请先授权微信访问权限");
			return;
		}
		
		// The checkbox value is read for both paths but only the web path consults it; the WeChat
		// request below always sends the valid voucher ids.
		int use_voucher = (Integer) get(R.id.cb_use_voucher);
		
		if (pay_method.equals("weixin_app")) {
			JSONObject jsession = new JSONObject();
			try {
				jsession.put("pay_method", pay_method);
				jsession.put("use_voucher_ids", KuaimaBaseApplication.theOne.getValidVoucherIds());
			
				// The reply carries an error number in rets[0] and, in rets[1], either the error
				// text or the JSONObject of payment parameters handed to WXPayEntryActivity.wxPay.
				rpc(43, 1, jsession, new IResponse() {

					@Override
					public void onResponse(boolean ok, Object[] rets) {
						if (ok == false || rets == null) {
							toast("请求失败！");
							return;
						}
						
						int errno = (Integer) rets[0];
						if (errno != 0) {
							toast(rets[1].toString());
							return;
						}
						
						// Launching WeChat pay and showing its result dialogs are done through
						// MainThread.run with this activity.
						MainThread.run(LicenseActivity.this, new Runnable () {
			
							@Override
							public void run() {
								// When wxPay returns false the payment could not be started and
								// only a toast is shown; otherwise the outcome arrives in the
								// nested callback.
								if (WXPayEntryActivity.wxPay((JSONObject)rets[1], new IResponse() {
			
									@Override
									public void onResponse(boolean ok, Object[] rets) {
										if (ok == false) {
											toast("支付失败！");
											return;
										}

						                int errno = (Integer) rets[0];
						                // Error number 0 means success and -2 only gets a toast,
						                // while every other error is shown in a dialog. In each
						                // case the screen is reloaded: at once for -2, and after
						                // the dialog is confirmed otherwise.
						                if (errno == 0) {
						                	alert("支付成功！", new IOK() {
		    									@Override
		    									public void onOK() {
		    										refresh(true);
		    									}
			                				});
						                } else if (-2 == errno){
						                	toast(rets[1].toString());
						                	refresh(true);
						                } else {
						                	alert(rets[1].toString(), new IOK() {
		    									@Override
		    									public void onOK() {
		    										refresh(true);
		    									}
			                				});
						                }
									}
			            		})) {
			            		} else {
			            			toast("启动支付失败！");
			            		}
							}
						});
					}
					
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			Bundle data = new Bundle();
			
			// Other methods open the configured purchase URL in WebPayActivity. The voucher branch
			// appends with '&' and reads total_fee from this URL, so that parameter must be
			// present whenever vouchers are used.
			String url = KuaimaBaseApplication.theOne.app_buy_url;
			if (use_voucher == 1) {
				JSONArray validIds = KuaimaBaseApplication.theOne.getValidVoucherIds();
				url += String.format("&use_voucher_ids=%s", Api.toURLEncoded(validIds.toString()));
				
				// 根据抵用券总额，更新url中的total_fee
				String total_fee = Api.getQueryItem(url, "total_fee");
				double fee = Double.valueOf(total_fee) - KuaimaBaseApplication.theOne.getValidVoucherAmount();
				total_fee = "total_fee=" + total_fee;
				String a_total_fee = total_fee.replace(total_fee, "total_fee="+Api.trimFloat(fee, 1));
				url = url.replace(total_fee, a_total_fee);
			}
			
			data.putString("url", url);
			Goto(WebPayActivity.class, false, data, R.layout.activity_web);
		}
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Any open pay-method popup is closed first, so the chosen action runs with the popup
		// gone.
		if (popup != null)
			popup.dismiss();
		
		int id = v.getId();
		if (id == R.id.btn_weixin_pay) {
			addPayOrder("weixin_app");
		} else if (id == R.id.btn_alipay) {
			addPayOrder("alipay_wap");
		} else if (id == R.id.btn_manual_pay) {
			// Manual payment creates no order; it opens the support URL in the in-app web page
			// titled '获得帮助' through the activity stack.
			String url = Api.buildURL("web", new Object[]{
					"url", KuaimaBaseApplication.theOne.app_support_url, 
					"title", "获得帮助"
					});
			getStack().doAction(url, this);
		}
	}
	
    public void onOK (View v) {
		int id = v.getId();
		// Only the pay button opens the pay-method popup; willPopup then decides which of its
		// buttons are visible.
		if (id == R.id.btn_pay) {
			popupWindow (R.layout.popup_pay_method, null);
	    }
    }
	
	@Override
	protected boolean willPopup (BasePopupWindow popup) {
		View weixin = popup.getContentView().findViewById(R.id.btn_weixin_pay);
		if (weixin != null)
			if (KuaimaShouyinApplication.theOne.app_pay_methods.optBoolean("weixin", false))
				weixin.setVisibility(View.VISIBLE);
			else
				weixin.setVisibility(View.GONE);
		
		View alipay = popup.getContentView().findViewById(R.id.btn_alipay);
		if (alipay != null)
			if (KuaimaShouyinApplication.theOne.app_pay_methods.optBoolean("alipay", false))
				alipay.setVisibility(View.VISIBLE);
			else
				alipay.setVisibility(View.GONE);
		
		View manual = popup.getContentView().findViewById(R.id.btn_manual_pay);
		if (manual != null)
			if (KuaimaShouyinApplication.theOne.app_pay_methods.optBoolean("manual", false))
				manual.setVisibility(View.VISIBLE);
			else
				manual.setVisibility(View.GONE);
		return true;
	}
	
	@Override
	protected boolean shouldShowBanner (BannerView.BANNER_TYPE type) {
		// Hides the license-expiring and license-expired banners on this screen, which shows the
		// license itself; every other banner type is allowed.
		return (type != BannerView.BANNER_TYPE.LICENSE_WILL_BE_EXPIRED 
				&& type != BannerView.BANNER_TYPE.LICENSE_EXPIRED);
	}
	
	@Override
	protected void onStart () {
		super.onStart();
		// Renders from cached data only, with no network load, each time the activity becomes
		// visible.
		refresh(false);
	}

	@Override
	protected void onDataChanged () {
		refresh(true);
	}
	
	@Override
	public HeaderView.MenuButtonInfo getRightMenu () {
		// The exit button is offered only when this activity is the root of its task.
		if (isTaskRoot())
			return new HeaderView.MenuButtonInfo(R.raw.exit, 26, "");
		return null;
	}
	
	@Override
	public boolean onRightMenuClick () {
		confirm("您确定要退出吗？", new IOK() {

			@Override
			public void onOK() {
				logout(false);
			}
		});
		return true;
	}
	
	/**
	 * Logs out through the application. Only when the reply's error number is 0 is the token
	 * cleared (and the account info too, when kill_account is set), every activity finished and
	 * NetApp exited. A failed request or a non-zero error only shows a toast and leaves the
	 * session as it is.
	 */
	protected void logout (boolean kill_account) {
		KuaimaBaseApplication.theOne.logout(new IResponseContext() {
			@Override
			public Context getContext() {
				return LicenseActivity.this;
			}

			@Override
			public void onResponse(boolean ok, Object[] rets) {
				if (!ok || rets == null) {
					toast("请求失败，请检查网络是否正常!");
					return;
				}
				
				if ((Integer) rets[0] != 0) {
					toast((String) rets[1]);
					return;
				}
				
				if (kill_account)
					KuaimaBaseApplication.theOne.clearAccountInfo();
				
				KuaimaBaseApplication.theOne.clearToken();
				BaseActivity.finishAll(false);
				NetApp.theOne.exit();
			}
		});
	}
	
	/**
	 * With force set, the cached app info is reloaded first and this method calls itself with
	 * false on success; a failure only shows a toast and leaves the views unchanged.
	 */
	private void refresh (boolean force) {
		if (force) {
			KuaimaBaseApplication.theOne.loadOutAppInfo(new IOKFAILED() {
				@Override
				public void ok() {
					refresh(false);
				}
				@Override
				public void failed(String info) {
					toast(info);
				}
			}, this);
		} else {
			boolean has_wait_pay_order = false;
			
			wait_pay_bills = new JSONArray();		
			for(int i=0; i<KuaimaBaseApplication.theOne.app_orders.length(); i++) {
				try {
					JSONObject bill = KuaimaBaseApplication.theOne.app_orders.getJSONObject(i);
					
					// A bill counts as waiting for payment when bill_status is 10 and bill_type is
					// 1; entries that are not JSON objects are logged and skipped.
					if (bill.optInt("bill_status") == 10 && bill.optInt("bill_type") == 1) {
						wait_pay_bills.put(bill);
						has_wait_pay_order = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
	        
			license.setText(String.format($("软件有效期: %s"), 
					Api.datetime.formatDatetime(KuaimaBaseApplication.theOne.app_valid_date, "yyyy-MM-dd")));

			double voucher_amount = KuaimaBaseApplication.theOne.getValidVoucherAmount();
			// With a positive voucher total, the checkbox label shows the amount and is set
			// checked again on each refresh, so vouchers apply by default. Otherwise the checkbox
			// is unchecked and its group hidden.
			if (voucher_amount > 0) {
				set(R.id.cb_use_voucher, String.format("  使用抵用券¥%.1f元", voucher_amount));
				set(R.id.cb_use_voucher, true);
			} else {
				set(R.id.cb_use_voucher, false);
			}
			
			findViewById(R.id.ll_voucher_group).setVisibility(voucher_amount > 0 ? View.VISIBLE : View.GONE);
			// While any bill waits for payment, the pay buttons are hidden and the list with its
			// tip is shown, so no new order starts from here until the pending one is paid or
			// deleted. The list uses INVISIBLE, which keeps its space, rather than GONE.
			findViewById(R.id.ll_pay_group).setVisibility(has_wait_pay_order ? View.GONE: View.VISIBLE);
			findViewById(R.id.tv_order_tip).setVisibility(has_wait_pay_order ? View.VISIBLE : View.GONE);
			findViewById(R.id.listview).setVisibility(has_wait_pay_order ? View.VISIBLE : View.INVISIBLE);
			adapter.notifyDataSetChanged();
		}
	}
	
    public void onDelete (final View v) {
		confirm("您确定要删除此订单吗？", new MyDialog.IYESNO(){
	    	@Override
	    	public void yes() {
	    		// The view's tag holds the bill id. After a successful delete the app info is
	    		// reloaded, and refresh(true) then reloads it once more before the views are
	    		// redrawn.
	    		KuaimaBaseApplication.theOne.deleteBuyDeviceBill((Integer) v.getTag(), new IOKFAILED() {
					@Override
					public void ok() {
						KuaimaBaseApplication.theOne.loadOutAppInfo(new IOKFAILED() {
							@Override
							public void ok() {
								refresh(true);
							}
							@Override
							public void failed(String info) {
								toast(info);
							}
						}, LicenseActivity.this);
					}

					@Override
					public void failed(String info) {
						toast(info);
					}
	    		});
	    	}

	    	@Override
	    	public void no() {
	    	}
	    });
    }
    
    public void onView (final View v) {
    	// Opens the bill detail through the app_bill action, using the bill id taken from the
    	// view's tag.
    	doAction(String.format("app_bill?bill_id=%d", (Integer) v.getTag()));
    }
    
    public void onPay(View v) {
    	// The tag's bill id must match an order in the cached app orders; otherwise only a toast
    	// is shown and nothing is paid.
    	JSONObject order = KuaimaBaseApplication.theOne.findAppOrder((Integer) v.getTag());
    	if (order == null) {
    		toast("订单无效");
    		return;
    	}
    	
    	KuaimaShouyinApplication.theOne.payOrder(order, new IOKFAILED() {
			@Override
			public void ok() {
				alert("支付成功！");
				refresh(true);
			}
			@Override
			public void failed(String info) {
				alert(info);
			}
    	}, this);
    }

	@Override
	public boolean isNeedSession() {
		return true;
	}
}
