/*
 * Runs the cashier screen for the sales order held by the application singleton, letting staff
 * drive it by buttons, mouse clicks, keyboard commands and barcode scans, and redraws the screen
 * through refresh(). Key, touch and generic motion events go first to inputListener, which turns
 * clicks and scans into calls on the shared order and then schedules refresh(). refresh() chooses
 * the labels for btn_1 and btn_2 from the order's state, and doCommand() later dispatches on the
 * text of the clicked button, so those label strings act as commands. full_mode switches between a
 * large full-screen total panel and the list-with-buttons view. onStart() must run before any
 * full-mode refresh, because it sets screen_qrcode and the QR bitmaps that showCounter reads.
 */
package com.pelvorio.kuaima.activity;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvorio.comm.app.AppHelper;
import com.pelvorio.comm.app.MyDialog;
import com.pelvorio.comm.device.InputDeviceListener;
import com.pelvorio.comm.device.bluetooth.BlueToothControl;
import com.pelvorio.comm.device.input.ScannerControl;
import com.pelvorio.comm.service.MainThread;
import com.pelvorio.comm.ui.activity.BannerView;
import com.pelvorio.comm.ui.activity.BaseActivity;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.BarcodeCheck;
import com.pelvorio.comm.utils.IOF;
import com.pelvorio.comm.utils.Param;
import com.pelvorio.comm.utils.TimeoutWatcher;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;
import com.pelvorio.kuaima.control.ShopMenu;
import com.pelvorio.kuaima.control.UserCalculator;
import com.pelvorio.kuaima.control.UserOrder;
import com.pelvorio.kuaimacommon.R;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class OrderActivity extends NavigateActivity implements
        TimeoutWatcher.ITimeout {
    /**
     * Fetched once in onCreate from the application; both adapters, every input handler and every
     * button command read and change this same object.
     */
    UserOrder order;

    /**
     * listview shows detailed rows through adapter in normal mode; lvItems shows name-only rows
     * through adapterScreen inside the full counter panel.
     */
    ListView listview = null;
    ListView lvItems = null;
    /**
     * Only one of these two full-screen panels is visible at a time; showAmount picks one from the
     * "screen_type" screen variable.
     */
    LinearLayout ll_full_counter;
    LinearLayout ll_full_acceptor;

    final int color_green = Color.argb(255, 0, 121, 12);
    /**
     * These labels are both what the buttons show and the keys doCommand matches on, so each must
     * stay distinct and any text change applies to both uses.
     */
    final String btn_prev="上一单";
    final String btn_clear="清空";
    final String btn_print="打印";
    final String btn_pay="支付";
    final String btn_backspace="回退";
	final String btn_cancel="取消";
    final String btn_close="关闭";
	final String btn_open="开单";
    final String btn_outer_reject="拒接";
    final String btn_outer_accept="接单";
    final String btn_outer_agree="同意";
    final String btn_outer_delivery="发送";
    final String btn_outer_recall="召回";

    /**
     * Built in onStart from screen_qrcode; the green one is used while the order is running so it
     * matches the green panel background.
     */
    Bitmap bmpUnipay_green;
    Bitmap bmpUnipay_black;
	/**
	 * An empty value turns off the QR image in both full-screen panels.
	 */
	String screen_qrcode;
    boolean full_mode=true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Everything below dereferences theOne, so without it the activity just finishes.
        if (KuaimaBaseApplication.theOne == null) {
            finish();
            return;
        }

        order = KuaimaBaseApplication.theOne.getSalesOrder();

        // Orientation is requested before super.onCreate and setContentView so that the layout
        // inflated matches it.
        boolean isPortrait= KuaimaBaseApplication.theOne.isScreenOrientationPortrait();
		setRequestedOrientation(isPortrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        super.onCreate(savedInstanceState);
		setContentView(isPortrait ? R.layout.activity_order_portrait : R.layout.activity_order_landscape);
		// Portrait layouts pass their root view through Api.rotationForTV; doCommand does the same
		// to the pay popup.
		if(isPortrait){
			Api.rotationForTV(findViewById(R.id.main), this);
		}
        listview = (ListView) findViewById(R.id.listview);
		lvItems = (ListView) findViewById(R.id.lv_items);

        Api.fullScreen(this);
        setTitle("收银台");
        KuaimaBaseApplication.theOne.speak("启动成功！");

        ll_full_counter=(LinearLayout)findViewById(R.id.ll_full_counter);
        ll_full_acceptor=(LinearLayout)findViewById(R.id.ll_full_acceptor);
        // Tapping either full-screen panel leaves full mode and tapping the amount title enters it
        // again; each tap calls refresh so visibility changes at once.
        ll_full_counter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                full_mode=false;
                refresh();
            }
        });
        ll_full_acceptor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                full_mode=false;
                refresh();
            }
        });
        findViewById(R.id.tv_amount_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                full_mode=true;
                refresh();
            }
        });
        // Detailed row renderer: reuses the recycled view when given, hides the icon, and
        // alternates backgrounds, opaque white on even rows and half-transparent light grey on odd
        // rows.
        adapter = new OrderAdapter() {
            @Override
            public View getView(final int i, View view, ViewGroup viewGroup) {
                if (view == null) {
                    view = getLayoutInflater().inflate(
                            R.layout.cell_order_item, viewGroup, false);
                }
                View v = view.findViewById(R.id.iv_icon);
                v.setVisibility(View.GONE);
                view.setBackgroundColor(i % 2 == 0 ? Color.argb(255, 255, 255, 255) : Color.argb(128, 230, 230, 230));
                // getItem returns null for a row that is not a JSONArray; such a row keeps
                // whatever text the inflated or recycled view already had.
                JSONArray ja = (JSONArray) getItem(i);
                if (ja != null) {
                    try {
                        // order item columns: 0 = product id, 2 = quantity, 3 = price
                        int product_id = ja.getInt(0);
                        // optDouble yields NaN for a missing quantity, while a missing id or price
                        // throws and is caught below, leaving the row partly filled.
                        double quantity = ja.optDouble(2);
                        double price_sale = ja.getDouble(3);
						// The product is looked up in the menu by id, and its name and spec are
						// read using the column enum's ordinal as the array index.
						JSONArray product = KuaimaBaseApplication.theOne.menu.findProduct(product_id);
						String name = product.optString(ShopMenu.PRODUCT_COLUMNS_ID.product_name.ordinal());
						String spec = product.optString(ShopMenu.PRODUCT_COLUMNS_ID.product_spec.ordinal());
						set(R.id.tv_name, name, view);
						set(R.id.tv_spec, spec, view);
						set(R.id.tv_amount, String.format(Locale.getDefault(),"¥ %s", Api.trimFloat(price_sale * quantity, 1)), view);
						set(R.id.tv_count, String.format("x %s", Api.trimFloat(quantity)), view);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return view;
            }

        };
		// Compact row renderer for the full counter panel: shows only the name, with the quantity
		// appended in parentheses unless it is exactly 1, for example quantity 2 gives "name(" +
		// trimFloat(2) + ")".
		adapterScreen = new OrderAdapter() {
			@Override
			public View getView(final int i, View view, ViewGroup viewGroup) {
				if (view == null) {
					view = getLayoutInflater().inflate(
							R.layout.cell_item_row, viewGroup, false);
				}
				JSONArray ja = (JSONArray) getItem(i);
				if (ja != null) {
					try {
						int product_id = ja.getInt(0);
						double quantity = ja.optDouble(2);
						double price_sale = ja.getDouble(3);
						JSONArray product = KuaimaBaseApplication.theOne.menu.findProduct(product_id);
						String name = product.optString(ShopMenu.PRODUCT_COLUMNS_ID.product_name.ordinal());
						if(quantity!=1d) name = String.format("%s(%s)", name,Api.trimFloat(quantity));
						set(R.id.tv_name, name, view);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return view;
			}

		};
        listview.setAdapter(adapter);
		lvItems.setAdapter(adapterScreen);
		// Tapping a compact row reads that item aloud through the order, with an empty second
		// argument.
		lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JSONArray ja = (JSONArray)adapterScreen.getItem(position);
				if(ja!=null){
					order.speakOutItem(ja,"");
				}
			}
		});
		// The permission request only runs on API level 23 and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // 6.0
			requestReadExternalPermission();
		}
		// If Bluetooth is off, tries to switch it on and toasts whether starting it failed or is
		// under way.
		if(!BlueToothControl.isBluetoothEnabled()){
			if(!BlueToothControl.openBluetoothAdapter()){
				toast("蓝牙未启用, 开启失败！");
			}else{
				toast("蓝牙未启用, 设备开启中...");
			}
		}
    }
	/**
	 * Every handler returns true, so each mouse event it handles is consumed. While the order
	 * waits for a confirmation, left click answers OK, right click answers cancel, and double
	 * clicks or the middle button only repeat the prompt. Otherwise left click speaks the order,
	 * and left double click, right click, right double click and middle button start closing,
	 * deleting, cleaning and printing.
	 */
	final InputDeviceListener inputListener=new InputDeviceListener() {
		@Override
		protected boolean onMouseLeftClick() {
			if(order.isConfirming()){
				order.completeConfirm(UserOrder.CONFIRM_RESULT_OK);
			}else{
				order.speak(true);
			}
            return true;
		}

		@Override
		protected boolean onMouseLeftDbClick() {
            if(order.isConfirming()){
                order.speak(true);
            }else{
                order.startClosing();
            }
            return true;
		}

		@Override
		protected boolean onMouseRightClick() {
			if(order.isConfirming()){
				order.completeConfirm(UserOrder.CONFIRM_RESULT_CANCEL);
			}else {
                order.startDeleting();
            }
            return true;
		}

		@Override
		protected boolean onMouseRightDbClick() {
            if(order.isConfirming()){
                order.speak(true);
            }else{
                order.startCleaning();
            }
            return true;
		}

		@Override
		protected boolean onMouseMiddleDown() {
            if(order.isConfirming()){
                order.speak(true);
            }else{
                order.startPrint();
            }
            return true;
		}

		@Override
		protected boolean onMouseScroll(boolean b) {
            // Each scroll step raises or lowers the volume by one step; after the 800 timeout,
            // onTimeout reads out the resulting level.
            if (b)
                ((AudioManager) getSystemService(AUDIO_SERVICE)).adjustVolume(AudioManager.ADJUST_RAISE, 0);
            else
                ((AudioManager) getSystemService(AUDIO_SERVICE)).adjustVolume(AudioManager.ADJUST_LOWER, 0);
            TimeoutWatcher.setTimeout(OrderActivity.this, 800);

            return true;
		}

		@Override
		protected boolean onBarcodeScanned(ScannerControl scanner,String code) {
            // Codes longer than 30 characters are logged and cut to their last 13 characters, for
            // example a 35-character string keeps characters 22 to 34.
            if (code.length() > 30) {
                Log.e("onCharsNotify", String.format(Locale.getDefault(), "invalid barcode:%s", code));
                code = code.substring(code.length() - 13);
            }
            // When the order rejects the code, the scan is reported as unhandled and no refresh is
            // scheduled.
            if (!KuaimaBaseApplication.theOne.getSalesOrder().onBarcodeScan(code)) {
                return false;
            }
            // refresh touches views, so it is routed through MainThread.run.
            MainThread.run(OrderActivity.this, new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
            return true;
		}

		@Override
		protected boolean isBarcodeComplete(String text_code) {
			// Empty text is never a complete barcode; otherwise BarcodeCheck decides.
			if (text_code.isEmpty()) return false;
			if ( BarcodeCheck.isValidBarcode(text_code) ) return true;
			return false;
		}

		@Override
		protected boolean isDoubleClickEnable() {
			return KuaimaBaseApplication.theOne.isDoubleClickEnable();
		}

		@Override
		protected void onKeyboardCommand(KEYBOARD_CMD_TYPE type,String keyKodes) {
			// The application handles the keyboard command against its own state, then the screen
			// is redrawn.
			KuaimaBaseApplication.theOne.onKeyboardCommand(type,keyKodes);
            MainThread.run(OrderActivity.this, new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
		}
	};
    BaseAdapter adapter;
	BaseAdapter adapterScreen;

	/**
	 * onBtn1, onBtn2 and onPay all go to doCommand, which acts on the button's text rather than on
	 * which button was pressed.
	 */
	public void onBtn1(View v){
		Button btn = (Button)v;
		doCommand(btn);
	}
	public void onBtn2(View v){
		Button btn = (Button)v;
		doCommand(btn);
	}
	public void onPay(View v){
		Button btn = (Button)v;
		doCommand(btn);
	}

    @Override
    public HeaderView.MenuButtonInfo getRightMenu() {
        return new HeaderView.MenuButtonInfo(R.raw.setup, 28, "设置");
    }

    @Override
    public boolean onRightMenuClick() {
        doAction("setup");
        return true;
    }
	/**
	 * Clears the current order before loading the last one asynchronously; success and failure
	 * both speak and then refresh whatever activity is current.
	 */
	void gotoPrevOrder(){
		order.clear();
		KuaimaBaseApplication.theOne.loadLastOrder(new IOF() {
			@Override
			public void onOK() {
				KuaimaBaseApplication.theOne.speak("返回上一单");
				order.speak(true);
				BaseActivity.refreshCurrentActivity();
			}
			
			@Override
			public void onFailed(String msg) {
				KuaimaBaseApplication.theOne.speak(msg);
				BaseActivity.refreshCurrentActivity();
			}
		}, this);
		
	}
    @Override
    protected BannerView.BANNER_TYPE getBanner(Param<String> param) {
        // A banner chosen by the base class takes priority; only when it gives NONE does the
        // application choose, and with no application instance the result stays NONE.
        BannerView.BANNER_TYPE ret = super.getBanner(param);
        if (ret != BannerView.BANNER_TYPE.NONE) return ret;
        if(KuaimaBaseApplication.theOne==null) return BannerView.BANNER_TYPE.NONE;
        return KuaimaBaseApplication.theOne.getBannerForMainActivity(this,param);
    }
    @Override
    protected boolean onTapBanner(BannerView.BANNER_TYPE banner_type) {
        // The base class gets the first chance to handle the tap; only if it declines is the
        // application asked.
        if (super.onTapBanner(banner_type)) return true;
        return KuaimaBaseApplication.theOne.onTapBanner(this,banner_type);
    }

	/**
	 * The checks are separate ifs, but the labels are distinct, so at most one branch matches. The
	 * refresh at the end always runs, even while a confirm dialog is still open. An empty or
	 * unknown label does nothing but refresh.
	 */
	public void doCommand(Button btn){
        String label=btn.getText().toString();
        if(label.equals(btn_prev)) gotoPrevOrder();
        // Cancel and close both clear the order and differ only in the phrase spoken.
        if(label.equals(btn_cancel)||label.equals(btn_close)){
            order.clear();
            KuaimaBaseApplication.theOne.speak(label.equals(btn_cancel)?"取消收银":"订单关闭",-1);
            refresh();
        }
        if(label.equals(btn_backspace)) backspaceOrder();
        if(label.equals(btn_clear))
            confirm("确定要清空所有项目吗？", new MyDialog.IYESNO() {
                @Override
                public void yes() {
                    KuaimaBaseApplication.theOne.speak( "订单已清空");
                    order.clearItems();
                    refresh();
                }

                @Override
                public void no() {

                }
            });
        if(label.equals(btn_open)) order.startOrdering(true);
        // Pay speaks the amount and opens the pay-method popup; its buttons arrive in onClick,
        // which dismisses the popup and settles the order.
        if(label.equals(btn_pay)){
            order.speakPayAmount(0);
            popupWindowAt(R.layout.popup_pay_method, null, Gravity.CENTER, true);
            if(KuaimaBaseApplication.theOne.isScreenOrientationPortrait()) {
				Api.rotationForTV((View) popup.getContentView().getParent(), this);
			}
        }
        if(label.equals(btn_print)) order.print(3, true);
        // Each online-order action waits for the confirm dialog, and "no" does nothing. Reject
        // sends 110, accept and recall send 30, and delivery sends 40. Per refresh, status 40
        // shows recall, and recall returns the order to 30, where print and delivery are offered
        // again.
        if(label.equals(btn_outer_reject)) confirm("确定要拒绝此网络订单吗？", new MyDialog.IYESNO() {
            @Override
            public void yes() {
                order.updateOuterOrderStatus(110, OrderActivity.this);
            }

            @Override
            public void no() {

            }
        });
        if(label.equals(btn_outer_accept)) confirm("确定要接受此网络订单吗？", new MyDialog.IYESNO() {
            @Override
            public void yes() {
                order.updateOuterOrderStatus(30, OrderActivity.this);
            }

            @Override
            public void no() {

            }
        });
        if(label.equals(btn_outer_agree)) confirm("确定同意取消此网络订单吗？", new MyDialog.IYESNO() {
            @Override
            public void yes() {
                // Agreeing to the buyer's cancel request (status 25) sends 90, cancelled by the
                // buyer.
                order.updateOuterOrderStatus(90, OrderActivity.this);
            }

            @Override
            public void no() {

            }
        });
        if(label.equals(btn_outer_recall)) confirm("确定召回吗？", new MyDialog.IYESNO() {
            @Override
            public void yes() {
                order.updateOuterOrderStatus(30, OrderActivity.this);
            }

            @Override
            public void no() {

            }
        });
        if(label.equals(btn_outer_delivery)) confirm("确定订单发货吗？", new MyDialog.IYESNO() {
            @Override
            public void yes() {
                order.updateOuterOrderStatus(40, OrderActivity.this);
            }

            @Override
            public void no() {

            }
        });
        refresh();
    }

    @Override
    protected void onDataChanged() {
        super.onDataChanged();
        refresh();
    }
    @Override
	public boolean onBackspace(){
        backspaceOrder();
		return true;
	}
	@Override
    protected void onStart() {
        super.onStart();
        String screen_type=KuaimaBaseApplication.theOne.getVarOfScreen(KuaimaBaseApplication.theOne.user_id,"screen_type","counter");
		boolean is_acceptor=screen_type.equals("acceptor");
        // The default is empty, which leaves the QR image hidden in full mode.
        screen_qrcode=KuaimaBaseApplication.theOne.getVarOfScreen(KuaimaBaseApplication.theOne.user_id,"screen_qrcode","");
        // Both bitmaps are 200dp squares on white, one with a green foreground and one with black,
        // so the panel colour can be matched without regenerating them.
        bmpUnipay_green=Api.createZxingqrCode(screen_qrcode,Api.dp2px(this,200),Api.dp2px(this,200),Color.WHITE,color_green);
        bmpUnipay_black=Api.createZxingqrCode(screen_qrcode,Api.dp2px(this,200),Api.dp2px(this,200),Color.WHITE,Color.BLACK);
		refresh();
    }

    @Override
    public HeaderView.MenuButtonInfo getLeftMenu() {
        // The upgrade button appears only when the installed version code is below
        // app_latest_version; returning null shows no left button.
        int ver_code = Api.getAppVersionCode(this);
        if(ver_code>=KuaimaBaseApplication.theOne.app_latest_version) return null;
        return new HeaderView.MenuButtonInfo(0,0," 升级");
    }

    @Override
    public boolean onLeftMenuClick() {
        // The version is checked again on click, so an already-current install only gets a toast.
        int ver_code = Api.getAppVersionCode(this);
        if(ver_code>=KuaimaBaseApplication.theOne.app_latest_version){
            toast("软件已经是最新版，无需升级！");
            return true;
        }else{
            AppHelper.requestUpgrade("下载升级包", "", "马上升级","取消",KuaimaBaseApplication.theOne.app_latest_version_url, false, false);
            return true;
        }
    }

    /**
     * Shared base for both lists: count and items are read from the order on every call, so
     * notifyDataSetChanged shows current contents. Item ids are just positions. getView here
     * returns null and is replaced in both anonymous subclasses.
     */
    class OrderAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return order.getOrderItems().length();
        }

        @Override
        public Object getItem(int i) {
            try {
                return order.getOrderItems().getJSONArray(i);
            } catch (JSONException e) {
                return null;
            }
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
			return null;
		}
    }
    /**
     * Deleting is only allowed while the order is still being taken; after deleting, onDataChanged
     * triggers a refresh.
     */
    boolean backspaceOrder(){
        if(order.isOrdering()){
            order.deleteLastOne();
            onDataChanged();
            return true;
        }else{
            KuaimaBaseApplication.theOne.speak("不能回退，订单已完成。");
            return false;
        }
    }
	/**
	 * Chooses the message and two button labels from the order's state in priority order. A ready
	 * order offers prev and open. A stopped order offers close, plus pay if unpaid, or print if
	 * paid and not yet printed successfully and not printing. A running local order offers cancel
	 * when empty, nothing while paying, or backspace and pay otherwise. An online order's buttons
	 * come from sod_status. Empty labels match no command in doCommand.
	 */
	void refresh() {

		refreshHeader();

		// Full mode hides the detailed list, the button bar (the parent of btn_1) and the title
		// banner.
		listview.setVisibility(full_mode?View.GONE:View.VISIBLE);
		LinearLayout bottomView = (LinearLayout) findViewById(R.id.btn_1).getParent();
		bottomView.setVisibility(full_mode ? View.GONE : View.VISIBLE);
		findViewById(R.id.title_with_banner).setVisibility(full_mode?View.GONE:View.VISIBLE);
		showAmount();
		String text_name1 = "";
		String text_name2 = "";
		String message;
        if(order.isReady()){
            text_name1=btn_prev;
            text_name2=btn_open;
            message=null;
        }else if(!order.isRunning()){
            if(order.hasPaid()){
                message="付款成功，谢谢光临！";
                if (!order.isPrinting() && order.getPrintOKTimes()==0) text_name1=btn_print;
            } else {
                message="请出示付款码完成付款！";
                text_name1=btn_pay;
            }
            text_name2=btn_close;
        }else if(!order.isOuterOrder()) {
            if(order.isEmpty()) {
                message="请扫描商品包装上的条码";
                text_name2=btn_cancel;
            }else if(order.isPaying()) {
                text_name2="";
                message="付款中,请稍后...";
            }else{
                text_name2=btn_pay;
                message="扫描每一件商品，然后出示付款码完成付款。";
                text_name1=btn_backspace;
            }
        }else {
            // Any sod_status other than 10, 20, 25, 30 or 40 leaves both labels empty.
            if(order.sod_status==10) {
                text_name2=btn_pay;
            } else if (order.sod_status==20) {
                text_name1=btn_outer_reject;
                text_name2=btn_outer_accept;
            } else if (order.sod_status==25) {
                text_name1=btn_outer_reject;
                text_name2=btn_outer_agree;
            } else if (order.sod_status==30) {
                text_name1=btn_print;
                text_name2=btn_outer_delivery;
            } else if (order.sod_status==40) {
                text_name1=btn_outer_recall;
                text_name2=btn_close;
            }
            message=null;
        }
		set(R.id.text_message, message);
		set(R.id.btn_1, text_name1);
		set(R.id.btn_2, text_name2);
		set(R.id.btn_pay, null);
		// Only the detailed list is notified here; showCounter notifies the compact list.
		adapter.notifyDataSetChanged();
		refreshHeader();
    }
	/**
	 * Fills the full counter panel. In calculator mode the big number is the expression value
	 * followed by the pending input, or "0" when both are empty; otherwise it is the order amount.
	 * dec_text is never set here, so the decimal view stays hidden.
	 */
	void showCounter(LinearLayout layout){
		JSONArray oland = order.getOrderItems();
		float amount_valid= ((float)order.getAmount());
		double order_count = order.getOrderCount();

		TextView tv_amount_label = (TextView)layout.findViewById(R.id.tv_amount_label);
		TextView tv_amount_int = (TextView)layout.findViewById(R.id.tv_amount_int);
		TextView tv_amount_dec = (TextView)layout.findViewById(R.id.tv_amount_dec);
		tv_amount_label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 64);
		tv_amount_int.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 96);
		tv_amount_dec.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 64);
		String  count_text="";
		ImageView iv_barcode = (ImageView)layout.findViewById(R.id.iv_barcode);
		// The compact item list shows only with the calculator off and at least one item, and the
		// QR image shows only when configured and the list is hidden; so an empty order with a QR
		// code set shows the QR instead of the list.
		boolean calcator_enable = !KuaimaBaseApplication.theOne.calculator.isTurnOn() && oland.length()>0;
		boolean barcode_enable = !screen_qrcode.isEmpty() && !calcator_enable;
		String int_text=null;
		String dec_text=null;

		UserCalculator calc = KuaimaBaseApplication.theOne.calculator;
		boolean isCalcMode = calc.isTurnOn();
		if(isCalcMode) {
			int_text = calc.getExp().isEmpty()?"":KuaimaBaseApplication.theOne.calculator.getExpValue();
			int_text += calc.getTempExp();
			if(int_text.isEmpty()) int_text="0";
		}else {
			int_text = String.format("%s", Api.trimFloat(amount_valid,1));
		}
		tv_amount_int.setText(int_text);
		tv_amount_dec.setText(dec_text);
		tv_amount_label.setVisibility(View.GONE);
		tv_amount_dec.setVisibility(Api.isNullOrEmpty(dec_text)?View.GONE:View.VISIBLE);

		// In calculator mode the list and QR visibilities are left as they were last set.
		if(isCalcMode){
			count_text= KuaimaBaseApplication.theOne.calculator.getExp();
			if(count_text.isEmpty()) count_text="计算器";
		}else{
			if(order.isEmpty()){
				count_text="- / -";
			}else{
				// Shows total quantity over line count, for example 3 units on 2 lines gives
				// trimFloat(3) + " / 2".
				count_text=String.format("%s / %d", Api.trimFloat(order_count), oland.length());
			}
			adapterScreen.notifyDataSetChanged();
			LinearLayout ll = (LinearLayout)lvItems.getParent();
			ll.setVisibility(calcator_enable?View.VISIBLE:View.GONE);
			iv_barcode.setVisibility(barcode_enable?View.VISIBLE:View.GONE);
		}
		TextView tv_amount_count = (TextView)layout.findViewById(R.id.tv_amount_count);
		tv_amount_count.setText(count_text);

		// A running order gets a green panel, any other state black; the QR bitmap is picked to
		// match.
		int nColor=order.isRunning()?color_green:Color.BLACK;
		layout.setBackgroundColor(nColor);
		tv_amount_label.setTextColor(Color.WHITE);
		tv_amount_int.setTextColor(Color.WHITE);
		tv_amount_dec.setTextColor(Color.WHITE);
		tv_amount_count.setTextColor(Color.WHITE);
		if(barcode_enable) iv_barcode.setImageBitmap(nColor==color_green?bmpUnipay_green:bmpUnipay_black);
	}
	/**
	 * Fills the acceptor panel with the QR image, using the same running-green, otherwise-black
	 * rule, and with the "screen_text1" screen variable as its label.
	 */
	void showOnlineAcceptor(LinearLayout layout){
		final boolean barcode_enable = !screen_qrcode.isEmpty();
		int nColor=order.isRunning()?color_green:Color.BLACK;
		layout.setBackgroundColor(nColor);
		ImageView iv_barcode = (ImageView)layout.findViewById(R.id.iv_barcode);
		if(barcode_enable) iv_barcode.setImageBitmap(nColor==color_green?bmpUnipay_green:bmpUnipay_black);
		TextView tv_amount_label = (TextView)layout.findViewById(R.id.tv_amount_label);
		tv_amount_label.setTextColor(Color.WHITE);
		tv_amount_label.setText((String)KuaimaBaseApplication.theOne.getVarOfScreen(KuaimaBaseApplication.theOne.user_id,"screen_text1",""));
		tv_amount_label.setTextColor(Color.WHITE);
	}
    /**
     * In full mode, reads screen_type on every call: "counter", which is also the default, shows
     * the counter panel, and any other value shows the acceptor panel. Otherwise it hides both
     * panels and writes the one-line summary.
     */
    void showAmount(){
        TextView tv_amount_title = (TextView)findViewById(R.id.tv_amount_title);

		tv_amount_title.setVisibility(full_mode ? View.GONE : View.VISIBLE);
		if(full_mode){
			boolean counter=KuaimaBaseApplication.theOne.getVarOfScreen(KuaimaBaseApplication.theOne.user_id,"screen_type","counter").equals("counter");
			if(counter) {
				ll_full_acceptor.setVisibility(View.GONE);
				ll_full_counter.setVisibility(View.VISIBLE);
				showCounter(ll_full_counter);
			}else{
				ll_full_acceptor.setVisibility(View.VISIBLE);
				ll_full_counter.setVisibility(View.GONE);
				showOnlineAcceptor(ll_full_acceptor);
			}
			return;
		}else{
			ll_full_counter.setVisibility(View.GONE);
			ll_full_acceptor.setVisibility(View.GONE);
		}
        JSONArray oland = order.getOrderItems();
        float amount_valid= ((float)order.getAmount());
        double order_count = order.getOrderCount();
        int nColor=Color.WHITE;
        int nColorText=Color.WHITE;
        String text="";
        String label=" / ";

        if(order.isRunning()) {
            nColor=color_green;
        }

        // For example amount 12.5, quantity 3 and 2 lines gives "¥" + trimFloat(12.5,1) + " / " +
        // trimFloat(3) + " / 2".
        text="¥" +  Api.trimFloat(amount_valid,1)  + label +  Api.trimFloat(order_count) + label + oland.length() + "";
        // A running order has white text on green; otherwise dark grey text on white.
        if(!order.isRunning()) {
            nColorText= Color.DKGRAY;
        }
        tv_amount_title.setBackgroundColor(nColor);
        tv_amount_title.setTextColor(nColorText);
        tv_amount_title.setText(text);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    void showResult(JSONArray array) {
        // Setting the adapter again makes the list re-read the order items.
        listview.setAdapter(adapter);

    }
	@Override
	public void onClick(View v) {
		// Each pay button in the popup dismisses it before settling the order, passing 70 for the
		// btn_weixin_pay button, 60 for btn_alipay and 1 for btn_manual_pay; the manual button's
		// id comes from the app's own R class. Other ids are ignored.
		int id = v.getId();
		if(id==R.id.btn_weixin_pay) {
			dismiss();
			order.payOff(70);
			return;
		}
		if(id==R.id.btn_alipay) {
			dismiss();
			order.payOff(60);
			return;
		}
		if(id==com.pelvorio.kuaima.R.id.btn_manual_pay) {
			dismiss();
			order.payOff(1);
			return;
		}
	}

	@Override
	public String onSessionRequest(int session_id, int command, String postData) {
		return null;
	}

    public boolean onKeyboardCommand(int cmd, String text) {
        return false;
    }

	@Override
	protected boolean isForcePortrait(){
		return false;
	}

    @Override
    public void onTimeout() {
        int volume = Api.getVolume(this, AudioManager.STREAM_MUSIC);
        KuaimaBaseApplication.theOne.speak(String.format("音量%d", volume));
    }

    @Override
    public void alert(String message) {
        KuaimaBaseApplication.theOne.speak(message);
    }

	@Override
	public boolean dispatchKeyEvent(KeyEvent ev) {
		if(inputListener.doEvent(ev)){
			return true;
		}else{
			return super.dispatchKeyEvent(ev);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if(inputListener.doEvent(ev)){
			return true;
		}else{
			return super.dispatchTouchEvent(ev);
		}
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent ev) {
		if(inputListener.doEvent(ev)){
			return true;
		}else{
			return super.dispatchGenericMotionEvent(ev);
		}
	}
}
