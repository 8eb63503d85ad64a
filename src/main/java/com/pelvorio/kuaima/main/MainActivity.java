/*
 * Tabbed main screen that extends RunActivity with statistics, product, checkout and setup tabs.
 * onCreate closes the activity when there is no live session. A logged-in user whose business
 * category is 0 is sent to the shop-info screen; otherwise onCreate builds a Bluetooth scanner
 * delegate, which onStart registers and onStop removes. Scans, keyboard commands and payment
 * values are routed by the current tab, and whatever the buy or product tab does not take goes to
 * the checkout fragment, which setRunFragment first brings to the front. Session requests, banners
 * and banner taps are answered first by the current fragment or base class, then by the
 * application.
 */
package com.pelvorio.kuaima.main;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;

import com.renmera.store.ui.BaseFragment;
import com.pelvorio.comm.device.AdapterInfo;
import com.pelvorio.comm.device.IAdapterDelegate;
import com.pelvorio.comm.device.InputDeviceListener;
import com.pelvorio.comm.device.input.InputerControl;
import com.pelvorio.comm.service.MainThread;
import com.pelvorio.comm.ui.activity.BannerView;
import com.pelvorio.comm.utils.Param;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;
import com.pelvorio.kuaima.control.KuaimaShouyinApplication;
import com.pelvorio.kuaima.main.fragments.BuyFragment;
import com.pelvorio.kuaima.main.fragments.RunFragment;
import com.pelvorio.kuaima.main.fragments.StatFragment;
import com.pelvorio.kuaima.main.fragments.StockFragment;
import com.pelvorio.kuaima.setup.SetupFragment;
import com.pelvorio.kuaima.setup.ShopInfoActivity;

import java.util.Map;

public class MainActivity extends RunActivity {

