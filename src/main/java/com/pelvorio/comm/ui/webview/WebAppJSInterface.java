/*
 * Adds a blocking request/response exchange to the bridge. request posts a JavaScript call and
 * waits on request_result, and the page answers through onRequestReturn with JSON whose "value"
 * field becomes the result. is_requesting rejects overlapping requests and makes stray replies
 * return false. The class also opens URLs with ACTION_VIEW and forwards onBack2Root to the
 * subclass.
 */
package com.pelvorio.comm.ui.webview;

import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.pelvorio.comm.app.NetApp;
import com.pelvorio.comm.utils.Logger;
import com.pelvorio.comm.utils.Param;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class WebAppJSInterface extends BaseJSInterface {
	Param<Object> request_result = new Param<Object>();
	boolean is_requesting = false;

	public WebAppJSInterface(String name, RichWebView webView) {
		super(name, webView);
	}

	@JavascriptInterface
	public abstract void scan(String fun);
	
	@JavascriptInterface
	public abstract boolean print(String file_data);

	@JavascriptInterface
	public boolean onBack2Root(){
		return back2Root();
	}
	
	protected abstract boolean back2Root();
	
	/**
	 * Any failure, such as no activity handling the URI, is logged and gives false.
	 */
	@JavascriptInterface
	public boolean explore(String url) {
		try {
			Intent it = new Intent(Intent.ACTION_VIEW);

			it.setData(Uri.parse(url));
			webView.getContext().startActivity(it);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}
	
	// calls a JS function and waits up to two seconds for it to answer via onRequestReturn
	public Object request(String function, Object... args) {
		synchronized (request_result) {
			if (is_requesting) {
				NetApp.toast("Busy!");
				return null;
			}
			
			request_result.set(null);
			is_requesting = true;

			try {
				Logger.app_log("request: %s", buildJavascriptCall(function, args));
				if (call(function, args) == false)
					return null;

				// wait releases the monitor, letting onRequestReturn enter the same synchronized
				// block from the bridge's thread. A timeout falls through with the null stored
				// above.
				request_result.wait(2 * 1000);

				return request_result.get();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				// Runs on every exit, including the early return when call() refuses, so the next
				// request is not reported as busy.
				request_result.set(null);
				is_requesting = false;
			}

			return null;
		}
	}

	@JavascriptInterface
	public boolean onRequestReturn(String msg) {
		Logger.app_log("return: %s", msg);
		synchronized (request_result) {
			// Replies arriving with no pending request are rejected.
			if (is_requesting == false)
				return false;

			try {
				// Example: {"value":42} stores Integer 42 and wakes the waiter. A reply without
				// "value" throws JSONException, is only logged, and the waiter runs to its timeout
				// while this still returns true.
				Object o = new JSONObject(msg).get("value");

				request_result.set(o);
				request_result.notify();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return true;
	}
}
