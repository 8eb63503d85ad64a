/*
 * Callback delivering either a typed value or a failure message string.
 */
package com.pelvorio.comm.utils;

public interface IResult<T> {
	void ok(T obj);
	void failed(String msg);
}
