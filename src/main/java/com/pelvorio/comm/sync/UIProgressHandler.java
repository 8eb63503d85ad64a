/*
 * Shows progress events in a horizontal ProgressDialog, which is created and shown in the
 * constructor only when a context is given. handleMessage first logs through ProgressHandler, then
 * copies the event into a Message and applies it to the dialog inside a Runnable passed to
 * MainThread.run. When there is no dialog, or Api.isActivityAlive returns false for the owner
 * activity, only the log happens.
 */
package com.pelvorio.comm.sync;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Message;

import com.pelvorio.comm.service.MainThread;
import com.pelvorio.comm.utils.Api;

public class UIProgressHandler extends ProgressHandler {
	ProgressDialog progressDialog;
	public UIProgressHandler(Context context,String title,String message) {
		super(context,title);
		if (context!=null){
			progressDialog=new ProgressDialog(context){

				@Override
				public void onBackPressed() {
					super.onBackPressed();
					// A back press both runs the default dialog behaviour and calls onCancel,
					// which does nothing here.
					onCancel();
				}
				
			};
			if (context instanceof Activity){
				// The owner activity is set only for an Activity context, and handleMessage checks
				// it before touching the dialog.
				progressDialog.setOwnerActivity((Activity) context);
			}
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			if (!Api.isNullOrEmpty(title)){
				progressDialog.setTitle(title);
			}
			if (!Api.isNullOrEmpty(message)){
				progressDialog.setMessage(message);
			}
			progressDialog.show();
		}
	}

	@Override
	public boolean setProgress(int progress) {
		if (progressDialog!=null)
			progressDialog.setProgress(progress);
		return true;
	}

	@Override
	public void setMax(int max) {
		if (progressDialog!=null)
			progressDialog.setMax(max);
	}

	@Override
	public void dismiss() {
		Api.saftyDismiss(progressDialog);
	}

	@Override
	public void handleMessage(int msg, final long arg1, final Object obj) {
		super.handleMessage(msg, arg1, obj);

		if (progressDialog == null)return;
		
		if (!Api.isActivityAlive(progressDialog.getOwnerActivity())){
			return;
		}
		final Message msg_ = new Message();
		msg_.what = msg;
		// The long argument is narrowed to int, so progress and maximum values must fit in an int.
		msg_.arg1 = (int) arg1;
		msg_.obj = obj;
		
		MainThread.run(progressDialog.getContext(),new Runnable() {
			@Override
			public void run() {
				switch (msg_.what) {
				case START:
					progressDialog.setTitle(title);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					progressDialog.setMessage(title);
					progressDialog.setMax(msg_.arg1);
					
					if (!progressDialog.isShowing())
						progressDialog.show();

					break;
				case MSG:
					// MSG moves the bar only for a positive arg1, so a zero leaves the current
					// progress; it also shows the dialog again if it is hidden.
					if (msg_.arg1 > 0)
						progressDialog.setProgress(msg_.arg1);
					if (!progressDialog.isShowing()) {
						progressDialog.setTitle(title);
						progressDialog.show();
					}
					progressDialog.setMessage(msg_.obj.toString());
					break;
				case ITEM:
					progressDialog.setProgress(msg_.arg1);
					progressDialog.setMessage(msg_.obj.toString());
					break;
				case FAILED:
					progressDialog.setMessage("Failed!");
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}

					break;
				case SUCCEED:
					progressDialog.setMessage("Complete");
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}

					break;
				case TIMEOUT:
					progressDialog.setMessage("Timeout!");
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}

					break;
				case CANCELED:

					break;
				}
			}});
	}

	public void onCancel() {

	}

}
