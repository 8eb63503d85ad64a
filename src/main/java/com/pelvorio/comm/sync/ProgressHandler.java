/*
 * Logs a short text for each progress event code and ignores the progress value, the maximum,
 * cancel and dismiss. The context argument is not kept.
 */
package com.pelvorio.comm.sync;

import android.content.Context;

import com.pelvorio.comm.utils.Logger;

public class ProgressHandler implements IProgressHandler {

	protected String title;
	public ProgressHandler(Context context,String title) {
		this.title = title;
	}
	

	public void handleMessage(int msg, long arg1, Object obj) {
		String s = "";
		switch (msg) {
		case INIT:

			break;
		case START:
			s = title;
			break;
		// MSG and ITEM log obj.toString(), so obj must be non-null for those codes; INIT and
		// CANCELED log an empty string.
		case MSG:
			s = obj.toString();
			break;
		case ITEM:
			s = obj.toString();
			break;
		case FAILED:
			s = "Failed!";
			break;
		case SUCCEED:
			s = "Complete";
			break;
		case TIMEOUT:
			s = "TIMEOUT";
			break;
		case CANCELED:
			break;
		}
		Logger.app_log("%s",s);

	}

	@Override
	public boolean setProgress(int progress) {
		return false;
	}

	@Override
	public void setMax(int max) {

	}

	public void cancel() {

	}


	@Override
	public void dismiss() {
		
	}

}
