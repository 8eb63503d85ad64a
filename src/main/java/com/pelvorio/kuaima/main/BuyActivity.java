/*
 * Hosts the buying screen as a web page served by the shop server and connects it to native input.
 * getURL builds the page address from the live session, the app's main path and an optional "date"
 * extra read in onCreate, and getSession takes the "sid" query item from that same address.
 * getJavascriptInterfaces creates the "_device" bridge. The scanner, keyboard, backspace, payment
 * and menu callbacks all forward to that bridge, and onActivityResult reports add-product and
 * add-member outcomes back through it. Hardware key events go first to inputListener, which calls
 * the same handlers directly.
 */
package com.pelvorio.kuaima.main;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.renmera.store.ui.WebActivity;
import com.pelvorio.comm.app.ServerInfo;
import com.pelvorio.comm.app.ShopApplication;
import com.pelvorio.comm.device.InputDeviceListener;
import com.pelvorio.comm.device.input.InputerControl;
import com.pelvorio.comm.device.input.ScannerControl;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.ui.webview.BaseJSInterface;
import com.pelvorio.comm.ui.webview.RichWebView;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IOKFAILED;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.common.KuaimaJSInterface;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;
import com.pelvorio.kuaima.control.UserOrder;
import com.pelvorio.kuaima.login.LoginActivity;
import com.pelvorio.kuaima.main.bills.BillsMngtActivity;
import com.pelvorio.kuaima.setup.SetupActivity;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class BuyActivity extends WebActivity implements IRun {

    /**
     * Parsed from the "date" string extra in onCreate; it stays null when the extra is absent, and
     * then getURL adds no date parameter.
     */
    Date date = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("date"))
            date = Api.datetime.dateFromString(bundle.getString("date"));
    }

    @Override
    public String getURL() {
        // Returns null rather than a URL when the session is down or no main path is configured;
        // getSession treats that null as having no session.
        if (!ShopApplication.theOne.session.isConnectionAlive()) return null;
        ServerInfo si = ShopApplication.theOne.session.getServerInfo();
        String path = KuaimaBaseApplication.theOne.getAppMainPath();
        if (path == null || path.isEmpty())
            return null;
        if (date == null)
            return String.format(Locale.US, "http://%s:%d%s", si.server, si.port, path);
        else {
            String sd = Api.datetime.formatDate(date);
            // The formatted date is added to the path as a "date" query item through Api.buildURL,
            // before the host part is prefixed.
            path = Api.buildURL(path, "date", sd);
            return String.format(Locale.US, "http://%s:%d%s", si.server, si.port, path);
        }
    }

    @Override
    public String getSession() {
        // The session id comes from the page URL, so it is null whenever getURL returns null or
        // the URL has no "sid" item.
        String url = getURL();
        if (url == null || url.isEmpty())
            return null;
        if (!ShopApplication.theOne.session.isConnectionAlive()) return null;
        String id = Api.getQueryItem(url, "sid");
        return id;
    }

    private static final int MENU_ID_REFRESH = 1;
    private static final int MENU_ID_HISTORY = 2;
    private static final int MENU_ID_SETUP = 4;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt from scratch on every prepare, so repeated calls never stack
        // duplicate items; each item's group id equals its item id.
        menu.clear();
        menu.add(1, MENU_ID_REFRESH, 1, R.string.menu_refresh);
        menu.add(2, MENU_ID_HISTORY, 2, R.string.menu_history);
        menu.add(4, MENU_ID_SETUP, 4, R.string.menu_system_setup);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (MENU_ID_REFRESH == id) {
            // Refresh reloads menu 0 from the server first and reloads the web page only when that
            // succeeds; on failure the message is shown and the page is left as it is.
            KuaimaBaseApplication.theOne.loadMenu(0, new IOKFAILED() {
                @Override
                public void ok() {
                    webView.load();
                }

                @Override
                public void failed(String info) {
                    alert(info);
                }
            }, BuyActivity.this);
            return true;
        } else if (MENU_ID_HISTORY == id) {
            // Bill history is opened with request code 0, which matches no branch in
            // onActivityResult.
            Goto(BillsMngtActivity.class, false, null, 0);
            return true;
        } else if (MENU_ID_SETUP == id) {
            // REQUEST_SETUP matches the branch in onActivityResult that goes to login on
            // RESULT_OK.
            Goto(SetupActivity.class, false, null, REQUEST_SETUP);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Assigned in getJavascriptInterfaces and null until that has run; onActivityResult and the
     * input callbacks below use it without a null check.
     */
    KuaimaJSInterface device = null;

    @Override
    public Map<String, BaseJSInterface> getJavascriptInterfaces(RichWebView web) {
        Map<String, BaseJSInterface> ifaces = new HashMap<String, BaseJSInterface>();
        // The same "_device" name is passed to the constructor and used as the map key.
        device = new KuaimaJSInterface(this, "_device", web) {

            @Override
            protected void onSetBackButton(String title) {
                // An empty title restores the default left menu; otherwise a back button with that
                // title is shown and tagged with the "goback" action.
                if (Api.isNullOrEmpty(title))
                    BuyActivity.this.refreshLeftMenu();
                else
                    BuyActivity.this.setLeftMenu(new HeaderView.MenuButtonInfo(R.raw.fanhui, 25f, title, "goback"));
            }

            @Override
            protected void onSetRightButton(int res, String title) {
                // The default right menu comes back only when res is 0 and the title is empty; any
                // icon or title builds a custom button with no action tag.
                if (res == 0 && Api.isNullOrEmpty(title))
                    BuyActivity.this.refreshRightMenu();
                else
                    BuyActivity.this.setRightMenu(new HeaderView.MenuButtonInfo(res, 25f, title, null));
            }

            @Override
            protected void onSetTitle(String title) {
                BuyActivity.this.setTitle(title);
            }

            @Override
            public UserOrder getUserOrder() {
                // The bridge works on the application's shared buy order, not on an order of its
                // own.
                return KuaimaBaseApplication.theOne.getBuyOrder();
            }

            @Override
            protected int getAddMemberRequestCode() {
                // This must equal the REQUEST_ADD_MEMBER branch in onActivityResult, which reports onAddMember.
                return REQUEST_ADD_MEMBER;
            }

            @Override
            protected int getAddProductRequestCode() {
                // This must equal the REQUEST_ADD_PRODUCT branch in onActivityResult, which reports onAddProduct.
                return REQUEST_ADD_PRODUCT;
            }
        };
        ifaces.put("_device", device);
        return ifaces;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, including a cancel, is reported to the page as
        // "failed".
        if (requestCode == REQUEST_ADD_PRODUCT) {
            if (resultCode == Activity.RESULT_OK)
                device.call("onAddProduct", "ok");
            else
                device.call("onAddProduct", "failed");
        } else if (requestCode == REQUEST_ADD_MEMBER) {
            if (resultCode == Activity.RESULT_OK)
                device.call("onAddMember", "ok");
            else
                device.call("onAddMember", "failed");
        } else if (requestCode == REQUEST_SETUP) {
            if (resultCode == Activity.RESULT_OK)
                Goto(LoginActivity.class, true, null, 0);
        }
    }

    @Override
    public String onSessionRequest(int requestCode, int resultCode, String sid) {
        // Every session request triggers a refresh and returns no session id.
        refresh();
        return null;
    }

    @Override
    public boolean onPayValue(String money, int pay) {
        return device.onPayValue(money, pay);
    }

    @Override
    protected boolean onScanned(String sScanBarcodeResult) {
        super.onScanned(sScanBarcodeResult);
        // Scans reported by the base class are sent with a null control into the same path as
        // hardware scanner input.
        return onBarcodeScanned(null, sScanBarcodeResult);
    }

    @Override
    public boolean onBackspace() {
        // Backspace is passed to the page and always reported as handled.
        device.call("onBackspace");
        return true;
    }

    @Override
    public boolean onBarcodeScanned(InputerControl ctrl, String code) {
        return device.onBarcodeScanned(code);
    }

    @Override
    public boolean onKeyboardCommand(InputDeviceListener.KEYBOARD_CMD_TYPE cmd_type, String counter) {
        return device.onKeyboardCommand(cmd_type, counter);
    }

    /**
     * Unlike RunActivity's listener, this one calls the handlers directly, without posting, and
     * returns the page's own result for scans.
     */
    InputDeviceListener inputListener = new InputDeviceListener() {
        @Override
        protected boolean onBarcodeScanned(ScannerControl sc, String code) {
            return BuyActivity.this.onBarcodeScanned(sc, code);
        }

        @Override
        protected void onKeyboardCommand(InputDeviceListener.KEYBOARD_CMD_TYPE cmd_type, String counter) {
            BuyActivity.this.onKeyboardCommand(cmd_type, counter);
        }
    };

    @Override
    public Object onMenu() {
        // Returns whatever the page answers to "onMenu".
        return device.request("onMenu");
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Events the input listener claims stop here; all other events go on to normal key
        // dispatch.
        if (inputListener.doEvent(event))
            return true;
        else
            return super.dispatchKeyEvent(event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int iOp = getResources().getConfiguration().orientation;
        if (iOp == Configuration.ORIENTATION_LANDSCAPE) {

        } else {
            iOp = getResources().getConfiguration().orientation;
        }
        iOp = newConfig.hardKeyboardHidden;
        if (iOp == Configuration.HARDKEYBOARDHIDDEN_NO) {

        } else {
            iOp = newConfig.hardKeyboardHidden;
        }
    }

    @Override
    protected boolean shouldShowTitle() {
        return true;
    }
}
