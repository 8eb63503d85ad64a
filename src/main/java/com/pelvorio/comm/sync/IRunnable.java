/*
 * Computation with no arguments that produces a value of type T.
 */
package com.pelvorio.comm.sync;

public interface IRunnable<T> {
	T run();
}
