/*
 * Extends IOK with a failure callback that takes a string.
 */
package com.pelvorio.comm.utils;

public interface IOF extends IOK{
	void onFailed(String obj);
}
