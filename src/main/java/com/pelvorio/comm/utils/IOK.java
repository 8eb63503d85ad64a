/*
 * Callback interface with a single no-argument method, onOK.
 */
package com.pelvorio.comm.utils;

public interface IOK {
	void onOK();
}