    BuyFragment fragmentBuy;
    StockFragment fragmentProduct;
    StatFragment fragmentStat;
    SetupFragment fragmentSetup;
    /**
     * Chooses the fragment for the product tab in onCreateFragments: true gives a StockFragment,
     * false gives a BuyFragment.
     */
    boolean dev_temp = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (KuaimaBaseApplication.theOne == null ||
                KuaimaBaseApplication.theOne.session == null || !KuaimaBaseApplication.theOne.session.isConnectionAlive()) {
            finish();
            return;
        }
        // When the user is logged in and business category 0 is unset, the activity goes back to
        // the shop-info screen before the scanner delegate is built.
        if (KuaimaBaseApplication.theOne.hasLogin() && KuaimaBaseApplication.theOne.getBussinessCate(0) == 0) {
            getStack().gobackTo(ShopInfoActivity.class, this);
            return;
        }
        bt_listener = new IAdapterDelegate() {
            @Override
            public void onScanStatusChanged(AdapterInfo.SCAN_STATUS scan_status, String adapter_name) {
            }

            @Override
            public void onConnectionChanged(AdapterInfo.CONNECTION_STATUS status, final String device_name) {
                // The header refresh is posted through MainThread.run so that the view work runs
                // on the main thread.
                MainThread.run(MainActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        refreshHeader();
                    }
                });
            }

            @Override
            public void onFoundDevice(BluetoothDevice device) {

            }

            @Override
            public boolean selectDevice(BluetoothDevice device) {
                return KuaimaShouyinApplication.theOne.getDevices().isDeviceAvailable(2, device, null);
            }

            @Override
            public String getDevicePin(BluetoothDevice device) {
                return null;
            }
        };
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected int onCreateFragments(Map<Integer, BaseFragment> fragmentMap) {
        fragmentStat = new StatFragment();
        // Fills the inherited fragmentRun, which setRunFragment and RunActivity's keyboard handler
        // both use.
        fragmentRun = new RunFragment();
        fragmentSetup = new SetupFragment();
        fragmentMap.put(R.id.btn_menu_stat, fragmentStat);
        if (dev_temp) {
            fragmentProduct = new StockFragment();
            fragmentMap.put(R.id.btn_menu_product, fragmentProduct);
        } else {
            fragmentBuy = new BuyFragment();
            fragmentMap.put(R.id.btn_menu_product, fragmentBuy);
        }
        fragmentMap.put(R.id.btn_menu_count, fragmentRun);
        fragmentMap.put(R.id.btn_menu_setup, fragmentSetup);
        return R.id.fragment_container;
    }

    @Override
    protected void refreshTip() {
        BaseFragment current = getCurrentFragment();
        // The tip appears only for an admin on the checkout or buy tab while menu 0 has no
        // products; in every other case the tip is cleared with nulls.
        if (KuaimaBaseApplication.theOne.is_admin && (current == fragmentRun || current == fragmentBuy) && KuaimaBaseApplication.theOne.menu.getProductCount(0) == 0) {
            showTip("收银之前首先需要设置可供销售的商品, 您可通过手工录入或扫描条形码快速导入商品。", "去添加！");
        } else
            showTip(null, null);
    }

    @Override
    protected void onTip() {
        // Tapping the tip runs the "page" action.
        doAction("page");
    }

    /**
     * Built in onCreate, registered with the scanner in onStart and removed in onStop, so the
     * delegate is attached only between those two calls.
     */
    IAdapterDelegate bt_listener;

    @Override
    protected void onStart() {
        super.onStart();
        KuaimaShouyinApplication.theOne.getDevices().scanner.setParentListener(bt_listener);
        refreshTip();
    }

    @Override
    protected void onStop() {
        super.onStop();
        KuaimaShouyinApplication.theOne.getDevices().scanner.removeParentListener(bt_listener);
    }

    IRun setRunFragment() {
        // Switches to the checkout tab only when it is not already showing, then returns it as the
        // IRun target.
        if (getCurrentFragment() != fragmentRun)
            setCurrentFragment(fragmentRun);
        return fragmentRun;
    }

    @Override
    public boolean onPayValue(String money, int pay) {
        // Payment values always go to the checkout tab, which is switched to if needed.
        return setRunFragment().onPayValue(money, pay);
    }

    @Override
    public boolean onBarcodeScanned(InputerControl ctrl, String code) {
        BaseFragment current = getCurrentFragment();
        // For example, a scan while the statistics tab is showing switches to checkout and is
        // handled there; a scan on the product tab stays with that tab's fragment.
        if (current == fragmentBuy)
            return fragmentBuy.onBarcodeScanned(ctrl, code);
        else if (current == fragmentProduct)
            return fragmentProduct.onBarcodeScanned(ctrl, code);
        else
            return setRunFragment().onBarcodeScanned(ctrl, code);
    }

    @Override
    public boolean onKeyboardCommand(InputDeviceListener.KEYBOARD_CMD_TYPE cmd_type, String counter) {
        // Keyboard commands stay with the buy tab only; on every other tab, including the product
        // tab, they go to checkout.
        if (getCurrentFragment() == fragmentBuy)
            return fragmentBuy.onKeyboardCommand(cmd_type, counter);
        else
            return setRunFragment().onKeyboardCommand(cmd_type, counter);
    }



    @Override
    public String onSessionRequest(int requestCode, int resultCode, String sid) {
        BaseFragment current = getCurrentFragment();
        // With no current fragment the request gets no session id back.
        if (current != null)
            return current.onSessionRequest(requestCode, resultCode, sid);
        else
            return null;
    }

    @Override
    protected boolean onScanned(String sScanBarcodeResult) {
        super.onScanned(sScanBarcodeResult);
        return onBarcodeScanned(null, sScanBarcodeResult);
    }

    @Override
    protected BannerView.BANNER_TYPE getBanner(Param<String> param) {
        BannerView.BANNER_TYPE b = super.getBanner(param);
        // The base banner takes priority; the application's banner is used only when the base
        // returns NONE, and NONE is kept when the application object is missing.
        if (b != BannerView.BANNER_TYPE.NONE) return b;
        if (KuaimaBaseApplication.theOne == null) return BannerView.BANNER_TYPE.NONE;
        return KuaimaBaseApplication.theOne.getBannerForMainActivity(this, param);
    }

    @Override
    protected boolean onTapBanner(BannerView.BANNER_TYPE btn) {
        // Same order as getBanner: the base class handles the tap first, then the application.
        if (super.onTapBanner(btn))
            return true;
        return KuaimaBaseApplication.theOne.onTapBanner(this, btn);
    }

    protected boolean isForcePortrait() {
        return true;
    }

    protected int getContentViewLayout() {
        return R.layout.activity_main_tmp;
    }

    protected int getTabButtonsId() {
        return R.id.tab_buttons;
    }
}
