/*
 * Callback receiving one value of type T, kept separate from IReturn.
 */
package com.pelvorio.comm.sync;

public interface IReturnInMain<T> {
	void onReturn(T value);
}
