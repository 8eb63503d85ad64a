/*
 * Callback that receives a single value of type T.
 */
package com.pelvorio.comm.sync;

public interface IReturn<T> {
	void onReturn(T value);
}
