/*
 * Callback with two methods, each taking a string: result and failure.
 */
package com.pelvorio.comm.utils;

public interface IHandler {
	void onResult(String obj);
	void onFailed(String obj);
}
