/*
 * Supplies RichWebView with its content source (inline HTML or URL plus optional session), bridges
 * and page client.
 */
package com.pelvorio.comm.ui.webview;

import android.webkit.WebViewClient;

import java.util.Map;

public interface IRichWebViewHost {
	String getURL();
	String getSession();
	String getData();
	Map<String, BaseJSInterface> getJavascriptInterfaces(RichWebView webView);
	WebViewClient getWebViewClient();
}
