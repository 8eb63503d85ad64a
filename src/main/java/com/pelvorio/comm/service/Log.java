package com.pelvorio.comm.service;

import com.pelvorio.comm.app.NetApp;
import com.pelvorio.comm.utils.Logger;

/**
 * Error log; the lines go to the app log through Logger.app_log.
 */
public class Log {
	public static void e(String msg) {
		Logger.app_log(NetApp.theOne, 0, "%s", msg);
	}

	public static void e(Throwable e) {
		Logger.app_log(NetApp.theOne, 0, "%s", android.util.Log.getStackTraceString(e));
	}
}
