/*
 * Shows a web page inside a RichWebView, configured from the launching intent's extras. "uri" is
 * the page to load, and "session", when present, is sent as a Cookie header. "name" sets the
 * title, and "exit_when_finish" chooses how a confirmed exit closes the app. The options menu
 * offers reload and a confirmed exit, and the back key first steps back through the web view's
 * history.
 */
package com.pelvorio.comm.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelvorio.comm.device.IScanner;
import com.pelvorio.comm.ui.webview.RichWebView;
import com.pelvorio.comm.ui.webview.WebAppJSInterface;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.common.R;

import java.util.HashMap;
import java.util.Map;

public class ShopAppActivity extends BaseActivity implements IScanner {
	/**
	 * Set from the "exit_when_finish" extra; when true, a confirmed exit calls finishAll(true)
	 * instead of finishing only this activity.
	 */
	boolean bExitWhenFinish = false;

	private RichWebView mWebView = null;

	WebAppJSInterface js = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.inshop);
		Bundle extras = getIntent().getExtras();

		// Without extras there is no "uri" to load, so the activity finishes before the web view
		// is configured.
		if (extras == null) {
			finish();
			return;
		}

		mWebView = (RichWebView) findViewById(R.id.webbiew);
		WebViewClient wc = new WebViewClient(){

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// reject pages whose certificate cannot be verified
				handler.cancel();
			}
		};
		mWebView.setWebViewClient(wc);
		WebSettings s = mWebView.getSettings();
		s.setJavaScriptEnabled(true);

		s.setBuiltInZoomControls(true);
		s.setSupportZoom(true);
		s.setUseWideViewPort(false);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		
		s.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);

		if (extras.containsKey("exit_when_finish")) {
			if (extras.getBoolean("exit_when_finish"))
				this.bExitWhenFinish = true;
		}

		s.setCacheMode(WebSettings.LOAD_NO_CACHE);

		// Below API 14, when Api.getDensity reports ZoomDensity.FAR, the page starts at a 150
		// percent initial scale.
		if (android.os.Build.VERSION.SDK_INT < 14) {
			if(WebSettings.ZoomDensity.FAR == Api.getDensity(this))
				mWebView.setInitialScale(150);	
		}
		
		if (extras.containsKey("name")) {
			setTitle(extras.getString("name"));
		}
		
		new Handler();

		if (extras.containsKey("session")) {
			extras.getString("session");
		} else {
			Api.getQueryItem(extras.getString("uri"), "sid");
		}

		// With a session, a blank HTML document is first loaded under the uri as its base, and
		// then the uri is loaded with the header Cookie: session=<value>; for example, session
		// "abc" sends "session=abc". Without a session the uri is loaded with no extra headers.
		if (extras.containsKey("session")) {				
			mWebView.loadDataWithBaseURL(extras.getString("uri"),"","text/html","utf-8",null);
			Map<String, String> extraHeaders = new HashMap<String, String>();
			String session = extras.getString("session");
	        extraHeaders.put("Cookie",String.format("session=%s",session));
			mWebView.loadUrl(extras.getString("uri"),extraHeaders);
		}else{
			mWebView.loadUrl(extras.getString("uri"));
		}
	}
	
	
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
	}



	/**
	 * The menu is cleared and rebuilt on every prepare, so items never pile up; ids 1 and 4 are
	 * the values onOptionsItemSelected tests.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		menu.add(Menu.NONE, 1, 1, R.string.menu_refresh).setIcon(R.drawable.ic_menu_refresh);
		
		menu.add(0, 4, 4, R.string.menu_exit).setIcon(R.drawable.ic_menu_exit);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (1 == id) {
			mWebView.reload();
			return true;
		}
		if (4 == id) {
			ConfirmExit();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows a dialog that can't be dismissed by touching outside it. Exit sets RESULT_OK and then
	 * finishes all activities or only this one, depending on bExitWhenFinish; Cancel just closes
	 * the dialog.
	 */
	protected void ConfirmExit() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.confirm_exit_app)
				.setCancelable(false)
				.setPositiveButton(R.string.btn_exit,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								ShopAppActivity.this.setResult(RESULT_OK);
								if (ShopAppActivity.this.bExitWhenFinish) {
									finishAll(true);
								}else
									finish();
							}
						})
				.setNegativeButton(R.string.btn_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Returns true when the web view could go back in its history, and false so the caller handles
	 * the key otherwise.
	 */
	@Override
	public boolean onBackspace() {
		if (mWebView.back())
			return true;
		return false;
	}

	void refresh() {
		mWebView.reload();
	}

	/**
	 * Scanned codes are never consumed here; the method returns false for every input.
	 */
	@Override
	public boolean onScanned(String sn) {
		return false;
	}

}
