/*
 * Hosts the buy page in a web view and links it to native controls. getURL builds an http address
 * from the session's server and port and the app's main path with mode=buy added, and gives null
 * when the connection is down or the path is empty. A single KuaimaJSInterface named "_device"
 * lets the page set the header buttons and title. Payments, barcodes, keyboard commands, the menu
 * and backspace are passed on to it. Results for the add-product and add-member request codes are
 * reported back to the page as "ok" or "failed". The forwarding methods use device, which
 * getJavascriptInterfaces creates.
 */
package com.pelvorio.kuaima.main.fragments;

import android.app.Activity;
import android.content.Intent;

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
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.common.KuaimaJSInterface;
import com.pelvorio.kuaima.common.WebFragment;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;
import com.pelvorio.kuaima.control.UserOrder;
import com.pelvorio.kuaima.login.LoginActivity;
import com.pelvorio.kuaima.main.IRun;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

public class BuyFragment extends WebFragment implements IRun {

    @Override
    public String getURL() {
        // Without a live connection there is no URL, and getSession returns null too.
        if (!ShopApplication.theOne.session.isConnectionAlive())
            return null;

        ServerInfo si = ShopApplication.theOne.session.getServerInfo();
        String buy_path = KuaimaBaseApplication.theOne.getAppMainPath();
        if (buy_path == null || buy_path.isEmpty())
            return null;

        // The mode is added as an extra query item when one exists: "/main?x=1" becomes
        // "/main?x=1&mode=buy", and "/main" becomes "/main?mode=buy".
        if (buy_path.contains("?"))
            buy_path = buy_path + "&mode=buy";
        else
            buy_path = buy_path + "?mode=buy";
        return String.format(Locale.US, "http://%s:%d%s", si.server, si.port, buy_path);
    }

    @Override
    public String getSession() {
        String url = getURL();
        if (url == null || url.isEmpty())
            return null;

        if (!ShopApplication.theOne.session.isConnectionAlive())
            return null;

        // The session id is read from the "sid" query item of the URL built above.
        return Api.getQueryItem(url, "sid");
    }

    /**
     * Created once and then reused, so later calls get the same instance.
     */
    KuaimaJSInterface device = null;

    @Override
    public Map<String, BaseJSInterface> getJavascriptInterfaces(final RichWebView wv) {
        Map<String, BaseJSInterface> jis = new HashMap<String, BaseJSInterface>();
        // Only the first call builds the interface, so a later wv argument does not replace the
        // one it was built with.
        if (device == null) {
            device = new KuaimaJSInterface(getHostActivity(), "_device", wv) {
                @Override
                protected void onSetFullScreen(boolean full) {
                    BuyFragment.this.getHostActivity().setFullScreen(full);
                }

                @Override
                protected void onSetBackButton(String text) {
                    FragmentsActivity fa = BuyFragment.this.getHostActivity();
                    if (fa == null) {
                        NetApp.toast("activity is null");
                        return;
                    }

                    // Empty text puts back the default left menu; otherwise a back button with the
                    // given label and the "goback" action is shown.
                    if (Api.isNullOrEmpty(text))
                        fa.refreshLeftMenu();
                    else
                        fa.setLeftMenu(new HeaderView.MenuButtonInfo(R.raw.fanhui, 25, text, "goback"));
                }

                @Override
                protected void onSetRightButton(int type, String title) {
                    FragmentsActivity fa = BuyFragment.this.getHostActivity();
                    if (fa == null) {
                        NetApp.toast("activity is null");
                        return;
                    }

                    // Type 0 with an empty title puts back the default right menu; any other pair
                    // builds a button from type and title with no action.
                    if (type == 0 && Api.isNullOrEmpty(title))
                        fa.refreshRightMenu();
                    else
                        fa.setRightMenu(new HeaderView.MenuButtonInfo(type, 25, title, null));
                }

                @Override
                protected void onSetTitle(String title) {
                    BaseActivity fa = BuyFragment.this.getHostActivity();
                    if (fa == null) {
                        NetApp.toast("activity is null");
                        return;
                    }

                    fa.setTitle(title);
                }

                @Override
                protected int getAddProductRequestCode() {
                    // onActivityResult matches 1012 and 1014 to report add-product and add-member
                    // results back to the page.
                    return 1012;
                }

                @Override
                protected int getAddMemberRequestCode() {
                    return 1014;
                }

                @Override
                public UserOrder getUserOrder() {
                    return KuaimaBaseApplication.theOne.getBuyOrder();
                }
            };
        }
        jis.put("_device", device);
        return jis;
    }

    @Override
    public String getTitle() {
        String title = null;
        try {
            title = KuaimaBaseApplication.theOne.shop_info.getString("shop_name");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (!Api.isNullOrEmpty(title))
            return title;

        return null;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After base handling, 1012 and 1014 report "ok" only for RESULT_OK and "failed" for any
        // other result. A 1013 result switches to LoginActivity only on RESULT_OK.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1012) {
            if (resultCode == Activity.RESULT_OK) {
                device.call("onAddProduct", "ok");
            } else {
                device.call("onAddProduct", "failed");
            }
        } else if (requestCode == 1014) {
            if (resultCode == Activity.RESULT_OK) {
                device.call("onAddMember", "ok");
            } else {
                device.call("onAddMember", "failed");
            }
        } else if (requestCode == 1013 && resultCode == Activity.RESULT_OK) {
            getHostActivity().Goto(LoginActivity.class, true, null, 0);
        }
    }

    @Override
    public boolean onPayValue(String payValue, int payType) {
        return device.onPayValue(payValue, payType);
    }

    @Override
    public boolean onBarcodeScanned(InputerControl ic, String barcode) {
        return device.onBarcodeScanned(barcode);
    }

    @Override
    public boolean onKeyboardCommand(InputDeviceListener.KEYBOARD_CMD_TYPE cmdType, String keys) {
        return device.onKeyboardCommand(cmdType, keys);
    }

    @Override
    public Object onMenu() {
        return device.request("onMenu");
    }

    @Override
    public boolean onBackspace() {
        // Backspace is always passed to the page and reported as handled.
        device.call("onBackspace");
        return true;
    }

    @Override
    public HeaderView.MenuButtonInfo getLeftMenu() {
        return new HeaderView.MenuButtonInfo(R.raw.cate_down, 25, "", "page");
    }

    @Override
    public HeaderView.MenuButtonInfo getRightMenu() {
        return new HeaderView.MenuButtonInfo(R.raw.search, 25, "");
    }

    @Override
    public boolean onRightMenuClick() {

        IReturn<Object> next = new IReturn<Object>() {
            @Override
            public void onReturn(Object result) {
                // The result of onMenu is cast to Boolean; true means the page handled its menu,
                // so nothing more is done.
                boolean hasMenu = (Boolean) result;
                if (hasMenu)
                    return;

                final FragmentsActivity activity = getHostActivity();
                // doAction is posted through MainThread with the host activity, which opens the
                // buy-mode order history.
                MainThread.run(activity, new Runnable() {
                    @Override
                    public void run() {
                        String path = String.format("history?mode=%s", "buy");
                        activity.doAction(path);
                    }
                });
            }
        };

        // The callback runs at once with onMenu's return value, on the calling thread.
        next.onReturn(onMenu());
        return true;
    }
}
