/*
 * Hosts a payment web page. It gives the page a JavaScript bridge named host, hands certain
 * navigations off as intents, and closes itself when a session response with request code 5
 * arrives. onSessionRequest passes the response message to complete. complete either finishes at
 * once or waits until the user dismisses an alert, setting RESULT_OK when asked.
 */
package com.pelvorio.kuaima.setup;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renmera.store.ui.WebActivity;
import com.pelvorio.comm.app.MyDialog;
import com.pelvorio.comm.ui.activity.BannerView;
import com.pelvorio.comm.ui.webview.BaseJSInterface;
import com.pelvorio.comm.ui.webview.RichWebView;
import com.pelvorio.comm.ui.webview.WebAppJSInterface;
import com.pelvorio.comm.utils.IOK;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class WebPayActivity extends WebActivity {

	/**
	 * Hides both license-expiry banners on this screen and shows every other banner type.
	 */
	@Override
	protected boolean shouldShowBanner(BannerView.BANNER_TYPE bannerType) {
		if (bannerType == BannerView.BANNER_TYPE.LICENSE_WILL_BE_EXPIRED)
			return false;
		if (bannerType == BannerView.BANNER_TYPE.LICENSE_EXPIRED)
			return false;
		return true;
	}

	@Override
	public Map<String, BaseJSInterface> getJavascriptInterfaces(final RichWebView wv) {
		Map<String, BaseJSInterface> map = new HashMap<String, BaseJSInterface>();
		map.put("host", new WebAppJSInterface("host", wv) {

			@Override
			public boolean back2Root() {
				return WebPayActivity.this.onBackFalse();
			}

			@Override
			@JavascriptInterface
			public boolean print(String text) {
				// Reports false for every print request from the page.
				return false;
			}

			@JavascriptInterface
			public void finish(int resultCode) {
				// Lets the page close the activity with a result code of its choosing.
				WebPayActivity.this.finishWithResult(resultCode);
			}

			@Override
			@JavascriptInterface
			public void alert(final String msg) {
				WebPayActivity.this.toast(msg);
			}

			@JavascriptInterface
			public void confirm(String msg) {
				// The answer reaches the page asynchronously: after the dialog closes, the page's
				// onConfirm is called with true for yes or false for no.
				WebPayActivity.this.confirm(msg, new MyDialog.IYESNO() {

					@Override
					public void yes() {
						Object[] args = new Object[] { true };
						call("onConfirm", args);
					}

					@Override
					public void no() {
						Object[] args = new Object[] { false };
						call("onConfirm", args);
					}
				});
			}

			@Override
			public void scan(String requestCode) {}
		});
		return map;
	}

	@Override
	public WebViewClient getWebViewClient() {
		return new WebViewClient() {

			public boolean parseScheme(String url) {
				// Only URLs containing platformapi/startApp are handed off. Every other URL,
				// including web-other ones, stays in the WebView.
				if (url.contains("platformapi/startApp")) {
					return true;
				} else if (url.contains("web-other")) return false;
				return false;
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String url) {
				if (parseScheme(url)) {
					try {
						Uri.parse(url);
						// The URL is read as an intent URI. Adding the browsable category and
						// clearing the component limit the launch to activities that accept
						// browser-started intents, rather than a component named in the URL.
						Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setComponent(null);
						startActivity(intent);
					} catch (Exception e) {
					}
					// Returns true even when parsing or launching fails, so the WebView never
					// loads such a URL itself; the exception is dropped.
					return true;
				}
				return false;
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Any certificate error cancels the load.
				handler.cancel();
			}
		};
	}

	
	
	

	@Override
	public String onSessionRequest(int requestCode, int reponseCode, String result) {
		// Only request code 5 is handled here; other codes return null.
		if (requestCode == 5) {
			try {
				// Response codes 0 and 2 both complete with element 1 of the JSON array as the
				// message. Any other response code returns OK without closing the activity.
				if (reponseCode == 0) {
					JSONArray jsonArray = new JSONArray(result);
					complete(true, jsonArray.getString(1));
				} else if (reponseCode == 2) {
					JSONArray jsonArray = new JSONArray(result);
					complete(true, jsonArray.getString(1));
				}
				return "OK";
			} catch (JSONException e) {
				e.printStackTrace();
				// Malformed result text leaves the activity open and reports FAIL.
				return "FAIL";
			}
		}
		return null;
	}

	private void complete(final boolean ok, final String msg) {
		// With no message the activity closes at once. Otherwise it closes only after the alert is
		// acknowledged, so the user sees the message first.
		if (msg == null || msg.isEmpty()) {
			if (ok) setResult(RESULT_OK);
			finish();
		} else alert(msg, new IOK() {
			@Override
			public void onOK() {
				if (ok) setResult(RESULT_OK);
				finish();
			}
		});
	}
}
