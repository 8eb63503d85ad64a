/*
 * Receives progress events coded INIT through CANCELED, each with a numeric argument and an
 * object; ProgressHandler and UIProgressHandler switch on these codes.
 */
package com.pelvorio.comm.sync;

import com.pelvorio.comm.utils.IProgress;

public interface IProgressHandler extends IProgress {
	public static final int INIT=0;
	public static final int START=1;
	public static final int ITEM=2;
	public static final int SUCCEED=3;
	public static final int MSG=4;
	public static final int FAILED=5;
	public static final int TIMEOUT=6;
	public static final int CANCELED=7;
	
	void handleMessage(int msg, long arg1, Object obj);
}
