package com.pelvorio.comm.session;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

import com.pelvorio.comm.service.MainThread;
import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.IHandler;
import com.pelvorio.comm.utils.Logger;

public class RequestHandler {

	/**
	 * Set by response and checked by the delayed progress runnable, so a request answered within
	 * one second shows no dialog.
	 */
	boolean complete = false;
	private IHandler handler = null;
	private Context context = null;
	public ProgressDialog progressDialog = null;

	public RequestHandler(IHandler handler, Context context) {
		this.handler = handler;
		this.context = context;
		// Starts the one-second progress timer as soon as the handler is created.
		showProgress();
	}

	public void showProgress() {
		// Only an Activity context gets a progress dialog; other contexts get none.
		if (context != null && context instanceof Activity) {

			// Fires after 1000 ms on the main looper; if the activity is no longer alive by then,
			// nothing is shown.
			new Handler(context.getMainLooper()).postDelayed(new Runnable() {

				public void run() {
					if (complete)
						;
					else {
						try {
							if (!Api.isActivityAlive((Activity) context))
								return;
							progressDialog = new ProgressDialog(context);
							progressDialog.show();
						} catch (Exception e) {
							e.printStackTrace();

						}
					}
				}
			}, 1000);

		}
	}

	public void dismissProgress() {
		if (progressDialog != null && context != null) {
			// The cast holds because a dialog is only ever created for an Activity context; if the
			// activity is gone, the reference is kept and nothing is dismissed.
			if (!Api.isActivityAlive((Activity) context))
				return;
			try {
				if (progressDialog == null)
					return;
				if (!Api.isActivityAlive((Activity) context))
					return;
				if (progressDialog.isShowing())
					progressDialog.dismiss();
				progressDialog = null;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * On success the data goes to onResult. On failure it is logged with request_info and then
	 * passed to onFailed.
	 */
	private void doResponse(boolean ok, String data) {
		if (ok)
			handler.onResult(data);
		else {
			Logger.app_log("request failed %s, %s", data, request_info);
			handler.onFailed(data);
		}
	}

	public void response(final boolean ok, final String data) {
		// Set before dispatch, so a showProgress runnable that has not fired yet skips the dialog.
		complete = true;
		if (context != null && context instanceof Activity) {
			// With an Activity, the dialog is dismissed and the handler called on the main thread,
			// inline if already there. Otherwise each response runs the handler on a new thread.
			MainThread.run(context, new Runnable() {

				@Override
				public void run() {
					dismissProgress();
					doResponse(ok, data);

				}
			});
		} else
			new Thread(new Runnable() {

				@Override
				public void run() {
					doResponse(ok, data);

				}
			}).start();
	}

	/**
	 * Extra text added to failure log lines; it stays empty until setRequestInfo is called.
	 */
	String request_info = "";

	public void setRequestInfo(String info) {
		request_info = info;

	}
}
