/*
 * Callback with a no-argument success method and a failure message method.
 */
package com.pelvorio.comm.utils;

public interface IOKFAILED {
	void ok();
	void failed(String msg);
}
