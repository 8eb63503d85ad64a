/*
 * Shows the bundled acceptance text in a RichWebView inside a popup, and lets its page call back
 * through a JavaScript object named "host". The window acts as the view's host: getData supplies
 * the page content from a raw resource, while the session, URL and WebViewClient are all returned
 * as null. From the page, host.alert shows a dialog on the owning activity, and onReadLicense and
 * onReadPrivacy open WebActivity on the application's license or privacy URL. The OK button simply
 * dismisses the popup.
 */
package com.pelvorio.kuaima.login;

import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebViewClient;

import com.renmera.store.ui.WebActivity;
import com.pelvorio.comm.ui.activity.StackActivity;
import com.pelvorio.comm.ui.webview.BaseJSInterface;
import com.pelvorio.comm.ui.webview.IRichWebViewHost;
import com.pelvorio.comm.ui.webview.RichWebView;
import com.pelvorio.comm.ui.window.BasePopupWindow;
import com.pelvorio.kuaima.R;
import com.pelvorio.kuaima.control.KuaimaBaseApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class LicenseAcceptWindow extends BasePopupWindow implements IRichWebViewHost {
    RichWebView webView;
    /**
     * The owning activity, kept so the JavaScript callbacks can show dialogs and start activities.
     */
    StackActivity activity;
    public LicenseAcceptWindow(final StackActivity context, Bundle data){
        super(context, R.layout.popup_license_accept, data);
        this.activity = context;
    }
    @Override
    protected void onCreateContentView(View contentView) {
        webView = (RichWebView) contentView.findViewById(R.id.tv_license_accept);
        webView.init(this);
        webView.load();

    }
    @Override
    public void onClick(View view){
        if (view.getId()==R.id.btn_ok){
            dismiss();
        }
    }
    @Override
    public String getData() {
        // Reads with a single read call into a 4096-byte buffer, so at most 4096 bytes are
        // returned. An empty resource makes read return -1, which Math.max clamps so the result is
        // an empty string. The stream is closed in finally even if read throws, and an IOException
        // returns null.
        byte[] s = new byte[4096];
        try {
            InputStream in = context.getResources().openRawResource(R.raw.accept);
            try {
                int n = in.read(s);
                return new String(s, 0, Math.max(n, 0));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onDismiss() {

    }

    @Override
    public String getSession() {
        return null;
    }

    @Override
    public String getURL() {
        return null;
    }

    @Override
    public WebViewClient getWebViewClient() {
        return null;
    }

    @Override
    public Map<String, BaseJSInterface> getJavascriptInterfaces(RichWebView webView) {
        // A fresh map is built on each call and holds only the "host" entry.
        Map<String, BaseJSInterface> result = new HashMap<String, BaseJSInterface>();
        result.put("host", new BaseJSInterface("host", webView){
                @Override
                @JavascriptInterface
                public void alert(final String msg){
                    LicenseAcceptWindow.this.activity.alert(msg);
                }
            @JavascriptInterface
            public void onReadLicense(){
                Bundle data = new Bundle();
                final KuaimaBaseApplication theOne = KuaimaBaseApplication.theOne;
                // The URL and title travel in the Bundle under "url" and "title", the same keys
                // LicenseWebActivity passes on to its next page.
                data.putString("url", theOne.app_license_url);
                data.putString("title", "用户许可协议");
                LicenseAcceptWindow.this.activity.Goto(WebActivity.class, false, data, 0);
            }
            @JavascriptInterface
            public void onReadPrivacy(){
                Bundle data = new Bundle();
                final KuaimaBaseApplication theOne = KuaimaBaseApplication.theOne;
                data.putString("url", theOne.app_privacy_url);
                data.putString("title", "个人隐私条款");
                LicenseAcceptWindow.this.activity.Goto(WebActivity.class, false, data, 0);
            }
        });
        return result;
    }

}
