/*
 * Abstract base whose constructor takes a WebView, default URL and data but stores none.
 */
package com.pelvorio.comm.ui.webview;

import android.webkit.WebView;

public abstract class WebViewHost {

	public WebViewHost(WebView webView, String defaultUrl,String data) {
	}

}
