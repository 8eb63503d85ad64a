/*
 * Shows a RichWebView page whose URL, data, session and title come from the launching intent's
 * extras. These values reach the web view through the IRichWebViewHost getters. onCreate reads the
 * extras, hides the header unless a title was given, initialises the web view with this activity
 * as host, and loads the page through refresh. refresh skips empty or already-shown URLs and
 * defers while a load is in flight. onPageFinished clears the loading flag and performs one
 * deferred load if one was requested.
 */
package com.renmera.store.ui;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renmera.store.R;
import com.pelvorio.comm.ui.activity.NavigateActivity;
import com.pelvorio.comm.ui.webview.BaseJSInterface;
import com.pelvorio.comm.ui.webview.IRichWebViewHost;
import com.pelvorio.comm.ui.webview.RichWebView;
import com.pelvorio.comm.utils.Api;

import java.util.Map;

public class WebActivity extends NavigateActivity implements IRichWebViewHost {
    protected RichWebView webView = null;

    /**
     * This is set only when the intent carries a "title" extra.
     */
    boolean show_title = false;
    /**
     * These empty defaults remain whenever the matching extra is absent.
     */
    protected String url = "";
    protected String data = "";
    protected String session = "";

    protected boolean shouldShowTitle() {
        return show_title;
    }

    @Override
    public String getURL() {
        return url;
    }

    @Override
    public String getData() {
        return data;
    }

    @Override
    public String getSession() {
        return session;
    }

    @Override
    public boolean isNeedSession() {
        return false;
    }

    @Override
    public WebViewClient getWebViewClient() {
        // A new client is created on each call. It runs the default handling, then forwards page
        // completion to the activity hook.
        return new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                WebActivity.this.onPageFinished(view, url);
            }
        };
    }

    protected void onPageFinished(WebView view, String url) {
        webView.isLoading = false;
        if (webView.delayRefreshLater) {
            // The request flag is cleared before load(), so a deferred refresh runs exactly once.
            webView.delayRefreshLater = false;
            webView.load();
        }
    }

    protected int getWebLayout() {
        return R.layout.activity_web;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getWebLayout());
        Bundle b = getIntent().getExtras();
        if (b != null) {
            if (b.containsKey("url")) {
                url = b.getString("url");
            }
            if (b.containsKey("title")) {
                String title = b.getString("title");
                this.setTitle(title);
                show_title = true;
            }
            if (b.containsKey("data")) {
                data = b.getString("data");
            }
            if (b.containsKey("session")) {
                session = b.getString("session");
            }
            // The presence of the key alone forces landscape; its value is ignored.
            if (b.containsKey("landscape")) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }

        View headers = findViewById(R.id.headers);
        // The header is hidden unless a title extra arrived, or a subclass's shouldShowTitle says
        // otherwise.
        if (headers != null && !shouldShowTitle()) {
            headers.setVisibility(View.GONE);
        }

        webView = (RichWebView) findViewById(R.id.webbiew);
        webView.init(this);
        // The first page load goes through refresh, with the same empty-URL and duplicate checks.
        refresh();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // On returning to the foreground, the page reloads only when the web view reports it needs
        // to.
        if (webView != null && webView.jsInterface != null && webView.isNeedReload()) {
            refresh();
        }
    }

    protected void refresh() {

        // This local shadows the field, and going through getURL lets subclasses supply the
        // address. For example, with url "" or a url equal to the one shown, nothing loads.
        String url = getURL();
        String org = webView.getUrl();
        if (!Api.isNullOrEmpty(url) && !url.equals(org)) {
            // While a load is running, the request is handed to delayRefresh instead of starting a
            // second load.
            if (!webView.isLoading) {
                webView.load();
            } else {
                webView.delayRefresh();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (webView.jsInterface != null) {
            webView.jsInterface.onResume();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The repeat count must be 0, so holding the key does not walk back through history. When
        // the web view cannot go back, the base class handles the key.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            if (webView.back())
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public Map<String, BaseJSInterface> getJavascriptInterfaces(RichWebView webView) {
        // No JavaScript interfaces are supplied here; subclasses override this to add them.
        return null;
    }
}
