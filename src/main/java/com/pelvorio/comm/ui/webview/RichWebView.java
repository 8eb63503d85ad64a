/*
 * WebView configured by init from an IRichWebViewHost; load, back and isNeedReload use the host
 * and bridge that init stores. load closes the bridge and then prefers the host's inline data over
 * its URL. A session goes either into a Cookie header below KitKat, or into CookieManager after
 * all cookies are removed. isNeedReload compares the current URL with the host's once the bridge
 * is connected. isLoading and delayRefreshLater are set here but never read within this class.
 */
package com.pelvorio.comm.ui.webview;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebSettings.ZoomDensity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.pelvorio.comm.utils.Api;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class RichWebView extends WebView {

	public IRichWebViewHost host = null;
	public BaseJSInterface jsInterface = null;
	public boolean isLoading = false;
	public boolean delayRefreshLater = false;

	public RichWebView(Context context) {
		super(context);
	}

	public RichWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RichWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void init(IRichWebViewHost host) {
		setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		WebSettings setting = getSettings();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			setting.setDomStorageEnabled(true);
			setting.setLoadWithOverviewMode(true);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			setting.setAllowContentAccess(true);
		setting.supportMultipleWindows();
		setting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		setting.setUseWideViewPort(true);
		setting.setSavePassword(true);
		setting.setSaveFormData(true);
		setting.setJavaScriptCanOpenWindowsAutomatically(true);
		setting.setLoadsImagesAutomatically(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			setting.setMediaPlaybackRequiresUserGesture(false);
		// This second block runs after the first, so setUseWideViewPort(false) overrides the
		// earlier true.
		WebSettings webSettings = getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setSupportZoom(true);
		webSettings.setUseWideViewPort(false);
		webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		// On API levels below 14, screens that getDensity maps to FAR start at 150% scale.
		if (Build.VERSION.SDK_INT < 14
				&& WebSettings.ZoomDensity.FAR == RichWebView
						.getDensity(getContext()))
			setInitialScale(150);

		this.host = host;

		// only the first interface supplied by the host is registered
		Map<String, BaseJSInterface> ifs = host.getJavascriptInterfaces(this);
		if (ifs != null) {
			Iterator<Entry<String, BaseJSInterface>> iter = ifs.entrySet()
					.iterator();
			if (iter.hasNext()) {
				Entry<String, BaseJSInterface> entry = iter.next();
				BaseJSInterface bjs = entry.getValue();
				// The map key becomes the global JavaScript name; which entry counts as first
				// follows the map's iteration order.
				addJavascriptInterface(bjs, entry.getKey());
				jsInterface = bjs;
			}
		}

		WebViewClient wvc = host.getWebViewClient();
		if (wvc != null)
			setWebViewClient(wvc);
	}

	public boolean back() {
		if (jsInterface == null)
			return false;

		return jsInterface.back();
	}

	/**
	 * Returns false only when the bridge is connected and the host URL is empty or equals the
	 * current URL. Example: current "a", connected, host "a" gives false; the same pair
	 * unconnected gives true.
	 */
	public boolean isNeedReload() {
		String curr_url = getUrl();
		if (Api.isNullOrEmpty(curr_url))
			return true;

		if (jsInterface != null) {
			if (jsInterface.isConnected()) {
				String desired_url = host.getURL();
				if (Api.isNullOrEmpty(desired_url))
					return false;
				return !curr_url.equals(desired_url);
			}

			return true;
		}

		return true;
	}

	/**
	 * HIGH density, and anything above MEDIUM, maps to FAR; LOW maps to CLOSE; MEDIUM and other
	 * values maps to MEDIUM. Example: 320 dpi gives FAR, 120 gives CLOSE, 100 gives MEDIUM.
	 */
	public static ZoomDensity getDensity(Context context) {
		ZoomDensity zoomDensity = ZoomDensity.MEDIUM;
		int density = context.getResources().getDisplayMetrics().densityDpi;
		switch (density) {
		case DisplayMetrics.DENSITY_HIGH:
			zoomDensity = ZoomDensity.FAR;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			zoomDensity = ZoomDensity.MEDIUM;
			break;
		case DisplayMetrics.DENSITY_LOW:
			zoomDensity = ZoomDensity.CLOSE;
			break;
		default:
			if (density > DisplayMetrics.DENSITY_HIGH)
				zoomDensity = ZoomDensity.FAR;
			else if (density > DisplayMetrics.DENSITY_MEDIUM)
				zoomDensity = ZoomDensity.FAR;
			else
				zoomDensity = ZoomDensity.MEDIUM;
			break;
		}
		return zoomDensity;
	}

	/**
	 * Removes every cookie, for all domains, before storing the session. On Lollipop and later the
	 * removal is asynchronous, so this returns false at once and the callback loads the URL
	 * itself. That keeps load() from loading it a second time.
	 */
	private boolean setCookie(final String name, final String value, final String url) {
		final String domain = Api.getDomainByUrl(url);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			CookieSyncManager.createInstance(this.getContext());
		CookieManager cookieManager = CookieManager.getInstance();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
				@Override
				public void onReceiveValue(Boolean removed) {
					if (storeCookie(name, value, domain))
						loadUrl(url);
				}
			});
			return false;
		} else
			cookieManager.removeAllCookie();
		return storeCookie(name, value, domain);
	}

	/**
	 * Succeeds only if the domain's cookie string reads back exactly as "name=value". Any other
	 * cookie on that domain makes it fail, which is why setCookie clears all cookies first.
	 */
	private boolean storeCookie(String name, String value, String domain) {
		CookieManager cookieManager = CookieManager.getInstance();
		String str_cookie = String.format("%s=%s", name, value);
		cookieManager.setCookie(domain, str_cookie);
		CookieSyncManager.getInstance().sync();

		final String cookie = cookieManager.getCookie(domain);
		if (cookie == null) {
			Toast.makeText(getContext(), "设置Cookie失败", Toast.LENGTH_LONG).show();
			return false;
		}

		if (!cookie.equals(str_cookie)) {
			Toast.makeText(getContext(), "Cookie不一致", Toast.LENGTH_LONG).show();
			return false;
		}

		return true;
	}

	public void delayRefresh() {
		delayRefreshLater = true;
	}

	/**
	 * The bridge is closed first, so call() refuses until the new page calls ok() again. Inline
	 * data wins over the URL and is loaded with a null base URL.
	 */
	public void load() {
		isLoading = true;
		if (jsInterface != null)
			jsInterface.close();
		if (!Api.isNullOrEmpty(host.getData())) {
			loadDataWithBaseURL(null, host.getData(), "text/html", "utf-8",
					null);
		} else if (!Api.isNullOrEmpty(host.getURL())) {
			String str_url = host.getURL();
			String str_session = host.getSession();
			if (Api.isNullOrEmpty(str_session)) {
				loadUrl(str_url);
			} else {
				// Below KitKat the session travels as a request header instead of through
				// CookieManager.
				if (Api.getAPIVersion() < Build.VERSION_CODES.KITKAT) {
					Map<String, String> extraHeaders = new HashMap<String, String>();
					extraHeaders.put("Cookie", String.format(
							"session=%s", str_session));
					loadUrl(str_url, extraHeaders);
				} else {
					if (setCookie("session", str_session, str_url))
						loadUrl(str_url);
				}
			}
		}
	}
}
