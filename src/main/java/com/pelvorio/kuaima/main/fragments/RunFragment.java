/*
 * Loads the server's main web page inside this fragment and links it to the native screen through
 * one "_device" JavaScript bridge. The page URL can be narrowed to one bill or one date. Host
 * events such as activity results, session requests, barcodes, keyboard commands, payment values
 * and menu clicks are forwarded to the page through the bridge's call and request methods. Header
 * buttons depend on whether a bill or date is set, on full-screen state and on the e-commerce
 * type. Most handlers use device directly, so getJavascriptInterfaces must have run before they
 * are called.
 */
package com.pelvorio.kuaima.main.fragments;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.renmera.store.ui.FragmentsActivity;
import com.pelvorio.comm.app.NetApp;
import com.pelvorio.comm.app.ServerInfo;
import com.pelvorio.comm.app.ShopApplication;
import com.pelvorio.comm.device.InputDeviceListener;
import com.pelvorio.comm.device.input.InputerControl;
import com.pelvorio.comm.service.MainThread;
import com.pelvorio.comm.sync.IReturn;
import com.pelvorio.comm.ui.activity.BaseActivity;
import com.pelvorio.comm.ui.activity.HeaderView;
import com.pelvorio.comm.ui.webview.BaseJSInterface;
import com.pelvorio.comm.ui.webview.RichWebView;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.JSONHelper;
import com.pelvorio.comm.utils.Logger;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.common.KuaimaJSInterface;
import com.pelvorio.kuaima.common.WebFragment;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;
import com.pelvorio.kuaima.control.KuaimaShouyinApplication;
import com.pelvorio.kuaima.control.UserOrder;
import com.pelvorio.kuaima.login.LoginActivity;
import com.pelvorio.kuaima.main.IRun;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RunFragment extends WebFragment implements IRun {

    /**
     * Created once, on the first getJavascriptInterfaces call, and then reused for later web views
     * and for every forwarded event.
     */
    KuaimaJSInterface device = null;

    /**
     * Selects which page is loaded; a bill_id takes precedence over date, and either one also
     * hides both header menu buttons.
     */
    Integer bill_id;
    Date date;

    public void setBillId(Integer id) {
        bill_id = id;
    }
    public void setDate(Date d) {
        date = d;
    }

    @Override
    public String getURL() {
        // Returns null when the session is down or the application has no main path, and the page
        // then cannot be loaded.
        if (ShopApplication.theOne.session.isConnectionAlive() == false)
            return null;
        ServerInfo info = ShopApplication.theOne.session.getServerInfo();
        String main = KuaimaBaseApplication.theOne.getAppMainPath();
        if (main == null || main.isEmpty())
            return null;
        if (bill_id != null) {
            main = Api.buildURL(main, new Object[]{"bill_id", bill_id});
            return String.format(Locale.US, "http://%s:%d%s", info.server, info.port, main);
        }
        else if (date != null) {
            main = Api.buildURL(main, new Object[]{"date", Api.datetime.formatDate(date)});
            return String.format(Locale.US, "http://%s:%d%s", info.server, info.port, main);
        }
        return String.format(Locale.US, "http://%s:%d%s", info.server, info.port, main);
    }

    @Override
    public String getSession() {
        // Takes the session id from the "sid" query item of the built URL, so it depends on the
        // same connection and path checks as getURL.
        String url = getURL();
        if (url == null || url.isEmpty())
            return null;
        if (ShopApplication.theOne.session.isConnectionAlive() == false)
            return null;
        return Api.getQueryItem(url, "sid");
    }

    @Override
    public Map<String, BaseJSInterface> getJavascriptInterfaces(final RichWebView webView) {
        Map<String, BaseJSInterface> interfaces = new HashMap<>();
        if (device == null) {
            // Every UI callback below fetches the host activity again, and shows a toast and does
            // nothing if it is gone.
            device = new KuaimaJSInterface(getHostActivity(), "_device", webView) {
                @Override
                protected void onSetFullScreen(boolean full) {
                    FragmentsActivity activity = RunFragment.this.getHostActivity();
                    if (activity == null) {
                        NetApp.toast("activity is null");
                        return;
                    }
                    activity.setFullScreen(full);
                    // Leaving full screen puts back the fragment's own title in place of any title
                    // the page had set.
                    if (full == false) {
                        activity.setTitle(RunFragment.this.getTitle());
                    }
                }

                @Override
                protected void onSetBackButton(String text) {
                    FragmentsActivity activity = RunFragment.this.getHostActivity();
                    if (activity == null) {
                        NetApp.toast("activity is null");
                        return;
                    }
                    // Empty text restores the default left menu; otherwise the page gets a back
                    // button with its own label and the "goback" action.
                    if (Api.isNullOrEmpty(text)) {
                        activity.refreshLeftMenu();
                    } else {
                        HeaderView.MenuButtonInfo info = new HeaderView.MenuButtonInfo(R.raw.fanhui,
                                25.0f, text, "goback");
                        activity.setLeftMenu(info);
                    }
                }

                @Override
                protected void onSetTitle(String text) {
                    FragmentsActivity activity = RunFragment.this.getHostActivity();
                    if (activity == null) {
                        NetApp.toast("activity is null");
                        return;
                    }
                    // Outside full screen, the page's text is replaced by the fragment title, so
                    // the page's title only shows in full screen.
                    if (activity.isFullScreen() == false)
                        text = RunFragment.this.getTitle();
                    activity.setTitle(text);
                }

                @Override
                protected void onSetRightButton(int value, String text) {
                    FragmentsActivity activity = RunFragment.this.getHostActivity();
                    if (activity == null) {
                        NetApp.toast("activity is null");
                        return;
                    }
                    // Zero with empty text resets the button; otherwise value is passed where the
                    // other buttons pass an icon resource id.
                    if (value == 0 && Api.isNullOrEmpty(text)) {
                        activity.refreshRightMenu();
                        return;
                    }
                    HeaderView.MenuButtonInfo info = new HeaderView.MenuButtonInfo(value, 25.0f, text, null);
                    activity.setRightMenu(info);
                }

                @Override
                protected int getAddMemberRequestCode() {
                    // These request codes must match the ones checked in onActivityResult, where
                    // the result is sent back to the page.
                    return 1014;
                }

                @Override
                protected int getAddProductRequestCode() {
                    return 1012;
                }

                @Override
                public UserOrder getUserOrder() {
                    return KuaimaBaseApplication.theOne.getSalesOrder();
                }

                @Override
                @JavascriptInterface
                public void ok(String command, boolean type) {
                    super.ok(command, type);
                    // The revise id is read from the "r" query item of the web view's current URL.
                    // If it is missing it stays 0, and a non-numeric value makes Integer.valueOf
                    // throw.
                    String s = Api.getQueryItem(webView.host.getURL(), "r");
                    int reviseID = 0;
                    if (Api.isNullOrEmpty(s) == false)
                        reviseID = Integer.valueOf(s);
                    RunFragment.this.setFrameReviseID(reviseID);
                }

                @Override
                @JavascriptInterface
                public void setReviseID(int value) {
                    // The value is stored both on this frame and as the application-wide host
                    // revise id, which onResume compares against.
                    super.setReviseID(value);
                    RunFragment.this.setFrameReviseID(value);
                    KuaimaShouyinApplication.theOne.setHostReviseID(value);
                }
            };
        }
        interfaces.put("_device", device);
        return interfaces;
    }

    @Override
    public String getTitle() {
        // The shop name is the default, and an active promotion (promt_cate 1 and promt_status 1)
        // replaces it. A JSONException keeps whatever title was already set, and an empty result
        // becomes null.
        String title = null;
        try {
            if (ShopApplication.theOne.session != null && KuaimaBaseApplication.theOne.shop_info != null)
                title = KuaimaBaseApplication.theOne.shop_info.getString("shop_name");
            JSONObject p = JSONHelper.objects(KuaimaBaseApplication.theOne.promotions).find("promt_cate", 1, "promt_status", 1);
            if (p != null)
                title = p.optString("promt_name");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        if (Api.isNullOrEmpty(title) == false)
            return title;

        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // request codes: 1012 add product, 1014 add member, 1013 login
        if (requestCode  == 1012) {
            // The page learns the outcome through its onAddProduct or onAddMember callback as "ok"
            // or "failed"; any result code other than RESULT_OK counts as failed.
            if (resultCode == Activity.RESULT_OK)
                device.call("onAddProduct", "ok");
            else
                device.call("onAddProduct", "failed");
        }
        else if (requestCode == 1014) {
            if (resultCode == Activity.RESULT_OK)
                device.call("onAddMember", "ok");
            else
                device.call("onAddMember", "failed");
        }
        else if (requestCode == 1013) {
            // Only a successful login result leads to LoginActivity; a cancelled one is ignored.
            if (resultCode == Activity.RESULT_OK) {
                BaseActivity activity = getHostActivity();
                if (activity == null) {
                    NetApp.toast("activity is null");
                    return;
                }
                activity.Goto(LoginActivity.class, true, null, 0);
            }
        }
    }

    @Override
    public String onSessionRequest(int code, int param, Object action) {
        // Code 102 passes the action's text to the page's updateBill. "OK" marks the request as
        // handled, and null leaves it to others.
        if (code == 102) {
            device.call("updateBill", action.toString());
            return "OK";
        }
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Nothing is refreshed before login. When the page is connected and the frame revision is
        // older than the host's (for example 3 against 5), the page reloads its data; when they
        // are equal (5 and 5), only the current order is resumed.
        if (KuaimaBaseApplication.theOne.hasLogin() == false)
            return;
        if (device != null && device.isConnected()) {
            if (frame_revise_id < KuaimaBaseApplication.theOne.getHostReviseID())
                device.call("onRefresh");
            else {
                device.resumeOrder();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        FragmentsActivity activity = getHostActivity();
        // Scanning stops whenever the fragment leaves the foreground.
        activity.stopScan();
    }

    @Override
    public boolean onPayValue(String value, int payCode) {
        // Payment, barcode and keyboard input are handled by the page, and its boolean tells the
        // caller whether the input was used.
        return device.onPayValue(value, payCode);
    }

    @Override
    public boolean onBarcodeScanned(InputerControl dev, String code) {
        return device.onBarcodeScanned(code);
    }

    @Override
    public boolean onKeyboardCommand(InputDeviceListener.KEYBOARD_CMD_TYPE type, String text) {
        return device.onKeyboardCommand(type, text);
    }

    @Override
    public Object onMenu() {
        return device.request("request_menu");
    }

    @Override
    public boolean onBackspace() {
        // The backspace is consumed only when the page answers with a value that Api.isTrue
        // accepts.
        Object r = device.request("onBackspace");
        if (Api.isTrue(r))
            return true;
        return false;
    }

    @Override
    public HeaderView.MenuButtonInfo getLeftMenu() {
        // Single-bill and single-date views show no left button.
        if (bill_id != null || date != null)
            return null;
        FragmentsActivity activity = getHostActivity();
        if (activity == null)
            return null;
        // In full screen the left button is a back button with a "back" label; otherwise it is a
        // search icon.
        if (activity.isFullScreen()) {
            HeaderView.MenuButtonInfo info = new HeaderView.MenuButtonInfo(R.raw.fanhui, 25.0f, "返回");
            return info;
        }
        HeaderView.MenuButtonInfo info = new HeaderView.MenuButtonInfo(
                R.raw.search2, 25.0f);
        return info;
    }

    @Override
    public boolean onLeftMenuClick() {
        FragmentsActivity activity = getHostActivity();
        if (activity == null)
            return true;
        // In full screen a click acts like backspace; otherwise it opens the bill search in sales
        // mode and always reports handled.
        if (activity.isFullScreen())
            return onBackspace();
        activity.doAction(String.format("bills_search?mode=%s", "sales"));
        return true;
    }

    @Override
    public HeaderView.MenuButtonInfo getRightMenu() {
        if (bill_id != null || date != null)
            return null;
        FragmentsActivity activity = getHostActivity();
        if (activity == null)
            return null;
        if (activity.isFullScreen())
            return null;
        // The share button needs the lowest bit of getECommerceType(0): a type of 3 shows it and a
        // type of 2 hides it.
        if (KuaimaShouyinApplication.theOne == null || (KuaimaShouyinApplication.theOne.getECommerceType(0) & 1) == 0)
            return null;
        HeaderView.MenuButtonInfo info = new HeaderView.MenuButtonInfo(
                R.raw.share_button, 25.0f, "");
        return info;
    }

    @Override
    public boolean onRightMenuClick() {
        // The callback runs at once with the page's menu answer. A null answer is logged, true
        // means the page handled the menu itself, and false opens the native share menu on the
        // main thread.
        new IReturn<Object>() {
            @Override
            public void onReturn(Object result) {
                if (result == null) {
                    Logger.app_log("wait result is null!");
                    return;
                }
                boolean r = (Boolean) result;
                if (r)
                    return;
                final FragmentsActivity activity = getHostActivity();
                MainThread.run(activity, new Runnable() {
                    @Override
                    public void run() {
                        activity.doAction("share_menu");
                    }
                });
            }
        }.onReturn(onMenu());
        return true;
    }

    @Override
    public boolean needScanInFragment() {
        // Tells the host that barcode scanning runs while this fragment is showing, and scan
        // results come back through onBarcodeScanned.
        return true;
    }
}
